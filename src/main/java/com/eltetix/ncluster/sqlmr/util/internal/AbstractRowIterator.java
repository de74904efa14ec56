package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.List;

/** The implementation for most methods of {@link RowIterator}.
 */
public abstract class AbstractRowIterator extends AbstractRowView implements RowIterator {

    /** Constructor that needs a minimum of one column type.
     * @param firstColumnType the first column type
     * @param moreColumnTypes all of the column types after the first one
     */
    protected AbstractRowIterator(SqlType firstColumnType, SqlType... moreColumnTypes) {
        this(ImmutableList.of(firstColumnType, moreColumnTypes));
    }

    protected AbstractRowIterator(List<SqlType> columnTypes) {
        super(columnTypes);
    }

    /**
     * Column reads inherited from AbstractRowView go through getValueCore, so getValueCore must
     * read whichever row this method last moved to.
     */
    public abstract boolean advanceToNextRow();

}

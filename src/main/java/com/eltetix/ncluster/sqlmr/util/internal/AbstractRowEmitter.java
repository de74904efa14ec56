package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.List;

/** The implementation for most methods of {@link RowEmitter}.
 */
public abstract class AbstractRowEmitter extends AbstractRowBuilder implements RowEmitter {

    /** Constructor that needs a minimum of one column type.
     * @param firstColumnType the first column type
     * @param moreColumnTypes all of the column types after the first one
     */
    protected AbstractRowEmitter(SqlType firstColumnType, SqlType... moreColumnTypes) {
        this(ImmutableList.of(firstColumnType, moreColumnTypes));
    }

    protected AbstractRowEmitter(List<SqlType> columnTypes) {
        super(columnTypes);
    }

    /** Emits the current contents of the row to the underlying stream.
     * The column count checks are already performed in {@link #emitRow()}.
     */
    protected abstract void emitRowCore();

    /**
     * A row must be complete before it can be emitted. Too few columns throws; the assert, checked
     * only when assertions are enabled, states that an overfull row is not expected.
     */
    public final void emitRow() {
        int addedColumnCount = getAddedColumnCount();
        int expectedColumnCount = getExpectedColumnCount();
        if (addedColumnCount < expectedColumnCount) {
            throw new IllegalStateException(
                "Too few columns added: " + addedColumnCount + " < " + expectedColumnCount);
        }
        assert addedColumnCount == expectedColumnCount;

        emitRowCore();
        // Runs only after emitRowCore returns. If emitRowCore throws, the added columns stay in
        // place.
        onCleared();
    }

}

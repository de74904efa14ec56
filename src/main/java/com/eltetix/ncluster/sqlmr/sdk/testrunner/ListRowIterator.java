package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowIterator;
import com.eltetix.ncluster.sqlmr.util.internal.ValueRowBuilder;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * A RowIterator that reads from a List
 * <br>
 * You can add data to this RowIterator with addRow and then read it from it with
 * advanceToNextRow and getValue
 */
public final class ListRowIterator extends AbstractRowIterator {
    
    public ListRowIterator(SqlType firstColumnType, SqlType... moreColumnTypes) {
        this(ImmutableList.of(firstColumnType, moreColumnTypes));
    }

    public ListRowIterator(List<SqlType> columnTypes) {
        super(columnTypes);
        this.tempRowBuilder_ = new ValueRowBuilder(getColumnTypes());
    }

    /**
     * Adds a row to the iterator
     * @param values is a list of values. null values are added as null
     */
    public void addRow(String... values) {
        Validate.nonNull(values);

        // The number of values must equal the number of columns. A null element becomes a SQL
        // null.
        if (getColumnTypes().size() != values.length) {
            throw new IllegalArgumentException("Expected row with " + getColumnTypes().size() + " columns but got " + values.length
                    + " columns");
        }
        // The one builder is reused for every call, so it is cleared before each row is built.
        tempRowBuilder_.clearRow();
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == null) {
                tempRowBuilder_.addNull();
            } else {
                tempRowBuilder_.addString(values[i]);
            }
        }
        rows_.add(tempRowBuilder_.toRowView());
    }

    public boolean advanceToNextRow() {
        // The index stops on the last row instead of moving past it. With 2 rows, calls return
        // true, true, false, false, and a row added later is reached on the next call.
        if (rowIndex_ + 1 >= rows_.size()) {
            // Last row
            return false;
        }

        ++rowIndex_;
        return true;
    }

    protected void getValueCore(int columnIndex, ValueHolder valueHolder) {
        // This is valid only after advanceToNextRow has returned true. Before that the index is
        // -1.
        final RowView currentRow = rows_.get(rowIndex_);
        currentRow.getValueAt(columnIndex, valueHolder);
    }

    private final List<RowView> rows_ = new ArrayList<RowView>();
    private int rowIndex_ = -1;
    private final ValueRowBuilder tempRowBuilder_;
}

package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowEmitter;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowIterator;
import com.eltetix.ncluster.sqlmr.util.internal.ValueRowBuilder;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.ArrayList;
import java.util.List;

/**
 * A RowEmitter that saves its data into a list<br>
 * The list can be obtained with getOutputIterator()
 * @see ListRowIterator
 */
public final class ListRowEmitter extends AbstractRowEmitter {
    
    public ListRowEmitter(SqlType firstColumnType, SqlType... moreColumnTypes) {
        this(ImmutableList.of(firstColumnType, moreColumnTypes));
    }

    public ListRowEmitter(List<SqlType> columnTypes) {
        super(columnTypes);
        curRow_ = new ValueRowBuilder(getExpectedColumnTypes());
    }

    @Override
    protected void emitRowCore() {
        // The row is cleared right after it is stored, so the next row starts at column 0, which
        // the assert in addValueCore expects.
        rows_.add(curRow_.toRowView());
        curRow_.clearRow();
    }

    @Override
    protected void clearRowCore() {
        curRow_.clearRow();
    }

    @Override
    protected void addValueCore(int addingColumnIndex, ValueHolder value) {
        // Values must arrive in column order. The index must equal the number of values already
        // added to the current row.
        assert addingColumnIndex == curRow_.getAddedColumnCount();
        curRow_.addValue(value);
    }

    /**
     * This returns a RowIterator that reads the data added to this ListRowEmitter.
     * If you attempt to read a row that wasn't emitted, the behaviour of this
     * iterator is undefined
     *
     * @return a RowIterator with the data from this ListRowEmitter
     */
    public RowIterator getOutputIterator() {
        return new IteratorView(getExpectedColumnTypes());
    }

    /**
     * Each iterator keeps its own position and starts before the first row. It reads the emitter's
     * live row list, so rows emitted after it is created can still be reached.
     */
    private class IteratorView extends AbstractRowIterator {

        protected IteratorView(ImmutableList<SqlType> columnTypes) {
            super(columnTypes);
        }

        /**
         * The index stops one past the last row. With 2 rows, calls return true, true, false, and
         * further calls keep returning false until more rows are emitted.
         */
        public boolean advanceToNextRow() {
            final int oldIndex = rowIndex_;
            final int newIndex = rowIndex_ + 1;
            if (oldIndex < rows_.size()) {
                rowIndex_ = newIndex;
            }

            return newIndex < rows_.size();
        }

        @Override
        protected void getValueCore(int columnIndex, ValueHolder valueHolder) {
            rows_.get(rowIndex_).getValueAt(columnIndex, valueHolder);
        }

        private int rowIndex_ = -1;
    }


    private final List<RowView> rows_ = new ArrayList<RowView>();
    private final ValueRowBuilder curRow_;
}

package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowHolder;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;

import java.util.List;

/**
 * A {@link com.eltetix.ncluster.sqlmr.data.RowBuilder} that keeps the added
 * values in {@link ValueHolder}s, so that they can be read back
 * ({@link #isNullAt(int)}, {@link #getStringAt(int)},
 * {@link #getValueAt(int, ValueHolder)}) or copied out as a row
 * ({@link #toRowView()}).
 * <p>
 * Columns not yet added since the last {@link #clearRow()} read as null.
 */
public final class ValueRowBuilder extends AbstractRowBuilder {

    private final ValueHolder[] values_;
    private final ValuesView view_;

    public ValueRowBuilder(List<SqlType> columnTypes) {
        super(columnTypes);
        // One holder per column is created up front and reused for every row.
        values_ = new ValueHolder[columnTypes.size()];
        for (int i = 0; i < values_.length; ++i) {
            values_[i] = new ValueHolder(columnTypes.get(i));
        }
        // The view reads values_ directly, so it always shows the current row.
        view_ = new ValuesView(columnTypes);
    }

    public boolean isNullAt(int columnIndex) {
        return view_.isNullAt(columnIndex);
    }

    public String getStringAt(int columnIndex) {
        return view_.getStringAt(columnIndex);
    }

    public void getValueAt(int columnIndex, ValueHolder valueHolder) {
        view_.getValueAt(columnIndex, valueHolder);
    }

    /**
     * Returns a copy of the current row, which does not change when this
     * builder does.
     */
    public RowView toRowView() {
        RowHolder row = new RowHolder(getExpectedColumnTypes());
        // The copy keeps the returned row from changing when the builder is cleared or refilled.
        row.copyFromRow(view_);
        return row;
    }

    @Override
    protected void addValueCore(int addingColumnIndex, ValueHolder columnValue) {
        // The value is copied, so the caller may reuse columnValue after this returns.
        values_[addingColumnIndex].copyFrom(columnValue);
    }

    @Override
    protected void clearRowCore() {
        // Holders are set to null rather than replaced, so each keeps its column type.
        for (ValueHolder value : values_) {
            value.setNull();
        }
    }

    /** Reads the values held by this builder. */
    private final class ValuesView extends AbstractRowView {
        ValuesView(List<SqlType> columnTypes) {
            super(columnTypes);
        }

        @Override
        protected void getValueCore(int columnIndex, ValueHolder columnValueHolder) {
            // Copies out, so changing the caller's holder does not change this builder.
            columnValueHolder.copyFrom(values_[columnIndex]);
        }
    }
}

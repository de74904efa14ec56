package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

/**
 * A row view that shows another row view after a transformation.
 * <br><br>
 * It wraps an input row view and a {@link RowTransformer}. On
 * {@link #refresh()} the transformer feeds the transformed input row into an
 * internal {@link ValueRowBuilder}, and all getters read that builder. The
 * owner calls {@link #refresh()} each time the input has moved to a new row;
 * nothing is transformed before the first call.
 */
public class TransformingRowView extends AbstractRowView {

    /**
     * @param inputRowView input data to transform
     * @param transformedColumnTypes the transformed column types
     * @param rowTransformer function that does the transformation
     */
    public TransformingRowView(RowView inputRowView,
        ImmutableList<SqlType> transformedColumnTypes,
        RowTransformer rowTransformer) {
        // The view reports the transformed column types, not the input's.
        super(transformedColumnTypes);
        Validate.nonNull(inputRowView);
        Validate.nonNull(rowTransformer);
        inputRowView_ = inputRowView;
        rowTransformer_ = rowTransformer;
        // Built once and reused for every row; refresh() clears it rather than allocating a new
        // one.
        transformedRow_ = new ValueRowBuilder(transformedColumnTypes);
    }

    /**
     * Transforms the current row of the input.
     */
    protected final void refresh() {
        // Clearing first makes every column the transformer does not add read as null, instead of
        // keeping the previous row's value.
        transformedRow_.clearRow();
        rowTransformer_.transformRow(inputRowView_, transformedRow_);
    }

    @Override
    protected void getValueCore(int columnIndex, ValueHolder columnValueHolder) {
        // Reads the builder, so values stay as they were at the last refresh() even after the
        // input moves on.
        transformedRow_.getValueAt(columnIndex, columnValueHolder);
    }

    private final RowView inputRowView_;
    private final RowTransformer rowTransformer_;
    private final ValueRowBuilder transformedRow_;
}

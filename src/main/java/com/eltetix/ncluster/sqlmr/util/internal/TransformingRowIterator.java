package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;

/**
 * A transforming row view that only allows iteration.
 * <br><br> 
 * See {@link TransformingRowView} source code for the description of how the 
 * wrapping and the transforming is done, as this class is only an edge case
 * of the more-general TransformingRowView.
 */
public class TransformingRowIterator extends TransformingRowView
    implements RowIterator {

    /**
     * @param inputRowIterator input data to transform
     * @param transformedColumnTypes the transformed column types
     * @param rowTransformer function that does the transformation
     */    
    public TransformingRowIterator(RowIterator inputRowIterator,
        ImmutableList<SqlType> transformedColumnTypes,
        RowTransformer rowTransformer) {
        super(inputRowIterator, transformedColumnTypes, rowTransformer); 
        // Kept with its RowIterator type so advanceToNextRow can be called on it.
        inputRowIterator_ = inputRowIterator;
    }
    
    @Override
    public final boolean advanceToNextRow() {
        // refresh runs only when a row was read. After the last row the transformed values still
        // hold the final row, not a stale or empty recomputation.
        boolean advanceResult = inputRowIterator_.advanceToNextRow();
        if (advanceResult) {
            refresh();
        }
        return advanceResult;
    }
    
    private final RowIterator inputRowIterator_;
}

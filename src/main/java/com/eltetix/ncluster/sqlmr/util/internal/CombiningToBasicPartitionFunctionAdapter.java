/*
 * Lets a combining partition function run where a plain partition function is expected.
 * operateOnPartition gives the function's final step an iterator over the input rows, where each
 * row is rebuilt through prepareInputRowForCombining into the intermediate column types taken from
 * the completed contract. One InputRowTransformer lasts as long as the adapter and holds the
 * current partition, so that partition is set before the iterator is created for each call.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.CombiningPartitionFunction;
import com.eltetix.ncluster.sqlmr.CombiningPartitionFunctionInfo;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.PartitionFunction;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowBuilder;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

/**
 * This is a wrapper around a {@link CombiningPartitionFunction} that presents it
 * as a basic {@link PartitionFunction}.
 */
public final class CombiningToBasicPartitionFunctionAdapter implements PartitionFunction {
    private final CombiningPartitionFunction combiningFunction_;
    private final ImmutableList<SqlType> intermediateColumnTypes_;
    private final InputRowTransformer inputRowTransformer_;

    /**
     * @param combiningFunction Instance of the combining partition function to wrap
     * @param completedContract The completed contract representing the combining partition
     *  function.
     */
    public CombiningToBasicPartitionFunctionAdapter(CombiningPartitionFunction combiningFunction, RuntimeContract.CompletedContract completedContract) {
        Validate.nonNull(combiningFunction);
        Validate.nonNull(completedContract);
        // The intermediate column types come from the contract's combining info, so a contract of
        // any other kind is refused here with IllegalArgumentException.
        if (completedContract.getFunctionKind() != FunctionKind.CombiningPartitionFunction) {
            throw new IllegalArgumentException("CompletedContract given is not for a CombiningPartitionFunction");
        }
        CombiningPartitionFunctionInfo combiningFunctionInfo = completedContract.getCombiningPartitionFunctionInfo();
        combiningFunction_ = combiningFunction;
        intermediateColumnTypes_ = combiningFunctionInfo.getIntermediateColumnTypes();
        inputRowTransformer_ = new InputRowTransformer();
    }

    /**
     * {@inheritDoc}
     */
    public void operateOnPartition(PartitionDefinition partition, RowIterator inputIterator, RowEmitter outputEmitter) {
        // transformRow reads the shared partition field, so it has to be set before any row is
        // pulled from the transformed iterator.
        inputRowTransformer_.setCurrentPartition(partition);
        RowIterator transformedRowIterator = new TransformingRowIterator(
            inputIterator, intermediateColumnTypes_, inputRowTransformer_);
        combiningFunction_.operateOnFinalPartition(partition, transformedRowIterator, outputEmitter);
    }

    private class InputRowTransformer implements RowTransformer {
        private PartitionDefinition currentPartition_;

        public void setCurrentPartition(PartitionDefinition partition) {
            // A null partition is refused here, so transformRow never passes null on to the
            // function.
            Validate.nonNull(partition);
            currentPartition_ = partition;
        }

        /**
         * Fills the given builder through the wrapped function, using the partition last stored by
         * setCurrentPartition.
         */
        public void transformRow(RowView inputRow, RowBuilder transformRowBuilder) {
            combiningFunction_.prepareInputRowForCombining(currentPartition_, inputRow, transformRowBuilder);
        }
    }
}

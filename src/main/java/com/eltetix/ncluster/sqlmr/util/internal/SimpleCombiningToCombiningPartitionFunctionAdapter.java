package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.CombiningPartitionFunction;
import com.eltetix.ncluster.sqlmr.SimpleCombiningPartitionFunction;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowBuilder;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.util.Validate;

/**
 * This is a wrapper around a {@link SimpleCombiningPartitionFunction} that presents it
 * as a {@link CombiningPartitionFunction}: the intermediate rows are the input rows,
 * they are combined with {@link SimpleCombiningPartitionFunction#combineSomeInput},
 * and the final partition is handled by
 * {@link SimpleCombiningPartitionFunction#operateOnPartition}.
 */
public final class SimpleCombiningToCombiningPartitionFunctionAdapter implements CombiningPartitionFunction {
    private final SimpleCombiningPartitionFunction simpleCombiningFunction_;

    /**
     * @param simpleCombiningFunction Instance of the simple combining partition function to wrap
     */
    public SimpleCombiningToCombiningPartitionFunctionAdapter(SimpleCombiningPartitionFunction simpleCombiningFunction) {
        // Fails at construction, because every later method delegates to this function.
        Validate.nonNull(simpleCombiningFunction);
        simpleCombiningFunction_ = simpleCombiningFunction;
    }

    public void prepareInputRowForCombining(PartitionDefinition partitionDefinition, RowView inputRow,
            RowBuilder intermediateRowBuilder) {
        // The intermediate row is the input row copied unchanged, so the intermediate layout is
        // the input layout.
        intermediateRowBuilder.addFromRow(inputRow);
    }

    public void combineSomeIntermediateRows(PartitionDefinition partitionDefinition,
            RowIterator intermediateRows, RowEmitter emitter) {
        // Rows emitted here are intermediate rows again, so combineSomeInput must emit rows in the
        // input layout that operateOnPartition reads.
        simpleCombiningFunction_.combineSomeInput(partitionDefinition, intermediateRows, emitter);
    }

    public void operateOnFinalPartition(PartitionDefinition partitionDefinition,
            RowIterator intermediateRows, RowEmitter emitter) {
        simpleCombiningFunction_.operateOnPartition(partitionDefinition, intermediateRows, emitter);
    }
}

package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowBuilder;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;

/**
 * A partition function whose work is split into steps: input rows are turned
 * into intermediate rows, intermediate rows may be combined with one another,
 * and the final rows of a partition are produced from the intermediate rows.
 * <p>
 * The column types of the intermediate rows are given by
 * {@link CombiningPartitionFunctionInfo#getIntermediateColumnTypes()}.
 */
public interface CombiningPartitionFunction {

  /**
   * Turns a single input row into an intermediate row.
   *
   * @param partitionDefinition information about the current partition
   * @param inputRow a view of the input row to transform
   * @param intermediateRowBuilder a builder for the intermediate row
   */
  public void prepareInputRowForCombining(PartitionDefinition partitionDefinition, RowView inputRow,
      RowBuilder intermediateRowBuilder);

  /**
   * Combines some intermediate rows and emits the combined rows, which have
   * the same column types as the intermediate rows.
   *
   * @param partitionDefinition information about the current partition
   * @param intermediateRows an iterator over some intermediate rows
   * @param emitter the function emits the combined intermediate rows into this
   */
  public void combineSomeIntermediateRows(PartitionDefinition partitionDefinition,
      RowIterator intermediateRows, RowEmitter emitter);

  /**
   * Produces the final output rows of a partition from its intermediate rows.
   *
   * @param partitionDefinition information about the current partition
   * @param intermediateRows the intermediate rows of the partition
   * @param emitter the function emits its final output rows into this
   */
  public void operateOnFinalPartition(PartitionDefinition partitionDefinition,
      RowIterator intermediateRows, RowEmitter emitter);
}

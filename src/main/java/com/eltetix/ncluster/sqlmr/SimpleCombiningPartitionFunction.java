package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

/**
 * A PartitionFunction which can also combine some of its input rows.
 */
public interface SimpleCombiningPartitionFunction extends PartitionFunction {

  /**
   * Combines some input rows and emits the combined rows.
   */
  public void combineSomeInput(PartitionDefinition partitionDefinition, RowIterator intermediateRows,
      RowEmitter emitter);
}

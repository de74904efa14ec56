package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

/**
 * A function interface for an operation applied to partitions of input rows,
 * such as computing the maximum.
 */
public interface PartitionFunction {

  /**
   * Transforms the rows of a partition and emits some number of output rows.
   *
   * @param partitionDefinition information about the current partition
   * @param inputIterator an iterator over the rows of the partition
   * @param rowEmitter the function emits its resulting rows via this.
   */
  public void operateOnPartition(PartitionDefinition partitionDefinition, RowIterator inputIterator,
      RowEmitter rowEmitter);
}

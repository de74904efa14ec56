/*
 * Contract for feeding a row-based function: rows and the partition definition for the current
 * partition, plus a way to move on to the next.
 */
package com.eltetix.ncluster.sqlmr.internal;

import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

/**
 * Provides rows to a row-based function
 */
public interface InputProvider {

    public RowIterator
    getRowIterator();

    public PartitionDefinition
    getPartitionDefinition();

    public boolean
    advanceToNextPartition();
}

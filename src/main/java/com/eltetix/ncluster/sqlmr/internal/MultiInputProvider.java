package com.eltetix.ncluster.sqlmr.internal;

import com.eltetix.ncluster.sqlmr.data.MultipleInputs;

/**
 * Same partition stepping as InputProvider, but each partition yields a MultipleInputs instead of
 * a single row iterator.
 */
public interface MultiInputProvider {

    /**
     * Return the multiple input object for the current partition
     * @return multiple input object
     */
    public MultipleInputs getMultipleInputs();

    /**
     * Advance to the next partition
     * @return true if advanced successfully, false if no more partitions
     */
    public boolean advanceToNextPartition();
}

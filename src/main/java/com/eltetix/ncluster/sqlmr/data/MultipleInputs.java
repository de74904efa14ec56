package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.InputKind;

import java.util.List;

/**
 * The inputs of a {@link com.eltetix.ncluster.sqlmr.MultipleInputFunction}
 * for the current partition, accessed by input name.
 */
public interface MultipleInputs
{
    /**
     * Gets the number of inputs.
     */
    public int getInputCount();

    /**
     * Gets the names of the inputs, in the order given.
     */
    public List<String> getInputNames();

    /**
     * Gets how the named input is partitioned.
     *
     * @throws com.eltetix.ncluster.sqlmr.NoSuchInputNameException
     *         if there is no input of that name
     */
    public InputKind getInputKind(String inputName);

    /**
     * Gets the rows of the named input in the current partition.
     *
     * @throws com.eltetix.ncluster.sqlmr.NoSuchInputNameException
     *         if there is no input of that name
     */
    public RowIterator getRowIterator(String inputName);

    /**
     * Gets the partition-clause values of the current partition, or null if
     * there is none.
     */
    public PartitionDefinition getPartitionDefinition();

    /**
     * Returns whether the current partition has a partition definition.
     */
    public boolean hasPartitionDefinition();

    /**
     * Returns whether the named input, which must be partitioned by key, has
     * no rows in the current partition.
     *
     * @throws com.eltetix.ncluster.sqlmr.IllegalUsageException
     *         if the input is not partitioned by key
     */
    public boolean isPartitionEmpty(String inputName);

    /**
     * Returns whether any input partitioned by key has no rows in the current
     * partition.
     */
    public boolean isAnyPartitionEmpty();
}

package com.eltetix.ncluster.sqlmr.data;

/**
 * The combination of partition clause values on which a given partition is split.
 */
public interface PartitionDefinition
    extends RowView
{
}

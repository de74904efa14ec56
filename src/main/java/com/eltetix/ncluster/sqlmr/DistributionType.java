package com.eltetix.ncluster.sqlmr;

/**
 * How the rows of an input or output are spread over the nodes.
 *
 * @see Distribution
 */
public enum DistributionType
{
    /** Spread over the nodes, by the distribution key columns. */
    distributed,
    /** A full copy on every node. */
    replicated,
    /** Any way at all. */
    any,
    /** All rows on a single node. */
    oneNode
}

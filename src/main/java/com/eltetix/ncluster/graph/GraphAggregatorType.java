package com.eltetix.ncluster.graph;

/**
 * How a graph aggregator accumulates over the iterations.
 */
public enum GraphAggregatorType {
    /** Aggregates only the rows given in the last iteration; restarts every iteration. */
    STEPWISE,
    /** Aggregates the rows given in all iterations so far. */
    PERSISTENT
}

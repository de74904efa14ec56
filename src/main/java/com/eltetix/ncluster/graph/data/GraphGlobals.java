package com.eltetix.ncluster.graph.data;

import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;

/**
 * What all vertices of a graph function share: the iteration count, the
 * global halt, the graph aggregators and the emitter of intermediate rows.
 */
public interface GraphGlobals {

    /**
     * Gets the current iteration: -1 while vertices are initialized, then
     * 0, 1, ...
     */
    int getIteration();

    /**
     * Requests that the function stop iterating at the end of the current stage.
     */
    void globalHalt();

    /**
     * Tells whether a global halt has taken effect.
     */
    boolean isGlobalHalt();

    /**
     * Gets the value of the aggregator with the given alias, as merged at
     * the end of the last stage.
     */
    ValueHolder getAggregatorValue(String aggregatorName);

    /**
     * Feeds a row to the aggregator with the given alias.
     */
    void updateAggregator(String aggregatorName, RowView row);

    /**
     * Gets the emitter of rows that are output before the final rows.
     */
    RowEmitter getIntermediateRowEmitter();
}

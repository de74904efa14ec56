package com.eltetix.ncluster.aggregator;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;

/**
 * What all aggregator functions do: aggregate rows into one value.
 */
public interface BaseAggregatorFunction {

    /**
     * Starts a new aggregate, discarding the rows aggregated so far.
     */
    void reset();

    /**
     * Aggregates one input row.
     */
    void aggregateRow(RowView row);

    /**
     * Gets the value of the aggregate; the holder is not changed by later calls.
     */
    ValueHolder getFinalValue();
}

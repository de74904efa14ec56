package com.eltetix.ncluster.aggregator;

import com.eltetix.ncluster.sqlmr.data.RowView;

/**
 * An aggregator whose work can be split: rows are aggregated in parts, each
 * part gives a partial row, and the partial rows are then aggregated into
 * the final value.
 * <p>
 * It declares a public constructor taking a
 * {@link DecomposableAggregatorRuntimeContract}, which sets the schema of
 * the partial row.
 */
public interface DecomposableAggregatorFunction extends BaseAggregatorFunction {

    /**
     * Gets the partial row of the rows aggregated so far; the row is not
     * changed by later calls.
     */
    RowView getPartialRow();

    /**
     * Aggregates a partial row given by {@link #getPartialRow()}.
     */
    void aggregatePartialRow(RowView partialRow);
}

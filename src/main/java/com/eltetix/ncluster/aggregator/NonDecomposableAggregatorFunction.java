package com.eltetix.ncluster.aggregator;

/**
 * An aggregator that aggregates all rows of a partition at once.
 * <p>
 * It declares a public constructor taking a
 * {@link NonDecomposableAggregatorRuntimeContract}.
 */
public interface NonDecomposableAggregatorFunction extends BaseAggregatorFunction {
}

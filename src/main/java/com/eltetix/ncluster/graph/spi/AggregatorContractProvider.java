package com.eltetix.ncluster.graph.spi;

import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.util.ImmutableList;

/**
 * Constructs the aggregators of a graph function. The provider used by
 * {@link GraphRuntimeContract} is set by the SQL-MR driver through
 * {@link GraphRuntimeContract.AggregatorInfo#setProvider}.
 */
public interface AggregatorContractProvider {

    /**
     * Loads and constructs an aggregator function and returns its completed contract.
     *
     * @param qualifiedFunctionClassName the qualified class name of the aggregator
     * @param argumentClauses the argument clauses given to the aggregator
     * @param inputInfo the input of the aggregator, that is, the rows it is updated with
     * @param functionFilePath the file that holds the aggregator, when it is not
     *          taken from the calling function's file
     * @param aggregatorFrom where the aggregator class is taken from
     * @return the completed contract of the aggregator
     */
    DecomposableAggregatorRuntimeContract.CompletedContract getAggregatorContract(
            String qualifiedFunctionClassName,
            ImmutableList<ArgumentClause> argumentClauses, InputInfo inputInfo,
            String functionFilePath, GraphRuntimeContract.AggregatorInfo.AggregatorFrom aggregatorFrom);
}

/*
 * Forwards each aggregator contract request, with its arguments unchanged, to the
 * AggregatorContractProvider the supplied getter yields at the time of the call.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.graph.spi.AggregatorContractProvider;
import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

public class DelegatingAggregatorContractProvider implements AggregatorContractProvider {
    private final Getter<AggregatorContractProvider> getter_;

    public DelegatingAggregatorContractProvider(Getter<AggregatorContractProvider> getter) {
        // A null getter is refused at construction, before any request arrives.
        Validate.nonNull(getter);
        getter_ = getter;
    }

    public DecomposableAggregatorRuntimeContract.CompletedContract getAggregatorContract(String qualifiedFunctionClassName,
            ImmutableList<ArgumentClause> argumentClauses, InputInfo inputInfo,
            String functionFilePath, GraphRuntimeContract.AggregatorInfo.AggregatorFrom aggregatorFrom) {
        // get() is called on every request rather than once in the constructor, so whichever
        // provider the getter returns at that moment handles the request.
        return getter_.get().getAggregatorContract(
            qualifiedFunctionClassName, argumentClauses, inputInfo, functionFilePath, aggregatorFrom);
    }

}

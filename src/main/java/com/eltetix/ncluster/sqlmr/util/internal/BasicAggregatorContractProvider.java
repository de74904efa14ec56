package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.graph.spi.AggregatorContractProvider;
import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.util.ImmutableList;

/**
 * This simple {@code AggregatorContractProvider} loads aggregator functions through
 * {@link AggregatorFunctionLoader}.
 */
public class BasicAggregatorContractProvider implements AggregatorContractProvider {
    
    /**
     * Install a new provider to support running autonomous tests.
     */
    public static void installTestProvider() {
        // The function file path is null, so this provider can only load aggregators whose own
        // file path is given; the temp dir serves as task directory.
        TestProviders.setAggregatorContractProvider(new BasicAggregatorContractProvider(
                null, System.getProperty("java.io.tmpdir")));
    }

    
    private String functionFilePath_;
    private String taskDirectory_;
    
    /**
     * Constructs a new {@code BasicAggregatorContractProvider}.
     * @param functionFilePath The file path to use for aggregators from the calling function
     * @param taskDirectory The task directory to use
     */
    public BasicAggregatorContractProvider(String functionFilePath, String taskDirectory) {
        functionFilePath_ = functionFilePath;
        taskDirectory_ = taskDirectory;
    }
    
    public String getFunctionFilePath() {
        return functionFilePath_;
    }
    
    public String getTaskDirectory() {
        return taskDirectory_;
    }
    
    @Override
    public DecomposableAggregatorRuntimeContract.CompletedContract getAggregatorContract(String qualifiedFunctionClassName,
            ImmutableList<ArgumentClause> argumentClauses, InputInfo inputInfo,
            String functionFilePath, GraphRuntimeContract.AggregatorInfo.AggregatorFrom aggregatorFrom) {
        // Calling-function aggregators come from this provider's file; others come from the path
        // passed in. The task directory is always this provider's.
        if (aggregatorFrom == GraphRuntimeContract.AggregatorInfo.AggregatorFrom.AggregatorFromCallingFunction) {
            return AggregatorFunctionLoader.loadAggregatorFunction(getFunctionFilePath(), getTaskDirectory(), 
                    qualifiedFunctionClassName, argumentClauses, inputInfo);
        } else {
            // otherwise load from the given function file path
            return AggregatorFunctionLoader.loadAggregatorFunction(functionFilePath, getTaskDirectory(), 
                    qualifiedFunctionClassName, argumentClauses, inputInfo);
        }
    }
}

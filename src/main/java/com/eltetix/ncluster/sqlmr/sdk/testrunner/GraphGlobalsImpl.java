/*
 * Holds the shared state of one local graph run: the in-memory graph store, the vertex message
 * provider, the iteration counter, the halt flag and two instances of each aggregator. A driver
 * calls advanceToStage to move through RunningStage, and each transition does its own bookkeeping.
 * Entering an iteration bumps the counter and resets message state. Finishing vertex
 * initialization or leaving an iteration merges each local aggregator's partial row into its
 * global twin. preEmitFinalRows copies the buffered intermediate rows into the final emitter, and
 * afterEmitFinalRows closes the store. Functions write through updateAggregator to local instances
 * but read global ones, so an update is seen only after the next merge.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.aggregator.DecomposableAggregatorFunction;
import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.graph.GraphAggregatorType;
import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.graph.data.GraphGlobals;
import com.eltetix.ncluster.graph.graphstore.GraphStore;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.util.internal.FunctionInstance;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class GraphGlobalsImpl
    implements GraphGlobals
{
	/**
	 * Order of declaration matters: advanceToStage compares ordinals, and the only backward move
	 * it accepts is from leaveAnIteration to enterAnIteration.
	 */
	enum RunningStage {
		preInitializeVertex, inInitializeVertex, afterInitializeVertex, enterAnIteration, leaveAnIteration, 
		preEmitFinalRows, inEmitFinalRows, afterEmitFinalRows
	}
	
    private boolean globalHalt_ = false;
    /**
     * Starts at -1 so that the first transition to enterAnIteration makes it 0.
     */
    private int iteration_ = -1;
    private final GraphRuntimeContract.CompletedContract gcc_;
    private final HashMap<String, FunctionInstance> localAggrFuncMap_; 
    private final HashMap<String, FunctionInstance> globalAggrFuncMap_;
    private long globalReceivedMessageCount_ = 0;
    private final  VertexMessageProvider vertexMessageProvider_;
    private RunningStage runningStage_ = RunningStage.preInitializeVertex;
    private boolean isAggregatorUpdated_;
    private ListRowEmitter intermediateRowEmitter_;
    private final RowEmitter finalEmitter_;
    private final GraphStore graphStore_;
    

    GraphGlobalsImpl(GraphRuntimeContract.CompletedContract completedContract, 
    		RowEmitter finalEmitter, ClassLoader functionClassLoader) {
    	gcc_ = completedContract;
    	finalEmitter_ = finalEmitter;
    	graphStore_ = InMemGraphStoreProvider.newGraphStore();
    	// get partitioning key type
    	ImmutableList<String> inputNames = gcc_.getInputNames();
    	ImmutableList<SqlType> partitionTypes = null;
    	// The partitioning key types come from the first input, in input-name order, whose
    	// partitioning expression list is non-empty.
    	for (int i = 0; i < inputNames.size(); i ++) {
    		ImmutableList<SqlType> types = gcc_.getInputInfo(inputNames.get(i)).getRowPartitioningExpressionTypes();
    		if (types.size() > 0) {
    			partitionTypes = types;
    			break;
    		}
    	}
    	// This check runs only with assertions enabled; otherwise a null list reaches
    	// graphStore_.open.
    	assert (null != partitionTypes);
    	
    	// The store must be opened before its vertex key comparator is handed to the message
    	// provider on the next line.
    	graphStore_.open(partitionTypes);
    	vertexMessageProvider_ = new TreeMapVertexMessageProvider(gcc_.getVertexMessageSchema(), 
    			graphStore_.getVertexKeyRowViewComparator(),
    			gcc_.isVertexMessageDistinct());
    	
        // each aggregator gets a local instance for updates and a global instance for merged values
        localAggrFuncMap_ = new HashMap<String, FunctionInstance>();
        globalAggrFuncMap_ = new HashMap<String, FunctionInstance>();
        Iterator<String> aggNameIter = gcc_.getAggregatorAliases().iterator();
        while (aggNameIter.hasNext()) {
        	String aggFuncName = aggNameIter.next();
        	String aggClassName = gcc_.getAggregatorFunctionClass(aggFuncName);
        	DecomposableAggregatorRuntimeContract.CompletedContract acc =
        		gcc_.getAggregatorCompletedContract(aggFuncName);
        	FunctionInstance aggFuncInstance = null;
	        try {
					// Two separate instances are built from the same class and contract, so local
					// updates and the merged global value never share state; a missing class
					// becomes an unchecked RuntimeException.
					aggFuncInstance = FunctionInstance.newInstance(
							functionClassLoader.loadClass(aggClassName), 
							acc.getArgumentClauses(),
							acc.getInputInfo());
					this.localAggrFuncMap_.put(aggFuncName, aggFuncInstance);		
					aggFuncInstance = FunctionInstance.newInstance(
							functionClassLoader.loadClass(aggClassName), 
							acc.getArgumentClauses(),
							acc.getInputInfo());
					this.globalAggrFuncMap_.put(aggFuncName, aggFuncInstance);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
        	
        }
        this.isAggregatorUpdated_ = false;  
        ArrayList<SqlType> outColTypes = new ArrayList<SqlType>();
        // Intermediate rows are buffered with exactly the output column types, so they can be
        // copied column for column into the final emitter later.
        for (int i = 0; i < gcc_.getOutputInfo().getColumnCount(); i ++) {
        	outColTypes.add(gcc_.getOutputInfo().getColumnType(i));
        }
        intermediateRowEmitter_ = new ListRowEmitter(outColTypes);
    }

    GraphStore getGraphStore() {
    	return graphStore_;
    }
    
    VertexMessageProvider getVertexMessageProvider() {
       return vertexMessageProvider_;
    }

    void advanceToStage(RunningStage stage) {
    	// For example leaveAnIteration (4) to enterAnIteration (3) is accepted, but
    	// enterAnIteration to enterAnIteration is rejected.
    	assert (stage.ordinal() > runningStage_.ordinal()
    			|| (stage == RunningStage.enterAnIteration && runningStage_ == RunningStage.leaveAnIteration))
    	: "Can't go back from " + runningStage_.name() + " to " + stage.name();
    	runningStage_ = stage;
    	if (RunningStage.enterAnIteration == runningStage_) {
    		iteration_ += 1;
    		globalReceivedMessageCount_ = 0;
    		vertexMessageProvider_.startReceivingMessage();
    		isAggregatorUpdated_ = false;
    	} else if (RunningStage.leaveAnIteration == runningStage_){
    		// Because the field is set to 0 on enterAnIteration, after leaveAnIteration it holds
    		// only the amount added at that leave.
    		globalReceivedMessageCount_ += vertexMessageProvider_.getGlobalReceivedMessageCount();
    	} 
    	if (RunningStage.afterInitializeVertex == runningStage_ || 
    			RunningStage.leaveAnIteration == runningStage_) {
    		// merge the local partial results into the global aggregators
    		Iterator<String> aggNameIter = globalAggrFuncMap_.keySet().iterator();
            while (aggNameIter.hasNext()) {
            	String aggFuncName = aggNameIter.next();
            	DecomposableAggregatorFunction localAggFunc = 
                	localAggrFuncMap_.get(aggFuncName).toDecomposableAggregatorFunction();
            	DecomposableAggregatorFunction globalAggFunc = 
            		globalAggrFuncMap_.get(aggFuncName).toDecomposableAggregatorFunction();
            	// Resetting the global instance first means its value is exactly the local partial
            	// row. A STEPWISE local instance is also reset, so each iteration's value covers
            	// only that iteration's updates. Other types keep accumulating locally across
            	// iterations.
            	globalAggFunc.reset();
            	globalAggFunc.aggregatePartialRow(localAggFunc.getPartialRow());
            	
            	GraphAggregatorType aggType = gcc_.getAggregatorType(aggFuncName);
            	if (GraphAggregatorType.STEPWISE == aggType) {
            		localAggFunc.reset();
            	}
            	
            }
    	} else if (RunningStage.afterEmitFinalRows == runningStage_) {
    		getGraphStore().close();
    	}
    	// Runs once, on entry to preEmitFinalRows; with a null final emitter the buffered rows are
    	// not forwarded.
    	if (RunningStage.preEmitFinalRows == runningStage_ && null != finalEmitter_) {
    		RowIterator iter = intermediateRowEmitter_.getOutputIterator();
    		while (iter.advanceToNextRow()) {
    			finalEmitter_.addFromRow(iter);
    		    finalEmitter_.emitRow();
    		}
    	}
    }
    
    long getGlobalReceivedMessageCount() {
    	return globalReceivedMessageCount_;
    }

	boolean isAggregatorUpdated() {
		return isAggregatorUpdated_;
	}
    
    @Override
    public int getIteration()
    {
        return iteration_;
    }

    @Override
    public void globalHalt()
    {
        globalHalt_ = true;
    }

    @Override
    public boolean isGlobalHalt() {
    	// A halt requested during an iteration or vertex initialization reads as false until the
    	// next afterInitializeVertex or leaveAnIteration, so it takes effect only at a stage
    	// boundary.
    	if (RunningStage.afterInitializeVertex == runningStage_ ||
    			RunningStage.leaveAnIteration == runningStage_ ||
    			RunningStage.preEmitFinalRows == runningStage_ ||
    			RunningStage.inEmitFinalRows == runningStage_
    			) {
    		return globalHalt_;
    	}
    	return false;
    }
    
	@Override
	public ValueHolder getAggregatorValue(String aggregatorName) {
		// Reads the merged global instance; an unknown name throws IllegalArgumentException.
		FunctionInstance aggFuncInstance = globalAggrFuncMap_.get(aggregatorName);
		DecomposableAggregatorFunction aggFunc = null == aggFuncInstance ? null
				: aggFuncInstance.toDecomposableAggregatorFunction();
        if (null == aggFunc) {
           throw new IllegalArgumentException("No match for aggregator name " + aggregatorName);
        }
		return aggFunc.getFinalValue();
	}

	@Override
	public void updateAggregator(String aggregatorName, RowView row) {
		// Writes only to the local instance and sets the update flag that enterAnIteration clears.
		FunctionInstance aggFuncInstance = localAggrFuncMap_.get(aggregatorName);
		DecomposableAggregatorFunction aggFunc = null == aggFuncInstance ? null
				: aggFuncInstance.toDecomposableAggregatorFunction();
	    if (null == aggFunc) {
	       throw new IllegalArgumentException("No match for aggregator name " + aggregatorName);
	    }	
	    aggFunc.aggregateRow(row);
	    isAggregatorUpdated_ = true;
	}

	@Override
	public RowEmitter getIntermediateRowEmitter() {
		return intermediateRowEmitter_;
	}
}

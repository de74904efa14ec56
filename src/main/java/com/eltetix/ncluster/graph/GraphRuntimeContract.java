package com.eltetix.ncluster.graph;

import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.graph.spi.AggregatorContractProvider;
import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.BaseRuntimeContract;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.RuntimeMode;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The runtime contract of a {@link GraphFunction}: its inputs, its output,
 * the schema of the messages its vertices send, whether duplicate messages
 * to a vertex are delivered once, and its aggregators.
 */
public final class GraphRuntimeContract extends BaseRuntimeContract {
    /**
     * Set only at construction; may be null.
     */
    private final String userData_;

    private final RuntimeMode runtimeMode_;

    // This is null until the creator of the runtime contract fills it in
    private ImmutableList<SqlType> vertexMessageSchema_;

    /**
     * False unless setVertexMessageDistinct is called before completion.
     */
    private boolean isVertexMessageDistinct_;

    // aggregators by alias, in the order they were added
    private final LinkedHashMap<String, AggregatorInfo> aggregators_ =
        new LinkedHashMap<String, AggregatorInfo>();

    private GraphRuntimeContract(FunctionKind functionKind, List<ArgumentClause> argumentClause,
                    List<InputInfo> inputInfos, String userData, RuntimeMode runtimeMode) {
        super(functionKind, argumentClause, inputInfos);
        userData_ = userData;
        runtimeMode_ = runtimeMode;
    }

    /**
     * Creates an incomplete contract for a graph function.
     *
     * @param userData the user data passed to the function, or null
     * @param runtimeMode the mode the function is constructed in, or null
     */
    public static GraphRuntimeContract newIncompleteContract(FunctionKind functionKind,
                    List<ArgumentClause> argumentClause, List<InputInfo> inputInfos,
                    String userData, RuntimeMode runtimeMode) {
        // The arguments are not checked here; inputInfos may hold several inputs, and userData and
        // runtimeMode may be null.
        return new GraphRuntimeContract(functionKind, argumentClause, inputInfos, userData, runtimeMode);
    }

    /** Returns the user data passed to the function, or null. */
    public String getUserData() {
        return userData_;
    }

    /** Returns the mode the function is constructed in, or null. */
    public RuntimeMode getRuntimeMode() {
        return runtimeMode_;
    }

    /**
     * Sets the column types of the messages sent between vertices, which can
     * only be performed before the contract is completed.
     */
    public void setVertexMessageSchema(List<SqlType> vertexMessageSchema) {
        // Checked first, so the schema of a completed contract is never changed.
        ensureContractNotCompleted();
        Validate.nonNullNorEmpty(vertexMessageSchema);
        vertexMessageSchema_ = ImmutableList.elementsOf(vertexMessageSchema);
        Validate.nonNullElements(vertexMessageSchema_);
    }

    /**
     * Sets whether equal messages sent to a vertex in one iteration are
     * delivered once (true) or as often as they were sent (false, the default).
     */
    public void setVertexMessageDistinct(boolean isVertexMessageDistinct) {
        // Checked first, so the flag of a completed contract is never changed.
        ensureContractNotCompleted();
        isVertexMessageDistinct_ = isVertexMessageDistinct;
    }

    /**
     * Adds an aggregator whose class is in the file of this graph function.
     * The aggregator is constructed here, with the given argument clauses and
     * input; it must be a decomposable aggregator.
     *
     * @param alias the name by which the function updates and reads the aggregator
     * @param aggregatorClassName the qualified class name of the aggregator
     * @param argumentClauses the argument clauses given to the aggregator
     * @param inputInfo the input of the aggregator, that is, the rows it is updated with
     * @param aggregatorType how the aggregator accumulates over the iterations
     */
    public void addAggregator(String alias, String aggregatorClassName,
                    List<ArgumentClause> argumentClauses, InputInfo inputInfo,
                    GraphAggregatorType aggregatorType) {
        // A null file path with AggregatorFromCallingFunction takes the class from this function's
        // own file.
        addAggregator(alias, aggregatorClassName, argumentClauses, inputInfo, aggregatorType,
                        null, AggregatorInfo.AggregatorFrom.AggregatorFromCallingFunction);
    }

    /**
     * Adds an aggregator whose class is in the given function file; otherwise
     * the same as {@link #addAggregator(String, String, List, InputInfo, GraphAggregatorType)}.
     *
     * @param functionFilePath the file that holds the aggregator
     */
    public void addAggregator(String alias, String aggregatorClassName,
                    List<ArgumentClause> argumentClauses, InputInfo inputInfo,
                    GraphAggregatorType aggregatorType, String functionFilePath) {
        // This variant requires a path, unlike the one above, which passes null.
        Validate.nonNull(functionFilePath);
        addAggregator(alias, aggregatorClassName, argumentClauses, inputInfo, aggregatorType,
                        functionFilePath, AggregatorInfo.AggregatorFrom.AggregatorFromFunctionFile);
    }

    private void addAggregator(String alias, String aggregatorClassName,
                    List<ArgumentClause> argumentClauses, InputInfo inputInfo,
                    GraphAggregatorType aggregatorType, String functionFilePath,
                    AggregatorInfo.AggregatorFrom aggregatorFrom) {
        // Every check runs before the provider is called, so the provider never receives a null
        // argument or works for a completed contract.
        ensureContractNotCompleted();
        Validate.nonNull(alias);
        Validate.nonNull(aggregatorClassName);
        Validate.nonNull(argumentClauses);
        Validate.nonNull(inputInfo);
        Validate.nonNull(aggregatorType);

        // Throws IllegalStateException if no provider has been set; the aggregator is built now,
        // not at completion.
        DecomposableAggregatorRuntimeContract.CompletedContract aggregatorContract =
            AggregatorInfo.getProvider().getAggregatorContract(aggregatorClassName,
                            ImmutableList.elementsOf(argumentClauses), inputInfo,
                            functionFilePath, aggregatorFrom);
        // An alias that is already present is overwritten.
        aggregators_.put(alias, new AggregatorInfo(aggregatorClassName, aggregatorContract, aggregatorType));
    }

    /**
     * Refuses completion when the vertex message schema is not set.
     */
    @Override
    protected void checkCompletion() {
        // Only the vertex message schema is required; aggregators and the distinct flag are
        // optional.
        if (vertexMessageSchema_ == null) {
            throw new IllegalStateException(
                            "Vertex message schema not specified; it is necessary to call the setVertexMessageSchema method");
        }
    }

    /**
     * Returns a read-only wrapper on the completed contract.
     *
     * @throws IllegalStateException if the contract is not yet completed
     */
    @Override
    public CompletedContract getCompletedContract() {
        if (!isCompleted()) {
            throw new IllegalStateException(
                            "Contract is not yet completed; must call complete() method");
        }

        // A new wrapper on each call, reading this contract's fields.
        return new CompletedContract(this);
    }

    /**
     * An aggregator of a graph function: its class, its completed contract
     * and its type. Also holds the provider that constructs aggregators.
     */
    public static final class AggregatorInfo {

        /**
         * Where the class of an aggregator is taken from.
         */
        public enum AggregatorFrom {
            /** the file of the graph function that adds the aggregator */
            AggregatorFromCallingFunction,
            /** a function file given by its path */
            AggregatorFromFunctionFile
        }

        private final String functionClassName_;
        private final DecomposableAggregatorRuntimeContract.CompletedContract completedContract_;
        private final GraphAggregatorType aggregatorType_;

        private AggregatorInfo(String functionClassName,
                        DecomposableAggregatorRuntimeContract.CompletedContract completedContract,
                        GraphAggregatorType aggregatorType) {
            functionClassName_ = functionClassName;
            completedContract_ = completedContract;
            aggregatorType_ = aggregatorType;
        }

        /**
         * Sets the implementation of the {@link AggregatorContractProvider}.
         * The reference is only set once.
         *
         * @param provider a non-null service provider
         * @throws IllegalStateException if a provider has already been set
         */
        public static void setProvider(AggregatorContractProvider provider) {
            Validate.nonNull(provider);
            // compareAndSet lets exactly one of several concurrent callers set the provider; every
            // later call throws.
            if (!staticProvider_.compareAndSet(null, provider)) {
                throw new IllegalStateException("AggregatorContractProvider has already been set");
            }
        }

        /**
         * Fails loudly instead of returning null, so addAggregator never proceeds without a
         * provider.
         */
        private static AggregatorContractProvider getProvider() {
            AggregatorContractProvider provider = staticProvider_.get();
            if (provider == null) {
                throw new IllegalStateException("AggregatorContractProvider has not been set");
            }
            return provider;
        }

        /**
         * Initialized when the class is initialized, before any static method can run, even though
         * it is declared below them.
         */
        private static final AtomicReference<AggregatorContractProvider> staticProvider_ =
            new AtomicReference<AggregatorContractProvider>();
    }

    /**
     * Wraps a completed GraphRuntimeContract, offering read-only methods.
     */
    public static final class CompletedContract extends BaseRuntimeContract.CompletedContract {

        private final GraphRuntimeContract completedContract_;

        CompletedContract(GraphRuntimeContract completedContract) {
            super(completedContract);
            completedContract_ = completedContract;
        }

        /**
         * Gets the column types of the messages sent between vertices.
         */
        public ImmutableList<SqlType> getVertexMessageSchema() {
            // The wrapper is built only once isCompleted() holds, and completion is refused while
            // the schema is null.
            assert completedContract_.vertexMessageSchema_ != null;
            return completedContract_.vertexMessageSchema_;
        }

        /**
         * Gets whether equal messages sent to a vertex in one iteration are delivered once.
         */
        public boolean isVertexMessageDistinct() {
            // False when setVertexMessageDistinct was never called.
            return completedContract_.isVertexMessageDistinct_;
        }

        /**
         * Gets the aliases of the aggregators, in the order they were added.
         */
        public ImmutableList<String> getAggregatorAliases() {
            // A new list on each call, in the order in which aliases were first added.
            return ImmutableList.elementsOf(completedContract_.aggregators_.keySet());
        }

        /**
         * Gets the qualified class name of the aggregator with the given alias.
         *
         * @throws IllegalArgumentException if no aggregator has that alias
         */
        public String getAggregatorFunctionClass(String alias) {
            return getAggregator(alias).functionClassName_;
        }

        /**
         * Gets the completed contract of the aggregator with the given alias.
         *
         * @throws IllegalArgumentException if no aggregator has that alias
         */
        public DecomposableAggregatorRuntimeContract.CompletedContract getAggregatorCompletedContract(String alias) {
            return getAggregator(alias).completedContract_;
        }

        /**
         * Gets the type of the aggregator with the given alias.
         *
         * @throws IllegalArgumentException if no aggregator has that alias
         */
        public GraphAggregatorType getAggregatorType(String alias) {
            return getAggregator(alias).aggregatorType_;
        }

        private AggregatorInfo getAggregator(String alias) {
            // A null alias is rejected here rather than being reported as an unknown alias.
            Validate.nonNull(alias);
            AggregatorInfo info = completedContract_.aggregators_.get(alias);
            // Shared by the three getters above, so each of them throws IllegalArgumentException
            // for an unknown alias.
            if (info == null) {
                throw new IllegalArgumentException("No aggregator with alias " + alias);
            }
            return info;
        }
    }
}

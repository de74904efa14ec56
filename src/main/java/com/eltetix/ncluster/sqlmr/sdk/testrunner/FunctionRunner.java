/*
 * Sets up test providers, then runs one function instance over test input and reports what
 * happened as a FunctionRunnerResult instead of throwing. Each run follows the same order: build
 * or take the input description, construct the instance with task info switched off, start output
 * with the columns from the instance's completed contract, dispatch on the function kind, drain if
 * the instance is drainable, then end output. runTest handles single-input row, partition, scalar
 * and aggregator functions. runGraphOrMultipleInputTest handles graph functions, which it runs as
 * rounds of vertex work driven by messages, and any other multiple-input function.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.aggregator.DecomposableAggregatorFunction;
import com.eltetix.ncluster.aggregator.NonDecomposableAggregatorFunction;
import com.eltetix.ncluster.graph.GraphFunction;
import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.graph.data.VertexMessageEmitter;
import com.eltetix.ncluster.graph.data.VertexMessageIterator;
import com.eltetix.ncluster.graph.graphstore.GraphStore;
import com.eltetix.ncluster.graph.graphstore.GraphVertexState;
import com.eltetix.ncluster.graph.graphstore.VertexStateIterator;
import com.eltetix.ncluster.graph.spi.AggregatorContractProvider;
import com.eltetix.ncluster.scalar.ScalarFunction;
import com.eltetix.ncluster.sqlmr.Drainable;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.MultipleInputFunction;
import com.eltetix.ncluster.sqlmr.PartitionFunction;
import com.eltetix.ncluster.sqlmr.RowFunction;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.MultipleInputs;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.internal.InputProvider;
import com.eltetix.ncluster.sqlmr.spi.TaskInfoProvider;
import com.eltetix.ncluster.sqlmr.util.dbc.DbFactoryProviderImpl;
import com.eltetix.ncluster.sqlmr.util.internal.BasicTaskInfoProvider;
import com.eltetix.ncluster.sqlmr.util.internal.DirectoryInstalledFileProvider;
import com.eltetix.ncluster.sqlmr.util.internal.FunctionInstance;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.dbc.DbFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// CHECKSTYLE:OFF Javadoc

/**
 * Runs SQL-MR function and aggregators for the test runner.
 */
public final class FunctionRunner {
    /**
     * Kept as a field so that both construct methods can switch task info off while the function's
     * constructor runs and back on afterwards.
     */
    private TaskInfoProvider taskInfoProvider_;

    /**
     * Create a function runner.
     * 
     * @param taskTemporaryDirectory
     *            the temporary directory that should be used even if other
     *            temporary directories are available
     * @param installedFileDirectoryOrNull
     *            either a directory for installed files, or null if no
     *            installed file directory has been set up
     */
    public FunctionRunner(File taskTemporaryDirectory, File installedFileDirectoryOrNull) {
        // These providers are registered through static setters, so they apply to whatever runs
        // after this constructor, not only to this runner.
        TestProviders.setTestRunnerProviders(taskTemporaryDirectory);
        // The same provider object is handed to TestProviders and kept in the field, so later
        // availability toggles on the field are seen through TestProviders too.
        this.taskInfoProvider_ = new BasicTaskInfoProvider(0, 1, 0, 0, 0);
        TestProviders.setTaskInfoProvider(taskInfoProvider_);

        // With a null directory no installed file provider is registered here at all.
        if (installedFileDirectoryOrNull != null) {
            List<String> searchPathSchemas = ImmutableList.of("public");
            TestProviders.setInstalledFileProvider(new DirectoryInstalledFileProvider(
                    installedFileDirectoryOrNull, searchPathSchemas));
        }

        DbFactory.setProvider(new DbFactoryProviderImpl());
    }

    /**
     * Sets the aggregator contract provider that supplies the execution
     * context for the functions being run.
     * 
     * @param provider
     *            the contract provider
     */
    public void setExecutionContextProvider(AggregatorContractProvider provider) {
        // Registered through a static setter like the providers in the constructor, so it affects
        // every later run.
        TestProviders.setAggregatorContractProvider(provider);
    }
    
    /**
     * Run a test defined by the given parameters. Exceptions thrown while
     * constructing or operating the function are reported in the returned
     * result.
     * 
     * @param runnerInfo
     *            runner information
     * @return the result of running the test
     */
    public FunctionRunnerResult runTest(FunctionRunnerConfig runnerInfo) {
        // Built before construction because the function instance receives this input description
        // when it is created.
        InputInfo inputInfo = inputInfoFromTestInputProvider(runnerInfo);

        FunctionInstance instance;
        try {
            // Any exception from the function's constructor ends the run here, before output is
            // started.
            instance = constructFunctionInstance(runnerInfo, inputInfo);
        } catch (Exception e) {
            return FunctionRunnerResult.forFailureDuringConstruction(e);
        }

        // Output can only start after construction, because the output columns come from the
        // instance's completed contract.
        RowEmitter emitter = runnerInfo
                .getOutputProvider()
                .startOutput(
                        instance.getBaseCompletedContract().getOutputInfo()
                                .getColumns());

        // Run the test with exception handling
        InputProvider inputProvider = runnerInfo.getInputProvider();
        try {
            // Each branch pulls partitions from the same input provider until
            // advanceToNextPartition returns false; the kind decides how rows reach the function
            // and how results reach the emitter.
            switch (instance.getFunctionKind()) {
            case RowFunction: {
                RowFunction rowFunction = instance.toRowFunction();
                // A row function gets one call per partition, each with that partition's row
                // iterator.
                while (inputProvider.advanceToNextPartition()) {
                    rowFunction.operateOnSomeRows(inputProvider.getRowIterator(), emitter);
                }
                break;
            }
            // These three kinds fall through to one path that uses the basic partition function
            // view of the instance.
            case CombiningPartitionFunction:
            case SimpleCombiningPartitionFunction:
            case PartitionFunction: {
                PartitionFunction partitionFunction = instance.toBasicPartitionFunction();
                while (inputProvider.advanceToNextPartition()) {
                    partitionFunction.operateOnPartition(inputProvider.getPartitionDefinition(),
                        inputProvider.getRowIterator(), emitter);
                }
                break;
            }
            // A scalar function yields one output row per input row: each computed value is added
            // and emitted at once.
            case ScalarFunction: {
                ScalarFunction scalarFunction = instance.toScalarFunction();
                while (inputProvider.advanceToNextPartition()) {
                    RowIterator rowIterator = inputProvider.getRowIterator();
                    while (rowIterator.advanceToNextRow()) {
                        ValueHolder value = scalarFunction.computeValue(rowIterator);
                        emitter.addValue(value);
                        emitter.emitRow();
                    }
                }
                break;
            }
            // Reset runs at the start of each partition so that state does not carry over; exactly
            // one row is emitted per partition, even if that partition has no rows.
            case NonDecomposableAggregatorFunction: {
                NonDecomposableAggregatorFunction naggFunction =
                        instance.toNonDecomposableAggregatorFunction();
                while (inputProvider.advanceToNextPartition()) {
                    naggFunction.reset();
                    RowIterator rowIterator = inputProvider.getRowIterator();
                    while (rowIterator.advanceToNextRow()) {
                        naggFunction.aggregateRow(rowIterator);
                    }
                    ValueHolder value = naggFunction.getFinalValue();
                    emitter.addValue(value);
                    emitter.emitRow();
                }
                break;
            }
            // The steps are aggregate rows, take the partial row, reset, feed the partial back in
            // and read the final value, so a partition exercises both the partial and the merge
            // side of the function.
            case DecomposableAggregatorFunction: {
                DecomposableAggregatorFunction daggFunction =
                        instance.toDecomposableAggregatorFunction();
                while (inputProvider.advanceToNextPartition()) {
                    daggFunction.reset();
                    RowIterator rowIterator = inputProvider.getRowIterator();
                    while (rowIterator.advanceToNextRow()) {
                        daggFunction.aggregateRow(rowIterator);
                    }
                    RowView partial = daggFunction.getPartialRow();
                    daggFunction.reset();
                    daggFunction.aggregatePartialRow(partial);
                    ValueHolder value = daggFunction.getFinalValue();
                    emitter.addValue(value);
                    emitter.emitRow();
                }
                break;
            }
            // Thrown inside the try, so an unsupported kind is reported as a failure during
            // operation, not during construction.
            default:
                throw new IllegalUsageException("Class " + instance.getSimpleName()
                        + " does not implement a valid" + " SQL-Analytic function interface");
            }
            // Draining happens once, after every partition has been processed, so drained rows
            // follow all other output.
            if (instance.isDrainable()) {
                Drainable drainable = instance.toDrainable();
                drainable.drainOutputRows(emitter);
            }
        } catch (Exception e) {
            // On failure endOutput is not called; the result carries the contract and the
            // exception instead of an output iterator.
            return FunctionRunnerResult.forFailureDuringOperation(
                    instance.getBaseCompletedContract(), e);
        }
        
        // Reached only when every step above completed without an exception.
        RowIterator outputIterator = runnerInfo.getOutputProvider().endOutput();
        return FunctionRunnerResult.forSuccess(instance.getBaseCompletedContract(), outputIterator);
    }

    private FunctionInstance constructFunctionInstance(FunctionRunnerConfig runnerInfo,
            InputInfo inputInfo) {
        // Task info is reported unavailable while the function's constructor runs and is reported
        // available again once newInstance returns.
        this.taskInfoProvider_.setTaskInfoAvailable(false);
        FunctionInstance instance =
                FunctionInstance.newInstance(runnerInfo.getFunctionClass(),
                        runnerInfo.getArgumentClauses(), inputInfo);
        this.taskInfoProvider_.setTaskInfoAvailable(true);
        return instance;
    }

    /**
     * Run a multiple input test defined by the given parameters. Exceptions
     * thrown while constructing or operating the function are reported in the
     * returned result.
     * 
     * @param runnerInfo
     *            runner information
     * @return the result of running the test
     */
    public FunctionRunnerResult runMultipleInputTest(FunctionRunnerMultipleInputConfig runnerInfo) {
        // Multiple-input and graph tests share one code path; the kind of the constructed instance
        // decides which branch runs.
        return runGraphOrMultipleInputTest(runnerInfo);
    }

    public FunctionRunnerResult runGraphOrMultipleInputTest(FunctionRunnerMultipleInputConfig runnerInfo) {
        FunctionInstance instance;
        try {
            instance = constructMultipleInputFunctionInstance(runnerInfo);
        } catch (Exception e) {
            return FunctionRunnerResult.forFailureDuringConstruction(e);
        }
        RowEmitter emitter = runnerInfo.getOutputProvider().startOutput(
                instance.getBaseCompletedContract().getOutputInfo().getColumns());

        // Run the test with exception handling
        try {
            switch (instance.getFunctionKind()) {
            case GraphFunction: {
                // The graph branch needs the graph-specific contract, which is taken by casting
                // the base completed contract.
                GraphRuntimeContract.CompletedContract gcc =
                        (GraphRuntimeContract.CompletedContract) instance.getBaseCompletedContract();
                // The globals object supplies the graph store, the message provider and the
                // intermediate row emitter used below, and it tracks the running stage through
                // advanceToStage.
                GraphGlobalsImpl globals = new GraphGlobalsImpl(gcc, emitter,
                        runnerInfo.getFunctionClass().getClassLoader());
                GraphStore graphStore = globals.getGraphStore();
                Comparator<RowView> vertexKeyComparator = graphStore.getVertexKeyRowViewComparator();
                VertexMessageProvider vertexMessageProvider = globals.getVertexMessageProvider();
                RowEmitter intermediateRows = globals.getIntermediateRowEmitter();
                GraphFunction graphFunction = instance.toGraphFunction();

                // == start initVertex ==
                globals.advanceToStage(GraphGlobalsImpl.RunningStage.inInitializeVertex);
                // Fetched once, at the first partition, and the same object is passed for every
                // later partition; it stays null when there are no partitions.
                MultipleInputs inputs = null;
                try {
                    while (runnerInfo.getInputProvider().advanceToNextPartition()) {
                        if (inputs == null) {
                            inputs = runnerInfo.getInputProvider().getMultipleInputs();
                        }
                        // One vertex state is created per partition, keyed by that partition's
                        // definition.
                        GraphVertexState vertexState = graphStore.newVertexState(inputs
                                .getPartitionDefinition());
                        graphFunction.initializeVertex(globals, vertexState, inputs);
                        // Each callback on a vertex state is followed by markOutdated, here and in
                        // every later step.
                        vertexState.markOutdated();
                    }
                    // The next loop runs another round while messages were received, an aggregator
                    // was updated or the iteration is still -1, and stops at once when a global
                    // halt is set.
                    globals.advanceToStage(GraphGlobalsImpl.RunningStage.afterInitializeVertex);

                    // == start operationOnVertex ==
                    while ((0 < globals.getGlobalReceivedMessageCount() || globals
                            .isAggregatorUpdated() || (-1 == globals.getIteration()))
                            && !globals.isGlobalHalt()) {
                        // ==== starts an iteration =====
                        globals.advanceToStage(GraphGlobalsImpl.RunningStage.enterAnIteration);
                        // A null key asks for every vertex state in the ACTIVATED state rather
                        // than one key.
                        VertexStateIterator activatedVsIter =
                                graphStore.getVertexStatesIterator(GraphVertexState.State.ACTIVATED,
                                        null);
                        Iterator<Map.Entry<VertexKey, VertexMessageIterator>> inputMessagesIter =
                                vertexMessageProvider.getVertexMessageIterator();

                        // These three values carry the merge of activated vertices with incoming
                        // messages from one vertex to the next; both sequences are compared with
                        // the store's vertex key comparator and treated as ascending.
                        VertexKey msgTargetVertexKey = null;
                        VertexMessageIterator originalInputMessages = null;
                        // Starting below zero makes the first vertex fetch the first message
                        // entry.
                        int keyCmp = -1;
                        // Example: activated vertices A and C with messages for A, B and D. A
                        // fetches A, the compare gives 0 and A gets its messages. C fetches B,
                        // which sorts below C and goes to the deactivated handler, then fetches D,
                        // which sorts above C, so C gets an empty iterator and D is kept for the
                        // step after this loop.
                        while (activatedVsIter.advanceToNextVertexState()) {
                            GraphVertexState vertexState =
                                    (GraphVertexState) activatedVsIter.getVertexState();
                            VertexKey vertexKey = vertexState.getVertex().getVertexKey();

                            // Find the message belong to which vertex
                            while (true) {
                                // A positive compare means the held message targets a later
                                // vertex, so it is kept for that vertex rather than skipped.
                                if (keyCmp > 0) {
                                    // Have moved ahead, do not advance input message key
                                } else {
                                    // Each message entry is read once; entries are never
                                    // revisited.
                                    if (inputMessagesIter.hasNext()) {
                                        Map.Entry<VertexKey, VertexMessageIterator> msgEntry =
                                                inputMessagesIter.next();
                                        msgTargetVertexKey = msgEntry.getKey();
                                        originalInputMessages = msgEntry.getValue();
                                    } else {
                                        // No more input messages
                                        msgTargetVertexKey = null;
                                        // With no messages left, every later vertex in this round
                                        // gets the empty message iterator.
                                        keyCmp = -1;
                                        break;
                                    }
                                }
                                keyCmp = vertexKeyComparator.compare(msgTargetVertexKey, vertexKey);
                                // A key below the current vertex has no activated vertex left to
                                // receive it, so it goes to a deactivated vertex with that key or
                                // to the undeliverable handler.
                                if (0 > keyCmp) {
                                    if (handleInputMsg4DeactivatedVertexState(graphFunction, globals,
                                            msgTargetVertexKey, originalInputMessages)) {
                                        // this msg consumed if the vertex is activated
                                    } else {
                                        // msg was not consumed
                                        graphFunction.undeliverableMessagesHandler(globals,
                                                originalInputMessages);
                                    }
                                } else {
                                    // Message targets this vertex or a later one
                                    break;
                                }
                            }
                            // Only an exact key match delivers the held messages; a held message
                            // for a later key stays for the next vertex.
                            VertexMessageIterator realInputMessages =
                                    (0 == keyCmp) ? originalInputMessages
                                            : vertexMessageProvider.getEmptyVertexMessage();
                            // Each vertex call gets its own output message emitter from the
                            // provider.
                            VertexMessageEmitter outputMessages =
                                    vertexMessageProvider.newVertexMessageEmitter();
                            graphFunction.operateOnVertex(globals, vertexState, realInputMessages,
                                    outputMessages, intermediateRows);
                            vertexState.markOutdated();
                        }
                        // Closed once the round has walked every activated vertex.
                        activatedVsIter.close();

                        // Handles the one message entry that was already read but belongs after
                        // the last activated vertex, such as D in the example above.
                        if (0 < keyCmp && null != msgTargetVertexKey) {
                            // the last message read targets a key beyond every activated vertex
                            if (handleInputMsg4DeactivatedVertexState(graphFunction, globals,
                                    msgTargetVertexKey, originalInputMessages)) {
                                // this msg consumed
                            } else {
                                // msg was not consumed
                                graphFunction.undeliverableMessagesHandler(globals,
                                        originalInputMessages);
                            }
                        }
                        // Entries never read in the walk, including all of them when no vertex was
                        // activated, go through the same deactivated or undeliverable path.
                        while (inputMessagesIter.hasNext()) {
                            Map.Entry<VertexKey, VertexMessageIterator> msgEntry =
                                    inputMessagesIter.next();
                            msgTargetVertexKey = msgEntry.getKey();
                            originalInputMessages = msgEntry.getValue();
                            if (handleInputMsg4DeactivatedVertexState(graphFunction, globals,
                                    msgTargetVertexKey, originalInputMessages)) {
                                // this msg consumed
                            } else {
                                // msg was not consumed
                                graphFunction.undeliverableMessagesHandler(globals,
                                        originalInputMessages);
                            }
                        }
                        globals.advanceToStage(GraphGlobalsImpl.RunningStage.leaveAnIteration);
                        // ==== end an iteration =====
                    }

                    // =========== emit final result ==========
                    globals.advanceToStage(GraphGlobalsImpl.RunningStage.preEmitFinalRows);
                    // Final rows are emitted for vertex states in every state except DELETED,
                    // visiting the states in the enum's declared order.
                    globals.advanceToStage(GraphGlobalsImpl.RunningStage.inEmitFinalRows);
                    for (GraphVertexState.State state : GraphVertexState.State.values()) {
                        if (state != GraphVertexState.State.DELETED) {
                            VertexStateIterator vsIter =
                                    graphStore.getVertexStatesIterator(state, null);
                            while (vsIter.advanceToNextVertexState()) {
                                GraphVertexState vertexState =
                                        (GraphVertexState) vsIter.getVertexState();
                                graphFunction.emitFinalRows(globals, vertexState, emitter);
                                vertexState.markOutdated();
                            }
                            vsIter.close();
                        }
                    }
                } finally {
                    // Runs on both normal and exceptional exit, so the stage is always advanced
                    // before any exception reaches the outer catch.
                    globals.advanceToStage(GraphGlobalsImpl.RunningStage.afterEmitFinalRows);
                }
                break;
            }
            // Any kind other than graph is treated as a multiple-input function; if the conversion
            // fails, the exception is reported as an operation failure.
            default: {
                MultipleInputFunction multipleInputFunction =
                        instance.toMultipleInputFunction();
                MultipleInputs inputs = null;
                // As in the graph branch, the inputs object is taken at the first partition and
                // reused for each later one.
                while (runnerInfo.getInputProvider().advanceToNextPartition()) {
                    if (inputs == null) {
                        inputs = runnerInfo.getInputProvider().getMultipleInputs();
                    }
                    multipleInputFunction.operateOnMultipleInputs(inputs, emitter);
                }
                break;
            }
            }

            // Drained rows are written after the graph's final rows or the multiple-input output.
            if (instance.isDrainable()) {
                Drainable drainable = instance.toDrainable();
                drainable.drainOutputRows(emitter);
            }
        } catch (Exception e) {
            return FunctionRunnerResult.forFailureDuringOperation(
                    instance.getBaseCompletedContract(), e);
        }

        // Reached only when construction, operation and draining all completed without an
        // exception.
        RowIterator outputIterator = runnerInfo.getOutputProvider().endOutput();
        return FunctionRunnerResult.forSuccess(instance.getBaseCompletedContract(), outputIterator);
    }

    private FunctionInstance constructMultipleInputFunctionInstance(FunctionRunnerMultipleInputConfig runnerInfo) {
        // Same toggle as for single-input construction, but the instance receives the list of
        // input descriptions from the config.
        this.taskInfoProvider_.setTaskInfoAvailable(false);
        FunctionInstance instance = FunctionInstance.newInstance(runnerInfo.getFunctionClass(),
                runnerInfo.getArgumentClauses(), runnerInfo.getInputInfoList());
        this.taskInfoProvider_.setTaskInfoAvailable(true);
        return instance;
    }

    /**
     * Returns one type per requested name, in the requested order; a name that is repeated appears
     * repeatedly, and a name missing from the map's keys yields a null entry.
     */
    private List<SqlType> typesForColumnNames(List<ColumnDefinition> columns,
            List<String> columnNames) {
        Map<String, SqlType> nameToTypeMap = ColumnDefinition.listToMap(columns);
        List<SqlType> outputTypes = new ArrayList<SqlType>();
        for (String name : columnNames) {
            outputTypes.add(nameToTypeMap.get(name));
        }
        return outputTypes;
    }

    /**
     * Partitioning and ordering types are looked up by column name among the input columns, so
     * both lists follow the order the config gives.
     */
    private InputInfo inputInfoFromTestInputProvider(FunctionRunnerConfig runnerInfo) {
        InputInfo.Builder builder = new InputInfo.Builder(runnerInfo.getInputColumns());

        List<SqlType> partitioningColumnTypes =
                typesForColumnNames(runnerInfo.getInputColumns(), runnerInfo
                        .getPartitioningColumns());
        List<SqlType> orderingColumnTypes =
                typesForColumnNames(runnerInfo.getInputColumns(), runnerInfo
                        .getOrderingColumns());
        builder.setRowPartitioningExpressionTypes(partitioningColumnTypes);
        builder.setRowOrderingExpressionTypes(orderingColumnTypes);

        // An empty input name leaves the builder's default name in place.
        if (!"".equals(runnerInfo.getInputName())) {
            builder.setInputName(runnerInfo.getInputName());
        }
        // A null kind likewise leaves the builder's default kind.
        if (null != runnerInfo.getInputKind()) {
            builder.setInputKind(runnerInfo.getInputKind());
        }
        return builder.toInfo();
    }

    /**
     * Returns true when a vertex state with this key is in the DEACTIVATED state; that vertex is
     * activated and runs with the messages, so a message can bring a vertex back into the
     * computation.
     */
    private boolean handleInputMsg4DeactivatedVertexState(GraphFunction graphFunction,
            GraphGlobalsImpl globals, VertexKey msgTargetVertexKey,
            VertexMessageIterator inputMessages) {
        GraphStore graphStore = globals.getGraphStore();
        RowEmitter intermediateRows = globals.getIntermediateRowEmitter();
        VertexMessageProvider vertexMessageProvider = globals.getVertexMessageProvider();

        VertexStateIterator deactivatedVsIter =
                graphStore.getVertexStatesIterator(GraphVertexState.State.DEACTIVATED,
                        msgTargetVertexKey);
        // Only the first state the iterator returns for the key is used.
        if (deactivatedVsIter.advanceToNextVertexState()) {
            GraphVertexState deactivedVertexState =
                    (GraphVertexState) deactivatedVsIter.getVertexState();
            // Activated before operateOnVertex, so the vertex takes part in the rounds that
            // follow.
            deactivedVertexState.activate();
            VertexMessageEmitter outputMessages =
                    vertexMessageProvider.newVertexMessageEmitter();
            graphFunction.operateOnVertex(globals, deactivedVertexState, inputMessages,
                    outputMessages, intermediateRows);
            deactivedVertexState.markOutdated();
            // The iterator is closed on both the true and the false path.
            deactivatedVsIter.close();
            return true;
        } else {
            // no deactivated vertex for this key, so the msg was not consumed
            deactivatedVsIter.close();
            return false;
        }
    }
}

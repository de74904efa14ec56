/*
 * Checks what a graph function's runtime contract records once its constructor completes it: the
 * input names, the vertex message schema and its distinct flag, and each aggregator added under an
 * alias. The class setup installs a provider that builds an aggregator's own contract from a class
 * on the test class path, which is where the asserted partial row schema comes from. Walk reads an
 * argument clause to decide whether to set a message schema, so one test sees a full contract and
 * the other sees construction refused without a schema.
 */
package com.eltetix.ncluster.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltetix.ncluster.aggregator.DecomposableAggregatorFunction;
import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.graph.data.GraphGlobals;
import com.eltetix.ncluster.graph.data.VertexMessageEmitter;
import com.eltetix.ncluster.graph.data.VertexMessageIterator;
import com.eltetix.ncluster.graph.data.VertexState;
import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.InputKind;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.MultipleInputs;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.util.internal.FunctionInstance;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphRuntimeContractTest {

    @BeforeClass
    public static void setProviders() {
        // Test-runner providers work in the JVM temp directory; this runs once before any test, so
        // both tests share them.
        TestProviders.setTestRunnerProviders(new File(System.getProperty("java.io.tmpdir")));
        // aggregators are loaded from the test's class path instead of a function file
        TestProviders.setAggregatorContractProvider(
            (className, clauses, inputInfo, functionFilePath, from) -> {
                try {
                    // Builds the named class with the given clauses and input info and returns its
                    // completed contract; the cast assumes the class is a decomposable aggregator
                    // such as Count.
                    return (DecomposableAggregatorRuntimeContract.CompletedContract) FunctionInstance
                        .newInstance(Class.forName(className), clauses, inputInfo).getBaseCompletedContract();
                } catch (ClassNotFoundException e) {
                    // A class name that cannot be loaded ends construction with an unchecked
                    // exception that wraps the cause.
                    throw new RuntimeException(e);
                }
            });
    }

    /**
     * Aggregator whose only role is to supply a contract: one bigint partial row column and one
     * output column n. Its row methods do nothing and return null, because the tests only read the
     * contract.
     */
    public static class Count implements DecomposableAggregatorFunction {
        public Count(DecomposableAggregatorRuntimeContract contract) {
            // This one-column schema is what the first test reads back through
            // getAggregatorCompletedContract("visits").
            contract.setPartialRowSchema(Arrays.asList(SqlType.bigint()));
            contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("n bigint")));
            contract.complete();
        }
        public void reset() {}
        public void aggregateRow(RowView row) {}
        public ValueHolder getFinalValue() { return null; }
        public RowView getPartialRow() { return null; }
        public void aggregatePartialRow(RowView partialRow) {}
    }

    /**
     * Graph function whose constructor does all the work; the vertex callbacks are empty because
     * the tests never run it on data.
     */
    public static class Walk implements GraphFunction {
        public Walk(GraphRuntimeContract contract) {
            // Without the nomessages clause, each message carries one integer; with it, no schema
            // is set, which is the case the second test expects to be refused.
            if (!contract.hasArgumentClause("nomessages")) {
                contract.setVertexMessageSchema(Arrays.asList(SqlType.integer()));
            } else {
                // Marks the clause as used, so the refusal that test sees comes from the missing
                // schema rather than from a clause left unused.
                contract.useArgumentClause("nomessages");
            }
            contract.setVertexMessageDistinct(true);
            // Registers Count under the alias visits, with no clauses, one integer input column id
            // and the STEPWISE type; its contract is built through the provider installed in
            // setProviders.
            contract.addAggregator("visits", Count.class.getName(), Collections.<ArgumentClause>emptyList(),
                    new InputInfo.Builder(ColumnDefinition.fromStrings("id integer")).toInfo(),
                    GraphAggregatorType.STEPWISE);
            contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("id integer")));
            contract.complete();
        }
        public void initializeVertex(GraphGlobals globals, VertexState vertexState, MultipleInputs inputs) {}
        public void operateOnVertex(GraphGlobals globals, VertexState vertexState,
                VertexMessageIterator inputMessages, VertexMessageEmitter outputMessages,
                RowEmitter intermediateRows) {}
        public void emitFinalRows(GraphGlobals globals, VertexState vertexState, RowEmitter emitter) {}
        public void undeliverableMessagesHandler(GraphGlobals globals, VertexMessageIterator messages) {}
    }

    /**
     * Input with the key column plus an integer column w, partitioned by key on one integer
     * expression.
     */
    private static InputInfo partitionedInput(String name, String column) {
        return new InputInfo.Builder(ColumnDefinition.fromStrings(column + " integer", "w integer"))
            .setInputName(name).setInputKind(InputKind.PartitionByKey)
            .setRowPartitioningExpressionTypes(Arrays.asList(SqlType.integer())).toInfo();
    }

    /**
     * The vertices input comes before edges, and getInputNames is expected to keep that order.
     */
    private static FunctionInstance newWalk(List<ArgumentClause> clauses) {
        return FunctionInstance.newInstance(Walk.class, clauses,
                Arrays.asList(partitionedInput("vertices", "id"), partitionedInput("edges", "src")));
    }

    @Test
    public void graphContractCarriesMessageSchemaAndAggregators() {
        FunctionInstance instance = newWalk(Collections.<ArgumentClause>emptyList());
        assertEquals(FunctionKind.GraphFunction, instance.getFunctionKind());
        GraphRuntimeContract.CompletedContract contract =
            (GraphRuntimeContract.CompletedContract) instance.getBaseCompletedContract();
        assertEquals(Arrays.asList("vertices", "edges"), contract.getInputNames());
        assertEquals(Arrays.asList(SqlType.integer()), contract.getVertexMessageSchema());
        assertTrue(contract.isVertexMessageDistinct());
        assertEquals(Arrays.asList("visits"), contract.getAggregatorAliases());
        assertEquals(Count.class.getName(), contract.getAggregatorFunctionClass("visits"));
        assertEquals(GraphAggregatorType.STEPWISE, contract.getAggregatorType("visits"));
        assertEquals(Arrays.asList(SqlType.bigint()),
                contract.getAggregatorCompletedContract("visits").getPartialRowSchema());
    }

    @Test(expected = IllegalStateException.class)
    public void graphContractWithoutMessageSchemaIsRefused() {
        // The nomessages clause leaves the contract without a message schema, so building the
        // function is expected to throw.
        newWalk(Arrays.asList(new ArgumentClause("nomessages", "true")));
    }
}

/*
 * Builds function instances from small aggregator classes through FunctionInstance.newInstance and
 * checks the kind and completed contract each one gets. Test providers are set once before any
 * test, using the system temporary directory. Sum declares a one-bigint partial schema and one
 * output column. TwoColumns declares two output columns and is expected to be refused. RowOrSum
 * implements both a row function and an aggregator interface, and the test expects it to be built
 * as a row function when no partition is given.
 */
package com.eltetix.ncluster.aggregator;

import static org.junit.Assert.assertEquals;

import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.RowFunction;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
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

public class AggregatorContractTest {

    @BeforeClass
    public static void setProviders() {
        // This runs once for the class, before any newInstance call below.
        TestProviders.setTestRunnerProviders(new File(System.getProperty("java.io.tmpdir")));
    }

    public static class Sum implements DecomposableAggregatorFunction {
        public Sum(DecomposableAggregatorRuntimeContract contract) {
            // Its partial schema and its single output column are what the first test reads back
            // from the completed contract.
            contract.setPartialRowSchema(Arrays.asList(SqlType.bigint()));
            contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("total bigint")));
            contract.complete();
        }
        /**
         * The bodies do nothing, because only the contract set up in the constructor is tested.
         */
        public void reset() {}
        public void aggregateRow(RowView row) {}
        public ValueHolder getFinalValue() { return null; }
        public RowView getPartialRow() { return null; }
        public void aggregatePartialRow(RowView partialRow) {}
    }

    public static class TwoColumns implements NonDecomposableAggregatorFunction {
        public TwoColumns(NonDecomposableAggregatorRuntimeContract contract) {
            // The test below expects newInstance to throw IllegalArgumentException for an
            // aggregator with these two output columns.
            contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("a integer", "b integer")));
            contract.complete();
        }
        public void reset() {}
        public void aggregateRow(RowView row) {}
        public ValueHolder getFinalValue() { return null; }
    }

    /** Both a row function and an aggregator; without a partition it is invoked as a row function. */
    public static class RowOrSum implements RowFunction, DecomposableAggregatorFunction {
        public RowOrSum(RuntimeContract contract) {
            contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("x integer")));
            contract.complete();
        }
        public void operateOnSomeRows(RowIterator inputIterator, RowEmitter outputEmitter) {}
        public void reset() {}
        public void aggregateRow(RowView row) {}
        public ValueHolder getFinalValue() { return null; }
        public RowView getPartialRow() { return null; }
        public void aggregatePartialRow(RowView partialRow) {}
    }

    /**
     * Every test passes this single integer column named x as the function's input.
     */
    private static InputInfo input() {
        return new InputInfo.Builder(ColumnDefinition.fromStrings("x integer")).toInfo();
    }

    /**
     * No instance is given any argument clauses.
     */
    private static List<ArgumentClause> noClauses() {
        return Collections.<ArgumentClause>emptyList();
    }

    @Test
    public void decomposableAggregatorContractHasPartialSchemaAndOneOutputColumn() {
        FunctionInstance instance = FunctionInstance.newInstance(Sum.class, noClauses(), input());
        assertEquals(FunctionKind.DecomposableAggregatorFunction, instance.getFunctionKind());
        // The cast relies on the instance being a decomposable aggregator, which the assertion
        // just above has checked.
        DecomposableAggregatorRuntimeContract.CompletedContract contract =
            (DecomposableAggregatorRuntimeContract.CompletedContract) instance.getBaseCompletedContract();
        assertEquals(Arrays.asList(SqlType.bigint()), contract.getPartialRowSchema());
        // Column 0 takes its name from the definition string "total bigint" in Sum's constructor.
        assertEquals("total", contract.getOutputInfo().getColumnName(0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aggregatorOutputOfTwoColumnsIsRefused() {
        FunctionInstance.newInstance(TwoColumns.class, noClauses(), input());
    }

    @Test
    public void classAlsoARowFunctionIsConstructedAsTheInvokedKind() {
        // RowOrSum matches two kinds, and with no partition in the input info the row-function
        // kind is expected.
        assertEquals(FunctionKind.RowFunction, FunctionInstance.newInstance(RowOrSum.class, noClauses(), input()).getFunctionKind());
    }
}

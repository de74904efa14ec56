/*
 * Builds small functions through FunctionInstance and checks what their runtime contracts accept
 * and refuse. The cases are clause lookup, a clause left unused, a second complete, inputs fetched
 * by name in a multiple-input function, and a combining function without its combining info. Each
 * constructor sets its output info and completes the contract. The tests then read the completed
 * contract or expect an exception while the function is built.
 */
package com.eltetix.ncluster.sqlmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.MultipleInputs;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowBuilder;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.util.internal.FunctionInstance;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runtime contracts as FunctionInstance gives them to function constructors. */
public class RuntimeContractTest {

    @BeforeClass
    public static void installProviders() throws Exception {
        // A fresh temp directory for the providers, set once for every test here.
        TestProviders.setTestRunnerProviders(Files.createTempDirectory("rc").toFile());
    }

    private static InputInfo input(String name, String... columns) {
        // Columns are given as name-and-type strings; the tests pass an empty name when there is a
        // single input.
        return new InputInfo.Builder(ColumnDefinition.fromStrings(columns)).setInputName(name).toInfo();
    }

    /**
     * Takes names and values in pairs, so ("mode", "plain") gives one clause; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static List<ArgumentClause> clauses(String... nameValues) {
        List<ArgumentClause> clauses = new ArrayList<ArgumentClause>();
        for (int i = 0; i < nameValues.length; i += 2) {
            clauses.add(new ArgumentClause(nameValues[i], nameValues[i + 1]));
        }
        return clauses;
    }

    /** Uses the FACTOR clause if told to by the MODE clause; completes once or twice. */
    public static final class Scale implements RowFunction {
        public Scale(RuntimeContract contract) {
            // The mode value picks the path: ignoreFactor leaves factor unused, completeTwice
            // calls complete again, and any other value uses factor and completes once.
            String mode = contract.useArgumentClause("mode").getSingleValue();
            if (!mode.equals("ignoreFactor")) {
                contract.useArgumentClause("factor");
            }
            contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("x bigint")));
            contract.complete();
            if (mode.equals("completeTwice")) {
                contract.complete();
            }
        }

        public void operateOnSomeRows(RowIterator inputIterator, RowEmitter outputEmitter) {
        }
    }

    @Test
    public void functionIsConstructedWithItsContract() {
        FunctionInstance instance = FunctionInstance.newInstance(Scale.class,
                clauses("MODE", "plain", "Factor", "3"), input("", "a integer"));
        assertEquals(FunctionKind.RowFunction, instance.getFunctionKind());
        RuntimeContract.CompletedContract completed =
                (RuntimeContract.CompletedContract) instance.getBaseCompletedContract();
        assertEquals("x", completed.getOutputInfo().getColumnName(0));
        // The completed contract returns the factor clause with its value "3".
        assertEquals("3", completed.getArgumentClause("factor").getSingleValue());
        assertEquals("a", completed.getInputInfo().getColumnName(0));
    }

    @Test
    public void clauseNeverUsedIsRefused() {
        try {
            // ignoreFactor never uses factor, so building fails and the exception lists only that
            // name.
            FunctionInstance.newInstance(Scale.class,
                    clauses("mode", "ignoreFactor", "factor", "3"), input("", "a integer"));
            fail();
        } catch (UnusedArgumentClauseException expected) {
            assertEquals(Arrays.asList("factor"), expected.getUnusedClauseNames());
        }
    }

    @Test(expected = IllegalStateException.class)
    public void secondCompleteIsRefused() {
        // completeTwice makes the constructor call complete a second time, which is expected to
        // throw IllegalStateException.
        FunctionInstance.newInstance(Scale.class,
                clauses("mode", "completeTwice", "factor", "3"), input("", "a integer"));
    }

    /** Reads its inputs by name. */
    public static final class Join implements MultipleInputFunction {
        public Join(RuntimeContract contract) {
            // Names come in the order of the input list passed to newInstance.
            assertEquals(Arrays.asList("left", "right"), contract.getInputNames());
            try {
                // With more than one input, the getter without a name throws
                // IllegalUsageException, so inputs must be fetched by name.
                contract.getInputInfo();
                fail();
            } catch (IllegalUsageException expected) {
                // several inputs
            }
            // The output copies the columns of the right input, so its first column is b.
            contract.setOutputInfo(new OutputInfo(contract.getInputInfo("right").getColumns()));
            contract.complete();
        }

        public void operateOnMultipleInputs(MultipleInputs input, RowEmitter emitter) {
        }
    }

    @Test
    public void multipleInputsAreFoundByName() {
        FunctionInstance instance = FunctionInstance.newInstance(Join.class,
                Collections.<ArgumentClause>emptyList(),
                Arrays.asList(input("left", "a integer"), input("right", "b varchar")));
        assertEquals(FunctionKind.MultipleInputFunction, instance.getFunctionKind());
        assertEquals("b", instance.getBaseCompletedContract().getOutputInfo().getColumnName(0));
    }

    /** A combining partition function that leaves out its combining info. */
    public static final class CombiningWithoutInfo implements CombiningPartitionFunction {
        /**
         * Sets output info and completes without giving any combining info, which the test below
         * expects to be refused.
         */
        public CombiningWithoutInfo(RuntimeContract contract) {
            contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("total bigint")));
            contract.complete();
        }

        public void prepareInputRowForCombining(PartitionDefinition partition, RowView inputRow,
                RowBuilder intermediateRowBuilder) {
        }

        public void combineSomeIntermediateRows(PartitionDefinition partition,
                RowIterator intermediateRows, RowEmitter emitter) {
        }

        public void operateOnFinalPartition(PartitionDefinition partition,
                RowIterator intermediateRows, RowEmitter emitter) {
        }
    }

    @Test(expected = IllegalStateException.class)
    public void combiningFunctionWithoutItsInfoIsRefused() {
        // The input has a partitioning expression type; building is expected to throw
        // IllegalStateException because the combining info is missing.
        FunctionInstance.newInstance(CombiningWithoutInfo.class, clauses(),
                new InputInfo.Builder(ColumnDefinition.fromStrings("a integer"))
                        .setRowPartitioningExpressionTypes(Arrays.asList(SqlType.integer())).toInfo());
    }
}

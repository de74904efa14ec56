/*
 * Builds an input context with one predicate, which compares output column a with 5 and is pushed
 * to input column x. It converts that context to a protocol message through
 * BasicRunner.CBPHelper.addInputContextsMsg, with planner values keyed by predicate id, then
 * checks that the input name, columns, operator and value survive a serialize and deserialize. It
 * also checks that a predicate id cannot be given twice, even to a clone.
 */
package com.eltetix.ncluster.sqlmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.internal.BasicRunner;
import com.eltetix.ncluster.sqlmr.internal.PlannerValueWrapper;
import com.eltetix.ncluster.sqlmr.internal.protomsg.Predicate;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** In this package so that the predicate gets its id as the planner gives it (setId is protected). */
public class CBPHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void inputContextWithColumnAndSimplePredicateSurvivesRoundTrip() throws Exception {
        // Providers write under the rule's temporary folder, which JUnit removes after the test.
        TestProviders.setTestRunnerProviders(tmp.getRoot());
        ColumnDefinition out = new ColumnDefinition("a", SqlType.integer());
        ColumnDefinition in = new ColumnDefinition("x", SqlType.integer());
        ValueHolder five = new ValueHolder(SqlType.integer());
        five.setInt(5);
        OnOutputPredicate.Builder pb = new OnOutputPredicate.Builder();
        pb.setColumns(Arrays.asList(out)).setOperatorType(OperatorType.GT)
                .setValues(Arrays.asList(five));
        // Id 7 is the key under which values holds the planner's text for this predicate.
        pb.setId(7L);
        try {
            // Giving the clone the id 7, which is already taken, is expected to throw
            // IllegalStateException.
            pb.clone().setId(7L);
            fail("predicate id 7 used twice");
        } catch (IllegalStateException expected) {
        }
        // Pushing to the input keeps a as the predicate column and records x as its mapped column;
        // the assertions on columns and mappedColumns check both.
        OnInputPredicate pred = pb.toOnOutputPredicate().pushToInput(Arrays.asList(in));
        InputContext ctx = new InputContext.Builder().setInputName("t")
                .setInputColumnsNeeded(Arrays.asList(in))
                .setOnInputPredicates(Arrays.asList(pred)).toInputContext();
        HashMap<Long, PlannerValueWrapper> values = new HashMap<Long, PlannerValueWrapper>();
        // Value text "5" with type text "integer", for the predicate with id 7.
        values.put(7L, new PlannerValueWrapper("5", "integer"));

        Vector<com.eltetix.ncluster.sqlmr.internal.protomsg.InputContext> msgs =
                new Vector<com.eltetix.ncluster.sqlmr.internal.protomsg.InputContext>();
        BasicRunner.CBPHelper.addInputContextsMsg(Collections.singletonList(ctx), msgs, values);

        com.eltetix.ncluster.sqlmr.internal.protomsg.InputContext msg =
                new com.eltetix.ncluster.sqlmr.internal.protomsg.InputContext();
        // Round trip through the message's own serialize and deserialize, so the assertions read
        // decoded fields.
        msg.deserialize(msgs.get(0).serialize());
        assertEquals("t", msg.inputName());
        assertEquals("x", msg.inputColumnsNeeded().get(0).columnName());
        assertEquals("integer", msg.inputColumnsNeeded().get(0).columnType());
        Predicate p = msg.onInputPredicates().get(0);
        assertEquals("a", p.columns().get(0).columnName());
        assertEquals("x", p.mappedColumns().get(0).columnName());
        assertEquals(Predicate.OperatorType.op_GT, p.opType());
        assertEquals("5", p.values().get(0).value());
        assertEquals("integer", p.values().get(0).typeString());
        assertTrue(p.isSimple());
    }
}

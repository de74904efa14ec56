/*
 * Exercises the in-memory graph store through vertex states and their edge iterators. A state is
 * created for a partition key, given a vertex and edges, and marked outdated; later it is returned
 * by an iterator over activated states. Most tests lower the static in-memory edge limit of
 * IncidentEdges so that some edges go past it, then sum sampling weights to check what iteration
 * sees after removals, a duplicate id and a negative id. Each test ends by marking its states
 * outdated, then closing the state iterator and the store.
 */
package com.eltetix.ncluster.graph.graphstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.EdgeIterator;
import com.eltetix.ncluster.graph.data.Vertex;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.graph.graphstore.util.IncidentEdges;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.sdk.testrunner.InMemGraphStoreProvider;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowView;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;
import com.eltetix.ncluster.util.ImmutableList;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class GraphStoreTest {

    @BeforeClass
    public static void setProviders() {
        TestProviders.setTestRunnerProviders(new File(System.getProperty("java.io.tmpdir")));
    }

    /** A partition key (name varchar, n integer) that changes like the runner's partition definition. */
    static class Key extends AbstractRowView implements PartitionDefinition {
        /**
         * set reuses these holders, so one Key changes in place;
         * storeKeepsVerticesAndEdgesUnderCopiedKeys relies on this to check that what the store
         * holds does not change along with it.
         */
        private final ValueHolder name_ = new ValueHolder(SqlType.varchar());
        private final ValueHolder n_ = new ValueHolder(SqlType.integer());

        Key() {
            super(ImmutableList.of(SqlType.varchar(), SqlType.integer()));
        }

        Key set(String name, int n) {
            name_.setString(name);
            n_.setInt(n);
            return this;
        }

        @Override
        protected void getValueCore(int columnIndex, ValueHolder into) {
            // Column 0 reads the name and any other index reads n, so indexes past 1 are not
            // rejected here.
            into.copyFrom(columnIndex == 0 ? name_ : n_);
        }
    }

    private final int maxInMemEdgeNum_ = IncidentEdges.getMaxInMemEdgeNum();

    @After
    public void restoreMaxInMemEdgeNum() {
        IncidentEdges.setMaxInMemEdgeNum(maxInMemEdgeNum_);
    }

    /** Opens a store holding vertex ("a", 1) with edges of the given ids to ("b", 2), weight 1 each. */
    private static GraphStore storeWithEdges(long... edgeIds) {
        GraphStore store = InMemGraphStoreProvider.newGraphStore();
        store.open(ImmutableList.of(SqlType.varchar(), SqlType.integer()));
        Key partition = new Key();
        // partition is mutable and reused; the state and the vertex take it while it holds ("a",
        // 1).
        GraphVertexState state = store.newVertexState(partition.set("a", 1));
        state.addVertex(new Vertex(new VertexKey(partition)));
        for (long id : edgeIds) {
            // A fresh Key for each edge, so every target key is its own object.
            state.addEdge(new Edge(new VertexKey(new Key().set("b", 2)), id));
        }
        // Ends the state here; tests get it back through getVertexStatesIterator with ACTIVATED.
        state.markOutdated();
        return store;
    }

    /** Sums the weights of the edges that an edge iterator of the state visits. */
    private static double edgeWeightSum(GraphVertexState state) {
        double sum = 0;
        // Each iterator opened here is closed before returning, so repeated calls in one test
        // leave none open.
        EdgeIterator edges = state.getEdgeIterator();
        while (edges.advanceToNextEdge()) {
            sum += edges.getEdge().getSamplingWeight();
        }
        edges.close();
        return sum;
    }

    /**
     * Fails the test if no activated state is there; the cast assumes the store hands out
     * GraphVertexState.
     */
    private static GraphVertexState firstActivated(VertexStateIterator states) {
        assertTrue(states.advanceToNextVertexState());
        return (GraphVertexState) states.getVertexState();
    }

    @Test
    public void overflowedEdgesStayAfterInMemoryEdgesAreRemoved() {
        // Four edges against a limit of 3 leave one edge beyond the in-memory count.
        IncidentEdges.setMaxInMemEdgeNum(3);
        GraphStore store = storeWithEdges(1, 2, 3, 4);
        VertexStateIterator states = store.getVertexStatesIterator(GraphVertexState.State.ACTIVATED, null);
        GraphVertexState state = firstActivated(states);
        EdgeIterator edges = state.getEdgeIterator();
        // Removes the first two edges the iterator visits.
        for (int i = 0; i < 2; i++) {
            assertTrue(edges.advanceToNextEdge());
            edges.removeEdge();
        }
        edges.close();
        // Four edges of weight 1, less the two removed, leave 2.0.
        assertEquals(2.0, edgeWeightSum(state), 0.0);
        state.addEdge(new Edge(new VertexKey(new Key().set("b", 2)), 5));
        // One new edge after the removals raises the sum to 3.0.
        assertEquals(3.0, edgeWeightSum(state), 0.0);
        state.markOutdated();
        states.close();
        store.close();
    }

    @Test
    public void duplicateOverflowedEdgeIsRejectedAndOldEdgeKept() {
        // With a limit of 1, edge 2 is beyond the in-memory count, and the duplicate below reuses
        // its id.
        IncidentEdges.setMaxInMemEdgeNum(1);
        GraphStore store = storeWithEdges(1, 2);
        VertexStateIterator states = store.getVertexStatesIterator(GraphVertexState.State.ACTIVATED, null);
        GraphVertexState state = firstActivated(states);
        try {
            // Same id 2 with weight 5.0: had it been added, the sum would be 7.0; had it replaced
            // the old edge, 6.0.
            state.addEdge(new Edge(new VertexKey(new Key().set("b", 2)), 2, 5.0));
            fail("duplicate edge id accepted");
        } catch (IllegalUsageException e) {
            // expected
        }
        // 2.0 shows that both original weight-1 edges are kept unchanged.
        assertEquals(2.0, edgeWeightSum(state), 0.0);
        state.markOutdated();
        states.close();
        store.close();
    }

    @Test
    public void overflowedEdgeWithNegativeIdIsIterated() {
        IncidentEdges.setMaxInMemEdgeNum(1);
        // Edge -2 is the second edge, so it goes past the limit of 1; a sum of 2.0 shows that
        // iteration still reaches it.
        GraphStore store = storeWithEdges(1, -2);
        VertexStateIterator states = store.getVertexStatesIterator(GraphVertexState.State.ACTIVATED, null);
        GraphVertexState state = firstActivated(states);
        assertEquals(2.0, edgeWeightSum(state), 0.0);
        state.markOutdated();
        states.close();
        store.close();
    }

    @Test
    public void emptyEdgeIteratorsOfTwoStatesCloseSeparately() {
        // No edges at all, so every edge iterator in this test is empty.
        GraphStore store = storeWithEdges();
        VertexStateIterator states = store.getVertexStatesIterator(GraphVertexState.State.ACTIVATED, null);
        GraphVertexState first = firstActivated(states);
        // The second state is created while the first is still held from the state iterator.
        GraphVertexState second = store.newVertexState(new Key().set("c", 3));
        second.addVertex(new Vertex(new VertexKey(new Key().set("c", 3))));
        EdgeIterator firstEdges = first.getEdgeIterator();
        EdgeIterator secondEdges = second.getEdgeIterator();
        // Closing the first state's iterator must leave the second one usable, which the next line
        // checks.
        firstEdges.close();
        assertFalse(secondEdges.advanceToNextEdge());
        // A new iterator on the first state can still be opened and closed after the earlier one
        // was closed.
        first.getEdgeIterator().close();
        secondEdges.close();
        first.markOutdated();
        second.markOutdated();
        states.close();
        store.close();
    }

    @Test
    public void storeKeepsVerticesAndEdgesUnderCopiedKeys() {
        GraphStore store = InMemGraphStoreProvider.newGraphStore();
        store.open(ImmutableList.of(SqlType.varchar(), SqlType.integer()));
        Key partition = new Key();

        GraphVertexState state = store.newVertexState(partition.set("a", 1));
        state.addVertex(new Vertex(new VertexKey(partition)));
        // Moves the shared partition to ("b", 2) after the vertex took it; the vertex key reading
        // "a" below shows that the stored key did not follow the change.
        state.addEdge(new Edge(new VertexKey(partition.set("b", 2)), 7));
        state.markOutdated();
        // partition still holds ("b", 2), so this state is for vertex b.
        state = store.newVertexState(partition);
        state.addVertex(new Vertex(new VertexKey(partition)));
        state.markOutdated();

        VertexStateIterator states = store.getVertexStatesIterator(GraphVertexState.State.ACTIVATED, null);
        // Vertex a is expected to come before vertex b.
        assertTrue(states.advanceToNextVertexState());
        GraphVertexState first = (GraphVertexState) states.getVertexState();
        assertEquals("a", first.getVertex().getVertexKey().getStringAt(0));
        EdgeIterator edges = first.getEdgeIterator();
        assertTrue(edges.advanceToNextEdge());
        assertEquals(2, edges.getEdge().getTargetVertexKey().getIntAt(1));
        assertFalse(edges.advanceToNextEdge());
        edges.close();
        first.markOutdated();
        assertTrue(states.advanceToNextVertexState());
        GraphVertexState second = (GraphVertexState) states.getVertexState();
        assertEquals("b", second.getVertex().getVertexKey().getStringAt(0));
        second.markOutdated();
        assertFalse(states.advanceToNextVertexState());
        states.close();
        store.close();
    }
}

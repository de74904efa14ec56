package com.eltetix.ncluster.graph.graphstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.EdgeIterator;
import com.eltetix.ncluster.graph.data.Vertex;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.sdk.testrunner.InMemGraphStoreProvider;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowView;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;
import com.eltetix.ncluster.util.ImmutableList;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class GraphStoreTest {

    @BeforeClass
    public static void setProviders() {
        TestProviders.setTestRunnerProviders(new File(System.getProperty("java.io.tmpdir")));
    }

    /** A partition key (name varchar, n integer) that changes like the runner's partition definition. */
    static class Key extends AbstractRowView implements PartitionDefinition {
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
            into.copyFrom(columnIndex == 0 ? name_ : n_);
        }
    }

    @Test
    public void storeKeepsVerticesAndEdgesUnderCopiedKeys() {
        GraphStore store = InMemGraphStoreProvider.newGraphStore();
        store.open(ImmutableList.of(SqlType.varchar(), SqlType.integer()));
        Key partition = new Key();

        GraphVertexState state = store.newVertexState(partition.set("a", 1));
        state.addVertex(new Vertex(new VertexKey(partition)));
        state.addEdge(new Edge(new VertexKey(partition.set("b", 2)), 7));
        state.markOutdated();
        state = store.newVertexState(partition);
        state.addVertex(new Vertex(new VertexKey(partition)));
        state.markOutdated();

        VertexStateIterator states = store.getVertexStatesIterator(GraphVertexState.State.ACTIVATED, null);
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

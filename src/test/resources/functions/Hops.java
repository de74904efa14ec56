/*
 * Computes, in a vertex-centric graph run, each vertex's hop count from the vertex whose key is 1,
 * and records the largest hop count in the persistent aggregator maxhops, which Max runs.
 * initializeVertex builds one Node and its outgoing edges per call. operateOnVertex sets hops from
 * the start vertex or the first message, and passes hops + 1 along every edge. emitFinalRows
 * writes id, name, hops and the aggregator's value. globalHalt is called once any vertex's hops
 * reaches MAX_HOPS.
 */
import com.eltetix.ncluster.graph.GraphAggregatorType;
import com.eltetix.ncluster.graph.GraphFunction;
import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.EdgeIterator;
import com.eltetix.ncluster.graph.data.GraphGlobals;
import com.eltetix.ncluster.graph.data.Vertex;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.graph.data.VertexMessageEmitter;
import com.eltetix.ncluster.graph.data.VertexMessageIterator;
import com.eltetix.ncluster.graph.data.VertexState;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.MultipleInputs;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowHolder;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.SqlType;

import java.util.List;

/**
 * Graph function: hop count of each vertex from vertex 1, breadth first, halting everything once a
 * vertex is MAX_HOPS away. The aggregator "maxhops" (class Max, in the same jar) keeps the largest
 * hop count reached. Inputs: vertices (id, name) and edges (dst, src), partitioned by id and src.
 */
public class Hops implements GraphFunction {
    /**
     * With 2, vertex 1 sends 1, its neighbours send 2, and a vertex receiving 2 calls globalHalt.
     */
    static final int MAX_HOPS = 2;

    static final class Node extends Vertex {
        final String name;
        /**
         * Stays -1 for a vertex no message reaches, and that -1 is what emitFinalRows writes.
         */
        int hops = -1;

        Node(VertexKey key, String name) {
            super(key);
            this.name = name;
        }
    }

    public Hops(GraphRuntimeContract contract) {
        contract.setVertexMessageSchema(List.of(SqlType.integer()));
        // The aggregator's input is one integer column, matching the single-column messages passed
        // to updateAggregator.
        contract.addAggregator("maxhops", "Max", List.of(),
                new InputInfo.Builder(ColumnDefinition.fromStrings("hops integer")).toInfo(), GraphAggregatorType.PERSISTENT);
        contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("id integer", "name varchar", "hops integer", "maxhops integer")));
        contract.complete();
    }

    public void initializeVertex(GraphGlobals globals, VertexState vertexState, MultipleInputs inputs) {
        RowIterator vertices = inputs.getRowIterator("vertices");
        // Only the first vertices row of the partition is read; its column 1 becomes the name.
        vertices.advanceToNextRow();
        vertexState.addVertex(new Node(new VertexKey(inputs.getPartitionDefinition()), vertices.getStringAt(1)));
        RowIterator edges = inputs.getRowIterator("edges");
        RowHolder target = new RowHolder(List.of(SqlType.integer()));
        // Edge ids count from 0 within this vertex.
        for (long id = 0; edges.advanceToNextRow(); ++id) {
            target.copyFromRow(edges); // the first column, dst
            vertexState.addEdge(new Edge(new VertexKey(target), id));
        }
    }

    public void operateOnVertex(GraphGlobals globals, VertexState vertexState, VertexMessageIterator inputMessages,
            VertexMessageEmitter outputMessages, RowEmitter intermediateRows) {
        Node node = (Node) vertexState.getVertex();
        // Only the start vertex acts without a message, and only in iteration 0.
        if (globals.getIteration() == 0 && node.getVertexKey().getIntAt(0) == 1) {
            node.hops = 0;
        } else if (inputMessages.advanceToNextMessage()) { // messages come sorted: the first is the least
            node.hops = inputMessages.getIntAt(0);
            // The iterator is positioned on the first message, whose one column is the hop count
            // Max compares.
            globals.updateAggregator("maxhops", inputMessages);
            if (node.hops >= MAX_HOPS) {
                globals.globalHalt();
            }
        } else {
            // A vertex with no messages sends nothing and stops here.
            vertexState.deactivate();
            return;
        }
        EdgeIterator edges = vertexState.getEdgeIterator();
        while (edges.advanceToNextEdge()) {
            outputMessages.addInt(node.hops + 1);
            outputMessages.emitVertexMessage(edges.getEdge().getTargetVertexKey());
        }
        edges.close();
        vertexState.localHalt();
    }

    public void emitFinalRows(GraphGlobals globals, VertexState vertexState, RowEmitter emitter) {
        Node node = (Node) vertexState.getVertex();
        emitter.addInt(node.getVertexKey().getIntAt(0));
        emitter.addString(node.name);
        emitter.addInt(node.hops);
        // The same maxhops value is appended to every vertex's row.
        emitter.addValue(globals.getAggregatorValue("maxhops"));
        emitter.emitRow();
    }

    /**
     * Messages reaching this handler are ignored.
     */
    public void undeliverableMessagesHandler(GraphGlobals globals, VertexMessageIterator messages) {
    }
}

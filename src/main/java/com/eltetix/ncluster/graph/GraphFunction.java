package com.eltetix.ncluster.graph;

import com.eltetix.ncluster.graph.data.GraphGlobals;
import com.eltetix.ncluster.graph.data.VertexMessageEmitter;
import com.eltetix.ncluster.graph.data.VertexMessageIterator;
import com.eltetix.ncluster.graph.data.VertexState;
import com.eltetix.ncluster.sqlmr.data.MultipleInputs;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;

/**
 * A SQL/MR function that works on a graph. Each partition of the inputs
 * becomes a vertex; then, iteration after iteration, each active vertex
 * reads the messages sent to it and sends messages to other vertices, until
 * no messages are sent or the function halts globally. At the end each
 * remaining vertex emits its final rows.
 * <p>
 * A graph function declares a public constructor taking a
 * {@link GraphRuntimeContract}.
 */
public interface GraphFunction {

    /**
     * Creates the vertex of one partition: adds the vertex and its edges to
     * the vertex state.
     */
    void initializeVertex(GraphGlobals globals, VertexState vertexState, MultipleInputs inputs);

    /**
     * Operates on an active vertex, or on a deactivated vertex that received messages.
     *
     * @param inputMessages the messages sent to the vertex in the last iteration
     * @param outputMessages the emitter of messages to other vertices
     * @param intermediateRows the emitter of rows output before the final rows
     */
    void operateOnVertex(GraphGlobals globals, VertexState vertexState,
            VertexMessageIterator inputMessages, VertexMessageEmitter outputMessages,
            RowEmitter intermediateRows);

    /**
     * Emits the final rows of a vertex that was not deleted.
     */
    void emitFinalRows(GraphGlobals globals, VertexState vertexState, RowEmitter emitter);

    /**
     * Handles messages sent to a vertex that does not exist, or that is
     * halted or deleted.
     */
    void undeliverableMessagesHandler(GraphGlobals globals, VertexMessageIterator messages);
}

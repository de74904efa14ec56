package com.eltetix.ncluster.graph.data;

/**
 * The state of one vertex as a graph function sees it: the vertex, its
 * edges, and whether it is active. A vertex state is valid only during the
 * call it is passed to.
 */
public interface VertexState {

    /**
     * Adds the vertex of this state; called once, in
     * {@code GraphFunction.initializeVertex}. The vertex key must equal the
     * key of the partition.
     */
    void addVertex(Vertex vertex);

    /**
     * Gets the vertex of this state.
     */
    Vertex getVertex();

    /**
     * Deactivates the vertex: it is not operated on again until it receives
     * a message.
     */
    void deactivate();

    /**
     * Halts the vertex: it is not operated on again, even when it receives
     * a message.
     */
    void localHalt();

    /**
     * Deletes the vertex; its final rows are not emitted.
     */
    void deleteVertex();

    /**
     * Adds an edge leaving the vertex.
     */
    void addEdge(Edge edge);

    /**
     * Gets the number of edges leaving the vertex.
     */
    int getEdgeCount();

    /**
     * Gets an iterator over all edges leaving the vertex.
     */
    EdgeIterator getEdgeIterator();

    /**
     * Gets an iterator over the edges leaving the vertex towards the given target.
     *
     * @param targetVertexKey the target vertex key, or null for all edges
     */
    EdgeIterator getEdgeIterator(VertexKey targetVertexKey);

    /**
     * Picks an edge at random, each edge with a chance proportional to its
     * sampling weight.
     */
    Edge getRandomEdge();
}

package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.EdgeIterator;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.graph.graphstore.GraphStore;
import com.eltetix.ncluster.graph.graphstore.GraphVertexState;

/**
 * Every method takes the vertex as a GraphVertexState; only getEdgeIterator also takes a
 * VertexKey, the delta that the returned edges intersect.
 */
public interface ObjectGraphStore extends GraphStore {
    /**
     * Add vertex to the store
     */
    public void addVertex(GraphVertexState v);

    /**
     * Advance state
     */
    public void changeState(GraphVertexState v, GraphVertexState.State inc);

    /**
     * Update vertex in the store by adding an edge to the edge list
     */
    public void addEdge(GraphVertexState v, Edge edge);

    /**
     * Get the edge count by replaying edges
     */
    public int getEdgeCount(GraphVertexState v);

    /**
     * Gets edge iterator the delta intersects with vertex.
     */
    public EdgeIterator getEdgeIterator(GraphVertexState v, VertexKey delta);

    /**
     * Sample edge.
     */
    public Edge getRandomEdge(GraphVertexState v);
}

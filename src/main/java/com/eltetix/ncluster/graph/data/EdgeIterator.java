package com.eltetix.ncluster.graph.data;

/**
 * Iterates the edges of a vertex. Only one edge iterator of a vertex may be
 * open at a time; it must be closed before another is opened.
 */
public interface EdgeIterator {

    /**
     * Advances to the next edge.
     *
     * @return true if there is a current edge, false if the iterator is exhausted
     */
    boolean advanceToNextEdge();

    /**
     * Gets the current edge.
     */
    Edge getEdge();

    /**
     * Removes the current edge from its vertex.
     */
    void removeEdge();

    /**
     * Closes the iterator; edges added while it was open are merged into the vertex.
     */
    void close();
}

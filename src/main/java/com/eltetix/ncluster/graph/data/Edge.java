package com.eltetix.ncluster.graph.data;

import com.eltetix.ncluster.util.Validate;

import java.io.Serializable;

/**
 * An edge leaving a vertex, pointing to the vertex with the target key.
 * <p>
 * The edge id is chosen by the function and must be unique among the edges
 * of the source vertex. The sampling weight is the edge's weight in
 * {@link VertexState#getRandomEdge()}. A graph function may subclass it to
 * keep data on the edge; the added fields must be serializable.
 */
public class Edge implements Serializable {
    /**
     * Fixed so that edges serialized earlier still deserialize; changing it makes them unreadable.
     */
    private static final long serialVersionUID = 1L;

    // the three fields are read and written by name by the graph store
    private long id_;
    private double samplingWeight_;
    private VertexKey targetVertexKey_;

    /**
     * Creates an edge of sampling weight 1.
     *
     * @param targetVertexKey the non-null key of the target vertex
     * @param edgeId the id of the edge, unique among the edges of its source vertex
     */
    public Edge(VertexKey targetVertexKey, long edgeId) {
        // A weight of 1 gives every edge added this way the same chance in getRandomEdge().
        this(targetVertexKey, edgeId, 1.0);
    }

    /**
     * Creates an edge.
     *
     * @param targetVertexKey the non-null key of the target vertex
     * @param edgeId the id of the edge, unique among the edges of its source vertex
     * @param samplingWeight the weight of the edge when an edge is picked at random
     */
    public Edge(VertexKey targetVertexKey, long edgeId, double samplingWeight) {
        // Only the target is checked; the uniqueness of the id among a vertex's edges is left to
        // the caller.
        Validate.nonNull(targetVertexKey);
        targetVertexKey_ = targetVertexKey;
        id_ = edgeId;
        samplingWeight_ = samplingWeight;
    }

    public VertexKey getTargetVertexKey() {
        return targetVertexKey_;
    }

    public double getSamplingWeight() {
        return samplingWeight_;
    }
}

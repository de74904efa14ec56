package com.eltetix.ncluster.graph.data;

import com.eltetix.ncluster.util.Validate;

import java.io.Serializable;

/**
 * A vertex of the graph, identified by its {@link VertexKey}.
 * <p>
 * A graph function subclasses it to keep the vertex's own data; the fields
 * added by a subclass are saved with the vertex (they must be serializable),
 * while the key is kept by the graph store beside it.
 */
public class Vertex implements Serializable {
    private static final long serialVersionUID = 1L;

    // read and restored by name by the graph store
    private VertexKey vertexKey_;

    /**
     * Creates a vertex with the given key.
     *
     * @param vertexKey the non-null key; it must equal the partition key of
     *          the vertex state the vertex is added to
     */
    public Vertex(VertexKey vertexKey) {
        // A null key is rejected here, so getVertexKey never returns null for a vertex made by
        // this constructor.
        Validate.nonNull(vertexKey);
        vertexKey_ = vertexKey;
    }

    public VertexKey getVertexKey() {
        return vertexKey_;
    }
}

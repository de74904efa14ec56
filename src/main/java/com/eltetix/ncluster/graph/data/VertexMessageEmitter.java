package com.eltetix.ncluster.graph.data;

import com.eltetix.ncluster.sqlmr.data.RowBuilder;

/**
 * Sends messages to vertices: the message row is built with the
 * {@link RowBuilder} methods and then sent with {@link #emitVertexMessage}.
 */
public interface VertexMessageEmitter extends RowBuilder {

    /**
     * Sends the row built so far to the vertex with the given key and clears the row.
     */
    void emitVertexMessage(VertexKey targetVertexKey);
}

package com.eltetix.ncluster.graph.data;

import com.eltetix.ncluster.sqlmr.data.RowView;

/**
 * Iterates the messages a vertex received; the current message is read
 * through the {@link RowView} methods.
 */
public interface VertexMessageIterator extends RowView {

    /**
     * Advances to the next message.
     *
     * @return true if there is a current message, false if the iterator is exhausted
     */
    boolean advanceToNextMessage();
}

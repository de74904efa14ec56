/*
 * Abstract provider that fixes the column types of vertex messages and keeps a running count of
 * received messages. Subclasses supply the emitters, the per-vertex message iterators, and the
 * emitVertexMessage call that accepts each finished row.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.graph.data.VertexMessageEmitter;
import com.eltetix.ncluster.graph.data.VertexMessageIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.Iterator;
import java.util.Map;

abstract class VertexMessageProvider {
    private final ImmutableList<SqlType> columnTypes_;
    /**
     * Starts at zero in the constructor; callers add to it and may reset it.
     */
    private int globalReceivedMessageCount_;
    
    VertexMessageProvider(ImmutableList<SqlType> columnTypes) {
        columnTypes_ = columnTypes;
        resetGlobalReceivedMessageCount();
    }
    
    ImmutableList<SqlType> getExpectedColumnTypes() {
        return columnTypes_;
    }
    
    void addToGlobalReceivedMessageCount(int cnt) {
        // No bound or sign check, so a negative cnt lowers the count.
        globalReceivedMessageCount_ += cnt;
    }
    
    void resetGlobalReceivedMessageCount() {
        globalReceivedMessageCount_ = 0;
    }
    
    int getGlobalReceivedMessageCount() {
        return globalReceivedMessageCount_;
    }
    
    abstract void startReceivingMessage();
    abstract Iterator<Map.Entry<VertexKey, VertexMessageIterator>> getVertexMessageIterator();
    abstract VertexMessageEmitter newVertexMessageEmitter();
    abstract VertexMessageIterator getEmptyVertexMessage();
    /**
     * Called by VertexMessageEmitterImpl with the completed row before that emitter clears it.
     */
    abstract void emitVertexMessage(VertexKey targetVertexKey, RowView fromMessageRow);
}

/*
 * Collects one vertex message at a time as a row of typed values and hands it, with a target
 * vertex key, to a VertexMessageProvider. Values come in through the inherited row-building path
 * into addValueCore, are stored in a ValueRowBuilder, and each emit passes the row on and then
 * clears it.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.graph.data.VertexMessageEmitter;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.util.internal.AbstractRowBuilder;
import com.eltetix.ncluster.sqlmr.util.internal.ValueRowBuilder;
import com.eltetix.ncluster.util.ImmutableList;

class VertexMessageEmitterImpl extends AbstractRowBuilder implements VertexMessageEmitter {
    private final VertexMessageProvider vertexMessageProvider_;
    /**
     * Row under construction, sized and typed by the column types given to the superclass.
     */
    private final ValueRowBuilder curRow_;
    
    protected VertexMessageEmitterImpl(VertexMessageProvider vertexMessageProvider,
            ImmutableList<SqlType> columnTypes) {
        super(columnTypes);
        vertexMessageProvider_ = vertexMessageProvider;
        curRow_ = new ValueRowBuilder(getExpectedColumnTypes());
    }
    
    @Override
    public void emitVertexMessage(VertexKey targetVertexKey) {
        // The row is clearRow'd only after the provider has been given its view, so the next
        // message starts from no columns.
        vertexMessageProvider_.emitVertexMessage(targetVertexKey, curRow_.toRowView());
        super.clearRow();
    }
    
    @Override
    protected void addValueCore(int addingColumnIndex, ValueHolder value) {
        // Values must arrive strictly in column order: with columns 0 and 1 added, only index 2 is
        // accepted and any other index throws.
        if (curRow_.getAddedColumnCount() != addingColumnIndex) {
            throw new IllegalArgumentException(
                    "Input column index is different from expected column index");
        }
        curRow_.addValue(value);
    }
    
    @Override
    protected void clearRowCore() {
        curRow_.clearRow();
    }
}

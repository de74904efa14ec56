/*
 * Collects a function's output in memory: starting an output builds a ListRowEmitter from the
 * columns' types, and ending it hands back an iterator over the rows emitted.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

import java.util.List;

/**
 * Implementation of OutputProvider that creates a ListRowEmitter
 */
public final class ListRowEmitterProvider extends AbstractOutputProvider {
    @Override
    protected RowEmitter startOutputCore(List<ColumnDefinition> columns) {
        emitter_ = new ListRowEmitter(ColumnDefinition.typesFromColumns(columns));
        return emitter_;
    }

    @Override
    protected RowIterator endOutputCore() {
        // Needs startOutputCore first; emitter_ is null until then.
        return emitter_.getOutputIterator();
    }
    
    private ListRowEmitter emitter_; 
}

package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

import java.util.List;

/**
 * Every startOutput is paired with an endOutput. endOutput returns the rows written to the emitter
 * from the matching startOutput.
 */
public interface OutputProvider {
    /**
     * Called whenever a SQL-MR function starts generating output
     *
     * @param columns columns of output
     * @return RowEmitter to be used by this particular output
     */
    RowEmitter startOutput(List<ColumnDefinition> columns);

    /**
     * Called whenever a SQL-MR function ends generating output
     *
     * @return RowIterator that reads the data
     */
    RowIterator endOutput();
}

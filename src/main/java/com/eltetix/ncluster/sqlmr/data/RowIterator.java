package com.eltetix.ncluster.sqlmr.data;

/**
 * Reads through the inherited RowView apply to whichever row the iterator is on.
 */
public interface RowIterator
    extends RowView
{

    /**
     * Advance to the next row in the chunk.  Returns true
     * if there was another row, false if the iterator was
     * already exhausted (was on the last row).
     */
    public boolean advanceToNextRow();

}

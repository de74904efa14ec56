package com.eltetix.ncluster.sqlmr.data;

/**
 * The row is built through the inherited RowBuilder methods, then emitRow outputs it.
 */
public interface RowEmitter
    extends RowBuilder
{
    /**
     * Output the current row.
     */
    public void emitRow();

}

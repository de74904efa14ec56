package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.RowEmitter;

/**
 * A function which may hold back output rows and emit them later when drained.
 */
public interface Drainable {

  /**
   * Emits the remaining output rows to the given RowEmitter.
   */
  public void drainOutputRows(RowEmitter rowEmitter);
}

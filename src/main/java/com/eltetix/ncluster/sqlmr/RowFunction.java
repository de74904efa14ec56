package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

/**
 * A function interface for an operation applied to input rows independently,
 * such as computing the maximum of two columns for each row.
 */
public interface RowFunction {

  /**
   * Transforms the provided rows and emits some number of output rows.
   *
   * @param inputIterator an iterator over a block of the input rows
   * @param rowEmitter the function emits its output rows via this.
   */
  public void operateOnSomeRows(RowIterator inputIterator, RowEmitter rowEmitter);

}

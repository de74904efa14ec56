package com.eltetix.ncluster.sqlmr.spi;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueView;

import java.util.Comparator;

/**
 * Specification for a ValueView comparator provider.
 */
public interface ValueViewComparatorProvider {
  /**
   * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueView#getComparator}.
   */
  Comparator<ValueView> getComparator(SqlType type);
}

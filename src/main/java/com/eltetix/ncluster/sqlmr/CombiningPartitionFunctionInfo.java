package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * Final, and its only field is final and set once in the constructor, so an instance keeps its
 * types for life.
 */
public final class CombiningPartitionFunctionInfo {

  private final ImmutableList<SqlType> intermediateColumnTypes_;

  /**
   * Describes the extra information needed for a CombiningPartitionFunction,
   * so far just the column types of its intermediate rows.
   * 
   * @param intermediateColumnTypes the types of the columns within intermediate
   *          rows generated in prepareInputRowForCombining, and consumed by the
   *          two other methods; may not be null and may not contain null
   *          elements. This list is copied, so the original object may be
   *          freely used thereafter.
   */
  public CombiningPartitionFunctionInfo(List<SqlType> intermediateColumnTypes) {
    Validate.nonNull(intermediateColumnTypes);
    // Null elements are checked on the stored list rather than on the argument, so the stored list
    // is the one that is validated.
    ImmutableList<SqlType> intermediateList = ImmutableList.elementsOf(intermediateColumnTypes);
    Validate.nonNullElements(intermediateList);
    intermediateColumnTypes_ = intermediateList;
  }

  /**
   * Gets an unmodifiable list of the intermediate column types.
   * 
   * @return a never-null list of column types
   */
  public ImmutableList<SqlType> getIntermediateColumnTypes() {
    return intermediateColumnTypes_;
  }
}

package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.Validate;

/**
 * Thrown when a single value is requested from an ArgumentClause which does
 * not have exactly one value.
 */
public final class TooManyArgumentClauseValuesException extends IllegalUsageException {
  private static final long serialVersionUID = -175474981784994232L;

  private final String clauseName_;

  /**
   * Private, so instances come only from forClause, and a null name is rejected here.
   */
  private TooManyArgumentClauseValuesException(String clauseName) {
    Validate.nonNull(clauseName);
    clauseName_ = clauseName;
  }

  public static TooManyArgumentClauseValuesException forClause(String clauseName) {
    return new TooManyArgumentClauseValuesException(clauseName);
  }

  public String getClauseName() {
    return clauseName_;
  }

  @Override
  public String getMessage() {
    return "Only a single value may be specified for argument clause: " + clauseName_;
  }
}

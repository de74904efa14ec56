package com.eltetix.ncluster.sqlmr;

/**
 * A common superclass for any SQL/MR function exception which is caused by
 * incorrect usage of the function, such as invalid or missing clauses.
 */
public class IllegalUsageException extends ClientVisibleException {
  private static final long serialVersionUID = -1515774566958866337L;

  /**
   * The subclasses here call this constructor implicitly and supply their text by overriding
   * getMessage.
   */
  public IllegalUsageException() {}
  public IllegalUsageException(String message) { super(message); }
}

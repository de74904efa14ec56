package com.eltetix.ncluster.sqlmr;

/**
 * Thrown when a SQL value cannot be formatted as text or parsed from text,
 * for example when a text is out of range for its type.
 */
public class SqlValueFormatException extends IllegalArgumentException {
  /**
   * Extends IllegalArgumentException, so it is unchecked and callers catching that type also catch
   * this.
   */
  private static final long serialVersionUID = 1L;

  public SqlValueFormatException() {}
  public SqlValueFormatException(String message) { super(message); }
}

package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.Validate;

/**
 * Thrown when a required argument clause of a SQL/MR function is not
 * specified.
 * <p>
 * {@link ArgumentClause#findClauseIgnoreCase(Iterable, String)} returns null
 * for unspecified clauses, and
 * {@link RuntimeContract#hasArgumentClause(String)} tells whether a clause is
 * present, so either may be used to avoid this exception.
 */
public final class NoSuchArgumentClauseException extends IllegalUsageException {
  private static final long serialVersionUID = 7705994587018241026L;

  /** Name of the missing argument clause */
  private final String requiredClauseName_;

  /**
   * Constructs the exception for a missing argument clause; use
   * {@link #forClause(String)} to create instances.
   *
   * @param requiredClauseName the missing clause name; may not be null
   */
  private NoSuchArgumentClauseException(String requiredClauseName) {
    // This check means getRequiredClauseName never returns null, and the message never ends in
    // "null".
    Validate.nonNull(requiredClauseName);
    requiredClauseName_ = requiredClauseName;
  }

  /**
   * Constructs a new exception instance for the missing argument clause.
   *
   * @param requiredClauseName the missing clause name, may not be
   *          <code>null</code>
   * @return a new {@link NoSuchArgumentClauseException} instance
   */
  public static NoSuchArgumentClauseException forClause(String requiredClauseName) {
    // The constructor is private, so this factory is the only way to create an instance.
    return new NoSuchArgumentClauseException(requiredClauseName);
  }

  /**
   * Gets the non-null name of the missing clause.
   *
   * @return the missing clause name
   */
  public String getRequiredClauseName() {
    return requiredClauseName_;
  }

  @Override
  public String getMessage() {
    // No message is passed to the superclass, so the text is built here on each call;
    // forClause("mode") reads "Required argument clause is not specified: mode".
    return "Required argument clause is not specified: " + requiredClauseName_;
  }
}

package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Strings;
import com.eltetix.ncluster.util.Validate;

import java.util.Comparator;
import java.util.List;

/**
 * A simple container for the name and the provided values of an argument
 * clause given to a SQL/MR function.
 */
public final class ArgumentClause {

  private final String name_;
  private final ImmutableList<String> values_;

  /**
   * Constructs an ArgumentClause instance.
   *
   * @param name the name of the clause; must not be null.
   * @param values the clause's provided values. To indicate the clause has no
   *          values, pass in an empty list. The list must not be null or
   *          contain null elements; it is copied.
   */

  public ArgumentClause(String name, List<String> values) {
    Validate.nonNull(name);
    Validate.nonNull(values);
    // Use an ImmutableList to make a defensive copy of the list, and check the
    // copy for null elements so it cannot be changed after the check.
    ImmutableList<String> valuesList = ImmutableList.elementsOf(values);
    Validate.nonNullElements(valuesList);

    name_ = name;
    values_ = valuesList;
  }

  /**
   * A convenience constructor for a clause with a single value.
   *
   * @param name the name of the clause; must not be null.
   * @param value the clause's single value; must not be null.
   */
  public ArgumentClause(String name, String value) {
    this(name, ImmutableList.of(value));
  }

  /**
   * Returns a Comparator which uses ArgumentClause.getClauseName and compares
   * clause names case-insensitively, ala String.CASE_INSENSITIVE_ORDER.
   *
   * @return the Comparator instance
   */
  public static Comparator<ArgumentClause> getClauseNameComparator() {
    return new Comparator<ArgumentClause>() {
      @Override
      public int compare(ArgumentClause argumentClause1, ArgumentClause argumentClause2) {
        Validate.nonNull(argumentClause1);
        Validate.nonNull(argumentClause2);
        return String.CASE_INSENSITIVE_ORDER.compare(argumentClause1.getClauseName(),
            argumentClause2.getClauseName());
      }
    };
  }

  /**
   * Returns the name of the clause.
   *
   * @return the clause name
   */
  public String getClauseName() {
    return name_;
  }

  /**
   * Returns the number of the values for this argument clause, ie, the size of
   * the ArgumentClause's 'values' list.
   *
   * @return the number of values
   */
  public int getValueCount() {
    return values_.size();
  }

  /**
   * Gets the single value of this clause.
   *
   * @return the single value for this clause
   * @throws TooManyArgumentClauseValuesException if the clause does not have
   *           exactly one value
   */
  public String getSingleValue() {
    if (values_.size() != 1) {
      throw TooManyArgumentClauseValuesException.forClause(name_);
    }
    return values_.get(0);
  }

  /**
   * Gets the values provided for this clause. If the clause only has a single
   * value, then getSingleValue will be more convenient to use.
   *
   * The returned list may not be modified, and the same list is returned on
   * every call.
   *
   * @return the values of the clause
   */
  public ImmutableList<String> getValues() {
    return values_;
  }

  /**
   * Provides a simple, human-friendly String representation of this instance,
   * suitable for logging and viewing in a debugger. Clients should not depend
   * on this method to return a particular String for automated parsing.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(name_);
    result.append(" (");
    Strings.joinInto(result, ", ", values_);
    result.append(")");
    return result.toString();
  }

  /**
   * Searches an iterable collection of clauses for the first clause with the
   * provided name. Clause names are compared case-insensitively.
   *
   * @param argumentClauses the non-null collection of argument clauses
   * @param clauseName the non-null name of the clause to find
   * @return the first clause with that name, case-insensitively, or null if no
   *         such clause exists
   * @throws IllegalArgumentException if the collection contains a null element
   */
  public static ArgumentClause findClauseIgnoreCase(Iterable<ArgumentClause> argumentClauses,
      String clauseName) {
    Validate.nonNull(argumentClauses);
    Validate.nonNull(clauseName);
    for (ArgumentClause currClause : argumentClauses) {
      if (currClause == null) {
        throw new IllegalArgumentException("Clause list contains null element");
      }
      if (currClause.getClauseName().equalsIgnoreCase(clauseName)) {
        return currClause;
      }
    }
    return null;
  }

  /**
   * Determines the index of the first clause with the provided name, and
   * returns -1 if no such clause exists. Clause names are compared
   * case-insensitively.
   *
   * @param argumentClauses the non-null list of argument clauses
   * @param clauseName the non-null name of the clause to find
   * @return the index of the clause with that name or -1 if no such clause
   *         exists
   * @throws IllegalArgumentException if a null element is met before a match
   */
  public static int indexOfClauseIgnoreCase(List<ArgumentClause> argumentClauses,
      String clauseName) {
    Validate.nonNull(argumentClauses);
    Validate.nonNull(clauseName);
    for (int i = 0; i < argumentClauses.size(); i++) {
      ArgumentClause currClause = argumentClauses.get(i);
      if (currClause == null) {
        throw new IllegalArgumentException("Clause list contains null element");
      }
      if (currClause.getClauseName().equalsIgnoreCase(clauseName)) {
        return i;
      }
    }
    return -1;
  }
}

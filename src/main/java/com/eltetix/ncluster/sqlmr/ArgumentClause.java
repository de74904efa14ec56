package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Strings;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Argument clause element.
 * <p>
 * Represents an argument clause element with a name and a list of values held as strings.
 *
 * <h4>Threading Specification</h4>
 * <p>
 * This class is immutable and thread-safe.
 *
 */
public final class ArgumentClause {
    private final String name_;
    private final ImmutableList<String> values_;

    /**
     * Initializes an instance of ArgumentClause with a name and a list of values.
     *
     * @param name Clause name.
     * @param values Clause values.
     */
    public ArgumentClause(String name, List<String> values) {
        Validate.nonNull(name);
        Validate.nonNull(values);

        ImmutableList<String> immutable = ImmutableList.elementsOf(values);
        // Null elements are rejected here, so every value later handed to parseValue is a real
        // string.
        Validate.nonNullElements(immutable);

        name_ = name;
        values_ = immutable;
    }

    /**
     * Initializes an instance of ArgumentClause with a name and a value.
     *
     * @param name Clause name.
     * @param value Clause value.
     */
    public ArgumentClause(String name, String value) {
        this(name, ImmutableList.of(value));
    }

    /**
     * Returns a comparator that can be used to compare case-insensitively two clauses by name.
     *
     * @return An instance of clause name comparator.
     */
    public static Comparator<ArgumentClause> getClauseNameComparator() {
        return new Comparator<ArgumentClause>() {
            public int compare(ArgumentClause clauseA, ArgumentClause clauseB) {
                Validate.nonNull(clauseA);
                Validate.nonNull(clauseB);
                // Names that differ only in case compare as equal, so a sorted set built with this
                // comparator keeps only one of them.
                return String.CASE_INSENSITIVE_ORDER.compare(clauseA.getClauseName(),
                        clauseB.getClauseName());
            }
        };
    }

    /**
     * Returns this clause's name.
     *
     * @return The clause name.
     */
    public String getClauseName() {
        return name_;
    }

    /**
     * Returns the number of values associated with this clause.
     *
     * @return The count of values associated with this clause.
     */
    public int getValueCount() {
        return values_.size();
    }

    /**
     * Returns this clause's single value.
     *
     * @return The clause value.
     * @throws TooManyArgumentClauseValuesException If the clause does not have exactly one value.
     */
    public String getSingleValue() {
        // Zero values fail here too, not only two or more.
        if (values_.size() != 1) {
            throw TooManyArgumentClauseValuesException.forClause(name_);
        }
        return values_.get(0);
    }

    /**
     * Returns this clause's single value converted into the specified type.
     * <p>
     * Only the following types can be used: String, Short, Integer, Long, Float, and Double. When
     * the type is one of the numeric types an attempt is made to convert the string value into that
     * type by using the type's <code>valueOf</code> method.
     *
     * @param cls Expected class of the value.
     *
     * @return The converted value.
     * @throws TooManyArgumentClauseValuesException if the value is not exactly one.
     * @throws IllegalUsageException If the value cannot be parsed properly.
     */
    public <T> T getSingleValue(Class<T> cls) {
        String value = getSingleValue();
        return parseValue(cls, value, name_);
    }

    /**
     * Returns this clause's values as an immutable list.
     *
     * @return The clause values.
     */
    public ImmutableList<String> getValues() {
        return values_;
    }

    /**
     * Returns this clause's values converted into the specified type in an immutable list.
     * <p>
     * Only the following types can be used: String, Short, Integer, Long, Float and Double.
     * <p>
     * When the type is one of the numeric types an attempt is made to convert the string value into
     * that type by using the type's <code>valueOf</code> method.
     *
     * @param cls Expected class of the value.
     *
     * @return Converted values.
     * @throws IllegalUsageException If any value cannot be parsed properly.
     */
    public <T> ImmutableList<? extends T> getValues(Class<T> cls) {
        // With no values the loop never runs, so the type is never checked and even an unsupported
        // class yields an empty list.
        List<T> returnValues = new ArrayList<T>();

        for (String value : values_) {
            // Values are converted in order and the first failure aborts the call; no partially
            // converted list is returned.
            returnValues.add(parseValue(cls, value, name_));
        }

        return ImmutableList.elementsOf(returnValues);
    }

    /**
     * @exclude
     */
    @SuppressWarnings("unchecked")
    private static <T> T parseValue(Class<T> cls, String value, String clauseName) {
        try {
            T returnValue;
            if (cls.equals(Short.class)) {
                returnValue = (T) Short.valueOf(value);
            } else if (cls.equals(Integer.class)) {
                returnValue = (T) Integer.valueOf(value);
            } else if (cls.equals(Long.class)) {
                returnValue = (T) Long.valueOf(value);
            } else if (cls.equals(Float.class)) {
                returnValue = (T) Float.valueOf(value);
            } else if (cls.equals(Double.class)) {
                returnValue = (T) Double.valueOf(value);
            } else if (cls.equals(String.class)) {
                returnValue = (T) value;
            } else {
                // This throw sits inside the try, but only NumberFormatException is caught, so an
                // unsupported type escapes as IllegalArgumentException while a badly formed number
                // becomes IllegalUsageException.
                throw new IllegalArgumentException("Argument clauses can only contain values of "
                        + "type Short, Integer, Long, Float, Double or String)");

            }

            return returnValue;
        } catch (NumberFormatException e) {
            // The message upper-cases the clause name, e.g. "Invalid value in clause ROWS for type
            // Integer: abc" for a clause named "rows".
            throw new IllegalUsageException("Invalid value in clause "
                        + clauseName.toUpperCase()
                        + " for type "
                        + cls.getSimpleName()
                        + ": "
                        + value);
        }
    }

    /**
     * Returns a String representation of this object.
     */
    @SuppressWarnings("boxing")
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(name_);
        builder.append(" (");
        Strings.joinInto(builder, ", ", values_);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Finds a clause in a list, identified by name in a case-insensitive manner.
     *
     * @param clauses List of clauses.
     * @param clauseName Clause name.
     *
     * @return The first clause that has the specified name. If none can be found the method returns
     *         null.
     */
    public static ArgumentClause findClauseIgnoreCase(Iterable<ArgumentClause> clauses,
            String clauseName) {
        Validate.nonNull(clauses);
        Validate.nonNull(clauseName);

        // Duplicate names are allowed and the first match in iteration order wins. A null element
        // is only detected if it comes before the match.
        for (ArgumentClause clause : clauses) {
            if (clause == null) {
                throw new IllegalArgumentException("Clause list contains null element");
            }
            if (clause.getClauseName().equalsIgnoreCase(clauseName)) {
                return clause;
            }
        }

        return null;
    }

    /**
     * Finds a clause in an ordered list, identified by name in a case-insensitive manner.
     *
     * @param clauses List of clauses.
     * @param clauseName Clause name.
     *
     * @return The index in the list of the first clause that has the specified name or -1 if there
     *         is none.
     */
    public static int indexOfClauseIgnoreCase(List<ArgumentClause> clauses, String clauseName) {
        Validate.nonNull(clauses);
        Validate.nonNull(clauseName);

        // Same rules as findClauseIgnoreCase: the first match wins, and a null after it is never
        // reached.
        for (int i = 0; i < clauses.size(); i++) {
            ArgumentClause clause = clauses.get(i);
            if (clause == null) {
                throw new IllegalArgumentException("Clause list contains null element");
            }
            if (clause.getClauseName().equalsIgnoreCase(clauseName)) {
                return i;
            }
        }
        return -1;
    }

}

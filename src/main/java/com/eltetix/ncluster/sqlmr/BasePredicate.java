package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides base capabilities for representing column constraint and pattern match constraint.
 *
 * <p>
 * Predicate represents a constraint in a where clause of a query. For Eg. If a query has where
 * clause "where a = 10" then a predicate can connote a constraint at an atomic level.
 *
 * <p>
 * Predicate is an interface specification between the SDK and the nCluster engine so that it can
 * filter records in accordance with the constraint specified.
 */
 public abstract class BasePredicate {
    protected final Builder uniqueBuilder_;
    protected boolean pushed_ = false;

    /**
     * Creates a predicate based on a partial builder.
     *
     * @param builder A predicate builder instance.
     */
    protected BasePredicate(Builder builder) {
        Validate.nonNull(builder);
        // The predicate keeps its own clone, so setter calls made on the caller's builder after
        // construction do not change it.
        uniqueBuilder_ = builder.clone();
    }

    /**
     * Returns the Predicate ID.
     *
     * <p>
     * It is the caller's responsibility to make sure this member variable isn't null.
     *
     * @return An ID number for {@code this} predicate.
     */
    protected Long getId() {
        // Throws RuntimeException rather than returning null when no id was set on the builder.
        return uniqueBuilder_.getId();
    }

    /**
     * Returns a list of {@code ColumnDefinition} objects.
     *
     * @return A list of {@code ColumnDefinition} objects.
     */
    public ImmutableList<ColumnDefinition> getColumns() {
        return uniqueBuilder_.getColumns();
    }

    /**
     * Returns the {@code OperatorType} instance passed during the creation of the predicate.
     *
     * @return An instance of type <code>OperatorType</code>.
     * @throws ClientVisibleException If operatorType equals null.
     */
    public OperatorType getOperatorType() {
        // Fails with ClientVisibleException rather than returning null, so callers should test
        // hasOperatorType first.
        if (!hasOperatorType()) {
            throw new ClientVisibleException("OperatorType does not exist."
                    + "  Call hasOperatorType() before this method");
        }
        return uniqueBuilder_.getOperatorType();
    }

    /**
     * Returns boolean {@code true} if operator type is not null.
     *
     * @return True if <code>operatorType_</code> is non-null.
     * @see #getOperatorType()
     */
    public boolean hasOperatorType() {
        return uniqueBuilder_.hasOperatorType();
    }

    /**
     * Returns a list of {@code ValueHolder} objects making up this predicate.
     *
     * @return A list of {@code ValueHolder } objects making up this predicate.
     */
    public ImmutableList<ValueHolder> getValues() {
        return uniqueBuilder_.getValues();
    }

    /**
     * Returns boolean <code>true</code> if and only if it is a simple constraint predicate.
     *
     * @return {@code true} if and only if it is a simple constraint predicate.
     */
    public boolean isSimpleConstraint() {
        return uniqueBuilder_.isSimpleConstraint();
    }

    /**
     * Returns a string representation of this object.
     *
     * @return A string representation of this object.
     */
    protected String toStringHelper() {
        StringBuilder strb = new StringBuilder();

        // Columns
        strb.append("\tColumns:\n");
        List<ColumnDefinition> cols = getColumns();
        if (cols.isEmpty()) {
            strb.append("\t       Empty\n");
        } else {
            int numCols = cols.size();
            for (int i = 0; i < numCols; i++) {
                ColumnDefinition col = cols.get(i);
                strb.append("\t\t").append("ColumnName: ").append(col.getColumnName())
                        .append(", ColumnType: ").append(col.getColumnType()).append("\n");
                // A blank line separates columns, but none follows the last one.
                if (i < numCols - 1) {
                    strb.append("\n");
                }
            }
        }

        // Operator type
        if (this.hasOperatorType()) {
            strb.append("\tOpType: ").append(this.getOperatorType()).append("\n");
        } else {
            strb.append("\tOpType: NULL").append("\n");
        }

        // Predicate Values
        strb.append("\tValues:\n");
        // isSimpleConstraint is tested first, so the operator is only looked up for simple
        // predicates. Non-simple predicates and NL/NNL print Empty whatever values they hold.
        if (!this.isSimpleConstraint()
                || this.getOperatorType() == OperatorType.NL
                || this.getOperatorType() == OperatorType.NNL) {
            strb.append("\t      Empty\n");
        } else {
            List<ValueHolder> vals = getValues();
            if (vals.isEmpty()) {
                strb.append("\t      Empty\n");
            } else {
                int numVals = vals.size();
                for (int i = 0; i < numVals; i++) {
                    ValueHolder val = vals.get(i);

                    strb.append("\t\tValue: ");

                    if (val.isNull()) {
                        // Null values print as "NULL " with a trailing space before the type.
                        strb.append("NULL ");
                    } else {
                        strb.append(val);
                    }
                    strb.append(", Type: ").append(val.getValueType()).append("\n");
                }
            }
        }

        // isSimple flag
        strb.append("\tIsSimple: ").append(isSimpleConstraint());

        return strb.toString();
    }

    public static abstract class Builder implements Cloneable {
        protected Long id_;                                     // Unique id for this predicate.
        protected static Set<Long> usedIds_;
        protected ImmutableList<ColumnDefinition> columns_;
        protected OperatorType opType_;
        protected ImmutableList<ValueHolder> values_;
        protected boolean simple_;

        /**
         * The defaults describe a simple predicate with no columns, operator or values. checkState
         * fails until columns and an operator are set, plus values unless the operator is NL or
         * NNL, or until simple is turned off.
         */
        public Builder() {
            List<ColumnDefinition> emptyColList = new ArrayList<ColumnDefinition>();
            columns_ = ImmutableList.elementsOf(emptyColList);
            opType_ = null;
            List <ValueHolder> valuesMut = new ArrayList<ValueHolder>();
            values_ = ImmutableList.elementsOf(valuesMut);
            simple_ = true;
            id_ = null;
            usedIds_ = Collections.synchronizedSet(new HashSet<Long>());
        }

        /**
         * Fields are copied by reference. This is enough because the setters replace the immutable
         * lists instead of changing them, so a clone and its source never share later edits. The
         * id carries over unchanged.
         */
        protected Builder(Builder toClone) {
            Validate.nonNull(toClone);
            columns_ = toClone.columns_;
            opType_ = toClone.opType_;
            values_ = toClone.values_;
            simple_ = toClone.simple_;
            id_ = toClone.id_;
        }

        @Override
        public abstract Builder clone();

        public Builder setColumns(List<ColumnDefinition> columns) {
            // Unlike setValues, an empty list is rejected here; an empty value list has to stay
            // legal for NL and NNL.
            Validate.nonNullNorEmpty(columns);
            columns_ = ImmutableList.elementsOf(columns);
            return this;
        }

        public Builder setOperatorType(OperatorType opType) {
            // Null is accepted and clears the operator; hasOperatorType then reports false.
            opType_ = opType;
            return this;
        }

        public Builder setValues(List<ValueHolder> values) {
            Validate.nonNull(values);
            values_ = ImmutableList.elementsOf(values);
            return this;
        }

        public Builder setSimpleConstraint(boolean simple) {
            simple_ = simple;
            return this;
        }

        /**
         * Returns the Predicate ID.
         *
         * @return An ID number for {@code this} predicate.
         * @throws RuntimeException If no ID has been set.
         */
        protected Long getId() {
            // The same guard serves BasePredicate.getId; id_ starts out null in the default
            // constructor.
            if (id_ == null) {
                throw new RuntimeException("Predicate id is null");
            }
            return id_;
        }
        /**
         * Returns a list of {@code ColumnDefinition} objects.
         *
         * @return A list of {@code ColumnDefinition} objects.
         */
        public ImmutableList<ColumnDefinition> getColumns() {
            return columns_;
        }

        /**
         * Returns whatever {@code OperatorType} instance that was set.
         *
         * @return An instance of type <code>OperatorType</code> or null if none was set.
         */
        public OperatorType getOperatorType() {
            return opType_;
        }

        /**
         * Returns boolean {@code true} if operator type is not null.
         *
         * @return True if <code>operatorType_</code> is non-null.
         * @see #getOperatorType()
         */
        public boolean hasOperatorType() {
            return opType_ != null;
        }

        /**
         * Returns a list of {@code ValueHolder} objects making up this predicate.
         *
         * @return A list of {@code ValueHolder } objects making up this predicate.
         */
        public ImmutableList<ValueHolder> getValues() {
            return values_;
        }

        /**
         * This method is a precondition to creating a predicate instance.
         *
         * @throws IllegalStateException If a simple predicate lacks an operator type or a required
         *         value, or if no columns are specified.
         */
        protected void checkState() {
            // The operator type is checked first so the message below never prints a null
            // operator. Non-simple predicates skip both the operator and value checks, but columns
            // are always required.
            if (simple_ && opType_ == null) {
                throw new IllegalStateException("opType for a simple predicate was not specified");
            }
            // NL and NNL compare against no value, so only they may have an empty value list in a
            // simple predicate.
            if (simple_ && opType_ != OperatorType.NL && opType_ != OperatorType.NNL
                    && values_.isEmpty()) {
                throw new IllegalStateException("Operator " + opType_
                        + " does not have a value specified");
            }
            if (columns_.isEmpty()) {
                throw new IllegalStateException("No columns specified");
            }
        }

        /**
         * Returns <code>true</code> if and only if it is a simple constraint predicate.
         *
         * @return {@code true} if and only if it is a simple constraint predicate.
         */
        public boolean isSimpleConstraint() {
            return simple_;
        }
    }

}

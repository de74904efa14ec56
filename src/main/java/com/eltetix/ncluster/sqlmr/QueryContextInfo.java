package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about particular clauses or relational operators
 * that otherwise have no natural place for residency.
 *
 *
 */
public final class QueryContextInfo
{
    /**
     * A private copy of the caller's builder that no setter can reach after construction.
     */
    private final Builder uniqueBuilder_;

    //////////////////// Constructors ////////////////////

    /**
     * Constructor taking the builder whose state is copied.
     *
     * @param builder the unique builder object used in construction
     */
    public QueryContextInfo(Builder builder) {
        Validate.nonNull(builder);
        this.uniqueBuilder_ = builder.clone();
    }

    //////////////////// Accessors ////////////////////

    public ImmutableList<ColumnDefinition> getOutputColumnsToProject() {
        return uniqueBuilder_.getOutputColumnsToProject();
    }

    public ImmutableList<OnOutputPredicate> getOnOutputPredicates() {
        return uniqueBuilder_.getOnOutputPredicates();
    }

    public boolean hasOrderLimit() {
        return uniqueBuilder_.hasOrderLimit();
    }

    /**
     * An absent order limit throws ClientVisibleException instead of returning null, so callers
     * must check hasOrderLimit() first.
     */
    public OrderLimit getOrderLimit() {
        if (! hasOrderLimit()) {
            throw new ClientVisibleException("OrderLimit does not exist.  "
                    + "Call hasOrderLimit() before this method");
        }
        return uniqueBuilder_.getOrderLimit();
    }

    //////////////////// Standard Methods ////////////////////

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        strb.append("QueryContextInfo:\n");
        strb.append("OutputColumnsToProject:\n");
        List<ColumnDefinition> cols = getOutputColumnsToProject();
        // Unlike the predicate list, every column line here ends with a newline.
        if (cols.isEmpty()) {
            strb.append("                     Empty\n");
        } else {
            final int colsSize = cols.size();
            for (int i = 0; i < colsSize; i++) {
                ColumnDefinition col = cols.get(i);
                strb.append("\tColumnName: " +  col.getColumnName())
                    .append(", ColumnType: " + col.getColumnType());
                strb.append("\n");
            }
        }
        // Formatting goes through getOrderLimit() only when hasOrderLimit() holds, so it never
        // throws here.
        if (hasOrderLimit()) {
            strb.append(getOrderLimit()).append("\n");
        } else {
            strb.append("OrderLimit:\n");
            strb.append("        NULL\n");
        }
        strb.append("OnOutputPredicates:\n");
        List<OnOutputPredicate> preds = getOnOutputPredicates();
        if (preds.isEmpty()) {
            strb.append("                   Empty\n");
        } else {
            final int numPreds = preds.size();
            for (int i = 0; i < numPreds; i++) {
                strb.append(preds.get(i));
                if (i < numPreds - 1) {
                    strb.append("\n");
                }
            }
        }
        return strb.toString();
    }

    //////////////////// Builder ////////////////////

    /**
     * Builder class for {@link QueryContextInfo}.
     */
    public static final class Builder
        implements Cloneable
    {
        /**
         * Immutable ordered list of columns to project
         * the output columns found at the end of the contract on.
         */
        private ImmutableList<ColumnDefinition> outputColumnsToProject_;

        /**
         * Immutable ordered list of all predicates to apply to the output.
         */
        private ImmutableList<OnOutputPredicate> onOutputPredicates_;

        /**
         * The optional order and limit on the output of the SQL-MR function.
         */
        private OrderLimit orderLimit_;

        /**
         * Basic constructor.
         */
        public Builder() {
            List<ColumnDefinition> emptyOutputColumnsToProject = new ArrayList<ColumnDefinition>();
            this.outputColumnsToProject_ = ImmutableList.<ColumnDefinition>elementsOf(emptyOutputColumnsToProject);
            List<OnOutputPredicate> emptyList = new ArrayList<OnOutputPredicate>();
            this.onOutputPredicates_ = ImmutableList.<OnOutputPredicate>elementsOf(emptyList);
            // null means no order limit; hasOrderLimit() tests exactly this.
            this.orderLimit_ = null;
        }

        /**
         * This private constructor is required for the {@link #clone()} method.
         * @param toClone builder to clone.
         */
        private Builder(Builder toClone) {
            Validate.nonNull(toClone);
            this.outputColumnsToProject_ = toClone.outputColumnsToProject_;
            this.onOutputPredicates_ = toClone.onOutputPredicates_;
            if (toClone.hasOrderLimit()) {
                this.orderLimit_ = toClone.orderLimit_;
            } else {
                this.orderLimit_ = null;
            }
        }

        @Override
        public Builder clone() {
            return new Builder(this);
        }

        public QueryContextInfo toQueryContextInfo() {
           // At least one of the three parts must be present. A fresh builder fails here. A
           // builder with only setOrderLimit(null, 10) passes.
           if (this.outputColumnsToProject_.isEmpty() && this.onOutputPredicates_.isEmpty()
               && (this.orderLimit_ == null)) {
               throw new IllegalStateException("QueryContextInfo should have "
                       + "outputColumnsToProject, on output predicates, or "
                       + "an order limit");
           }
           return new QueryContextInfo(this);
        }

        /**
         * Returns the immutable list of all output columns to project onto the
         * output columns.
         * @return immutable list of columns to project
         */
        public ImmutableList<ColumnDefinition> getOutputColumnsToProject() {
            return outputColumnsToProject_;
        }

        /**
         * Sets the output columns to project the output columns onto for
         * collaborative planning.
         *
         * @param outputColumnsToProject columns to project
         * @return {@code this} builder for function chaining
         */
        public Builder setOutputColumnsToProject(List<ColumnDefinition> outputColumnsToProject) {
            Validate.nonNull(outputColumnsToProject);
            try {
                // The map is discarded; only the duplicate check matters. Projecting [x, x] throws
                // ClientVisibleException.
                ColumnDefinition.listToMap(outputColumnsToProject);
            } catch (DuplicateEntryException e) {
                String msg = e.getMessage();
                msg = msg + " (in output columns to project for collaborative planning"
                    + "); columns must be uniquely named.";
                throw new ClientVisibleException(msg);
            }
            // An empty list is accepted here. toQueryContextInfo() then needs predicates or an
            // order limit.
            this.outputColumnsToProject_ = ImmutableList.<ColumnDefinition>elementsOf(outputColumnsToProject);
            return this;
        }

        public Builder setOnOutputPredicates(List<OnOutputPredicate> onOutputPredicates) {
            Validate.nonNull(onOutputPredicates);
            // The predicates are kept in the given order, with no checks on their contents.
            this.onOutputPredicates_ = ImmutableList.<OnOutputPredicate>elementsOf(onOutputPredicates);
            return this;
        }

        /**
         * Public accessor for the list of predicates to be applied to
         * the output.
         * @return immutable list of {@link OnOutputPredicate} objects
         */
        public ImmutableList<OnOutputPredicate> getOnOutputPredicates() {
            return onOutputPredicates_;
        }

        /**
         * Sets the order and limit of the output stream.
         *
         * @param order order whose definitions are used;
         *  if {@code null}, only the limit is set
         * @param limit limit to set
         * @return {@code this} builder for function chaining
         */
        public Builder setOrderLimit(Order order, long limit) {
            OrderLimit orderLimit;
            // With a null order, only the limit is set and no order definitions are copied. Any
            // range check on limit is left to OrderLimit.Builder.
            if (order == null) {
                orderLimit = new OrderLimit.Builder().setLimit(limit).toOrderLimit();
            } else {
                orderLimit = new OrderLimit.Builder().setOrderDefinitions(order.getOrderDefinitions())
                            .setLimit(limit).toOrderLimit();
            }
            // Replaces any earlier order limit. This builder has no way to clear it back to null.
            this.orderLimit_ = orderLimit;
            return this;
        }

        /**
         * Indicates whether the order and limit constraint is set.
         *
         * @return {@code true} if and only if the order limit constraint was set
         */
        public boolean hasOrderLimit() {
            return orderLimit_ != null;
        }

        /**
         * Access the order limit.
         *
         * @return the OrderLimit object
         */
        public OrderLimit getOrderLimit() {
            return orderLimit_ ;
        }
    }
}

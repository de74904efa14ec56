package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.Validate;

/**
 * Shared output information for all interaction between a SQL-MR function and
 * the Aster planner (view rewriter / optimizer).
 *
 *
 */
public final class PlanOutputInfo
{
    private final Builder uniqueBuilder_;

    //////////////////// Constructors ////////////////////

    /**
     * Constructor for use from {@link Builder#toPlanOutputInfo()}.
     *
     * @param builder the unique builder object used in construction
     */
    public PlanOutputInfo(Builder builder) {
        Validate.nonNull(builder);
        // This keeps a clone, so later setter calls on the caller's builder do not change this
        // instance.
        this.uniqueBuilder_ = builder.clone();
    }

    //////////////////// Accessors ////////////////////

    /**
     * Whether or not a {@link Distribution} was set and is available
     * using {@link #getDistribution()}.
     *
     * @return {@code true} if and only if a Distribution was
     * set explicitly
     * @see #getDistribution()
     */
    public boolean hasDistribution() {
        return uniqueBuilder_.hasDistribution();
    }

    /**
     * Getter for the {@link Distribution} of the output data.
     *
     * @return the {@link Distribution} of the output
     * @throws ClientVisibleException if no distribution was set
     * @see #hasDistribution()
     */
    public Distribution getDistribution() {
        // This check runs only when assertions are enabled.
        assert uniqueBuilder_ != null;
        // This throws instead of returning null; callers should check hasDistribution() first.
        if (uniqueBuilder_.distribution_ == null) {
            throw new ClientVisibleException("Distribution does not exist." +
                    "  Call hasDistribution() before this method");
        }
        return uniqueBuilder_.distribution_;
    }

    /**
     * Whether or not an {@link Order} was set and is available
     * using {@link #getOrder()}.
     *
     * @return {@code true} if and only if an Order was
     * set explicitly
     * @see #getOrder()
     */
    public boolean hasOrder() {
        return uniqueBuilder_.hasOrder();
    }

    /**
     * Getter for the {@link Order} of the output data.
     *
     * @return the {@link Order} of the output
     * @throws ClientVisibleException if no order was set
     * @see #hasOrder()
     */
    public Order getOrder() {
        // This throws instead of returning null; callers should check hasOrder() first.
        if (uniqueBuilder_.order_ == null) {
            throw new ClientVisibleException("Order does not exist.  Call hasOrder() before this method.");
        }
        return uniqueBuilder_.order_;
    }

    //////////////////// Standard Methods ////////////////////

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        strb.append("PlanOutputInfo:\n");
        // Each has check runs before its getter, so toString() never hits the exceptions those
        // getters throw.
        if (hasDistribution()) {
            strb.append(getDistribution()).append("\n");
        } else {
            strb.append("Distribution:\n");
            strb.append("          NULL\n");
        }
        if (hasOrder()) {
            strb.append(getOrder());
        } else {
            strb.append("Order:\n");
            strb.append("    NULL");
        }
        return strb.toString();
    }

    //////////////////// Builder ////////////////////

    /**
     * Builder class for {@link PlanOutputInfo}.
     */
    public static final class Builder
        implements Cloneable
    {
        // Modifiable fields

        /** If set, present and the data is distributed on that basis. */
        private Distribution distribution_ = null;
        /** Order by information */
        private Order order_ = null;

        /**
         * Public constructor for an empty builder.
         */
        public Builder() {
        }

        /**
         * Constructor called from within {@link #clone()}.
         *
         * @param toClone the builder to clone
         */
        private Builder(Builder toClone) {
            Validate.nonNull(toClone);
            // Only the references are copied; the Distribution and Order objects stay shared with
            // the source builder.
            if (toClone.hasDistribution()) {
                this.distribution_ = toClone.distribution_;
            } else {
                distribution_ = null;
            }
            if (toClone.hasOrder()) {
                this.order_ = toClone.order_;
            } else {
                order_ = null;
            }
        }

        @Override
        public Builder clone() {
            return new Builder(this);
        }

        /**
         * Unlike PlanInputInfo, nothing is required here, so the result may have neither a
         * distribution nor an order.
         */
        public PlanOutputInfo toPlanOutputInfo() {
            return new PlanOutputInfo(this);
        }

        /**
         * Whether or not a Distribution has been set.
         *
         * @return {@code true} if and only if a Distribution
         * has been set explicitly
         * @see #setDistribution(Distribution)
         */
        public boolean hasDistribution() {
            return distribution_ != null;
        }

        public Builder setDistribution(Distribution distribution) {
            // Passing null clears an earlier distribution, and hasDistribution() then returns
            // false.
            distribution_ = distribution;
            return this;
        }

        public Distribution getDistribution() {
            return distribution_;
        }

        public boolean hasOrder() {
            return order_ != null;
        }

        public Builder setOrder(Order order) {
            // Passing null clears an earlier order, and hasOrder() then returns false.
            order_ = order;
            return this;
        }

        public Order getOrder() {
            return order_;
        }
    }
}

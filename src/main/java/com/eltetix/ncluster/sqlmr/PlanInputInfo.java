package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.Validate;

/**
 * Shared input information for all interaction between a SQL-MR function and
 * the Aster planner (view rewriter / optimizer).
 *
 *
 */
public final class PlanInputInfo
{
    private final Builder uniqueBuilder_;

    /**
     * Constructor for use from static builders.
     *
     * @param builder the unique builder object used in construction
     */
    public PlanInputInfo(Builder builder) {
        Validate.nonNull(builder);
        // This keeps a clone, so later setter calls on the caller's builder do not change this
        // instance.
        this.uniqueBuilder_ = builder.clone();
    }

    /**
     * Getter for the name referenced by this plan input.
     *
     * @return the {@link String} name of the plan input
     */
    public String getInputName() {
        // This is non-null only when built through toPlanInputInfo(); the public constructor does
        // not check it.
        return uniqueBuilder_.inputName_;
    }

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
     * Getter for the {@link Distribution} of the data for this input.
     *
     * @return the {@link Distribution} of this input
     * @throws ClientVisibleException if no distribution was set
     * @see #hasDistribution()
     */
    public Distribution getDistribution() {
        // This throws instead of returning null; callers should check hasDistribution() first.
        if (uniqueBuilder_.distribution_ == null) {
            throw new ClientVisibleException("Distribution does not exist "
                    + " Call hasDistribution() before this method.");
        }
        return uniqueBuilder_.distribution_;
    }

    /**
     * Whether or not a {@link Order} was set and is available
     * using {@link #getOrder()}.
     *
     * @return {@code true} if and only if a Order was set explicitly
     * @see #getOrder()
     */
    public boolean hasOrder() {
        return uniqueBuilder_.hasOrder();
    }

    //////////////////// Standard Methods ////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        strb.append("PlanInputInfo:\n")
            .append("\tInputName: ").append(getInputName())
            .append("\n");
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

    /**
     * Getter for the {@link Order} of the data for this input.
     *
     * @return the {@link Order} of this input
     * @throws ClientVisibleException if no order was set
     * @see #hasOrder()
     */
    public Order getOrder() {
        // This check runs only when assertions are enabled.
        assert uniqueBuilder_ != null;
        if (uniqueBuilder_.order_ == null) {
            throw new ClientVisibleException("Order does not exist."
                    + "  Call hasOrder() before this method.");
        }
        return uniqueBuilder_.order_;
    }

    //////////////////// Builder ////////////////////

    /**
     * Builder class for a {@link PlanInputInfo}.
     */
    public static final class Builder
        implements Cloneable
    {

        private String inputName_ = null;
        private Distribution distribution_ = null;
        private Order order_ = null;

        public Builder() {
        }

        private Builder(Builder toClone) {
            Validate.nonNull(toClone);
            this.inputName_ = toClone.inputName_;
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

        public PlanInputInfo toPlanInputInfo() {
            // A name is required, and at least one of distribution or order must be set; setting
            // both is allowed.
            Validate.nonNull(inputName_);
            if (!hasDistribution() && !hasOrder()) {
                throw new IllegalStateException("PlanInputInfo should have "
                                                + "a distribution or order");
            }
            return new PlanInputInfo(this);
        }

        public boolean hasDistribution() {
            return distribution_ != null;
        }

        public Builder setInputName(String inputName) {
            // No check is done here; a null name is caught only by toPlanInputInfo().
            this.inputName_ = inputName;
            return this;
        }

        public Builder setDistribution(Distribution distribution) {
            // Passing null clears an earlier distribution, and hasDistribution() then returns
            // false.
            this.distribution_ = distribution;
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
            this.order_ = order;
            return this;
        }

        public Order getOrder() {
            return order_;
        }

        public String getInputName() {
            return inputName_;
        }
    }
}

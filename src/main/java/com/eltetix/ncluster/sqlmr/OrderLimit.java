package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * Concrete type representing a single order by limit.
 *
 *
 */

public final class OrderLimit extends Order
{

    /**
     * Constructor used from {@link Builder#toOrderLimit()}.
     *
     * @param builder the unique builder object used in construction
     */
    public OrderLimit(Builder builder) {
        // The builder passed here must be an OrderLimit.Builder, which is what lets getLimit()
        // cast uniqueBuilder_ back to that type.
        super(builder);
    }

    /**
     * Access the limit.
     *
     * @return long, the limit amount.
     */
    public long getLimit() {
        // The cast holds because this class's only constructor accepts nothing but an
        // OrderLimit.Builder.
        return ((Builder) uniqueBuilder_).getLimit();
    }


    //////////////////// Standard Methods ////////////////////

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        strb.append("OrderLimit:\n");
        strb.append("\tLimit: ").append(getLimit()).append("\n");
        strb.append("\tOrderDefinitions:\n");
        List<OrderDefinition> odefs = getOrderDefinitions();
        if (odefs.isEmpty()) {
            strb.append("\t               Empty");
        } else {
            int odefsSize = odefs.size();
            for (int i = 0; i < odefsSize; i++) {
                strb.append("\t\t").append(odefs.get(i));
                // A newline goes only between entries, so the text never ends with a trailing
                // newline.
                if (i < (odefsSize - 1)) {
                    strb.append("\n");
                }
            }
        }
        return strb.toString();
    }

    //////////////////// Builder ////////////////////

    /**
     * Builder class for the {@link OrderLimit}.
     */
    public static final class Builder
        extends Order.Builder
        implements Cloneable
    {
        private long limit_;

        public Builder() {}

        /**
         * Constructor called from within {@link #clone()}.
         *
         * @param toClone the builder to clone
         */
        private Builder(Builder toClone) {
            super(toClone);
            // The limit must be copied along with the parent state, or a cloned builder would fall
            // back to the default limit of 0.
            limit_ = toClone.limit_;
        }

        @Override
        public Builder clone() {
            return new Builder(this);
        }

        public OrderLimit toOrderLimit() {
            return new OrderLimit(this);
        }

        public long getLimit() {
            return limit_;
        }

        public Builder setLimit(long limit) {
            // -1 is the smallest value accepted; anything below it is rejected.
            Validate.atLeast(limit, -1L);
            this.limit_ = limit;
            return this;
        }

        @Override
        public Builder setOrderDefinitions(List<OrderDefinition> orderDefs) {
            Validate.nonNull(orderDefs);
            // Overrides the parent setter to reject null and store the definitions as an
            // ImmutableList.
            this.orderDefs_ = ImmutableList.<OrderDefinition>elementsOf(orderDefs);
            return this;
        }
    }
}

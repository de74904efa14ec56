package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class represents the ORDER BY clause for a function signature.
 * </p>
 *
 */
public class Order
{
    public Order(Builder builder)
    {
        Validate.nonNull(builder);
        // Keeps a private copy, so later setter calls on the caller's builder do not change this
        // Order.
        uniqueBuilder_ = builder.clone();
    }

    public ImmutableList<OrderDefinition> getOrderDefinitions()
    {
        return uniqueBuilder_.getOrderDefinitions();
    }

    /**
     * Helper method to construct and return a String that represents the
     * contents of this object as text.
     * 
     * @return String that represents the contents of this object as text
     */
    @Override
    public String toString()
    {
        StringBuilder strb = new StringBuilder().append("Order:\n").append(
                "\t").append("OrderDefinitions:\n");
        List<OrderDefinition> orderDefs = getOrderDefinitions();
        if (orderDefs.isEmpty())
        {
            strb.append("\t    Empty");
        }
        else
        {
            int numOrderDefs = orderDefs.size();
            // Each definition goes on its own line, with no newline after the last one.
            for (int i = 0; i < numOrderDefs; i++)
            {
                OrderDefinition orderDef = orderDefs.get(i);
                strb.append("\t\t").append(orderDef);
                if (i != numOrderDefs - 1)
                    strb.append("\n");
            }
        }
        return strb.toString();

    }

    /**
     * The builder is not final, and its copy constructor and field are protected, so subclasses
     * can reuse them.
     */
    public static class Builder implements Cloneable
    {
        /** Creates a new empty Order object */
        public Builder()
        {
            List<OrderDefinition> emptyOrderDefs = new ArrayList<OrderDefinition>();
            // An empty list rather than null, so getOrderDefinitions() always returns a list.
            orderDefs_ = ImmutableList.elementsOf(emptyOrderDefs);
        }

        protected Builder(Builder toClone)
        {
            Validate.nonNull(toClone);

            // Sharing the list is fine because setOrderDefinitions replaces it and never modifies
            // it.
            orderDefs_ = toClone.orderDefs_;
        }

        /** @see java.lang.Object#clone() */
        @Override
        public Builder clone()
        {
            return new Builder(this);
        }

        public Order toOrder()
        {
            return new Order(this);
        }

        /**
         * Set the list of order definitions
         * 
         * @param orderDefs
         * @return this object
         */
        public Builder setOrderDefinitions(List<OrderDefinition> orderDefs)
        {
            Validate.nonNull(orderDefs);
            // The order definitions are stored as given, in order, without any further checks.
            orderDefs_ = ImmutableList.elementsOf(orderDefs);
            return this;
        }

        public ImmutableList<OrderDefinition> getOrderDefinitions()
        {
            return orderDefs_;
        }

        protected ImmutableList<OrderDefinition> orderDefs_;
    }

    protected final Builder uniqueBuilder_;
}

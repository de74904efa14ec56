package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.InputKind;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.internal.InputProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration specifying a single-input local runner.
 */
public final class FunctionRunnerConfig
{

    /**
     * Creates a configuration backed by the given builder.
     */
    public FunctionRunnerConfig(Builder builder)
    {
        Validate.nonNull(builder);
        // The config keeps the builder itself rather than a copy, so setter calls made on the
        // builder after toConfig() show through every getter here.
        uniqueBuilder_ = builder;
    }

    /**
     * Returns the list of argument clauses.
     */
    public List<ArgumentClause> getArgumentClauses()
    {
        return uniqueBuilder_.getArgumentClauses();
    }

    /**
     * Returns the class of the function being tested.
     */
    public Class<?> getFunctionClass()
    {
        return uniqueBuilder_.getFunctionClass();
    }

    /**
     * Returns the list of the columns in the input table.
     */
    public List<ColumnDefinition> getInputColumns()
    {
        return uniqueBuilder_.getInputColumns();
    }

    /**
     * Returns the input provider, which gives the iterator over the input of the
     * function under test.  The columns it gives must match the columns
     * returned by {@link #getInputColumns}.
     */
    public InputProvider getInputProvider()
    {
        return uniqueBuilder_.getInputProvider();
    }

    /**
     * Returns the columns of the input table which are used to partition the
     * rows of the table.
     */
    public List<String> getPartitioningColumns()
    {
        return uniqueBuilder_.getPartitioningColumns();
    }

    /**
     * Returns the list of the columns defining the order in which the
     * input rows are required to be delivered by the input iterator.
     */
    public List<String> getOrderingColumns()
    {
        return uniqueBuilder_.getOrderingColumns();
    }

    /**
     * Returns an <tt>OutputProvider</tt> that consumes the output produced by
     * the function under test.
     */
    public OutputProvider getOutputProvider()
    {
        return uniqueBuilder_.getOutputProvider();
    }

    /**
     * Returns the name of the input to be run for functions which take multiple
     * inputs.
     */
    public String getInputName()
    {
        return uniqueBuilder_.getInputName();
    }

    /**
     * Returns the kind of the input table.
     */
    public InputKind getInputKind()
    {
        return uniqueBuilder_.getInputKind();
    }

    /**
     * This is the only field. Every getter delegates to the builder's private getters, which this
     * class can call because Builder is nested in it.
     */
    private Builder uniqueBuilder_;

    /**
     * A builder for creating configuration objects that configure a
     * <tt>FunctionRunner</tt>.
     */
    public static final class Builder
    {

        /**
         * Creates a builder for a function with the specified class.
         */
        public Builder(Class<?> functionClass)
        {
            Validate.nonNull(functionClass);
            functionClass_ = functionClass;
            // Argument clauses, partitioning columns and ordering columns start as empty lists, so
            // their getters never return null. Input columns and both providers have no default
            // and stay null until set.
            argumentClauses_ = new ArrayList<ArgumentClause>();
            partitioningColumns_ = new ArrayList<String>();
            orderingColumns_ = new ArrayList<String>();
            // This starts non-null, and setInputName rejects null, so getInputName never returns
            // null.
            inputName_ = "";
            // This stays null until setInputKind is called. The setter rejects null, so once a
            // kind is set it cannot be cleared.
            inputKind_ = null;
        }

        /**
         * Returns the function class.
         */
        private Class<?> getFunctionClass()
        {
            return this.functionClass_;
        }

        /**
         * Returns the list of argument clauses.
         */
        private List<ArgumentClause> getArgumentClauses()
        {
            return this.argumentClauses_;
        }

        /**
         * Returns the list of the columns in the input table.
         */
        private List<ColumnDefinition> getInputColumns()
        {
            return this.inputColumns_;
        }

        /**
         * Returns the input provider that gives the input of the function under
         * test.
         */
        private InputProvider getInputProvider()
        {
            return this.inputProvider_;
        }

        /**
         * Returns an <tt>OutputProvider</tt> that consumes the output produced
         * by the function under test.
         */
        private OutputProvider getOutputProvider()
        {
            return this.outputProvider_;
        }

        /**
         * Returns the list of the columns defining the boundaries of
         * partitions.
         */
        private List<String> getPartitioningColumns()
        {
            return this.partitioningColumns_;
        }

        /**
         * Returns the list of the columns defining the order in which
         * rows are provided to the input iterator of the function under test
         */
        private List<String> getOrderingColumns()
        {
            return this.orderingColumns_;
        }

        /**
         * Returns the name of the input to be run for functions which take
         * multiple inputs.
         */
        private String getInputName()
        {
            return this.inputName_;
        }

        /**
         * Returns the kind of the input table.
         */
        private InputKind getInputKind()
        {
            return this.inputKind_;
        }

        /**
         * Sets the list of argument clauses.
         */
        public Builder setArgumentClauses(List<ArgumentClause> argumentClauses)
        {
            Validate.nonNull(argumentClauses);
            // The list is stored by reference, not copied, so later changes the caller makes to it
            // are seen by the config.
            this.argumentClauses_ = argumentClauses;
            return this;
        }

        /**
         * Sets the list of input columns
         */
        public Builder setInputColumns(List<ColumnDefinition> inputColumns)
        {
            Validate.nonNull(inputColumns);
            // Input columns have no default, so getInputColumns returns null if this is never
            // called.
            this.inputColumns_ = inputColumns;
            return this;
        }

        /**
         * Sets the input provider that gives the input of the function under
         * test.
         */
        public Builder setInputProvider(InputProvider inputProvider)
        {
            Validate.nonNull(inputProvider);
            // Nothing here checks that this provider's columns match those given to
            // setInputColumns.
            this.inputProvider_ = inputProvider;
            return this;
        }

        /**
         * Sets an <tt>OutputProvider</tt> that consumes the output produced by
         * the function under test.
         */
        public Builder setOutputProvider(OutputProvider outputProvider)
        {
            Validate.nonNull(outputProvider);
            this.outputProvider_ = outputProvider;
            return this;
        }

        /**
         * Sets the list of boundary columns for input partitions.
         */
        public Builder setPartitioningColumns(List<String> partitioningColumns)
        {
            Validate.nonNull(partitioningColumns);
            this.partitioningColumns_ = partitioningColumns;
            return this;
        }

        /**
         * Sets the list of columns defining the order in which input is
         * required to be delivered by the input iterator.
         */
        public Builder setOrderingColumns(List<String> orderingColumns)
        {
            Validate.nonNull(orderingColumns);
            // This replaces the initial empty list; an empty list is accepted.
            this.orderingColumns_ = orderingColumns;
            return this;
        }

        /**
         * Sets the name of the input to be run for functions which take
         * multiple inputs.
         */
        public Builder setInputName(String inputName)
        {
            Validate.nonNull(inputName);
            this.inputName_ = inputName;
            return this;
        }

        /**
         * Sets the kind of the input table.
         */
        public Builder setInputKind(InputKind inputKind)
        {
            Validate.nonNull(inputKind);
            this.inputKind_ = inputKind;
            return this;
        }

        /**
         * Returns a configuration for use in specifying a <tt>FunctionRunner</tt>.
         */
        public FunctionRunnerConfig toConfig()
        {
            // Each call wraps the same builder, so all configs from one builder share its settings
            // and change together.
            return new FunctionRunnerConfig(this);
        }

        private Class<?> functionClass_;
        private List<ArgumentClause> argumentClauses_;
        private InputProvider inputProvider_;
        private List<ColumnDefinition> inputColumns_;
        private OutputProvider outputProvider_;
        private List<String> partitioningColumns_;
        private List<String> orderingColumns_;
        private String inputName_;
        private InputKind inputKind_;
    }
}

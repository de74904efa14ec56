package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.internal.MultiInputProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * A configuration specifying a multi-input local runner.
 */
public final class FunctionRunnerMultipleInputConfig
{

    /**
     * Creates a configuration backed by the given builder.
     */
    public FunctionRunnerMultipleInputConfig(Builder builder)
    {
        Validate.nonNull(builder);
        // The builder is kept, not copied, so setters called after toConfig() change what this
        // config returns.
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
     * Returns collection of InputInfo object which represents the inputs to the
     * local runner
     */
    public List<InputInfo> getInputInfoList()
    {
        return uniqueBuilder_.getInputInfoList();
    }

    /**
     * Returns a multi-input provider that provides the rows of each input.
     */
    public MultiInputProvider getInputProvider()
    {
        return uniqueBuilder_.getInputProvider();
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
     * This is the only field. The getters reach the builder's private getters through nesting.
     */
    private Builder uniqueBuilder_;

    /**
     * A builder for creating configurations that specify a <tt>FunctionRunner</tt>.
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
            // Only the argument clauses get a default empty list. The input info list and both
            // providers stay null until their setters run, and toConfig() does not check them.
            argumentClauses_ = new ArrayList<ArgumentClause>();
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
         * Returns collection of InputInfo object, which represents the inputs
         */
        private List<InputInfo> getInputInfoList()
        {
            return this.inputInfoList_;
        }

        /**
         * Returns the multi-input provider.
         */
        private MultiInputProvider getInputProvider()
        {
            return this.inputProvider_;
        }

        /**
         * Returns an <tt>OutputProvider</tt> that consumes the output produced by
         * the function under test.
         */
        private OutputProvider getOutputProvider()
        {
            return this.outputProvider_;
        }

        /**
         * Sets the list of argument clauses.
         */
        public Builder setArgumentClauses(List<ArgumentClause> argumentClauses)
        {
            Validate.nonNull(argumentClauses);
            // This replaces the initial empty list; the given list is kept as is, not copied.
            this.argumentClauses_ = argumentClauses;
            return this;
        }

        /**
         * Sets the list of InputInfo objects, that represent the inputs.
         */
        public Builder setInputInfoList(List<InputInfo> inputInfoList)
        {
            Validate.nonNull(inputInfoList);
            // The list is stored by reference, and no check is made that its entries match the
            // inputs the provider supplies.
            this.inputInfoList_ = inputInfoList;
            return this;
        }

        /**
         * Sets the multi-input provider.
         */
        public Builder setInputProvider(MultiInputProvider inputProvider)
        {
            Validate.nonNull(inputProvider);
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
         * Returns a configuration for use in specifying a <tt>FunctionRunner</tt>.
         */
        public FunctionRunnerMultipleInputConfig toConfig()
        {
            // Configs built from one builder share its state.
            return new FunctionRunnerMultipleInputConfig(this);
        }

        private Class<?> functionClass_;
        private List<ArgumentClause> argumentClauses_;
        private MultiInputProvider inputProvider_;
        private OutputProvider outputProvider_;
        private List<InputInfo> inputInfoList_;
    }
}

package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the information about the SQL/MR function being invoked: its kind,
 * argument clauses, input and output information.
 * <p>
 * It starts as an incomplete contract, and must be completed with
 * {@link #complete()} before a {@link CompletedContract} can be obtained.
 */
public final class RuntimeContract {
    private final FunctionKind functionKind_;
    private final ImmutableList<ArgumentClause> argumentClause_;

    private final InputInfo inputInfo_;

    private boolean isCompleted_;

    // argument clauses not yet looked up through useArgumentClause
    private final TreeSet<ArgumentClause> unusedArgumentClauses_;

    // These are null until the creator of the runtime contract fills them in
    private OutputInfo outputInfo_;

    private CombiningPartitionFunctionInfo combiningFunctionInfo_;

    private RuntimeContract(FunctionKind functionKind, List<ArgumentClause> argumentClause,
                    InputInfo inputInfo) {
        Validate.nonNull(functionKind);
        Validate.nonNull(argumentClause);
        Validate.nonNull(inputInfo);

        // defensive copy of the argument list
        ImmutableList<ArgumentClause> fixedArgumentClause = ImmutableList.elementsOf(argumentClause);
        Validate.nonNullElements(fixedArgumentClause);

        functionKind_ = functionKind;
        argumentClause_ = fixedArgumentClause;

        inputInfo_ = inputInfo;

        // clause names are compared case-insensitively, so repeated names are rejected
        unusedArgumentClauses_ = new TreeSet<ArgumentClause>(ArgumentClause.getClauseNameComparator());

        for (ArgumentClause clause : argumentClause_) {
            if (!unusedArgumentClauses_.add(clause)) {
                throw new DuplicateEntryException(
                                "Argument clause name repeated in clause list: "
                                                + clause.getClauseName());
            }
        }
    }

    public static RuntimeContract newIncompleteContract(FunctionKind functionKind,
                    List<ArgumentClause> argumentClause, InputInfo inputInfo) {
        return new RuntimeContract(functionKind, argumentClause, inputInfo);
    }

    public FunctionKind getFunctionKind() {
        return functionKind_;
    }

    public boolean hasArgumentClause(String clauseName) {
        Validate.nonNull(clauseName);

        ArgumentClause clause = ArgumentClause.findClauseIgnoreCase(argumentClause_, clauseName);

        return clause != null;
    }

    public ArgumentClause useArgumentClause(String clauseName) {
        Validate.nonNull(clauseName);

        ArgumentClause clause = ArgumentClause.findClauseIgnoreCase(argumentClause_, clauseName);
        if (clause == null) {
            throw NoSuchArgumentClauseException.forClause(clauseName);
        }

        // Used argument clauses are removed here
        unusedArgumentClauses_.remove(clause);

        return clause;
    }

    /**
     * Returns the list of all argument clauses, in the order they were given.
     *
     * @return the non-null argument clauses
     */
    public ImmutableList<ArgumentClause> getAllArgumentClauses() {
        return argumentClause_;
    }

    /**
     * Returns the Set of the argument clauses specified in the RuntimeContract
     * which have not been used to date.
     *
     * @return the set of unused argument clauses
     */
    public Set<ArgumentClause> getUnusedArgumentClauses() {
        return Collections.unmodifiableSet(unusedArgumentClauses_);
    }

    /**
     * Gets the input information from the RuntimeContract.
     */
    public InputInfo getInputInfo() {
        return inputInfo_;
    }

    /**
     * Sets the output information of the RuntimeContract, which can only be
     * performed before the contract is completed.
     */
    public void setOutputInfo(OutputInfo outputInfo) {
        ensureContractNotCompleted();
        Validate.nonNull(outputInfo);
        outputInfo_ = outputInfo;
    }

    /**
     * Sets the CombiningPartitionFunctionInfo instance for the
     * contract, which is only permissible on contracts with the
     * {@link FunctionKind#CombiningPartitionFunction} functional flavor.
     *
     * @param combiningPartitionFunctionInfo the non-null intermediate state
     *          information
     * @throws IllegalStateException if the contract has already been completed
     *           ({@link #isCompleted()}= true), or the functionKind of the instance
     *           is not CombiningPartitionFunction
     */
    public void setCombiningPartitionFunctionInfo(CombiningPartitionFunctionInfo combiningPartitionFunctionInfo) {
        ensureContractNotCompleted();

        ensureFunctionKind(FunctionKind.CombiningPartitionFunction);

        Validate.nonNull(combiningPartitionFunctionInfo);

        combiningFunctionInfo_ = combiningPartitionFunctionInfo;
    }

    public boolean isCompleted() {
        return isCompleted_;
    }

    /**
     * Returns a read-only wrapper on the completed contract.
     *
     * @throws IllegalStateException if the contract is not yet completed
     */
    public CompletedContract getCompletedContract() {
        if (!isCompleted()) {
            throw new IllegalStateException(
                            "Contract is not yet completed; must call complete() method");
        }

        return new CompletedContract(this);
    }

    /**
     * Completes this contract, preventing further changes to it.
     *
     * @throws UnusedArgumentClauseException if some argument clauses were not used
     * @throws IllegalStateException if the contract is already completed, the
     *           output information is not set, or a CombiningPartitionFunction
     *           has no CombiningPartitionFunctionInfo
     */
    public void complete() {
        ensureContractNotCompleted();

        // If the function doesn't use all of the clauses, throw an exception.
        if (!unusedArgumentClauses_.isEmpty()) {
            // Convert clauses to names
            ArrayList<String> clauseNames = new ArrayList<String>();
            for (ArgumentClause clause : this.unusedArgumentClauses_) {
                clauseNames.add(clause.getClauseName());
            }

            throw UnusedArgumentClauseException.forClauses(clauseNames);
        }

        if (outputInfo_ == null) {
            throw new IllegalStateException(
                            "Output Information not specified; it is necessary to call the setOutputInfo method");
        }

        // a CombiningPartitionFunction must also have set its intermediate information
        if (functionKind_ == FunctionKind.CombiningPartitionFunction && combiningFunctionInfo_ == null) {
            throw new IllegalStateException(
                            "Information for a CombiningPartitionFunction not specified; it is necessary "
                                            + " to call the setCombiningPartitionFunctionInfo method");
        }
        isCompleted_ = true;
    }

    /**
     * Wraps a completed RuntimeContract, offering read-only methods.
     */
    public static final class CompletedContract {

        private final RuntimeContract completedContract_;

        CompletedContract(RuntimeContract completedContract) {
            if (!completedContract.isCompleted_) {
                throw new Error();
            }
            completedContract_ = completedContract;
        }

        public FunctionKind getFunctionKind() {
            return completedContract_.getFunctionKind();
        }

        public boolean hasArgumentClause(String clauseName) {
            return completedContract_.hasArgumentClause(clauseName);
        }

        public ArgumentClause getArgumentClause(String clauseName) {
            Validate.nonNull(clauseName);

            // If the clause was not provided, throw an IllegalArgumentException
            if(!hasArgumentClause(clauseName))
                throw new IllegalArgumentException("SQL/MR function has not been provided argument clause: " + clauseName);

            return completedContract_.useArgumentClause(clauseName);
        }

        public ImmutableList<ArgumentClause> getArgumentClauses() {
            return completedContract_.getAllArgumentClauses();
        }

        public InputInfo getInputInfo() {
            return completedContract_.getInputInfo();
        }

        public OutputInfo getOutputInfo() {
            assert completedContract_.outputInfo_ != null;
            return completedContract_.outputInfo_;
        }

        /**
         * Obtains the CombiningPartitionFunctionInfo instance for the completed
         * contract, which is only permissible on contracts with the
         * {@link FunctionKind#CombiningPartitionFunction} functional flavor.
         *
         * @return the non-null intermediate state information
         * @throws IllegalStateException if the functionKind of the instance is not
         *           CombiningPartitionFunction
         */
        public CombiningPartitionFunctionInfo getCombiningPartitionFunctionInfo() {
            completedContract_.ensureFunctionKind(FunctionKind.CombiningPartitionFunction);

            assert completedContract_.combiningFunctionInfo_ != null;
            return completedContract_.combiningFunctionInfo_;
        }
    }

    private void ensureContractNotCompleted() {
        if (isCompleted()) {
            throw new IllegalStateException(
                            "RuntimeContract is already completed, and cannot change a completed contract");
        }
    }

    void ensureFunctionKind(FunctionKind requiredKind) {
        if (functionKind_ != requiredKind) {
            throw new IllegalStateException("The SQL/MR function is not being invoked as a "
                                            + requiredKind);
        }
    }
}

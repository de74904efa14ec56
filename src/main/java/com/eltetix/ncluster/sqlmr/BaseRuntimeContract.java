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
 * The part shared by the runtime contracts of all function kinds: the
 * function kind, the argument clauses (each of which the function must use),
 * the inputs and the output information.
 * <p>
 * A contract starts incomplete; the function's constructor fills it in and
 * calls {@link #complete()}, after which {@link #getCompletedContract()}
 * gives its read-only view.
 * <p>
 * Subclasses call the constructor, {@link #ensureContractNotCompleted()}
 * in their setters, {@link #ensureFunctionKind(FunctionKind)}, override
 * {@link #checkCompletion()} for their own completion rules, and implement
 * {@link #getCompletedContract()} with a subclass of
 * {@link CompletedContract}.
 */
public abstract class BaseRuntimeContract {
    private final FunctionKind functionKind_;
    private final ImmutableList<ArgumentClause> argumentClause_;

    private final ImmutableList<InputInfo> inputInfos_;

    private boolean isCompleted_;

    // argument clauses not yet looked up through useArgumentClause
    private final TreeSet<ArgumentClause> unusedArgumentClauses_;

    // null until the creator of the runtime contract fills it in
    private OutputInfo outputInfo_;

    /**
     * Creates an incomplete contract.
     *
     * @param functionKind the non-null kind the function is invoked as
     * @param argumentClause the non-null argument clauses; names must differ
     *          (ignoring case)
     * @param inputInfos the non-null inputs, in the order given
     * @throws DuplicateEntryException if a clause name is repeated
     */
    protected BaseRuntimeContract(FunctionKind functionKind, List<ArgumentClause> argumentClause,
                    List<InputInfo> inputInfos) {
        Validate.nonNull(functionKind);
        Validate.nonNull(argumentClause);
        Validate.nonNull(inputInfos);

        // defensive copy of the argument list
        ImmutableList<ArgumentClause> fixedArgumentClause = ImmutableList.elementsOf(argumentClause);
        // The check runs on the copy, so it covers exactly the elements that are stored.
        Validate.nonNullElements(fixedArgumentClause);

        functionKind_ = functionKind;
        argumentClause_ = fixedArgumentClause;

        inputInfos_ = ImmutableList.elementsOf(inputInfos);
        Validate.nonNullElements(inputInfos_);

        // clause names are compared case-insensitively, so repeated names are rejected
        unusedArgumentClauses_ = new TreeSet<ArgumentClause>(ArgumentClause.getClauseNameComparator());

        for (ArgumentClause clause : argumentClause_) {
            // add returns false when the comparator finds an equal name ignoring case, so "Target"
            // and "TARGET" together are refused.
            if (!unusedArgumentClauses_.add(clause)) {
                throw new DuplicateEntryException(
                                "Argument clause name repeated in clause list: "
                                                + clause.getClauseName());
            }
        }
    }

    public FunctionKind getFunctionKind() {
        return functionKind_;
    }

    public boolean hasArgumentClause(String clauseName) {
        Validate.nonNull(clauseName);

        // This only looks the clause up. Only useArgumentClause marks it as used.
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
     * Returns the Set of the argument clauses specified in the contract
     * which have not been used to date.
     *
     * @return the set of unused argument clauses
     */
    public Set<ArgumentClause> getUnusedArgumentClauses() {
        // This view is read-only for the caller but reflects clauses used later.
        return Collections.unmodifiableSet(unusedArgumentClauses_);
    }

    /**
     * Gets the information of the single input.
     *
     * @throws IllegalUsageException if the function has several inputs
     */
    public InputInfo getInputInfo() {
        // This also throws when there are no inputs, not only when there are several.
        if (inputInfos_.size() != 1) {
            throw new IllegalUsageException("Incorrect usage of getInputInfo() API."
                            + " Multiple inputs are available. Use getInputInfo(String inputName) API.");
        }
        return inputInfos_.get(0);
    }

    /**
     * Gets the information of the input with the given name.
     *
     * @throws NoSuchInputNameException if no input has that name
     */
    public InputInfo getInputInfo(String inputName) {
        Validate.nonNull(inputName);
        for (InputInfo info : inputInfos_) {
            // Input names match case-sensitively here, unlike clause names.
            if (info.getInputName().equals(inputName)) {
                return info;
            }
        }
        throw NoSuchInputNameException.forInputName(inputName);
    }

    /**
     * Returns the names of the inputs, in the order given.
     */
    public ImmutableList<String> getInputNames() {
        List<String> names = new ArrayList<String>();
        for (InputInfo info : inputInfos_) {
            names.add(info.getInputName());
        }
        return ImmutableList.elementsOf(names);
    }

    /**
     * Sets the output information of the contract, which can only be
     * performed before the contract is completed.
     */
    public void setOutputInfo(OutputInfo outputInfo) {
        // The completed check comes first, so on a completed contract a null argument gives
        // IllegalStateException.
        ensureContractNotCompleted();
        Validate.nonNull(outputInfo);
        outputInfo_ = outputInfo;
    }

    public boolean isCompleted() {
        return isCompleted_;
    }

    /**
     * Returns a read-only wrapper on the completed contract.
     *
     * @throws IllegalStateException if the contract is not yet completed
     */
    public abstract CompletedContract getCompletedContract();

    /**
     * Completes this contract, preventing further changes to it.
     *
     * @throws UnusedArgumentClauseException if some argument clauses were not used
     * @throws IllegalStateException if the contract is already completed, the
     *           output information is not set, or {@link #checkCompletion()}
     *           refuses it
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

        // The subclass check runs last. If it throws, isCompleted_ stays false and complete() may
        // be called again.
        checkCompletion();
        isCompleted_ = true;
    }

    /**
     * Called by {@link #complete()} after the shared checks; a subclass
     * throws IllegalStateException here if its own information is missing.
     */
    protected void checkCompletion() {
    }

    /**
     * Throws IllegalStateException if the contract is completed; called by
     * every setter.
     */
    protected void ensureContractNotCompleted() {
        if (isCompleted()) {
            throw new IllegalStateException(
                            "RuntimeContract is already completed, and cannot change a completed contract");
        }
    }

    /**
     * Throws IllegalStateException unless the function is invoked as the given kind.
     */
    protected void ensureFunctionKind(FunctionKind requiredKind) {
        if (functionKind_ != requiredKind) {
            throw new IllegalStateException("The SQL/MR function is not being invoked as a "
                                            + requiredKind);
        }
    }

    /**
     * Read-only view of a completed contract. Subclasses pass their completed
     * contract to the constructor and add the getters of their own information.
     */
    public static abstract class CompletedContract {

        private final BaseRuntimeContract completedContract_;

        /**
         * @param completedContract the completed contract to wrap
         */
        protected CompletedContract(BaseRuntimeContract completedContract) {
            // ScalarRuntimeContract.getCompletedContract refuses an incomplete contract with
            // IllegalStateException first, so reaching this Error means that check was skipped.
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

            // complete() required the unused set to be empty, so the removal inside
            // useArgumentClause changes nothing here.
            return completedContract_.useArgumentClause(clauseName);
        }

        public ImmutableList<ArgumentClause> getArgumentClauses() {
            return completedContract_.getAllArgumentClauses();
        }

        public InputInfo getInputInfo() {
            return completedContract_.getInputInfo();
        }

        public InputInfo getInputInfo(String inputName) {
            return completedContract_.getInputInfo(inputName);
        }

        public ImmutableList<String> getInputNames() {
            return completedContract_.getInputNames();
        }

        public OutputInfo getOutputInfo() {
            // complete() refuses a null output, so this holds for every completed contract. The
            // assert is only checked when assertions are enabled.
            assert completedContract_.outputInfo_ != null;
            return completedContract_.outputInfo_;
        }
    }
}

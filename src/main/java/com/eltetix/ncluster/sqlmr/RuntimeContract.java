package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.Validate;

import java.util.Collections;
import java.util.List;

/**
 * Holds the information about the SQL/MR function being invoked: its kind,
 * argument clauses, input and output information.
 * <p>
 * It starts as an incomplete contract, and must be completed with
 * {@link #complete()} before a {@link CompletedContract} can be obtained.
 */
public final class RuntimeContract extends BaseRuntimeContract {
    /**
     * Null when the single-input factory is used, and the public factory also accepts null.
     */
    private final String userData_;

    private final RuntimeMode runtimeMode_;

    // This is null until the creator of the runtime contract fills it in
    private CombiningPartitionFunctionInfo combiningFunctionInfo_;

    private RuntimeContract(FunctionKind functionKind, List<ArgumentClause> argumentClause,
                    List<InputInfo> inputInfos, String userData, RuntimeMode runtimeMode) {
        super(functionKind, argumentClause, inputInfos);
        userData_ = userData;
        runtimeMode_ = runtimeMode;
    }

    /**
     * The single-input form always leaves the user data and the runtime mode null.
     */
    public static RuntimeContract newIncompleteContract(FunctionKind functionKind,
                    List<ArgumentClause> argumentClause, InputInfo inputInfo) {
        Validate.nonNull(inputInfo);
        return new RuntimeContract(functionKind, argumentClause, Collections.singletonList(inputInfo),
                        null, null);
    }

    /**
     * Creates an incomplete contract for a function with one or more inputs.
     *
     * @param userData the user data passed to the function, or null
     * @param runtimeMode the mode the function is constructed in, or null
     */
    public static RuntimeContract newIncompleteContract(FunctionKind functionKind,
                    List<ArgumentClause> argumentClause, List<InputInfo> inputInfos,
                    String userData, RuntimeMode runtimeMode) {
        // inputInfos is not checked here, unlike inputInfo in the single-input form.
        return new RuntimeContract(functionKind, argumentClause, inputInfos, userData, runtimeMode);
    }

    /** Returns the user data passed to the function, or null. */
    public String getUserData() {
        return userData_;
    }

    /** Returns the mode the function is constructed in, or null. */
    public RuntimeMode getRuntimeMode() {
        return runtimeMode_;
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
        // Checks run in this order: completion state first, then function kind, then the argument.
        // A completed contract reports the state error even for a null argument.
        ensureContractNotCompleted();

        ensureFunctionKind(FunctionKind.CombiningPartitionFunction);

        Validate.nonNull(combiningPartitionFunctionInfo);

        combiningFunctionInfo_ = combiningPartitionFunctionInfo;
    }

    /**
     * Returns a read-only wrapper on the completed contract.
     *
     * @throws IllegalStateException if the contract is not yet completed
     */
    @Override
    public CompletedContract getCompletedContract() {
        if (!isCompleted()) {
            throw new IllegalStateException(
                            "Contract is not yet completed; must call complete() method");
        }

        // A new read-only wrapper on every call. It reads this contract directly instead of a
        // copy.
        return new CompletedContract(this);
    }

    /**
     * Refuses completion of a CombiningPartitionFunction that has no
     * CombiningPartitionFunctionInfo.
     */
    @Override
    protected void checkCompletion() {
        // a CombiningPartitionFunction must also have set its intermediate information
        if (getFunctionKind() == FunctionKind.CombiningPartitionFunction && combiningFunctionInfo_ == null) {
            // Refusing completion here guarantees that a completed CombiningPartitionFunction
            // contract always carries its info.
            throw new IllegalStateException(
                            "Information for a CombiningPartitionFunction not specified; it is necessary "
                                            + " to call the setCombiningPartitionFunctionInfo method");
        }
    }

    /**
     * Wraps a completed RuntimeContract, offering read-only methods.
     */
    public static final class CompletedContract extends BaseRuntimeContract.CompletedContract {

        private final RuntimeContract completedContract_;

        CompletedContract(RuntimeContract completedContract) {
            super(completedContract);
            // Keeps a reference, not a copy. Nothing can change after completion, because the
            // setter refuses completed contracts.
            completedContract_ = completedContract;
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

            // Holds because checkCompletion refuses to complete this kind without the info, and
            // the kind was checked just above.
            assert completedContract_.combiningFunctionInfo_ != null;
            return completedContract_.combiningFunctionInfo_;
        }
    }
}

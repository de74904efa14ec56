package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a base planning contract for a user-defined function.
 * <p>
 * A planning contract includes input, output and user-defined information. A boolean flag specifies
 * whether this contract is completed.
 *
 *
 */
public abstract class BasePlanningContract {
    private static final int kMaxMB = 20;
    private static final int kBytesPerMB = 1024 * 1024;

    private final ImmutableList<PlanInputInfo> planInputInfos_;
    private final ImmutableList<String> planInputNames_;

    private final QueryContextInfo queryContextInfo_;
    private PlanOutputInfo planOutputInfo_;
    private QueryContextReply queryContextReply_;
    private byte[] functionState_;

    private final int contractNumber_;
    private boolean isCompleted_;

    /**
     * Creates a planning contract based on an instance of <a
     * href="http://docs.oracle.com/javase/1.5.0/docs/api/java/util/List.html" ><code>List</code></a>
     * of <code>PlanInputInfo</code> objects.
     *
     * @param contractNumber An integer identifying contracts.
     * @param planInputInfoList List of <code>PlanInputInfo</code> objects.
     * @param queryContextInfo An instance containing query information.
     * @throws DuplicateEntryException If an input name occurs more than once.
     */
    protected BasePlanningContract(int contractNumber, List<PlanInputInfo> planInputInfoList,
            QueryContextInfo queryContextInfo) {
        Validate.nonNull(planInputInfoList);

        contractNumber_ = contractNumber;
        planInputInfos_ = ImmutableList.elementsOf(planInputInfoList);
        // This value may be null. It is final, so a contract created without it reports
        // hasQueryContextInfo() false for its whole life.
        queryContextInfo_ = queryContextInfo;

        List<String> tempNames = new ArrayList<String>();
        // Names are compared with equals, so the check is case-sensitive: "Sales" and "sales" are
        // both allowed. The first repeated name stops construction.
        for (PlanInputInfo input : planInputInfos_) {
            String name = input.getInputName();
            if (tempNames.contains(name)) {
                throw new DuplicateEntryException("Input name '" + name + "' repeated in input list");
            }
            tempNames.add(name);
        }

        // Names are collected in the same order as planInputInfos_, so position i in both lists
        // refers to the same input.
        planInputNames_ = ImmutableList.elementsOf(tempNames);
        // Every optional part starts absent and the contract starts open. The setters fill these
        // parts in until complete() is called.
        planOutputInfo_ = null;
        queryContextReply_ = null;
        functionState_ = null;
        isCompleted_ = false;
    }

    /**
     * Returns a list of planning input names with elements of type <code>String</code>. The list
     * order is in order of insertion and cannot be changed by the caller.
     *
     * @return A list of plan input names.
     */
    public ImmutableList<String> getPlanInputNames() {
        return planInputNames_;
    }

    /**
     * Returns true if this contract has an input with the given name.
     *
     * @param inputName Planning input name to check.
     *
     * @return True if the input name is present, false otherwise.
     */
    public boolean hasPlanInputName(String inputName) {
        Validate.nonNull(inputName);
        // This is an exact, case-sensitive match against the names given at construction.
        return planInputNames_.contains(inputName);
    }

    /**
     * Returns an instance of <code>PlanInputInfo</code> object associated with the input name
     * passed as argument.
     *
     * @param inputName Planning input name associated with the planning info to be returned.
     *
     * @return A planning input information instance.
     * @throws NoSuchInputNameException If inputName was not previously specified during creation of
     *         a <code>BasePlanningContract</code> object.
     */
    public PlanInputInfo getPlanInputInfo(String inputName) {
        Validate.nonNull(inputName);

        // This is a linear scan. The constructor keeps names unique, so at most one input matches.
        int inputCount = planInputInfos_.size();
        for (int inputIndex = 0; inputIndex < inputCount; inputIndex++) {
            PlanInputInfo info = planInputInfos_.get(inputIndex);
            if (info.getInputName().equals(inputName)) {
                return info;
            }
        }

        // An unknown name throws rather than returning null. The no-argument overload returns null
        // when there are no inputs.
        throw NoSuchInputNameException.forInputName(inputName);
    }

    /**
     * Returns an instance of <code>PlanInputInfo</code> object associated with input index passed
     * as argument. The input index is zero-based. The first input table has index 0, the second
     * input table has index 1, etc.
     *
     * @param inputIndex Index associated with the planning info to be returned.
     *
     * @return PlanInputInfo instance of type <code>PlanInputInfo</code>.
     * @throws IndexOutOfBoundsException If index is less than 0 or not less than the total number
     *         of referenced input tables.
     */
    private PlanInputInfo getPlanInputInfo(int inputIndex) {
        Validate.index(inputIndex, planInputInfos_.size());

        return planInputInfos_.get(inputIndex);
    }


    /**
     * Returns the single <code>PlanInputInfo</code> object of this contract.
     *
     * @return A {@code PlanInputInfo} instance, or null if there are no inputs.
     * @throws IllegalUsageException If more than one input is available.
     */
    public PlanInputInfo getPlanInputInfo() {
        int inputCount = getPlanInputCount();

        // Zero inputs give null rather than an exception. Only two or more inputs are refused.
        if (inputCount > 1) {
            throw new IllegalUsageException("Incorrect usage of getPlanInputInfo() API."
                    + " Multiple inputs are available. Use getPlanInputInfo(String inputName) API.");
        } else if (inputCount == 0) {
            return null;
        }
        return planInputInfos_.get(0);
    }

    /**
     * Returns {@code true} if {@code this} contract has at least one {@code PlanInputInfo}.
     * Otherwise returns {@code false}.
     *
     * @return True if the contract includes an input planning info, false otherwise.
     */
    public boolean hasPlanInputInfo() {
        int inputCount = getPlanInputCount();
        return inputCount >= 1;
    }

    /**
     * Returns an integer value representing the number of referenced input tables.
     *
     * @return The number of referenced input tables.
     */
    public int getPlanInputCount() {
        return planInputInfos_.size();
    }

    /**
     * Returns an instance of <code>QueryContextInfo</code> object associated with this contract. It
     * is the SDK's developer responsibility to make sure the <code>queryContextInfo_</code> member
     * variable is not null before calling this method. This can be done by calling the
     * <code>hasQueryContextInfo</code> method.
     *
     * @return A query context information instance.
     * @throws ClientVisibleException If querycontextInfo_ equals null.
     *
     * @see #hasQueryContextInfo()
     */
    public QueryContextInfo getQueryContextInfo() {
        // Since queryContextInfo_ is final, this either always throws or never throws for a given
        // contract.
        if (queryContextInfo_ == null) {
            throw new ClientVisibleException(
                    "QueryContextInfo does not exist." + "  Call method hasQueryContextInfo() "
                            + "before getQueryContextInfo()");
        }
        return queryContextInfo_;
    }

    /**
     * Returns true if this contract has a <code>QueryContextInfo</code> object. Otherwise it
     * returns false.
     *
     * @return True if a <code>QueryContextInfo</code> object is present, false otherwise.
     * @see #getQueryContextInfo()
     */
    public boolean hasQueryContextInfo() {
        return queryContextInfo_ != null;
    }

    /**
     * Returns an integer representing the current contract number.
     *
     * @return Current contract number as an integer.
     */
    public int getContractNumber() {
        return contractNumber_;
    }

    /**
     * Returns an instance of byte array associated with this contract. It is the SDK's developer
     * responsibility to make sure the <code>functionState_</code> member variable is not null before
     * calling this method. This can be done by calling the <code>hasFunctionState</code> method.
     *
     * @return A byte array representing the user state.
     * @throws ClientVisibleException If functionState_ is null.
     */
    public byte[] getFunctionState() {
        if (functionState_ == null) {
            throw new ClientVisibleException("function state does not exist."
                    + "  Call method hasFunctionState() before getFunctionState()");
        }
        return functionState_;
    }

    /**
     * Returns the maximum allowed size of the function state.
     *
     * @return The maximum size of function state in bytes.
     */
    public long getMaxSizeOfFunctionState() {
        // 20 * 1,048,576 = 20,971,520 bytes. The product is computed in int, which it fits, and is
        // then widened to long.
        return kMaxMB * kBytesPerMB;
    }

    /**
     * Returns true if the function state has valid <code>user-data</code>. It returns false if the
     * function state is null.
     *
     * @return True if <code>FunctionState</code> object has valid <code>user-data</code>. Otherwise
     *         it returns false.
     * @see #getFunctionState()
     */
    public boolean hasFunctionState() {
        return functionState_ != null;
    }

    /**
     * Sets the <code>PlanOutputInfo</code> instance, replacing any previously set output
     * planning information.
     * <p>
     * This change is not allowed while the contract is in completed state.
     *
     * @param planOutputInfo An <code>PlanOutputInfo</code> instance.
     *
     * @see #getPlanOutputInfo()
     */
    public void setPlanOutputInfo(PlanOutputInfo planOutputInfo) {
        ensureContractNotCompleted();
        // Passing null is accepted and clears the output, after which hasPlanOutputInfo() returns
        // false.
        planOutputInfo_ = planOutputInfo;
    }

    /**
     * Returns an instance of planOutputInfo_ of type <code>PlanOutputInfo</code>.
     *
     * @throws ClientVisibleException If PlanOutputInfo is null.
     * @see #hasPlanOutputInfo()
     */
    public PlanOutputInfo getPlanOutputInfo() {
        if (planOutputInfo_ == null) {
            throw new ClientVisibleException(
                    "PlanOutputInfo does not exist." + "  Call method hasPlanOutputInfo() "
                            + "before getPlanOutputInfo()");
        }
        return planOutputInfo_;
    }

    /**
     * Returns true if this object has non null <code>PlanOutputInfo</code> instance.
     *
     * @return Returns true if PlanOutputInfo is non-null.
     * @see #getPlanOutputInfo()
     */
    public boolean hasPlanOutputInfo() {
        return planOutputInfo_ != null;
    }

    /**
     * Sets an instance of queryContextReply_ of type <code>QueryContextReply</code>.
     *
     * @param queryContextReply A <code>QueryContextReply</code> instance to be set for this
     *        contract.
     *
     * @see #getQueryContextReply()
     */
    public void setQueryContextReply(QueryContextReply queryContextReply) {
        ensureContractNotCompleted();
        // Passing null is accepted and clears the reply.
        queryContextReply_ = queryContextReply;
    }

    /**
     * Returns true if this object has non null <code>QueryContextReply</code> instance.
     *
     * @return Boolean value true if queryContextReply is non-null.
     */
    public boolean hasQueryContextReply() {
        return queryContextReply_ != null;
    }

    /**
     * Returns an instance of queryContextReply_ of type <code>QueryContextReply</code>.
     *
     * @throws ClientVisibleException If QueryContextReply is null.
     * @see #hasQueryContextReply()
     */
    public QueryContextReply getQueryContextReply() {
        if (queryContextReply_ == null) {
            throw new ClientVisibleException(
                    "QueryContextReply does not exist." + "  Call method hasQueryContextReply() "
                            + "before getQueryContextReply()");
        }
        return queryContextReply_;
    }

    /**
     * Sets the user state to have a copy of byte array passed. This method create a copy of the
     * byte array and sets the internal user data to be the same copied byte array values.
     *
     * @param functionState A byte array representing the user state.
     *
     * @see #getFunctionState()
     * @throws ClientVisibleException If functionState.length exceeds 20MB.
     * @throws IllegalStateException If contract is completed.
     */
    public void setFunctionState(byte[] functionState) {
        // The completed check comes before the size check, so a completed contract reports
        // IllegalStateException whatever the size of the new state.
        ensureContractNotCompleted();

        long maxSize = getMaxSizeOfFunctionState();
        // A null state throws NullPointerException here. A state of exactly 20,971,520 bytes is
        // accepted and one byte more is refused. An empty array is accepted, and
        // hasFunctionState() then returns true.
        if (functionState.length > maxSize) {
            throw new ClientVisibleException("Function state cannot exceed 20 MB");
        }
        // Because the bytes are copied, later writes by the caller to its own array do not change
        // the stored state.
        byte[] userDataCopy = new byte[functionState.length];
        for (int bInd = 0; bInd < functionState.length; bInd++) {
            userDataCopy[bInd] = functionState[bInd];
        }
        // The field is assigned only after the size check passes, so a refused state leaves any
        // earlier state in place.
        functionState_ = userDataCopy;
    }

    /**
     * Returns true if this contract is done and complete().
     *
     * @return True if contract is done and complete, and false otherwise.
     */
    public boolean isCompleted() {
        return isCompleted_;
    }

    /**
     * Throws exception if contract is completed.
     *
     * @throws IllegalStateException If BasePlanningContract object is in completed state.
     * @see #setPlanOutputInfo(PlanOutputInfo)
     * @see #setQueryContextReply(QueryContextReply)
     * @see #setFunctionState(byte[])
     * @see #complete()
     */
    protected void ensureContractNotCompleted() {
        if (isCompleted()) {
            throw new IllegalStateException("BasePlanningContract is already completed, "
                    + "and cannot change a completed contract");
        }
    }

    /**
     * Completes the contract. Once the contract is completed, you may not change its state.
     * Calls any state change method after this method is called will cause a
     * <code>IllegalStateException</code>.
     */
    public void complete() {
        // A second call to complete() throws, so completion happens only once.
        ensureContractNotCompleted();
        // From here on, all three setters throw. The inputs, names, query context and number are
        // final and were fixed in the constructor.
        isCompleted_ = true;
    }

    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        strb.append("PlanningContract:\n");

        // ContractNumber
        strb.append("ContractNumber: ").append(getContractNumber()).append("\n");

        // PlanInputInfo
        strb.append("PlanInputInfos:\n");
        ImmutableList<String> inputNames = getPlanInputNames();
        if (inputNames.isEmpty()) {
            strb.append("           Empty\n");
        } else {
            for (String name : inputNames) {
                // Each name is looked up again by a linear scan. Names are unique, so every input
                // is printed once, in construction order.
                strb.append(getPlanInputInfo(name)).append("\n");
            }
        }

        // QueryContextInfo
        if (this.hasQueryContextInfo()) {
            strb.append(getQueryContextInfo()).append("\n");
        } else {
            strb.append("QueryContextInfo:\n");
            strb.append("              NULL\n");
        }

        // PlanOutputInfo
        if (this.hasPlanOutputInfo()) {
            strb.append(getPlanOutputInfo()).append("\n");
        } else {
            strb.append("PlanOutputInfo:\n");
            strb.append("              NULL\n");
        }

        // QueryContext Reply
        if (this.hasQueryContextReply()) {
            strb.append(getQueryContextReply()).append("\n");
        } else {
            // This last section ends without a newline, unlike the sections above it.
            strb.append("QueryContextReply:");
            strb.append("              NULL");
        }
        return strb.toString();
    }

    /**
     * Returns a read-only view of this contract once it is completed.
     *
     * @return A completed contract.
     */
    public abstract CompletedContract getCompletedContract();


    /**
     * CompletedContract class.
     */
    public static abstract class CompletedContract {

        /**
         * Constructor.
         *
         */
        protected CompletedContract() {
        }


        /**
         * Returns a completed planning contract.
         *
         * @return Completed Planning Contract.
         */
        protected abstract BasePlanningContract getCompletedContract();

        /**
         * Returns the single planning information instance. Convenience method for contracts with
         * only one input.
         *
         * @return Planning input information instance of type {@code PlanInputInfo}, or null if
         *         there are no inputs.
         * @throws IllegalUsageException If more than one input is available.
         */
        public PlanInputInfo getPlanInputInfo() {
            return getCompletedContract().getPlanInputInfo();
        }

        /**
         * Returns a list of planning input names with elements of type {@code String}. The list
         * order is in order of insertion and cannot be changed by the caller.
         *
         * @return A list of plan input names.
         */
        public ImmutableList<String> getPlanInputNames() {
            return getCompletedContract().getPlanInputNames();
        }

        /**
         * Returns an instance of {@code PlanInputInfo} object associated with the input name
         * passed as argument.
         *
         * @param inputName Planning input name associated with the planning info to be returned.
         *
         * @return A planning input information instance.
         * @throws NoSuchInputNameException If inputName was not previously specified during
         * creation of a {@link com.eltetix.ncluster.sqlmr.BasePlanningContract} object.
         */
        public PlanInputInfo getPlanInputInfo(String inputName) {
            return getCompletedContract().getPlanInputInfo(inputName);
        }

        /**
         * Returns true if {@code this} contract has input name.
         *
         * @param inputName Planning input name associated with the planning info to be checked.
         *
         * @return false if inputName is not present in planning info object.
         */
        public boolean hasPlanInputName(String inputName) {
            return getCompletedContract().hasPlanInputName(inputName);
        }

        /**
         * Returns an integer value representing the number of referenced input tables.
         *
         * @return The number of referenced input tables.
         */
        public int getPlanInputCount() {
            return getCompletedContract().getPlanInputCount();
        }

        /**
         * Returns information about your query, such as query ID from the query context, parsed by
         * the SQL-MR engine.
         *
         * @return An instance of {@code QueryContextInfo}, or null if there is none.
         */
        public QueryContextInfo getQueryContextInfo() {
            // This reads the field directly rather than calling the outer getter, so a missing
            // QueryContextInfo gives null here instead of a ClientVisibleException.
            return getCompletedContract().queryContextInfo_;
        }

        /**
         * Returns boolean {@code true} if {@code this} planning contract has query context info.
         * Otherwise returns {@code false}.
         *
         * @return true if a {@code QueryContextInfo} is present, false otherwise.
         */
        public boolean hasQueryContextInfo() {
            return getCompletedContract().hasQueryContextInfo();
        }

        /**
         * Returns an instance of planOutputInfo_ of type
         * {@link com.eltetix.ncluster.sqlmr.PlanOutputInfo}
         *
         * @return An instance of {@link com.eltetix.ncluster.sqlmr.PlanOutputInfo}
         * @see #hasPlanOutputInfo()
         */
        public PlanOutputInfo getPlanOutputInfo() {
            // Unlike getQueryContextInfo on this view, a missing output throws, the same as the
            // outer getter.
            if (getCompletedContract().planOutputInfo_ == null) {
                throw new ClientVisibleException(
                        "PlanOutputInfo does not exist."
                        + "  Call method hasPlanOutputInfo() before getPlanOutputInfo()");
            }
            return getCompletedContract().planOutputInfo_;
        }

        /**
         * Returns {@code true} if {@code this} planning contract has planning info.
         * Otherwise returns {@code false}.
         *
         * @return true if this contract has a input planning info object. false otherwise.
         * @see #getPlanInputInfo()
         * @see #getPlanInputInfo(String)
         */
        public boolean hasPlanInputInfo() {
            return getCompletedContract().hasPlanInputInfo();
        }

        /**
         * Returns {@code true} if {@code this} planning contract has planning output.
         * Otherwise returns {@code false}.
         *
         * @return true if this contract has a output planning info object. false otherwise.
         * @see #getPlanOutputInfo()
         */
        public boolean hasPlanOutputInfo() {
            return getCompletedContract().hasPlanOutputInfo();
        }

        /**
         * Returns an instance of queryContextReply_ of type {@code QueryContextReply}.
         *
         * @return Instance of {@code QueryContextReply}.
         */
        public QueryContextReply getQueryContextReply() {
            if (getCompletedContract().queryContextReply_ == null) {
                throw new ClientVisibleException("QueryContextReply does not exist."
                        + "  Call method hasQueryContextReply() before getQueryContextReply()");
            }
            return getCompletedContract().queryContextReply_;
        }

        /**
         * Returns boolean {@code true} if {@code this} planning contract has query context reply.
         * Otherwise it returns {@code false}.
         *
         * @return true if queryContextReply is non-null. Otherwise it false.
         */
        public boolean hasQueryContextReply() {
            return getCompletedContract().hasQueryContextReply();
        }

        /**
         * Returns a byte array in Java for the user function state. It is the developer's
         * responsibility to serialize the state information in a byte array and pass to it to the
         * {@code setFunctionState(byte[])} method.
         *
         * @return A byte array.
         */
        public byte[] getFunctionState() {
            if (getCompletedContract().functionState_ == null) {
                throw new ClientVisibleException("Function state does not exist."
                        + "  Call method hasFunctionState() before getFunctionState()");
            }
            // The view hands out a clone, so a holder of the completed view cannot alter the state
            // it reads.
            return getCompletedContract().functionState_.clone();
        }

        /**
         * Returns a boolean value {@code true} if the contract has a function state. Otherwise
         * returns {@code false}.
         *
         * @return true if the function state is non-null. Otherwise it false.
         * @see #getFunctionState()
         */
        public boolean hasFunctionState() {
            return getCompletedContract().hasFunctionState();
        }

        /**
         * Returns an integer value that specifies the index of a contract.
         *
         * @return An integer value.
         */
        public int getContractNumber() {
            return getCompletedContract().contractNumber_;
        }

        @Override
        public String toString() {
            return getCompletedContract().toString();
        }


    }

}

package com.eltetix.ncluster.scalar;

import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.BaseRuntimeContract;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.util.Validate;

import java.util.Collections;
import java.util.List;

/**
 * The runtime contract of a {@link ScalarFunction}: one input, and an output
 * of exactly one column, the computed value.
 */
public final class ScalarRuntimeContract extends BaseRuntimeContract {

    private ScalarRuntimeContract(FunctionKind functionKind, List<ArgumentClause> argumentClause,
                    InputInfo inputInfo) {
        // The single input goes into a one-element list, so the base getInputInfo() without a name
        // always finds exactly one input for a scalar contract.
        super(functionKind, argumentClause, Collections.singletonList(inputInfo));
    }

    public static ScalarRuntimeContract newIncompleteContract(FunctionKind functionKind,
                    List<ArgumentClause> argumentClause, InputInfo inputInfo) {
        // Collections.singletonList accepts null, so a null input is refused here, before it is
        // wrapped.
        Validate.nonNull(inputInfo);
        return new ScalarRuntimeContract(functionKind, argumentClause, inputInfo);
    }

    /**
     * Sets the output information, which must have exactly one column.
     *
     * @throws IllegalArgumentException if the output does not have exactly one column
     */
    @Override
    public void setOutputInfo(OutputInfo outputInfo) {
        Validate.nonNull(outputInfo);
        // This check runs before super.setOutputInfo, so a wrong column count is reported as
        // IllegalArgumentException even on a completed contract, and the stored output is left
        // unchanged.
        if (outputInfo.getColumnCount() != 1) {
            throw new IllegalArgumentException("A scalar function outputs exactly one column, not "
                            + outputInfo.getColumnCount());
        }
        super.setOutputInfo(outputInfo);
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

        // Each call returns a new wrapper over this same contract, so later reads through any
        // wrapper see its current state.
        return new CompletedContract(this);
    }

    /**
     * Wraps a completed ScalarRuntimeContract, offering read-only methods.
     */
    public static final class CompletedContract extends BaseRuntimeContract.CompletedContract {

        CompletedContract(ScalarRuntimeContract completedContract) {
            super(completedContract);
        }
    }
}

package com.eltetix.ncluster.aggregator;

import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.BaseRuntimeContract;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.Collections;
import java.util.List;

/**
 * The runtime contract of a {@link DecomposableAggregatorFunction}: one
 * input, the schema of the partial row, and an output of exactly one
 * column, the aggregate.
 */
public final class DecomposableAggregatorRuntimeContract extends BaseRuntimeContract {

    // This is null until the creator of the runtime contract fills it in
    private ImmutableList<SqlType> partialRowSchema_;

    /**
     * Private; instances come only from newIncompleteContract.
     */
    private DecomposableAggregatorRuntimeContract(FunctionKind functionKind,
                    List<ArgumentClause> argumentClause, InputInfo inputInfo) {
        // The one input is passed to the base as a single-element list.
        super(functionKind, argumentClause, Collections.singletonList(inputInfo));
    }

    public static DecomposableAggregatorRuntimeContract newIncompleteContract(
                    FunctionKind functionKind, List<ArgumentClause> argumentClause, InputInfo inputInfo) {
        // Only the input is checked here; the function kind and argument clauses go to the base as
        // given.
        Validate.nonNull(inputInfo);
        return new DecomposableAggregatorRuntimeContract(functionKind, argumentClause, inputInfo);
    }

    /**
     * Sets the output information, which must have exactly one column.
     *
     * @throws IllegalArgumentException if the output does not have exactly one column
     */
    @Override
    public void setOutputInfo(OutputInfo outputInfo) {
        Validate.nonNull(outputInfo);
        // Checked before storing, so an output of zero or several columns is never recorded.
        if (outputInfo.getColumnCount() != 1) {
            throw new IllegalArgumentException("An aggregator outputs exactly one column, not "
                            + outputInfo.getColumnCount());
        }
        super.setOutputInfo(outputInfo);
    }

    /**
     * Sets the column types of the partial row, which can only be performed
     * before the contract is completed.
     */
    public void setPartialRowSchema(List<SqlType> partialRowSchema) {
        // Checked first, so the schema of a completed contract is never changed.
        ensureContractNotCompleted();
        Validate.nonNullNorEmpty(partialRowSchema);
        partialRowSchema_ = ImmutableList.elementsOf(partialRowSchema);
        Validate.nonNullElements(partialRowSchema_);
    }

    /**
     * Refuses completion when the partial row schema is not set.
     */
    @Override
    protected void checkCompletion() {
        // Only the partial row schema is required here.
        if (partialRowSchema_ == null) {
            throw new IllegalStateException(
                            "Partial row schema not specified; it is necessary to call the setPartialRowSchema method");
        }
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

        // A new wrapper on each call, reading this contract's fields.
        return new CompletedContract(this);
    }

    /**
     * Wraps a completed DecomposableAggregatorRuntimeContract, offering read-only methods.
     */
    public static final class CompletedContract extends BaseRuntimeContract.CompletedContract {

        private final DecomposableAggregatorRuntimeContract completedContract_;

        CompletedContract(DecomposableAggregatorRuntimeContract completedContract) {
            super(completedContract);
            completedContract_ = completedContract;
        }

        /**
         * Gets the column types of the partial row.
         */
        public ImmutableList<SqlType> getPartialRowSchema() {
            // The wrapper is built only once isCompleted() holds, and completion is refused while
            // the schema is null.
            assert completedContract_.partialRowSchema_ != null;
            return completedContract_.partialRowSchema_;
        }
    }
}

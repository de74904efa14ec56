package com.eltetix.ncluster.sqlmr;

import java.util.List;

/**
 * Concrete type for the actual planning contract to be used during actual contract
 * resolution.
 *
 *
 */
public final class PlanningContract
    extends BasePlanningContract
{

    protected PlanningContract(int contractNumber, List<PlanInputInfo> planInputInfoList,
                               QueryContextInfo queryContextInfo) {
        super(contractNumber, planInputInfoList, queryContextInfo);
    }

    /**
     * The returned contract starts out incomplete; getCompletedContract() throws until
     * isCompleted() reports true.
     */
    public static PlanningContract newIncompleteContract(int contractNumber,
            List<PlanInputInfo> planInputInfoList, QueryContextInfo queryContextInfo) {
        return new PlanningContract(contractNumber, planInputInfoList, queryContextInfo);
    }

    /**
     * Returns the completed form of this contract.
     *
     * @return CompletedContract for use at the server
     * @throws IllegalStateException if this contract has not been completed yet
     */
    @Override
    public CompletedContract getCompletedContract() {
        // The completed form is refused until completion, so the server never receives a partial
        // contract.
        if (!isCompleted()) {
            throw new IllegalStateException("Contract is not yet completed; must call complete() method");
        }
        // Each call builds a new wrapper, but every wrapper points at this same contract object.
        return new CompletedContract(this);
    }

    /**
     * Representation of a completed planning contract to be
     * received server-side and consumed by the SQL-MR function.
     */
    public static class CompletedContract
            extends BasePlanningContract.CompletedContract
    {
        /** The canonical contract returned from a completed contract. */
        protected final PlanningContract completedContract_;

        /**
         * Basic protected constructor.
         *
         * @param completedContract completed contract to package necessary and sufficient
         * information for SQL-MR function authors
         */
        protected CompletedContract(PlanningContract completedContract) {
            // Only the reference is kept, so the wrapper reflects this same contract rather than a
            // snapshot of it.
            completedContract_ = completedContract;
        }

        @Override
        protected BasePlanningContract getCompletedContract() {
            return completedContract_;
        }
    }
}

package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.BaseRuntimeContract;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

/**
 * A result from a local runner.
 */
public final class FunctionRunnerResult
{

    /**
     * Kinds of execution.
     */
    public static enum Status
    {
        /**
         * Execution was successful.
         */
        Success,
        /**
         * Execution failed during construction of the function.
         */
        FailureDuringConstruction,
        /**
         * Execution failed during execution of the user's function.
         */
        FailureDuringOperation
    }

    /**
     * Creates a result containing an output iterator.
     * @param completedContract -
     *            The contract, completed with results reflecting successful execution of the function.
     * @param outputIterator - The iterator over the results dispensed by execution of the function.
     */
    public static FunctionRunnerResult forSuccess(BaseRuntimeContract.CompletedContract completedContract,
                                                  RowIterator outputIterator)
    {
        // A success never carries an exception; getException throws for this status rather than
        // returning null.
        return new FunctionRunnerResult(Status.Success,
                                        completedContract,
                                        outputIterator,
                                        null);
    }

    public static FunctionRunnerResult forFailureDuringConstruction(Exception exception)
    {
        // Construction failed before any contract was completed, so there is neither a contract
        // nor an output iterator, and their getters throw.
        return new FunctionRunnerResult(Status.FailureDuringConstruction,
                                        null,
                                        null,
                                        exception);
    }

    public static FunctionRunnerResult forFailureDuringOperation(BaseRuntimeContract.CompletedContract completedContract,
                                                                 Exception exception)
    {
        // An operation failure keeps the completed contract but has no output iterator.
        return new FunctionRunnerResult(Status.FailureDuringOperation,
                                        completedContract,
                                        null,
                                        exception);
    }

    /**
     * Returns the status of execution.
     */
    public Status getStatus()
    {
        return status_;
    }

    /**
     * Returns the completed contract; the result contains this if the status is <tt>Success</tt> or
     * <tt>FailureDuringOperation</tt>.
     */
    public BaseRuntimeContract.CompletedContract getBaseCompletedContract()
    {
        // The guard makes a missing contract surface as an exception whose cause is the
        // construction failure, rather than as null.
        if (status_ == Status.FailureDuringConstruction)
        {
            throw new IllegalStateException("CompletedContract not valid when status is FailureDuringPlanning",
                                            exception_);
        }
        return completedContract_;
    }

    public RuntimeContract.CompletedContract getCompletedContract()
    {
        if (status_ == Status.FailureDuringConstruction)
        {
            throw new IllegalStateException("CompletedContract not valid when status is FailureDuringPlanning",
                                            exception_);
        }
        // This only works when the stored contract is a RuntimeContract.CompletedContract; any
        // other BaseRuntimeContract.CompletedContract makes the cast throw ClassCastException.
        return (RuntimeContract.CompletedContract) completedContract_;
    }

    /**
     * Returns the exception if execution failed with an exception and did not exit normally.
     */
    public Throwable getException()
    {
        if (status_ == Status.Success)
        {
            throw new IllegalStateException("Exception not valid when status is Success");
        }
        // For either failure status this returns whatever the factory was given, which is null if
        // null was passed.
        return exception_;
    }

    /**
     * Returns the iterator over the output; only valid when the status is <tt>Success</tt>.
     */
    public RowIterator getOutputIterator()
    {
        if (status_ != Status.Success)
        {
            // The stored exception is attached as the cause, so the thrown error carries the
            // reason the run did not succeed.
            throw new IllegalStateException("OutputIterator only valid when status is Success",
                                            exception_);
        }
        return outputIterator_;
    }

    private FunctionRunnerResult(Status status,
                                 BaseRuntimeContract.CompletedContract completedContract,
                                 RowIterator outputIterator,
                                 Exception exception)
    {
        status_ = status;
        outputIterator_ = outputIterator;
        completedContract_ = completedContract;
        exception_ = exception;
    }

    private Status status_;
    private RowIterator outputIterator_;
    private Throwable exception_;
    private BaseRuntimeContract.CompletedContract completedContract_;
}

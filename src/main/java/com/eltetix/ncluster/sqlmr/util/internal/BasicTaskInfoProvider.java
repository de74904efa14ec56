package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.spi.TaskInfoProvider;

/**
 * A basic TaskInfoProvider implementation for use within test suites.
 *
 * <p>
 * The BasicTaskInfoProvider has two states: the default "available" state in
 * which all values may be retrieved, and the "unavailable" state in which the
 * {@link #getTaskIndex()} and {@link #getTaskCount()} values are not
 * available.
 *
 * <p>
 * If either of those values is accessed while unavailable, a
 * {@link RuntimeException} is thrown with an appropriate message.
 *
 * <p>
 * Since this class is for test/mock use, the other 3 ID's ({@link
 * #getSessionId()}, {@link #getStatementId()}, and {@link #getFunctionInstanceId()})
 * return arbitrary values that are set in the constructor.
 *
 */
public final class BasicTaskInfoProvider implements TaskInfoProvider
{
    //--------------------------------------------------------------------------
    // PUBLIC: INSTALL TEST PROVIDER
    //--------------------------------------------------------------------------

    /**
     * Install this provider as the TaskInfoProvider, set to default values.
     */
    public static void installTestProvider() {
        // Index 0 with a count of 1 describes a single task, the only one in its set; the three
        // IDs are all zero.
        TestProviders.setTaskInfoProvider(
                new BasicTaskInfoProvider(0, 1, 0L, 0L, 0L));
    }

    //--------------------------------------------------------------------------
    // PUBLIC: TASK INFO PROVIDER INTERFACE METHODS
    //--------------------------------------------------------------------------

    public BasicTaskInfoProvider(
            int taskIndex,
            int taskCount,
            long sessionId,
            long statementId,
            long functionInstanceId) {
        taskIndex_ = taskIndex;
        taskCount_ = taskCount;
        sessionId_ = sessionId;
        statementId_ = statementId;
        functionInstanceId_ = functionInstanceId;
        // A new provider always starts available; tests must call setTaskInfoAvailable(false) to
        // model the period before the function is constructed.
        taskInfoAvailable_ = true;
    }

    @Override
    public final int getTaskIndex() {
        // Only the index and count are guarded; the three IDs below are returned in either state.
        if (!taskInfoAvailable_) {
            throw new RuntimeException(
                    "TaskInfo unavailable until SQL-MR function is constructed");
        }
        return taskIndex_;
    }

    @Override
    public final int getTaskCount() {
        if (!taskInfoAvailable_) {
            throw new RuntimeException(
                    "TaskInfo unavailable until SQL-MR function is constructed");
        }
        return taskCount_;
    }

    @Override
    public final long getSessionId() {
        return sessionId_;
    }

    @Override
    public final long getStatementId() {
        return statementId_;
    }

    @Override
    public final long getFunctionInstanceId() {
        return functionInstanceId_;
    }

    //--------------------------------------------------------------------------
    // PUBLIC: TASK INFO METHODS
    //--------------------------------------------------------------------------

    /** Tell whether task info is available. */
    public boolean isTaskInfoAvailable() {
        return taskInfoAvailable_;
    }

    /** Set the taskInfoAvailable_ flag. */
    public void setTaskInfoAvailable(boolean val) {
        // The stored values are kept while unavailable, so setting this back to true returns the
        // same index and count as before.
        taskInfoAvailable_ = val;
    }

    //--------------------------------------------------------------------------
    // PRIVATE DATA
    //--------------------------------------------------------------------------

    private final int taskIndex_;
    private final int taskCount_;
    private final long sessionId_;
    private final long statementId_;
    private final long functionInstanceId_;
    /**
     * The only field that changes after construction; all task values are fixed by the
     * constructor.
     */
    private boolean taskInfoAvailable_;
}

package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.spi.TaskInfoProvider;
import com.eltetix.ncluster.util.Validate;

/**
 * Delegates all locator service method calls to another
 * {@link TaskInfoProvider} instance that is obtained from a
 * {@link Getter}.
 * <p>
 * This is useful for {@link com.eltetix.ncluster.sqlmr.RowReceiver}s and
 * {@link com.eltetix.ncluster.sqlmr.RowEmitter}s that would like to set up
 * the SPI implementations before calling the
 * {@link com.eltetix.ncluster.sqlmr.SqlMapReduce#run} method
 * (outside of the
 * {@link com.eltetix.ncluster.sqlmr.SqlMapReduce#createControllable}
 * method), yet still want to allow for mocking any of the SPI
 * implementations for unit tests.
 * </p>
 * <p>
 * All instances of this class are immutable.
 * </p>
 *
 * @see com.eltetix.ncluster.sqlmr.RowReceiver
 * @see com.eltetix.ncluster.sqlmr.RowEmitter
 * @see com.eltetix.ncluster.sqlmr.SqlMapReduce#createControllable
 * @see com.eltetix.ncluster.sqlmr.SqlMapReduce#run
 */
public final class DelegatingTaskInfoProvider implements TaskInfoProvider {
    // ==================================
    // Private instance fields.

    private final Getter<TaskInfoProvider> getter_;

    // ==================================
    // Public constructors

    /**
     * Creates a new instance of {@code DelegatingTaskInfoProvider}
     * that delegates locator service method calls to another
     * {@link TaskInfoProvider} instance that is obtained from the
     * {@link Getter}.
     *
     * @param    getter The service that returns the other
     *             {@link TaskInfoProvider} instance that got get
     *             the actual task information.
     *             May not be null.
     */
    public DelegatingTaskInfoProvider(Getter<TaskInfoProvider> getter) {
        // Required; checked here so the failure is tied to construction.
        Validate.nonNull(getter);
        getter_ = getter;
    }

    // ==================================
    // Public instance methods

    /** {@inheritDoc} */
    public int getTaskIndex() {
        // Each accessor calls the getter separately, so reading the task index and then the task
        // count can query two different providers if the getter's answer changes between the
        // calls.
        return getter_.get().getTaskIndex();
    }

    /** {@inheritDoc} */
    public int getTaskCount() {
        return getter_.get().getTaskCount();
    }

    /** {@inheritDoc} */
    public long getSessionId() {
        return getter_.get().getSessionId();
    }

    /** {@inheritDoc} */
    public long getStatementId() {
        return getter_.get().getStatementId();
    }

    /** {@inheritDoc} */
    public long getFunctionInstanceId() {
        return getter_.get().getFunctionInstanceId();
    }

    /** {@inheritDoc} */
    public boolean isTaskInfoAvailable() {
        return getter_.get().isTaskInfoAvailable();
    }

    /** {@inheritDoc} */
    public void setTaskInfoAvailable(boolean value) {
        // This changes state in the target, not in this object, which is immutable only in that
        // its getter never changes. A later isTaskInfoAvailable sees the value only if the getter
        // returns the same target.
        getter_.get().setTaskInfoAvailable(value);
    }
}

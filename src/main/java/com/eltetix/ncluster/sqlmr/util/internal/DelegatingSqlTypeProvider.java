package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.spi.SqlTypeProvider;
import com.eltetix.ncluster.util.Validate;

/**
 * Delegates all locator service method calls to another
 * {@link SqlTypeProvider} instance that is obtained from a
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
public final class DelegatingSqlTypeProvider
implements SqlTypeProvider {
    // ==================================
    // Private instance fields.

    private final Getter<SqlTypeProvider> getter_;

    // ==================================
    // Public constructors

    /**
     * Creates a new instance of {@code DelegatingSqlTypeProvider}
     * that delegates locator service method calls to another
     * {@link SqlTypeProvider} instance that is obtained from the
     * {@link Getter}.
     *
     * @param    getter The service that returns the other
     *             {@link SqlTypeProvider} instance that got get
     *             the actual type information.
     *             May not be null.
     */
    public DelegatingSqlTypeProvider(
    Getter<SqlTypeProvider> getter) {
        // Required; a null getter is rejected when the delegator is built, not at first use.
        Validate.nonNull(getter);
        getter_ = getter;
    }

    // ==================================
    // Public instance methods

    /** {@inheritDoc} */
    public Instance getInstance(String typeName) {
        // No caching: each lookup asks the getter again, so repeated calls with the same typeName
        // may reach different providers if the getter's answer changes. Any check of typeName is
        // left to the target.
        return getter_.get().getInstance(typeName);
    }
}

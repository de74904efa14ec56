package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.spi.SqlAggregateProvider;
import com.eltetix.ncluster.util.Validate;

/**
 * Delegates all locator service method calls to another
 * {@link SqlAggregateProvider} instance that is obtained from a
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
public final class DelegatingSqlAggregateProvider
implements SqlAggregateProvider {
    // ==================================
    // Private instance fields.

    private final Getter<SqlAggregateProvider> getter_;

    // ==================================
    // Public constructors

    /**
     * Creates a new instance of {@code DelegatingSqlAggregateProvider}
     * that delegates locator service method calls to another
     * {@link SqlAggregateProvider} instance that is obtained from the
     * {@link Getter}.
     *
     * @param    getter The service that returns the other
     *             {@link SqlAggregateProvider} instance that got get
     *             the actual aggregate instances.
     *             May not be null.
     */
    public DelegatingSqlAggregateProvider(
    Getter<SqlAggregateProvider> getter) {
        // Required; checked at construction rather than left to fail on the first delegated call.
        Validate.nonNull(getter);
        getter_ = getter;
    }

    // ==================================
    // Public instance methods

    /** {@inheritDoc} */
    public Instance newInstance(String name, SqlType inputType) {
        // The target is looked up on each call, so name and inputType reach whichever provider the
        // getter returns at that moment. Null arguments are not checked here; the target decides.
        // The aggregate instance comes straight from the target.
        return getter_.get().newInstance(name, inputType);
    }
}

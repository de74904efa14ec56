package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.spi.InstalledFileProvider;
import com.eltetix.ncluster.util.Validate;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Delegates all locator service method calls to another
 * {@link InstalledFileProvider} instance that is obtained from a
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
public final class DelegatingInstalledFileProvider
implements InstalledFileProvider {
    // ==================================
    // Private instance fields.

    private final Getter<InstalledFileProvider> getter_;

    // ==================================
    // Public constructors

    /**
     * Creates a new instance of {@code DelegatingInstalledFileProvider}
     * that delegates locator service method calls to another
     * {@link InstalledFileProvider} instance that is obtained from the
     * {@link Getter}.
     *
     * @param    getter The service that returns the other
     *             {@link InstalledFileProvider} instance that got get
     *             the actual installed file information.
     *             May not be null.
     */
    public DelegatingInstalledFileProvider(
    Getter<InstalledFileProvider> getter) {
        // The getter is required; checking it here ties a missing getter to construction rather
        // than to the first delegated call.
        Validate.nonNull(getter);
        getter_ = getter;
    }

    // ==================================
    // Public instance methods

    /** {@inheritDoc} */
    public InstalledFileProvider.Instance getInstalledFile(
    String nameInInstallFileDirectory) throws FileNotFoundException {
        // The target is fetched from the getter on every call, not once at construction, so a
        // provider swapped in later, such as a test mock, is the one used. A FileNotFoundException
        // from the target passes through unchanged.
        return getter_.get().getInstalledFile(nameInInstallFileDirectory);
    }

    /** {@inheritDoc} */
    public List<com.eltetix.ncluster.sqlmr.spi.InstalledFileProvider.Instance> getInstalledFiles() {
        // Returns the target's list as it comes; no copy or wrapping is made here.
        return getter_.get().getInstalledFiles()  ;
    }
}

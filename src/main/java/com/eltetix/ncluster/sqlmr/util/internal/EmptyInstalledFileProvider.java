package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.spi.InstalledFileProvider;
import com.eltetix.ncluster.util.ImmutableList;

/**
 * Provides an empty collection of installed files.
 * Used primarily for unit testing.
 * <p>
 * {@link #getInstalledFiles} returns an empty list,
 * and {@link #getInstalledFile} throws a
 * {@link java.io.FileNotFoundException}.
 * </p>
 * <p>
 * All instances of this class are immutable.
 * </p>
 *
 */
public final class EmptyInstalledFileProvider
extends AbstractInstalledFileProvider {
    // ====================================
    // Public static (class) methods

    /**
     * Installs an {@code EmptyInstalledFileProvider} instance as the
     * {@link InstalledFileProvider} for java SqlMapReduce functions.
     * The {@link InstalledFileProvider}
     * will have its {@link #getInstalledFiles} return an empty list,
     * and its {@link #getInstalledFile} throw a
     * {@link java.io.FileNotFoundException}.
     * <p>
     * This method is most useful in tests of {@code RowReceiver}s
     * and {@code RowEmitter}s that do not use installed file resources.
     * </p>
     */

    public static void installTestProvider() {
        // Each call registers a new instance; since the class has no fields, which instance is
        // registered does not matter.
        TestProviders.setInstalledFileProvider(new EmptyInstalledFileProvider());
    }

    // ====================================
    // Protected instance methods,
    //   used only by parent class.

    @Override
    protected ImmutableList<InstalledFileProvider.Instance> getInstalledFilesCore() {
        // Fixed empty result with no file system access, so tests need no directory.
        return ImmutableList.of();
    }
}

/*
 * Hands out one temporary directory, fixed when the provider is built, to callers through the
 * TemporaryStorageProvider interface. The static installer wraps a given directory in a new
 * provider and registers it with TestProviders.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.spi.TemporaryStorageProvider;
import com.eltetix.ncluster.util.Validate;

import java.io.File;

public final class BasicTemporaryStorageProvider
    implements TemporaryStorageProvider
{
    //--------------------------------------------------------------------------
    // PUBLIC: INSTALL TEST PROVIDER
    //--------------------------------------------------------------------------

    /**
     * Install this provider as the temporary storage provider.
     *
     * @param temporaryDirectory temporary directory, non-null
     */
    public static void installTestProvider(File temporaryDirectory) {
        // The argument is evaluated first, so the constructor's validation runs before anything is
        // registered.
        TestProviders.setTemporaryStorageProvider(
                new BasicTemporaryStorageProvider(temporaryDirectory));
    }

    //--------------------------------------------------------------------------
    // PUBLIC: TEMPORARY STORAGE PROVIDER INTERFACE METHODS
    //--------------------------------------------------------------------------

    public BasicTemporaryStorageProvider(File temporaryDirectory) {
        // The directory is checked only with Validate.nonNull; nothing here tests whether it
        // exists or creates it.
        Validate.nonNull(temporaryDirectory);
        temporaryDirectory_ = temporaryDirectory;
    }

    @Override
    public File getTemporaryDirectory() {
        // Returns the same File object on every call.
        return temporaryDirectory_;
    }

    //--------------------------------------------------------------------------
    // PRIVATE DATA
    //--------------------------------------------------------------------------

    private final File temporaryDirectory_;
}

package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.spi.TemporaryStorageProvider;
import com.eltetix.ncluster.util.Validate;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Access to temporary storage.
 */
public final class TemporaryStorage
{
    /**
     * Only static methods are offered, so no instances are created.
     */
    private TemporaryStorage()
    {
    }

    /**
     * Get current temporary storage directory.
     *
     * @return a temporary storage directory
     */
    public static File getTemporaryDirectory()
    {
        // The provider is asked on every call, so no directory is cached here. Calling this before
        // setProvider throws IllegalStateException.
        return getProvider().getTemporaryDirectory();
    }

    /**
     * Set the implementation of the {@link TemporaryStorageProvider}. The
     * reference is only set once.
     *
     * @param provider
     *        a non-null service provider
     * @throws IllegalStateException
     *         if a provider has already been set.
     */
    public static void setProvider(TemporaryStorageProvider provider)
    {
        Validate.nonNull(provider);
        // Only the first provider is kept. Any later call throws, even under concurrent calls.
        if (!staticProvider_.compareAndSet(null, provider))
        {
            throw new IllegalStateException(
                "TemporaryStorageProvider has already been set");
        }
    }

    private static TemporaryStorageProvider getProvider()
    {
        // A single read keeps the null check and the returned provider consistent.
        TemporaryStorageProvider provider = staticProvider_.get();
        if (provider == null)
        {
            throw new IllegalStateException(
                "TemporaryStorageProvider has not been set");
        }
        return provider;
    }

    private static AtomicReference<TemporaryStorageProvider> staticProvider_ =
        new AtomicReference<TemporaryStorageProvider>();
}

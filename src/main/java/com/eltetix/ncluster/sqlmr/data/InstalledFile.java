package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.spi.InstalledFileProvider;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A view of an installed file, obtained through an
 * {@link InstalledFileProvider}.
 */
public final class InstalledFile
{

    /**
     * Makes a view of an installed file known by name.
     * 
     * @param name
     *        the name of an installed file.
     * @return the named installed file.
     * @throws FileNotFoundException
     *         if there is no file with that name.
     */
    public static InstalledFile getFile(String name)
        throws FileNotFoundException
    {
        Validate.nonNull(name);
        // Each call wraps the provider's instance in a new view, so two calls for one name give
        // two distinct objects. This throws IllegalStateException before any lookup if no provider
        // has been set.
        return new InstalledFile(getProvider().getInstalledFile(name));
    }

    /**
     * Returns a list of the installed files known to the provider.
     */
    public static ImmutableList<InstalledFile> getFiles()
    {
        ArrayList<InstalledFile> files =
            new ArrayList<InstalledFile>();
        for (InstalledFileProvider.Instance instance : getProvider()
            .getInstalledFiles())
        {
            files.add(new InstalledFile(instance));
        }
        // Callers get an immutable list and cannot add or remove files through it.
        return ImmutableList.elementsOf(files);
    }

    /**
     * Gets the name of the installed file represented by this view.
     */
    public String getName()
    {
        return instance_.getName();
    }

    /**
     * Opens a stream on the installed file.
     */
    public InputStream getStream()
    {
        return instance_.getStream();
    }

    private InstalledFile(InstalledFileProvider.Instance instance)
    {
        // This is checked only when assertions are enabled; both callers pass what the provider
        // returned.
        assert instance != null;
        instance_ = instance;
    }

    private final InstalledFileProvider.Instance instance_;

    /**
     * Sets the implementation of the {@link InstalledFileProvider}.
     * 
     * @param provider
     *        a non-null service provider
     * @throws IllegalStateException
     *         if a provider has already been set
     */
    public static void setProvider(InstalledFileProvider provider)
    {
        Validate.nonNull(provider);
        // compareAndSet makes setting once-only even under racing callers: exactly one call
        // succeeds and every other call throws.
        if (!staticProvider_.compareAndSet(null, provider))
        {
            throw new IllegalStateException(
                "InstalledFileProvider has already been set");
        }
    }

    private static InstalledFileProvider getProvider()
    {
        InstalledFileProvider provider = staticProvider_.get();
        // Every lookup fails fast here until setProvider has been called.
        if (provider == null)
        {
            throw new IllegalStateException(
                "InstalledFileProvider has not been set");
        }
        return provider;
    }

    private static AtomicReference<InstalledFileProvider> staticProvider_ =
        new AtomicReference<InstalledFileProvider>();

}

package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.spi.ValueViewComparatorProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Gives the comparators that order the non-null values of a {@link SqlType}.
 */
public final class ValueViewComparator
{
    private ValueViewComparator()
    {
    }

    /**
     * Gets a comparator for non-null values of the given type.
     *
     * @param type
     *        a non-null type
     */
    public static Comparator<ValueView> getComparator(SqlType type)
    {
        Validate.nonNull(type);
        return getProvider().getComparator(type);
    }

    /**
     * Sets the implementation of the {@link ValueViewComparatorProvider}. The
     * reference is only set once.
     *
     * @param provider
     *        a non-null service provider
     * @throws IllegalStateException
     *         if a provider has already been set
     */
    public static void setProvider(ValueViewComparatorProvider provider)
    {
        Validate.nonNull(provider);
        // compareAndSet lets only the first caller win, even when two threads race. A later call
        // fails instead of changing the ordering that comparators already handed out follow.
        if (!staticProvider_.compareAndSet(null, provider))
        {
            throw new IllegalStateException(
                "ValueViewComparatorProvider has already been set");
        }
    }

    /**
     * Fails fast when no provider has been registered, so callers never get a default ordering.
     */
    private static ValueViewComparatorProvider getProvider()
    {
        ValueViewComparatorProvider provider = staticProvider_.get();
        if (provider == null)
        {
            throw new IllegalStateException(
                "ValueViewComparatorProvider has not been set");
        }
        return provider;
    }

    private static AtomicReference<ValueViewComparatorProvider> staticProvider_ =
        new AtomicReference<ValueViewComparatorProvider>();
}

package com.eltetix.ncluster.util.dbc;

import com.eltetix.ncluster.util.Validate;
import com.eltetix.ncluster.util.dbc.spi.DbFactoryProvider;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide entry point for creating databases. All creation is delegated to the single
 * registered DbFactoryProvider.
 */
public final class DbFactory {
    
    /**
     * Null until the first setProvider call. Being static, it is shared by every caller that loads
     * this class, and afterwards it always holds exactly one provider.
     */
    private static AtomicReference<DbFactoryProvider> staticProvider_ = new AtomicReference<DbFactoryProvider>();


    /**
     * Sets an instance of class {@link DbFactoryProvider} for this virtual
     * machine, replacing any provider set before. An
     * {@link IllegalStateException} is thrown if the provider was changed
     * concurrently while this method tried to replace it.
     * 
     * @param provider
     *            the provider
     */
    public static void setProvider(DbFactoryProvider provider) {
    
        Validate.nonNull(provider);
        // The first swap installs the provider when none is set. The second swap replaces the one
        // just read, so replacing is allowed. The call fails only when another thread changes the
        // provider between the read and the swap.
        if (!staticProvider_.compareAndSet(null, provider)
                && !staticProvider_.compareAndSet(staticProvider_.get(), provider)) {
            throw new IllegalStateException("DbFactoryProvider has already been set");
        }
    }

    /**
     * Gets the implementation of the {@link DbFactoryProvider} for
     * this virtual machine. If a {@link DbFactoryProvider} has not been
     * created for the virtual machine, an {@link IllegalStateException} is
     * thrown.
     * 
     * @return a {@link DbFactoryProvider} for the virtual machine
     */
    private static DbFactoryProvider getProvider() {
        // Read once so the null check and the returned value refer to the same provider, even if
        // setProvider runs concurrently.
        DbFactoryProvider provider = staticProvider_.get();
        if (provider == null) {
            // Creating any database before setProvider has been called fails here.
            throw new IllegalStateException("DbFactoryProvider has not been set");
        }
        return provider;
    }

    // -----------------------
    // Helper APIs
    // -----------------------

    /**
     * Creates a new database of {@link SortedMapDb} where the positions of
     * entries will never change.
     * <p>
     * For example, iterating through this database's entries is deterministic,
     * meaning a sequence of iterations returns entries in the same order. Even
     * if the memory-based entries are flushed into disk and loaded later (if
     * opened persistently), the iteration order is until change any entries in
     * it.
     * </p>
     * <p>
     * This database also prevents deleting/adding key-values when an iteration
     * is in progress. You have to end the active iteration by calling
     * {@link DbIterator#close} before you modify the database.
     * </p>
     * 
     * @param <K>
     * @param <V>
     * @param flushPolicy
     *            where to flush data from the memory.
     * @param keyComparator
     *            sort keys by this comparator.
     * @param keySerializer
     *            how to serialize keys.
     * @param valueSerializer
     *            how to serialize values.
     * @param iskeySerializerOrderPreserved
     *            indicates if using serialized keys for comparison yield the
     *            same results.
     * @return a newly created db.
     */
    public static <K, V> SnapshotSortedMapDb<K, V> newSortedSnapshotDb(Db.DbFlushPolicy flushPolicy,
                                                                       DbComparator<K> keyComparator,
                                                                       Serializer<K> keySerializer,
                                                                       Serializer<V> valueSerializer,
                                                                       boolean iskeySerializerOrderPreserved) {
        // The provider is looked up on every call. A later setProvider therefore affects only
        // databases created afterwards; already returned instances keep the implementation that
        // created them.
        return getProvider().newSortedSnapshotDb(flushPolicy, keyComparator, keySerializer, valueSerializer,
                                                 iskeySerializerOrderPreserved);
    }
}

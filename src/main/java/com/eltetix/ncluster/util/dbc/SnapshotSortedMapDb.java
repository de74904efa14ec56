package com.eltetix.ncluster.util.dbc;

/**
 * <p>
 * SnapshotSortedMapDb is a special version of {@link SortedMapDb}, where the
 * positions of entries will never change.
 * </p>
 * <p>
 * Iterating through this database's entries is deterministic, meaning a
 * sequence of iterations returns entries in the same order. Even if the
 * memory-based entries are flushed into disk and loaded later (if opened
 * persistently), the iteration order is until change any entries in it.
 * </p>
 * <p>
 * This database also prevents deleting/adding key-values when an iteration is
 * in progress. You have to end the active iteration by calling
 * {@link DbIterator#close} before you modify the database.
 * </p>
 * 
 */
public interface SnapshotSortedMapDb<K, V> extends SortedMapDb<K, V> {

    /**
     * Same as {@link SortedMapDb#iterator()} except that at any time there is
     * only one active iterator can be alive. To
     * continue using the database, it must be {@link DbIterator#close()}d.
     * <p>
     * Otherwise, the behavior is undefined, such as {@code create_iterator},
     * {@code put}, {@code remove}, {@code delete} will have no effect.
     * {@code size} and other {@code create_iterator} will return the size and
     * throw {@link DbException} respectively if this method is called again.
     * </p>
     */
    DbIterator<K, V> iterator();
}

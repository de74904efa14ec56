package com.eltetix.ncluster.util.dbc;

/**
 * Interface for a key-value tree Db, which is used to store entries in order.
 */
public interface SortedMapDb<K, V> extends MapDb<K, V> {
    /**
     * Returns an iterator to iterate this object.
     */
    DbIterator<K, V> iterator();

    /**
     * Returns comparator for keys that is used for this map instance.
     */
    DbComparator<? super K> comparator();

    /**
     * DB iterator interface, which can be navigated onto an arbitrary position
     * in the DB and can be moved in both directions.
     * 
     * <code>
     * // At the beginning of each iterator, there are two cases. One
     * // is non-empty DB, the other is empty DB. Correspondingly, there
     * // would be two kinds of illustrations.
     * 
     * [103, iii] [102, vvv] ... [199, z] [198, ii]    <--- the underlying DB
     *       ^
     *       |
     *      it                                         <---  a new DbIterator
     * [] ... [199, z] [198, ii]                       <--- the underlying DB
     *       ^
     *       |
     *      it                                         <---  a new DbIterator
     *       
     * </code>
     * 
     * @param <V>
     *            the value type
     */
    public interface DbIterator<K, V> extends MapDb.DbIterator<K, V> {
        /**
         * Move the iterator to the first position.
         */
        void seekToFirst();

        /**
         * Move the iterator to the last position.
         */
        void seekToLast();

        /**
         * Move the iterator to the position of the given key. The iterator is
         * moved to the first position whose key is no less than
         * {@code key}. If all positions' key are less than {@code key}, then
         * this iterator is invalid. If {@code key} is less than any entry
         * (including this iterator is over an empty database,) then this calls
         * is the same as {@link #seekToFirst}.
         */
        void seek(K key);

        /**
         * Move the iterator to the previous position. In an initial iterator,
         * calling prev() is a no-op.
         */
        void prev();
    }
}

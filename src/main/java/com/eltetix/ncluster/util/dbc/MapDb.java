package com.eltetix.ncluster.util.dbc;

/**
 * Interface for key-value tree db.
 */
public interface MapDb<K, V> extends Db<V> {
    /**
     * Put a key-value {@code k} -> {@code v} into map. If {@code k} already
     * exists, its previous value is over-written by the new value.
     * 
     * @param k
     *            key to the value
     * @param v
     *            value of the key
     */
    void put(K k, V v);

    /**
     * Returns the iterator to this object.
     */
    DbIterator<K, V> iterator();

    /**
     * Return the value to which this key maps to or null if the key is not
     * present.
     * 
     * @param key
     *            the key whose value to be returned
     * @return the value to which this key maps to
     */
    V get(K key);

    /**
     * Return true if the key is present in the database.
     * 
     * @param key
     *            the key
     * @return true iff key is present in database
     */
    boolean containsKey(K key);

    /**
     * Remove a key-value pare of the key. After this call, {@link #containsKey}
     * returns false, and {@link #get} returns null.
     * 
     * @param key
     *            the key of the value to be removed
     */
    void remove(K key);

    /**
     * DB iterator interface, which can be navigated onto an arbitrary position
     * in the DB and can be moved in both directions. At any
     * given time, this iterator is either pointing at a valid element or an
     * invalid element but not both. Specifically, in the initial state of the
     * iterator, before any {@link #next()} call, this iterator is invalid.
     * 
     * @param <V>
     *            the value type
     */
    public interface DbIterator<K, V> extends Db.DbIterator<V> {
        /**
         * Get the key of the current pair.
         * 
         * @return the key
         * @throws DbException
         *             when it is invalid
         */
        K key();
    }
}

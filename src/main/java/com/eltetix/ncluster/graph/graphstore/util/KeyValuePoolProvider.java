package com.eltetix.ncluster.graph.graphstore.util;

/**
 * K is the key type of every pool, V the vertex value, E the edge value and S the identifier that
 * selects a vertex pool.
 */
public interface KeyValuePoolProvider<K, V, E, S> {
    public static interface UnderlyingPool<K, T> {
        public void close();

        public void put(K key, T val);

        public T get(K key);

        public void remove(K key);

        public UnderlyingPoolIterator<K, T> getIterator();

        public UnderlyingPoolIterator<K, T> getIterator(K start);

        public int size();

    }

    public static interface UnderlyingPoolIterator<K, T> {
        public boolean advanceToNext();

        public K key();

        public T value();

        public void close();
    }

    public static interface UnderlyingDupPool<K, T> extends UnderlyingPool<K, T> {
        /**
         * The second of a pair of keys uniquely identifies dup elements
         */
        public T get(K key1, long key2);

        /**
         * The second of a pair of keys uniquely identifies dup elements
         *
         * @return returns true on removal
         * returns false if the tuple could not be removed
         */
        public boolean remove(K key1, long key2);
    }


    public void open(SerializerComparatorProvider prov);

    public void close();

    public boolean isOpen();

    public UnderlyingPool<K, V> getVertexPool(S pool_id);

    /**
     * Edges are pooled per vertex value, in a dup pool where one key may hold several edges.
     */
    public UnderlyingDupPool<K, E> getEdgePool(V vertex);
}

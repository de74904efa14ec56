/*
 * Declares a provider contract for creating sorted snapshot databases from a flush policy, key
 * comparator, key and value serializers, and a key-order flag.
 */
package com.eltetix.ncluster.util.dbc.spi;

import com.eltetix.ncluster.util.dbc.Db;
import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.Serializer;
import com.eltetix.ncluster.util.dbc.SnapshotSortedMapDb;

/**
 * The factory method is generic per call, so one provider can create databases for any key and
 * value types.
 */
public interface DbFactoryProvider {
    <K,V> SnapshotSortedMapDb<K,V> newSortedSnapshotDb(Db.DbFlushPolicy flushPolicy,
            DbComparator<K> comparator, Serializer<K> keySerializer,
            Serializer<V> valueSerializer, boolean iskeySerializerOrderPreserved);
}

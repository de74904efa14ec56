/*
 * Implements a Set whose elements are the keys of a sorted snapshot database made by DbFactory;
 * add stores null as each key's Integer value. A new set is closed: open() must come before add,
 * contains, remove, clear or iterator, all of which fail through checkClose otherwise. close()
 * closes and destroys the database and resets the count. The element count lives in size_, so
 * size() and isEmpty() answer without touching the database, even when closed. iterator() walks
 * the keys in comparator order through KVIterator, which holds a database iterator that the caller
 * closes.
 */
package com.eltetix.ncluster.util.kvstore;

import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.util.dbc.Db;
import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.DbFactory;
import com.eltetix.ncluster.util.dbc.Serializer;
import com.eltetix.ncluster.util.dbc.SnapshotSortedMapDb;
import com.eltetix.ncluster.util.dbc.SortedMapDb;

import java.util.AbstractSet;
import java.util.Iterator;

public class KVHashSet<K> extends AbstractSet<K> implements Iterable<K>, Cloneable {
    /**
     * Builds the database but leaves it unopened; the comparator and serializer settings are also
     * kept so clone can build a matching database.
     */
    public KVHashSet(
            DbComparator<K> keyComparator,
            Serializer<K> keySerializer,
            boolean isKeySerializerOrderPreserved)
    {
        db_ = DbFactory.newSortedSnapshotDb(
                Db.DbFlushPolicy.FlushFromHead,
                keyComparator,
                keySerializer,
                new Serializer<Integer>(),
                isKeySerializerOrderPreserved);

        keyComparator_ = keyComparator;
        keySerializer_ = keySerializer;
        isKeySerializerOrderPreserved_ = isKeySerializerOrderPreserved;
        size_ = 0;
        isClosed_ = true;
    }

    /**
     * Used only by clone to wrap an already filled database with the copied count and open state.
     */
    private KVHashSet(
            SnapshotSortedMapDb<K, Integer> db,
            int size,
            boolean isClosed,
            DbComparator<K> keyComparator,
            Serializer<K> keySerializer,
            boolean isKeySerializerOrderPreserved)
    {
        db_ = db;
        size_ = size;
        isClosed_ = isClosed;

        keyComparator_ = keyComparator;
        keySerializer_ = keySerializer;
        isKeySerializerOrderPreserved_ = isKeySerializerOrderPreserved;
    }

    @Override
    public boolean add(K key) {
        checkClose();
        // The membership test keeps size_ in step: adding "x" twice puts it once and counts 1, not
        // 2.
        if (!db_.containsKey(key)) {
            db_.put(key, null);
            size_++;
            return true;
        }
        return false;
    }

    /**
     * The cast is unchecked, so an object of another type is passed to the database as it is.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean contains(Object key) {
        checkClose();
        return db_.containsKey((K) key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(Object key) {
        checkClose();
        // size_ is decremented only for keys actually present, so removing a missing key leaves
        // the count unchanged.
        if (db_.containsKey((K) key)) {
            db_.remove((K) key);
            size_--;
            return true;
        }
        return false;
    }

    @Override
    public int size() {
        return size_;
    }

    /**
     * Not idempotent: opening an already open set throws, while close() on a closed set does
     * nothing.
     */
    public void open() {
        if (isClosed_) {
            db_.open();
            isClosed_ = false;
            return;
        } else {
            throw new IllegalUsageException("KVHashSet is already opened.");
        }
    }

    /**
     * The database is both closed and destroyed, and size_ goes back to 0, so a set opened again
     * reports empty.
     */
    public void close() {
        if (!isClosed_) {
            db_.close();
            db_.destroy();
            size_ = 0;
            isClosed_ = true;
        }
    }
    @Override
    public void clear() {
        checkClose();
        db_.clear();
        size_ = 0;
    }

    @Override
    public boolean isEmpty() {
        return size_ == 0;
    }

    /**
     * Wraps a database iterator: hasNext is the iterator's valid(), and next reads the current key
     * before advancing.
     */
    public class KVIterator<K> implements Iterator<K> {
        KVIterator(SortedMapDb.DbIterator<K, Integer> dbIter) {
            dbIter_ = dbIter;
        }

        @Override
        public boolean hasNext() {
            return dbIter_.valid();
        }

        @Override
        public K next() {
            K currentKey = dbIter_.key();
            dbIter_.next();
            // Remembered so that remove() can delete the element returned by the latest next().
            lastKey_ = currentKey;
            return currentKey;
        }

        @Override
        public void remove() {
            // Removes through the outer set, so size_ stays in step with the database.
            KVHashSet.this.remove(lastKey_);
        }

        public void close() {
            dbIter_.close();
        }

        private SortedMapDb.DbIterator<K, Integer> dbIter_;
        private K lastKey_;
    }

    /**
     * seekToFirst positions on the smallest key under the comparator, so iteration runs in sorted
     * key order.
     */
    @Override
    public KVIterator<K> iterator() {
        checkClose();
        SortedMapDb.DbIterator<K, Integer> iter = db_.iterator();
        iter.seekToFirst();
        return new KVIterator<K>(iter);
    }

    /**
     * Needs an open set because it goes through iterator(). With separator ';' it gives "[a; b;
     * c]", a null key prints as "null" and an empty set gives "[]"; the iterator is closed before
     * returning.
     */
    public String toString(char separator) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        KVIterator<K> iter = iterator();
        if (iter.hasNext()) {
            K key = iter.next();
            String keyStr = "";
            if (null != key) {
                keyStr = key.toString();
            } else {
                keyStr = "null";
            }
            sb.append(keyStr);
        }
        while(iter.hasNext()) {
            sb.append(separator);
            sb.append(" ");
            K key = iter.next();
            String keyStr = "";
            if (null != key) {
                keyStr = key.toString();
            } else {
                keyStr = "null";
            }
            sb.append(keyStr);
        }
        iter.close();
        sb.append(']');
        return sb.toString();
    }

    /**
     * Builds a new database with the same settings; only an open set has its entries copied in one
     * by one and the new database opened, while a closed set yields a closed, unopened copy with
     * the same size_.
     */
    @Override
    public Object clone() {
        SnapshotSortedMapDb<K, Integer> db = DbFactory.newSortedSnapshotDb(
                Db.DbFlushPolicy.FlushFromHead,
                keyComparator_,
                keySerializer_,
                new Serializer<Integer>(),
                isKeySerializerOrderPreserved_);
        if (!isClosed_) {
            SortedMapDb.DbIterator<K, Integer> iter = db_.iterator();
            iter.seekToFirst();
            db.open();
            while (iter.valid()) {
                K key = iter.key();
                Integer value = iter.value();
                db.put(key, value);
                iter.next();
            }
            iter.close();
        }
        return new KVHashSet<K>(db,
                size_,
                isClosed_,
                keyComparator_,
                keySerializer_,
                isKeySerializerOrderPreserved_);
    }

    public String getStatsString() {
        return db_.getStatsString();
    }

    /**
     * Shared guard for every operation that reads or writes the database.
     */
    private void checkClose() {
        if (isClosed_ == true) {
            throw new IllegalUsageException("Can not access closed kv hash set.");
        }
    }

    private SnapshotSortedMapDb<K, Integer> db_;
    private int size_;
    private boolean isClosed_;

    private DbComparator<K> keyComparator_;
    private Serializer<K> keySerializer_;
    private boolean isKeySerializerOrderPreserved_;
}

/*
 * Keeps a set in insertion order with two sorted snapshot databases: db_ maps each element to a
 * long index and linkedDb_ maps that index back to the element. Iterating linkedDb_ in numeric
 * index order yields the elements. New elements take the next index from currentIndex_, counting
 * up when forwardDir is true and down when it is false. Counting down puts the newest element
 * first, and re-adding an existing element in that mode moves it to the front. Each change updates
 * both databases so they stay inverse of each other, while size_ counts elements separately; like
 * KVHashSet, the set starts closed and needs open().
 */
package com.eltetix.ncluster.util.kvstore;

import com.eltetix.ncluster.graph.graphstore.util.SerializerComparatorProvider;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.util.dbc.Db;
import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.DbFactory;
import com.eltetix.ncluster.util.dbc.Serializer;
import com.eltetix.ncluster.util.dbc.SnapshotSortedMapDb;
import com.eltetix.ncluster.util.dbc.SortedMapDb;

import java.util.AbstractSet;
import java.util.Iterator;

public class KVLinkedHashSet<K> extends AbstractSet<K> implements Iterable<K>, Cloneable {

    /**
     * Orders linkedDb_ by numeric index, so -3 comes before -1, which comes before 2.
     */
    private class LongDbComparator implements DbComparator<Long> {
        public int compare(Long a, Long b) {
            return a.compareTo(b);
        }

        public String name() {
            return this.getClass().getName();
        }
    }

    public KVLinkedHashSet(
            DbComparator<K> keyComparator,
            Serializer<K> keySerializer,
            boolean isKeySerializerOrderPreserved,
            boolean forwardDir)
    {
        db_ = DbFactory.newSortedSnapshotDb(
                Db.DbFlushPolicy.FlushFromHead,
                keyComparator,
                keySerializer,
                new Serializer<Long>(),
                isKeySerializerOrderPreserved);

        // The index database uses an order-preserving long serializer for its keys and the element
        // serializer for its values, the reverse of db_.
        linkedDb_ = DbFactory.newSortedSnapshotDb(Db.DbFlushPolicy.FlushFromHead,
                new LongDbComparator(),
                new SerializerComparatorProvider.OrderPreserveLongSerializer(
                        new SerializerComparatorProvider.OrderPreserveSerializerFlag()),
                keySerializer,
                true);

        keyComparator_ = keyComparator;
        keySerializer_ = keySerializer;
        isKeySerializerOrderPreserved_ = isKeySerializerOrderPreserved;
        // Indexes are stepped before use, so the first element gets 1 going forward and -1 going
        // backward.
        currentIndex_ = 0L;
        size_ = 0;
        forwardDir_ = forwardDir;
        isClosed_ = true;
    }

    private KVLinkedHashSet(
            SnapshotSortedMapDb<Long, K> linkedDb,
            SnapshotSortedMapDb<K, Long> db,
            DbComparator<K> keyComparator,
            Serializer<K> keySerializer,
            boolean isKeySerializerOrderPreserved,
            int size,
            boolean forwardDir,
            long currentIndex,
            boolean isClosed)
    {
        linkedDb_ = linkedDb;
        db_ = db;
        keyComparator_ = keyComparator;
        keySerializer_ = keySerializer;
        isKeySerializerOrderPreserved_ = isKeySerializerOrderPreserved;
        size_ = size;
        forwardDir_ = forwardDir;
        currentIndex_ = currentIndex;
        isClosed_ = isClosed;
    }

    @Override
    public boolean add(K key) {
        checkClose();
        // One lookup both tests membership and gives the old index needed to move an existing
        // element.
        Long index = db_.get(key);
        if (null == index) {
            if (forwardDir_) {
                currentIndex_ += 1;
            } else {
                currentIndex_ -= 1;
            }
            db_.put(key, currentIndex_);
            linkedDb_.put(currentIndex_, key);
            size_++;
            return true;
        } else {
            // In backward direction an existing key moves to the front
            if (!forwardDir_) {
                // The old index must leave linkedDb_ before the element is filed under a lower
                // one, or it would be listed twice. Adding a then b gives a=-1 and b=-2; re-adding
                // a gives a=-3, so iteration yields a, b. The call still returns false and size_
                // is unchanged.
                linkedDb_.remove(index);
                currentIndex_ -= 1;
                db_.put(key, currentIndex_);
                linkedDb_.put(currentIndex_, key);
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean remove(Object key) {
        checkClose();
        // The stored index is needed to delete the reverse entry from linkedDb_ as well.
        Long index = db_.get((K) key);
        if (null != index) {
            db_.remove((K) key);
            linkedDb_.remove(index);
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
     * Both databases are opened together; like KVHashSet, opening twice throws.
     */
    public void open() {
        if (isClosed_) {
            db_.open();
            linkedDb_.open();
            isClosed_ = false;
        } else {
            throw new IllegalUsageException("KVLinkedHashSet is already opened.");
        }
    }

    /**
     * currentIndex_ is reset along with size_, so numbering starts again at the first index.
     */
    public void close() {
        if (!isClosed_) {
            db_.close();
            db_.destroy();

            linkedDb_.close();
            linkedDb_.destroy();

            size_ = 0;
            currentIndex_ = 0L;

            isClosed_ = true;
        }
    }

    /**
     * currentIndex_ is not reset here, so indexes after a clear continue from the last value.
     */
    @Override
    public void clear() {
        checkClose();
        db_.clear();
        linkedDb_.clear();
        size_ = 0;
    }

    @Override
    public boolean isEmpty() {
        return size_ == 0;
    }

    /**
     * Walks linkedDb_ and returns its values, which are the set's elements, in index order;
     * remove() throws, so deletions go through the set's remove.
     */
    public class KVIterator<K> implements Iterator<K> {
        KVIterator(SortedMapDb.DbIterator<Long, K> dbIter) {
            dbIter_ = dbIter;
        }

        @Override
        public boolean hasNext() {
            return dbIter_.valid();
        }

        @Override
        public K next() {
            K currentKey = dbIter_.value();
            dbIter_.next();
            return currentKey;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        public void close() {
            dbIter_.close();
        }

        private SortedMapDb.DbIterator<Long, K> dbIter_;
    }

    /**
     * The lowest index comes first: the oldest element going forward, the newest going backward.
     */
    @Override
    public KVIterator<K> iterator() {
        checkClose();
        SortedMapDb.DbIterator<Long, K> iter = linkedDb_.iterator();
        iter.seekToFirst();
        return new KVIterator<K>(iter);
    }

    /**
     * The separator is appended as given, with no extra space: separator ", " gives "[a, b]".
     */
    public String toString(String separator) {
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
     * Copies both databases entry by entry only when this set is open; currentIndex_ is copied
     * too, so the clone keeps numbering where this set stopped.
     */
    @Override
    public Object clone() {
        SnapshotSortedMapDb<K, Long> db = DbFactory.newSortedSnapshotDb(
                Db.DbFlushPolicy.FlushFromHead,
                keyComparator_,
                keySerializer_,
                new Serializer<Long>(),
                isKeySerializerOrderPreserved_);

        SnapshotSortedMapDb<Long, K> linkedDb = DbFactory.newSortedSnapshotDb(
                Db.DbFlushPolicy.FlushFromHead,
                new LongDbComparator(),
                new SerializerComparatorProvider.OrderPreserveLongSerializer(
                        new SerializerComparatorProvider.OrderPreserveSerializerFlag()),
                keySerializer_,
                true);
        if (!isClosed_) {
            SortedMapDb.DbIterator<K, Long> iter = db_.iterator();
            iter.seekToFirst();
            db.open();
            while (iter.valid()) {
                K key = iter.key();
                Long value = iter.value();
                db.put(key, value);
                iter.next();
            }
            iter.close();

            SortedMapDb.DbIterator<Long, K> linkedIter = linkedDb_.iterator();
            linkedIter.seekToFirst();
            linkedDb.open();
            while (linkedIter.valid()) {
                Long key = linkedIter.key();
                K value = linkedIter.value();
                linkedDb.put(key, value);
                linkedIter.next();
            }
            linkedIter.close();
        }

        return new KVLinkedHashSet<K>(linkedDb,
                db,
                keyComparator_,
                keySerializer_,
                isKeySerializerOrderPreserved_,
                size_,
                forwardDir_,
                currentIndex_,
                isClosed_);
    }

    /**
     * Joins the two databases' statistics, element map first, with ";" and a line break.
     */
    public String getStatsString() {
        String statsStr1 = db_.getStatsString();
        String statsStr2 = linkedDb_.getStatsString();
        return statsStr1 + ";\n" + statsStr2;
    }

    private void checkClose() {
        if (isClosed_ == true) {
            throw new IllegalUsageException("Can not access closed kv hash set.");
        }
    }

    private SnapshotSortedMapDb<Long, K> linkedDb_;
    private SnapshotSortedMapDb<K, Long> db_;
    private int size_;
    private boolean forwardDir_;
    private long currentIndex_;
    private boolean isClosed_;

    private DbComparator<K> keyComparator_;
    private Serializer<K> keySerializer_;
    private boolean isKeySerializerOrderPreserved_;
}

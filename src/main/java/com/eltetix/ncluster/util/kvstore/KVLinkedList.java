package com.eltetix.ncluster.util.kvstore;

import com.eltetix.ncluster.graph.graphstore.util.SerializerComparatorProvider;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.util.dbc.Db;
import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.DbFactory;
import com.eltetix.ncluster.util.dbc.Serializer;
import com.eltetix.ncluster.util.dbc.SnapshotSortedMapDb;
import com.eltetix.ncluster.util.dbc.SortedMapDb;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * List stored in a sorted db keyed by position. The keys are always exactly 0..size_-1, so get(i)
 * is a single lookup. Inserting at the head or removing shifts every later element, costing one db
 * write per element. A new list is closed until open() is called.
 */
public class KVLinkedList<V> extends AbstractList<V> implements Iterable<V>, Cloneable
{

    private SnapshotSortedMapDb<Integer, V> db_;
    private int size_;
    private boolean isClosed_;
    private Serializer<V> valueSerializer_;
    
    /**
     * Key ordering definition, inner class.
     */
    private class IntegerDbComparator implements DbComparator<Integer>
    {
        public int compare(Integer o1, Integer o2)
        {
            return o1.compareTo(o2);
        }

        public String name()
        {
            return this.getClass().getName();
        }
    }

    /**
     * Constructor. Initialize underlying map db.
     * 
     * @param valueSerializer
     */
    public KVLinkedList(Serializer<V> valueSerializer)
    {
        // The key serializer keeps numeric order, so db iteration follows list positions.
        db_ = DbFactory.newSortedSnapshotDb(Db.DbFlushPolicy.FlushFromHead,
                new IntegerDbComparator(), new SerializerComparatorProvider.OrderPreserveIntSerializer(
                        new SerializerComparatorProvider.OrderPreserveSerializerFlag()), valueSerializer, true);
        valueSerializer_ = valueSerializer;
        size_ = 0;
        isClosed_ = true;
    }

    /**
     * Constructor. Wraps an existing map db.
     * 
     * @param db
     * @param valueSerializer
     * @param size
     * @param isClosed
     */
    private KVLinkedList(SnapshotSortedMapDb<Integer, V> db, Serializer<V> valueSerializer, int size, boolean isClosed)
    {
        db_ = db;
        valueSerializer_ = valueSerializer;
        size_ = size;
        isClosed_ = isClosed;
    }

    /**
     * Insert into the end of the list. 
     * Implement for the list interface. Assert for being opened.
     * 
     * @param val
     */
    @Override
    public boolean add(V val)
    {
        addLast(val);
        return true;
    }

    /**
     * Insert into the end of the list. 
     * Assert for being opened.
     * 
     * @param val
     */
    public void addLast(V val)
    {
        checkClose();        
        // Appending at key size_ relies on the keys being dense from 0.
        db_.put(size_, val);
        ++size_;       
    }

    /**
     * Insert into the beginning of the list. 
     * Assert for being opened.
     * Move elements towards the end of the list, starting from the last one, then insert at head.
     * 
     * @param val
     */
    public void addFirst(V val)
    {
        checkClose();
        // The shift starts from the end so that no value is overwritten before it moves. Example:
        // [a, b] becomes put(2,b), put(1,a), put(0,x).
        for (int i = size_ - 1; i >= 0; --i) {
            V value = db_.get(i);
            db_.put(i + 1, value);
        }
        db_.put(0, val);
        ++size_;        
    }
    
    /**
     * Remove a element from the list.
     * Linear search for the matching element, then move forward all the elements after it.
     * Assert for being opened.
     * TODO: optimize for quick search.
     * 
     * @param val
     */
    @SuppressWarnings("unchecked")
    public boolean remove(Object val)
    {
        checkClose(); 
        V val1 = (V) val;
        SortedMapDb.DbIterator<Integer, V> iter = db_.iterator();
        // An index of -1 means not found. null matches only null, and only the first match is
        // removed.
        Integer index = -1;
        V currentVal = val1;
        for (iter.seekToFirst(); iter.valid(); iter.next()) {
            currentVal = iter.value();
            if (((val1 == null) && (currentVal == null)) || 
                    ((val1 != null) && (currentVal != null) && val1.equals(currentVal))) {
                index = iter.key();
                break;
            }
        }
        iter.close();
        if (index >= 0) {
            // Example with size 3 and index 0: put(0,v1), put(1,v2), remove(2), which leaves keys
            // 0..1 dense.
            for (int i = index + 1; i < size_; ++i) {
                V value = db_.get(i);
                db_.put(i - 1, value);
            }
            db_.remove(size_ - 1);
            --size_;
            return true;
        }
        else {
            return false;
        }    
    }

    /**
     * Remove the element at the given index, then move forward all the elements after it.
     * Assert for being opened.
     * 
     * @param index
     */
    public V remove(int index)
    {
        checkClose();
        // The range check runs before any shifting, so a bad index leaves the list unchanged.
        rangeCheck(index);        
        V val = db_.get(index); 
        for (int i = index + 1; i < size_; ++i) {
            V value = db_.get(i);
            db_.put(i - 1, value);
        }
        db_.remove(size_ - 1);
        --size_;
        return val;    
    }

    /**
     * Remove from the first entry (key = 0) in the db.
     * Assert for being opened.
     * 
     */
    public V removeFirst()
    {
        return remove(0);
    }

    /**
     * Remove from the last entry.
     * Assert for being opened.
     * 
     */
    public V removeLast()
    {
        // On an empty list this asks for index -1 and throws IndexOutOfBoundsException, as do
        // removeFirst, getFirst and getLast.
        return remove(size_ - 1);
    }

    /**
     * Returns the indexed value.
     * Assert for being opened.
     * Assert for not going beyond db boundary (0, size_).
     * 
     * @param index
     */
    public V get(int index)
    {
        checkClose();
        rangeCheck(index);
        return db_.get(index);
    }
    
    /**
     * Returns the head (first entry) value.
     * Assert for being opened.
     * Assert for not going beyond db boundary (0, size_).
     */
    public V getFirst()
    {
        return get(0);
    }
    
    /**
     * Returns the tail (last entry) value.
     * Assert for being opened.
     * Assert for not going beyond db boundary (0, size_).
     */
    public V getLast()
    {
        return get(size_ - 1);
    }
    
    /**
     * Return number of KV pairs.
     */
    public int size()
    {
        return size_;
    }
    
    /**
     * Return if its empty or not.
     */
    public boolean isEmpty()
    {
        return (size_ == 0);
    }

    /**
     * Opens the list.
     */
    public void open()
    {
        if (isClosed_) {
            db_.open();
            isClosed_ = false;
        }
        else {
            throw new IllegalUsageException("KVLinkedList is already opened.");
        }
    }

    /**
     * Closes the list and destroys the underlying db.
     */
    public void close()
    {
        if (!isClosed_) {
            db_.close();
            db_.destroy();
            // The db is destroyed, so a later open starts with an empty list.
            size_ = 0;
            isClosed_ = true;
        }
    }

    @Override
    public void clear()
    {
        checkClose();
        db_.clear();
        size_ = 0;
    }
    
    public class KVIterator<V> implements Iterator<V>
    {
        private SortedMapDb.DbIterator<Integer, V> dbIter_;

        KVIterator(SortedMapDb.DbIterator<Integer, V> dbIter) 
        {
            dbIter_ = dbIter;
        }

        public boolean hasNext()
        {
            return dbIter_.valid();
        }

        public V next()
        {
            V currentValue = dbIter_.value();
            dbIter_.next();
            return currentValue;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public void close()
        {
            dbIter_.close();
        }
    }
    
    @Override    
    public KVIterator<V> iterator()
    {
        checkClose();
        SortedMapDb.DbIterator<Integer, V> iter = db_.iterator();
        iter.seekToFirst();
        return new KVIterator<V>(iter);

    }
    
    /**
     * A simple method to print all the entries in the list in text form.
     * 
     */
    public String toString(String separator)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        V val;
        String valStr;
        KVIterator<V> iter = this.iterator();
        if (iter.hasNext()) {
            val = iter.next();
            if (null != val) {
                valStr = val.toString();
            }
            else {
                valStr = "null";
            }
            sb.append(valStr);
        }
        while (iter.hasNext()) {
            sb.append(separator);
            val = iter.next();
            if (null != val) {
                valStr = val.toString();
            }
            else {
                valStr = "null";
            }
            sb.append(valStr);
        }
        iter.close();
        sb.append(']');
        return sb.toString();
    }
    
    public Object clone()
    {
        SnapshotSortedMapDb<Integer, V> db = DbFactory.newSortedSnapshotDb(Db.DbFlushPolicy.FlushFromHead,
                new IntegerDbComparator(), new SerializerComparatorProvider.OrderPreserveIntSerializer(
                        new SerializerComparatorProvider.OrderPreserveSerializerFlag()), valueSerializer_, true);
        // Values are copied only from an open list; a closed list clones to an empty closed list
        // with its own db.
        if (!isClosed_) {
            SortedMapDb.DbIterator<Integer, V> iter = db_.iterator();
            iter.seekToFirst();

            db.open();
            while (iter.valid()) {
                Integer key = iter.key();
                V value = iter.value();
                db.put(key, value);
                iter.next();
            }
            iter.close();
        }
        return new KVLinkedList<V>(db, valueSerializer_, size_, isClosed_);
    }
    
    /**
     * Get stats string.
     */
    public String getStatsString()
    {        
        return db_.getStatsString();
    }
    
    /**
     * Assert for being opened.
     */
    private void checkClose()
    {
        if (isClosed_) {
            throw new IllegalUsageException("Can not access closed kv hash set.");
        }
    }
    
    /**
     * Assert for not going beyond db boundary (0, size_).
     * 
     * @param index
     */
    private void rangeCheck(int index) {
        // Index 0 is valid and size_ is not.
        if (index < 0 || index >= size_) {
            String errMsg = "KVLinkedList index out of bound, Index: " + index + ", Size: " + size_;
            throw new IndexOutOfBoundsException(errMsg);
        }
    }
}

/*
 * Keeps edges in a growable Object array and hands out filtered iterators over them. Subclasses
 * decide where add places an edge, which indices findNext accepts and how get reads a slot. Growth
 * and removal both increment modCount_, and each iterator keeps a copy of it so that a change made
 * other than through its own remove makes next and remove throw ConcurrentModificationException.
 * An iterator only visits indices that findNext returns, and a negative cursor means it is
 * exhausted.
 */
package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.sqlmr.data.RowView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class AbstractEdgeArrayList implements EdgeList {

	/**
	 * Only slots below size_ hold edges; remove clears the slot that falls vacant at the end.
	 */
	protected Object[] edgeArray_;
	protected int size_;
	protected int modCount_;
	
	public AbstractEdgeArrayList() {
		edgeArray_ = new Object[10];
		size_ = 0;
	}
	
	@Override
	abstract public void add(Edge edge, Field edgeIdField);

	@Override
	public int size() {
		return size_;
	}

	/**
	 * Increments modCount_ on every call, even when no growth happens, so any add invalidates open
	 * iterators. Growth is by half plus one, capped at MAX_EXTEND_NUM_EDGES extra slots and never
	 * below minCapacity: capacity 10 becomes 16, while 200 would become 301 but is capped at 250.
	 */
	protected void ensureCapacity(int minCapacity) {
        modCount_++;
        int oldCapacity = edgeArray_.length;
        if (minCapacity > oldCapacity) {
            Object oldData[] = edgeArray_;
            int newCapacity = (oldCapacity * 3)/2 + 1;
            // To limit array expansion size
            int tempCapacity = oldCapacity + MAX_EXTEND_NUM_EDGES;
            if (newCapacity > tempCapacity) {
            	newCapacity = tempCapacity;
            }
            if (newCapacity < minCapacity) {
            	newCapacity = minCapacity;
            }
            edgeArray_ = Arrays.copyOf(edgeArray_, newCapacity);
        }
    }
	
	abstract protected int findNext(int cursor, VertexKey targetKey, 
			Comparator<RowView> vertexKeyComparator);
	
	/**
	 * Get the edge at position index
	 * @param index valid index into the array
	 * @return Edge
	 */
	abstract protected Edge get(int index);
	
    /**
     * cursor_ holds the next matching index or -1, and lastRet_ holds the index last returned, or
     * -1 when remove is not allowed.
     */
    private class Itr implements Iterator<Edge> {
    	private int cursor_;
        private int lastRet_;
        private int expectedModCount_;
        private VertexKey targetKey_;
        private Comparator<RowView> vertexKeyComparator_;
        
        public Itr(VertexKey targetKey, Comparator<RowView> vertexKeyComparator) {
        	cursor_ = 0;
            lastRet_ = -1;
            expectedModCount_ = modCount_;
            targetKey_ = targetKey; 
            vertexKeyComparator_ = vertexKeyComparator;
            // Positions on the first match so hasNext is correct before the first call to next.
            cursor_ = findNext(cursor_, targetKey_, vertexKeyComparator_);
        }
        
        public boolean hasNext() {
            return cursor_ >= 0 && cursor_ < size_;
        }

        public Edge next() {
            checkForConcurrentModification();

            int i = cursor_;
            if (i < 0 || i >= size_) {
                throw new NoSuchElementException();
            }
            
            // Looks ahead past the returned index now, so hasNext already knows whether another
            // match exists.
            cursor_ = i + 1;
            cursor_ = findNext(cursor_, targetKey_, vertexKeyComparator_);
            lastRet_ = i;
            return AbstractEdgeArrayList.this.get(i);
        }

        public void remove() {
            if (lastRet_ < 0) {
                throw new IllegalStateException();
            }
            checkForConcurrentModification();

            try {
            	AbstractEdgeArrayList.this.remove(lastRet_);
                // The removal shifted later elements left by one, so the next candidate now sits
                // at lastRet_ rather than lastRet_ + 1.
                cursor_ = findNext(lastRet_, targetKey_, vertexKeyComparator_);
                lastRet_ = -1;
                // Resynchronizes with modCount_, which remove just incremented, so this iterator's
                // own removal does not trip the check.
                expectedModCount_ = modCount_;
            } catch (IndexOutOfBoundsException ex) {
                throw new ConcurrentModificationException();
            }
        }

        final void checkForConcurrentModification() {
            if (modCount_ != expectedModCount_) {
                throw new ConcurrentModificationException();
            }
        }
    }
    
    /**
     * index must be below size_. Later elements shift left by one to close the gap.
     */
    protected void remove(int index) {
        modCount_++;
        int numMoved = size_ - index - 1;
        if (numMoved > 0) {
            System.arraycopy(edgeArray_, index+1, edgeArray_, index, numMoved);
        }
        edgeArray_[--size_] = null; // Let gc do its work
    }

	@Override
	public Iterator<Edge> iterator(VertexKey targetKey,
			Comparator<RowView> vertexKeyComparator) {
		return new Itr(targetKey, vertexKeyComparator);
	}
	
	private static final int MAX_EXTEND_NUM_EDGES = 50;
}

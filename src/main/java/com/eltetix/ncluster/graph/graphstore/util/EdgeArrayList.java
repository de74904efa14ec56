/*
 * Concrete edge list that keeps edges sorted by a long edge id read through reflection when an id
 * field is given, and in arrival order when it is not. findInsertPos both finds the sorted slot
 * and rejects a repeated id with IllegalUsageException, and checkDuplicate calls it only to catch
 * that exception. findNext scans forward linearly for edges whose target vertex key compares equal
 * to the requested key.
 */
package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.data.RowView;

import java.lang.reflect.Field;
import java.util.Comparator;

public class EdgeArrayList extends AbstractEdgeArrayList {

	@Override
	public void add(Edge edge, Field edgeIdField) {
		// Capacity is reserved first so that the shift below always has room for one more slot.
		ensureCapacity(size_+1);  // Increments modCount!!
		int index;
		if (null != edgeIdField) {
			index = findInsertPos(edge, edgeIdField);
		} else {
			index = size_;
		}
        // Moves the tail right by one to open the slot at index.
        int numMoved = size_ - index;
        if (numMoved > 0) {
            System.arraycopy(edgeArray_, index, edgeArray_, index+1,
                             numMoved);
        }
        edgeArray_[index] = edge;
        size_++;		
	}

	/**
	 * Returns true only when an id field is given and an edge with the same id is already stored.
	 * With a null field it always returns false.
	 */
	public boolean checkDuplicate(Edge edge, Field edgeIdField) {
		boolean found = false;
		try {
			if (null != edgeIdField) {
				findInsertPos(edge, edgeIdField);
			}
		}
		catch(IllegalUsageException e) {
			found = true;
		}
		return found;
	}

	@Override
	protected int findNext(int cursor, VertexKey targetKey,
			Comparator<RowView> vertexKeyComparator) {
		// With a null target key, every index below size_ matches, so the iterator walks all
		// edges.
		if (null != targetKey) {
			assert (null != vertexKeyComparator);
			while (cursor < size_) {
				Edge currentEdge = (Edge) edgeArray_[cursor];
				int compResult = vertexKeyComparator.compare(targetKey, currentEdge.getTargetVertexKey());
				if (compResult == 0) {
					break;
				}
				else {
					cursor++;
				}
			}
		}
		if (cursor < size_) {
			return cursor;
		}
		return -1;
	}

	@Override
	protected Edge get(int index) {
		return (Edge)edgeArray_[index];
	}

	/**
	 * Checks the last edge first so ascending ids are appended without a search. Example: for ids
	 * [3, 7, 9] and a new id 5, the last id 9 is larger, so the search covers indices 0..1. At mid
	 * 0, 3 < 5 gives begin 1; at mid 1, 7 > 5 gives end 0. The loop ends and the edge is inserted
	 * at index 1.
	 */
	private int findInsertPos(Edge edge, Field edgeIdField) {
		int index;
		try {
			long edgeId = edgeIdField.getLong(edge);
			Edge currEdge;
			long currEdgeId;
			index = size_ - 1;
			if (index >= 0) {
				currEdge = (Edge)edgeArray_[index];
				currEdgeId = edgeIdField.getLong(currEdge);
				if (currEdgeId < edgeId) {
					index++; // insert right after the last one
				} else if (currEdgeId == edgeId) {
					throw new IllegalUsageException(
							"Cannot add duplicate edge with the same edge id.");
				} 
				else {
					// Binary search
					int begin = 0;
					// The last slot has already been compared, so the search stops one before it.
					int end = index - 1;
					while (begin <= end) {
						index = (begin + end) / 2;
						currEdge = (Edge) edgeArray_[index];
						currEdgeId = edgeIdField.getLong(currEdge);
						if (currEdgeId < edgeId) {
							begin = index + 1;
						} else if (currEdgeId > edgeId) {
							end = index - 1;
						} else {
							throw new IllegalUsageException(
									"Cannot add duplicate edge with the same edge id.");
						}
					}
					index = begin;
				}
			} else {
				// For an empty list, index goes from -1 to 0.
				index++;
			}
		}
		catch(IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
		catch(IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return index;
	}
}

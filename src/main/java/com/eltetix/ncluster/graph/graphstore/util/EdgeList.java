package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.sqlmr.data.RowView;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Per-vertex edge container. In EdgeArrayList a null edgeIdField turns off both id ordering and
 * duplicate detection, so checkDuplicate then always returns false.
 */
public interface EdgeList {
	/**
	 * Add edge into list. If edgeIdField (Field object of edge id field) not 
	 * null, add the edge in order of edge id. 
	 * Otherwise, add the edge in order of edges arrived.
	 * @param edge
	 * @param edgeIdField
	 */
	public void add(Edge edge, Field edgeIdField);
	
	/**
	 * Get number of edges in this list
	 * @return size of edge list
	 */
	public int size();
	
	/**
	 * Get edge iterator for a given vertex
	 * @param targetVertexKey the targetVertexKey
	 * @param vertexKeyComparator comparator to compare vertex keys
	 * @return an edge iterator
	 */
	public Iterator<Edge> iterator(VertexKey targetVertexKey, 
			Comparator<RowView> vertexKeyComparator);
	
	/**
	 * Check whether add the edge is a duplicate
	 * @param edge a new edge to be added to this edge list
	 * @param edgeIdField the edge id field specified in the sqlmr
	 * @return true if edge id of this edge is duplicate
	 */
	public boolean checkDuplicate(Edge edge, Field edgeIdField);
}

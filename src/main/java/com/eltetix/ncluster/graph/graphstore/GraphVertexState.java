package com.eltetix.ncluster.graph.graphstore;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.VertexState;
import com.eltetix.ncluster.graph.graphstore.util.EdgeWriteDb;
import com.eltetix.ncluster.graph.graphstore.util.KeyValuePoolProvider.UnderlyingDupPool;
import com.eltetix.ncluster.sqlmr.data.RowView;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * The GraphVertexState interface provides methods that get and change vertex status.
 */
public interface GraphVertexState extends VertexState {

	/**
	 * The ordinals of these constants index the vertex pools of KeyValuePoolProviderKvstoreImpl,
	 * and MemInfo gives the ACTIVATED ordinal a larger starting memory threshold. Adding or
	 * reordering constants changes which pool and which threshold each state gets, and it changes
	 * the number of pools.
	 */
	enum State {
		ACTIVATED,   // active: still remaining work to do
		DEACTIVATED, // deactivated: vertex will not do anything unless it receives message
		LOCALHALTED, // locally halted: typically the vertex finishes computation. 
		DELETED
	};
		
	/**
	 * Make the state outdated
	 */
	void markOutdated();
	
	/**
	 * Is vertex halted
	 * @return true if halted, false otherwise.
	 */
	boolean isHalted();
	
	/**
	 * Is vertex activated
	 * @return true if activated, false otherwise.
	 */
	boolean isActivated();
	
	/**
	 * Is vertex deactivated
	 * @return true if deactivated, false otherwise.
	 */
	boolean isDeactivated();
	
	/**
	 * Is vertex deleted
	 * @return true if deleted, false otherwise.
	 */
	boolean isDeleted();
		
	/**
	 * Activate the vertex
	 */
	void activate();

	/**
	 * Get the pool of the vertex's edges that do not fit in memory
	 * @return the edge pool, keyed by target vertex key
	 */
	UnderlyingDupPool<RowView, Edge> getEdges();

	/**
	 * Get the db that holds the edges added while an edge iterator is open
	 * @return the edge write db
	 */
	EdgeWriteDb getEdgeWriteDb();

	/**
	 * Get the id of an edge
	 * @param edge the edge
	 * @return the edge id
	 */
	long getEdgeId(Edge edge);

	/**
	 * Get the field that holds the edge id
	 * @return the accessible edge id field
	 */
	Field getEdgeIdField();

	/**
	 * Get the Comparator used to compare vertex keys
	 * @return the vertex key comparator
	 */
	Comparator<RowView> getVertexKeyRowViewComparator();

	/**
	 * Close the state, releasing its edge write db
	 */
	void close();
}

package com.eltetix.ncluster.graph.graphstore;

import com.eltetix.ncluster.graph.data.VertexState;

/**
 * The GraphVertexState interface provides methods that get and change vertex status.
 */
public interface GraphVertexState extends VertexState {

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
}

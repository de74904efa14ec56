package com.eltetix.ncluster.graph.graphstore;

import com.eltetix.ncluster.graph.data.VertexState;

/**
 * Cursor over vertex states. Call advanceToNextVertexState() before each getVertexState(). Once it
 * returns false, or after close(), neither method may be called again.
 */
public interface VertexStateIterator {

	/**
	 * Advance to next vertex state. If close method is called on 
	 * this iterator, exception should be thrown when calling this method again.
	 * @return true if current vertex state points to the new vertex state,
	 *   false otherwise (meaning this iterator is exhausted and this method
	 *   should never be called again)
	 */
	boolean advanceToNextVertexState();
	
	/**
	 * Get vertex state
	 * @return the current vertex state. If close method is called on 
	 * this iterator, exception should be thrown when calling this method again.
	 */
	VertexState getVertexState();
	
	/**
	 * close vertex state iterator. Methods advanceToNextVertexState() and 
	 * getVertexState() throw Exception to prohibit access on a closed 
	 * iterator.
	 */
	void close();
}

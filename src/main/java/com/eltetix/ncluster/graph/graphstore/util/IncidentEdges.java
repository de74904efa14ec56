package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.EdgeIterator;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.util.dbc.SortedMapDb;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Outgoing edges for a vertex.
 */
public class IncidentEdges 
{
	/**
	 * maxInMemEdgeNum_ is static, so every vertex shares one limit. MemInfo may change it from the
	 * property file when it loads.
	 */
	private ObjectGraphStoreKeyValueImpl.GraphVertexStateImpl vertexState_;
	private EdgeList inMemEdges_;
	private int totalEdgeNum_;
	private double totalWeight_;
	// maximum number of in-memory edges allowed
	private static int maxInMemEdgeNum_ = 1000;
	
	/**
	 * While isSingleIterOpen_ is set, addEdge buffers edges in the edge write db instead of
	 * changing the list or the pool that is being iterated.
	 */
	private transient boolean isSingleIterOpen_;
	private transient boolean addEdgeInIteration_;
	// number of edges buffered in the edge write db during an iteration
	private transient int iterAddedEdgeNum_;

	public IncidentEdges(ObjectGraphStoreKeyValueImpl.GraphVertexStateImpl vertexState) {
		assert(null != vertexState);
		vertexState_ = vertexState;
		inMemEdges_ = new EdgeArrayList();
		
		totalEdgeNum_ = 0;
		totalWeight_ = 0;
		isSingleIterOpen_ = false;
		addEdgeInIteration_ = false;
	}

	/**
	 * Creates incident edges without an owning vertex state; it can be set later
	 * with setVertexState.
	 */
	IncidentEdges() {
		// Data structure
		vertexState_ = null;
		inMemEdges_ = new EdgeArrayList();
		
		// Set metadata
		totalEdgeNum_ = 0;
		totalWeight_ = 0;
		isSingleIterOpen_ = false;
		addEdgeInIteration_ = false;
	}
	
	/**
	 * Set the vertex state that owns these edges.
	 */
	void setVertexState(ObjectGraphStoreKeyValueImpl.GraphVertexStateImpl vertexState) {
		vertexState_ = vertexState;
	}

	/**
	 * Add an edge to this vertex. While an edge iterator is open, the edge is
	 * buffered in the edge write db and merged when the iterator is closed.
	 */
	public void addEdge(Edge edge) {
		assert(null != edge);
		Field edgeIdField = null;
		
		if (null != vertexState_) {
			edgeIdField = vertexState_.getEdgeIdField();
		}
		// With no iterator open, edges go to memory until the limit is reached or the pool already
		// holds edges of this vertex; after that, every new edge goes to the pool.
		if (!isSingleIterOpen_) {
			if (!overflowed()) {
				inMemEdges_.add(edge, edgeIdField);
			}
			else {
				assert(null != vertexState_);
				// The pool rejects only duplicates that are already in the pool, so the in-memory
				// edges are checked here first.
				if (inMemEdges_.checkDuplicate(edge, edgeIdField)) {
					throw new IllegalUsageException("Cannot add duplicate edge with the same edge id.");
				}
				KeyValuePoolProvider.UnderlyingDupPool<RowView, Edge> edgePool = vertexState_.getEdges();
				edgePool.put(edge.getTargetVertexKey(), edge);
			}
		}
		else {
			// Make sure no duplicate in memory with edge iterator
			if (inMemEdges_.checkDuplicate(edge, edgeIdField)) {
				throw new IllegalUsageException("Cannot add duplicate edge with the same edge id.");
			}
			
			// The pool is checked now so that a duplicate is reported when it is added, not later
			// when the iterator closes and the edge is merged.
			if (overflowed()) {
				assert(null != vertexState_);
				KeyValuePoolProvider.UnderlyingDupPool<RowView, Edge> edgePool = vertexState_.getEdges();
				long edgeId = vertexState_.getEdgeId(edge);
				if (null != edgePool.get(edge.getTargetVertexKey(), edgeId)) {
					throw new IllegalUsageException("Cannot add duplicate edge with the same edge id.");
				}
			}
			EdgeWriteDb edgeWriteDb = vertexState_.getEdgeWriteDb();
			// The write db is opened lazily, on the first edge added during an iteration.
			if (!edgeWriteDb.isOpen()) {
				edgeWriteDb.open();
			}
			edgeWriteDb.addEdge(edge);
			addEdgeInIteration_ = true;
			iterAddedEdgeNum_++;
		}
		// The totals also count buffered edges, so getTotalEdgeNum includes edges that are not yet
		// merged.
		totalEdgeNum_++;
		totalWeight_ += edge.getSamplingWeight();
	}
	
	/**
	 * Get an iterator to iterate edges for this vertex, in which edges in memory and on disk
	 * are appended together. 
	 * @param targetVertexKey the target vertex key to filter edges by, or null for all edges
	 * @return an iterator to iterate edges for this vertex.
	 */
	public EdgeIterator getEdgeIterator(VertexKey targetVertexKey) {
		assert(null != vertexState_);
		// Only one iterator may be open per vertex state; the flag is cleared in onCloseIterator.
		if (!vertexState_.isSingleEdgeIterOpen()) {
			Iterator<Edge> inMemEdgeIter = null;
			Comparator<RowView> vertexKeyComparator = null;
			if (null != targetVertexKey) {
				vertexKeyComparator = vertexState_.getVertexKeyRowViewComparator();
			}
			inMemEdgeIter = inMemEdges_.iterator(targetVertexKey, vertexKeyComparator);
			KeyValuePoolProvider.UnderlyingPoolIterator<RowView, Edge> edgePoolIter = null;
			// The pool iterator exists only when edges have overflowed. Otherwise edgePoolIter
			// stays null and only the in-memory edges are walked.
			if (overflowed()) {
				KeyValuePoolProvider.UnderlyingDupPool<RowView, Edge> edgePool = vertexState_.getEdges();
				edgePoolIter = edgePool.getIterator(targetVertexKey);
			}
			
			class MergedEdgeIteratorImpl implements EdgeIterator {
				private IncidentEdges incidentEdges_;
				private Iterator<Edge> iter_;
				private KeyValuePoolProvider.UnderlyingPoolIterator<RowView, Edge> edgePoolIter_;
				private Edge currentEdge_;
				private boolean isClosed_;
				private boolean iterateInMemoryEdges_;
				
				MergedEdgeIteratorImpl(IncidentEdges incidentEdges, Iterator<Edge> iter,
						KeyValuePoolProvider.UnderlyingPoolIterator<RowView, Edge> edgePoolIter) {
					incidentEdges_ = incidentEdges;
					iter_ = iter;
					edgePoolIter_ = edgePoolIter;
					currentEdge_ = null;
					isClosed_ = false;
					iterateInMemoryEdges_ = true;
				}
				
				public boolean advanceToNextEdge() {
					checkIterClose();
					// In-memory edges come first, then pool edges. Once the pool yields an edge,
					// the flag switches off, so removeEdge then removes from the pool.
					if (iterateInMemoryEdges_ && iter_.hasNext()) {
						currentEdge_ = iter_.next();
						return true;
					}
					else if (null != edgePoolIter_ && edgePoolIter_.advanceToNext()) {
						iterateInMemoryEdges_ = false;
						currentEdge_ = edgePoolIter_.value();
						return true;
					}
					currentEdge_ = null;
					return false;
				}

				public Edge getEdge() {
					checkIterClose();
					if (null == currentEdge_) {
						throw new NoSuchElementException();
					}
					return currentEdge_;
				}

				public void removeEdge() {
					checkIterClose();
					if (null == currentEdge_) {
						throw new IllegalStateException(
								"The advanceToNextEdge is not called before removeEdge");
					}
					else {
						if (iterateInMemoryEdges_) {
							// The removal goes through the list iterator, so the edge removed is
							// the one that iterator just returned.
							iter_.remove();
						}
						else if (null != edgePoolIter_) {
							KeyValuePoolProvider.UnderlyingDupPool<RowView, Edge> edgePool = incidentEdges_.vertexState_.getEdges();
							VertexKey targetVertexKey = currentEdge_.getTargetVertexKey();
							long edgeId = vertexState_.getEdgeId(currentEdge_);
							if (!edgePool.remove(targetVertexKey, edgeId)) {
								throw new IllegalStateException(
										"The edge has been removed already");
							}
						}
					}
					// The totals are decremented after a removal from either source, so they keep
					// matching getOverflowedEdgeNum.
					incidentEdges_.totalEdgeNum_--;
					incidentEdges_.totalWeight_ -= currentEdge_.getSamplingWeight();
				}

				@Override
				public void close() {
					if (!isClosed_) {
						iter_ = null;
						if (null != edgePoolIter_) {
							edgePoolIter_.close();
						}
						edgePoolIter_ = null;
						currentEdge_ = null;
						// The merge runs before isClosed_ is set, and a second close does nothing.
						onCloseIterator();
						isClosed_ = true;
					}
				}
				
				private void checkIterClose() {
					if (isClosed_) {
						throw new IllegalUsageException("Cannot access closed edge iterator.");
					}
				}

				// Move edges added during iteration from the write db into the edge list or pool
				private void onCloseIterator() {
					// Buffered edges are merged one at a time, and overflowed() is checked again
					// for each. With a limit of 1000, a total of 1005, 998 edges in memory and 7
					// buffered: the first 2 fill memory, and the other 5 go to the pool.
					if (incidentEdges_.addEdgeInIteration_) {
						EdgeWriteDb edgeWriteDb = incidentEdges_.vertexState_.getEdgeWriteDb();
						KeyValuePoolProvider.UnderlyingDupPool<RowView, Edge> edgePool = null;
						SortedMapDb.DbIterator<Long, Edge> dbIter = edgeWriteDb.getEdgeIterator();
						Field edgeIdField = incidentEdges_.vertexState_.getEdgeIdField();
						dbIter.seekToFirst();
						while (dbIter.valid()) {
							Edge edge = dbIter.value();
							if (!overflowed()) {
								incidentEdges_.inMemEdges_.add(edge, edgeIdField);
							}
							else {
								if (null == edgePool) {
									edgePool = incidentEdges_.vertexState_.getEdges();
								}
								edgePool.put(edge.getTargetVertexKey(), edge);
							}
							// This decrement keeps getOverflowedEdgeNum right while the merge
							// runs. In the example, it stays 0 until pool edges are added, then
							// becomes 5.
							incidentEdges_.iterAddedEdgeNum_--;
							dbIter.next();
						}
						dbIter.close();
						// The db is cleared so that the next iteration starts with an empty
						// buffer.
						edgeWriteDb.clear();
						incidentEdges_.addEdgeInIteration_ = false;
					}
					incidentEdges_.isSingleIterOpen_ = false;
					// Clearing the state's current iterator lets a new one be opened.
					incidentEdges_.vertexState_.setCurrentEdgeIterator(null);
				}
			};
			
			MergedEdgeIteratorImpl mergeIter = new MergedEdgeIteratorImpl(this, inMemEdgeIter, edgePoolIter);
			vertexState_.setCurrentEdgeIterator(mergeIter);
			isSingleIterOpen_ = true;
			return mergeIter;
		}
		else {
			throw new IllegalUsageException("Only one edge iterator can be open at a time");
		}
	}
	
	/**
	 * Get an iterator to iterate all edges for this vertex, in which edges in memory and on disk
	 * are appended together.
	 * @return an iterator to iterate edges for this vertex.
	 */
	public EdgeIterator getEdgeIterator() {
		return getEdgeIterator(null);
	}
	
	public int getTotalEdgeNum() {
		return totalEdgeNum_;
	}
	
	public int getOverflowedEdgeNum() {
		// The pool count is derived as total minus buffered minus in-memory. For example, 1200 - 0
		// - 1000 gives 200 edges in the pool.
		return totalEdgeNum_ - iterAddedEdgeNum_ - inMemEdges_.size();
	}
	
	public double getTotalWeight() {
		return totalWeight_;
	}
	
	/**
	 * These values must agree with the stored edges, because the pool count is derived from
	 * totalEdgeNum_.
	 */
	public void setTotalEdgeNum(int totalEdgeNum) {
		totalEdgeNum_ = totalEdgeNum;
	}
	
	public void setTotalWeight(double totalWeight) {
		totalWeight_ = totalWeight;
	}
	
	/**
	 * Check if edges are overflowed into db: the in-memory edges are full or
	 * edges of this vertex are already in the edge pool
	 */
	private boolean overflowed() {
		// The second test keeps new edges going to the pool while any pool edge remains, even
		// after removals bring memory below the limit.
		return inMemEdges_.size() >= maxInMemEdgeNum_ || getOverflowedEdgeNum() > 0;
	}
	
	/**
	 * Get list of edges in memory
	 */
	public EdgeList getInMemEdges() {
		return inMemEdges_;
	}
	
	public static int getMaxInMemEdgeNum() {
		return maxInMemEdgeNum_;
	}
	
	public static void setMaxInMemEdgeNum(int maxInMemEdgeNum) {
		maxInMemEdgeNum_ = maxInMemEdgeNum;
	}
}

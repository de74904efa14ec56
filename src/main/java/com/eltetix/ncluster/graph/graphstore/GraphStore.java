package com.eltetix.ncluster.graph.graphstore;

import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.Comparator;

/**
 * Graph store provider interface
 */
public interface GraphStore {

	/**
	 * Open graph store
	 * @param columnTypes column types
	 */
	public void open(ImmutableList<SqlType> columnTypes);

	/**
	 * Close graph store
	 */
	public void close();
	
	/**
	 * Create a new vertex state for the given partition definition.
	 */
	public GraphVertexState newVertexState(PartitionDefinition partitionDefinition);

	/**
	 * Create an iterator for vertex states 
	 * @param state
	 * @param vertexKeyRow the seek key that needed when the GraphVertexState are organized in 
	 * 	key-value database, which depends on how the vertexKeyRow is compared.  The vertexKeyRow 
	 * 	can be null to set to beginning of database.  The type of vertexKeyRow is RowView 
	 * 	instead of GraphVertexState, so that a key representation can be used in 
	 * 	comparison (without edges, rows and adjacent pointer, etc).
	 * @return created VertexStateIterator 
	 */
	public VertexStateIterator getVertexStatesIterator(GraphVertexState.State state, RowView vertexKeyRow);
	
	/**
	 * Get the Comparator used to compare vertexKeyRow when creating iterator.
	 * @return the Comparator to compare vertexKeyRow
	 */
	public Comparator<RowView> getVertexKeyRowViewComparator();
	
	/**
	 * Get count on the vertex state
	 */
	public long getVertexStateCount(GraphVertexState.State state);
}

/*
 * Pairs a vertex with its incident edges, which stay null until setIncidentEdges is called. The
 * count and weight getters report zero while no edges are attached and otherwise forward to the
 * incident edges.
 */
package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Vertex;

public class InternalVertex {

	private Vertex vertex_;
	private IncidentEdges incidentEdges_;
	
	InternalVertex(Vertex vertex) {
		vertex_ = vertex;
		incidentEdges_ = null; 
	}
	
	public Vertex getVertex() {
		return vertex_;
	}
	
	public int getEdgeCount() {
		if (null == incidentEdges_) {
			return 0;
		}
		else {
			return incidentEdges_.getTotalEdgeNum();
		}
	}
	
	/**
	 * Counts edges that are neither held in memory nor buffered during an open iteration, as
	 * computed by the incident edges.
	 */
	public int getOverflowedEdgeCount() {
		if (null == incidentEdges_) {
			return 0;
		}
		else {
			return incidentEdges_.getOverflowedEdgeNum();
		}
	}
	
	public double getTotalWeight() {
		if (null == incidentEdges_) {
			return 0;
		}
		else {
			return incidentEdges_.getTotalWeight();
		}
	}
	
	public IncidentEdges getIncidentEdges() {
		return incidentEdges_;
	}
	
	public void setIncidentEdges(IncidentEdges incidentEdges) {
		incidentEdges_ = incidentEdges;
	}
}

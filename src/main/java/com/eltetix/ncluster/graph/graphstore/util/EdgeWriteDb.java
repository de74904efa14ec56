/*
 * Buffers edges in a temporary on-disk key-value db keyed by edge id, using a long comparator and
 * an order-preserving long serializer. open creates a "graphStore" directory beside the temporary
 * directory if needed, then a randomly named db inside it. The options are built once in the
 * constructor and reused on every open. clear, addEdge and getEdgeIterator use writeDb_ directly,
 * so open must be called before them.
 */
package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.data.TemporaryStorage;
import com.eltetix.ncluster.util.dbc.SortedMapDb;
import com.eltetix.ncluster.util.swigkvstore.Db;
import com.eltetix.ncluster.util.swigkvstore.Options;

import java.io.File;
import java.util.Random;

public class EdgeWriteDb
{
	private SerializerComparatorProvider serComProvider_;

	private Options<Long, Edge> writeDbOptions_;
	private Db<Long, Edge> writeDb_;
	private int writeDbMemLimit_;
	private Random random_;
	private boolean isOpened_;
	
	public EdgeWriteDb(SerializerComparatorProvider serComProvider, int memLimit) {
		assert(null != serComProvider);
		assert(memLimit > 0);
		serComProvider_ = serComProvider;
		writeDb_ = null;
		// Seeded from nanoTime so separate instances draw different db names.
		random_ = new Random(System.nanoTime());
		isOpened_ = false;
		writeDbOptions_ = new Options<Long, Edge>(
				null, null, 
			    serComProvider_.newLongComparator(), null,
			    serComProvider_.newOrderPreserveLongSerializer(), 
			    serComProvider_.newEdgeSerializer(), 
			    true,
			    serComProvider.newGraphObjectSizeEstimator());
		writeDbOptions_.setMaxMemLimit(Long.MAX_VALUE); // maxMemLimit_
		writeDbOptions_.setMinMemLimit(0L); // minMemLimit_
		writeDbOptions_.setMemLimit(memLimit); // memLimit_

	}
	
	public void open() {
		// Calling open while already open does nothing. After close, open creates a fresh db under
		// a new random name.
		if (!isOpened_) {
			String path = TemporaryStorage.getTemporaryDirectory().getParentFile()
				.getAbsolutePath() + File.separator + "graphStore";
			File graphStoreDir = new File(path);
			// An existing directory is reused; an existing file with that name is an error.
			if (graphStoreDir.exists()) {
				if (!graphStoreDir.isDirectory()) {
					throw new RuntimeException("Failed to create working directory for graph store" 
							+ graphStoreDir.getAbsolutePath());
				}
			}
			else {
				if (!graphStoreDir.mkdir()){
					throw new RuntimeException("Failed to create working directory for graph store" 
							+ graphStoreDir.getAbsolutePath());			
				}
			}
			// The random suffix keeps the dbs of different instances apart inside the shared
			// directory.
			String name = "incident_edges_writedb_" + Long.toString(Math.abs(random_.nextLong()));
			String dbPath = path+File.separator+name;
			writeDb_ = new Db<Long, Edge>(writeDbOptions_, dbPath);
			writeDb_.open();
			isOpened_ = true;
		}
	}
	
	public void close() {
		// Only an open db is closed, so repeated calls do nothing.
		if (isOpened_) {
			writeDb_.close();
			isOpened_ = false;
		}
	}
	
	public void clear() {
		writeDb_.clear();		
	}
	
	public boolean isOpen() {
		return isOpened_;
	}
	
	/**
	 * The id comes from the provider, and a duplicate id throws before anything is written.
	 */
	public void addEdge(Edge edge) {
		Long edgeId = serComProvider_.getEdgeId(edge);
		if (writeDb_.containsKey(edgeId)) {
			throw new IllegalUsageException("Cannot add duplicate edge with the same edge id.");
		}
		writeDb_.put(edgeId, edge);
	}
	
	public SortedMapDb.DbIterator<Long, Edge> getEdgeIterator() {
		return writeDb_.iterator();
	}
}

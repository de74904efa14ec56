/*
 * Keeps graph-store vertices and edges in on-disk sorted key-value databases and divides a
 * process-wide memory budget among them. There is one Db per vertex state, created on first
 * request, and one edge Db keyed by source vertex key, target vertex key and edge id. open
 * registers the provider as a share with the static MemInfo before any pool is handed out, and
 * close destroys the Dbs and gives the share back. Pool operations call incOpCnt, which every
 * memCheckFrequency operations asks MemInfo for this provider's share and spreads it over the open
 * pools in resizeMem. MemInfo's static state is shared by every provider in the JVM: configured
 * limits, the open-provider count, summed usage and a heap-driven real limit.
 */
package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.graphstore.GraphVertexState;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.TemporaryStorage;
import com.eltetix.ncluster.util.Validate;
import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.Serializer;
import com.eltetix.ncluster.util.dbc.SortedMapDb;
import com.eltetix.ncluster.util.swigkvstore.Db;
import com.eltetix.ncluster.util.swigkvstore.Db.Logger;
import com.eltetix.ncluster.util.swigkvstore.ObjectSizeEstimator;
import com.eltetix.ncluster.util.swigkvstore.Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Random;

/**
 * Serves as pool provider and as MemManager for all its pools together: each memory query sums the
 * open pools, and resizeMem splits a limit among them.
 */
public class KeyValuePoolProviderKvstoreImpl implements KeyValuePoolProvider<RowView, InternalVertex, Edge, Integer>, MemManager {

	/**
	 * Source of comparators, serializers and size estimators for every Db this provider creates.
	 */
	private SerializerComparatorProvider serComProvider_;
	/**
	 * Indexed by vertex-state ordinal; a slot stays null until getVertexPool first asks for that
	 * state, and the memory sums skip null slots.
	 */
	private UnderlyingPoolImpl<RowView, InternalVertex>[] vertexPools_;
	private int totalVertexPools_;
	/**
	 * Created on the first getEdgePool call after open; null until then, and the memory sums skip
	 * it while it is null.
	 */
	private UnderlyingPrimaryPool edgesPool_;
	private boolean isOpen_;
	/**
	 * Supplies random suffixes for Db names so providers that share the graphStore directory are
	 * unlikely to pick the same name.
	 */
	private Random random_ = new Random(System.nanoTime());
	private long opCnt_; // for the purpose of dynamic resize, disregard datatype overflow
	/**
	 * The limit that getVertexPool passes to resizeMem. It is set in open and raised by resizeMem
	 * only when a requested size falls below the sum of pool minimums.
	 */
	private long memLimit_;

	public KeyValuePoolProviderKvstoreImpl() {
		vertexPools_ = null;
		edgesPool_ = null;
		isOpen_ = false;
	}

	/**
	 * Only applies a log level string to the shared MemInfo logger. The property-file
	 * configuration has already been loaded by MemInfo's static initializer.
	 */
	public static void init(String gsLogLevel) {
		MemInfo.init(gsLogLevel);
	}

	public boolean isOpen() {
		return isOpen_;
	}

	/**
	 * Order matters here: incShareCnt runs before getMemPerShare so that the share count already
	 * includes this provider. No pool exists yet, so both usage sums are 0. With proportion factor
	 * 0, two open providers and 1000M available, the first limit is 500M. The setLogLevel and
	 * resizeMem calls then find no pools to update; resizeMem still reports usage to MemInfo.
	 */
	public void open(SerializerComparatorProvider serComProvider) {

		if (isOpen()) {
			throw new IllegalUsageException("Underlying container provider is already open");
		}

		if (null == serComProvider) {
			throw new IllegalArgumentException("Input parameter can't be null");
		}

		serComProvider_ = serComProvider;
		totalVertexPools_ = GraphVertexState.State.values().length;
		// The array length equals the number of vertex states, so every valid state ordinal has a
		// slot.
		vertexPools_ = new UnderlyingPoolImpl[totalVertexPools_];
		edgesPool_ = null;
		isOpen_ = true;
		opCnt_ = 0;
		MemInfo.incShareCnt();
		memLimit_ = MemInfo.getMemPerShare(getLastMemUsage(), getExpMemUsage());
		setLogLevel(MemInfo.getLogLevel());
		resizeMem(memLimit_);
	}

	/**
	 * Calling close on a closed provider does nothing, which keeps decShareCnt from running twice
	 * for one open.
	 */
	public void close() {
		if (!isOpen()) {
			return;
		}

		if (null != edgesPool_) {
			edgesPool_.close();
		}

		// clean vertex pools
		for (int i = 0; i < totalVertexPools_; i++) {
			UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
			if (null != vertexPool) {
				vertexPool.close();
				vertexPools_[i] = null;
			}
		}
		isOpen_ = false;
		opCnt_ = 0;
		MemInfo.decShareCnt();
	}

	/**
	 * state must be a GraphVertexState.State ordinal; it indexes vertexPools_ and names the Db.
	 * The ACTIVATED pool starts with the configured threshold and every other state with the 20M
	 * floor. resizeMem runs on every call, not only on creation, so the split between pools is
	 * refreshed each time a pool is fetched.
	 */
	public KeyValuePoolProvider.UnderlyingPool<RowView, InternalVertex> getVertexPool(Integer state) {

		if (!isOpen()) {
			throw new IllegalUsageException("Underlying container provider is not open");
		}

		UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[state];
		if (null == vertexPool) {
			vertexPool = new UnderlyingPoolImpl<RowView, InternalVertex>(serComProvider_.newVertexKeyComparator(),
					serComProvider_.newSerializedVertexKeyComparator(), serComProvider_.newVertexKeySerializer(),
					serComProvider_.newInternalVertexSerializer(), serComProvider_.isSingleKey(),
					serComProvider_.newGraphObjectSizeEstimator(), MemInfo.getGsInitMemThresholdForVertexPool(state));
			vertexPool.open(
					GraphVertexState.State.values()[state].toString().toLowerCase() + "Vertex_"
					+ Long.toString(Math.abs(random_.nextLong())));
			vertexPools_[state] = vertexPool;
			vertexPool.setLogLevel(MemInfo.getLogLevel());
		}
		resizeMem(memLimit_);
		return vertexPool;
	}

	/**
	 * Every call returns the same SecondPoolImpl object, rebound to srcInternalVertex, so an edge
	 * pool fetched earlier now refers to the new vertex. Unlike getVertexPool, this does not
	 * resize; a new edge Db gets its share at the next periodic check or the next getVertexPool
	 * call.
	 */
	public KeyValuePoolProvider.UnderlyingDupPool<RowView, Edge> getEdgePool(InternalVertex srcInternalVertex) {

		if (!isOpen()) {
			throw new IllegalUsageException("Underlying container provider is not open");
		}

		if (edgesPool_ == null) {
			edgesPool_ = new UnderlyingPrimaryPool(serComProvider_);
			edgesPool_.open();
			edgesPool_.setLogLevel(MemInfo.getLogLevel());
		}
		return edgesPool_.getSecond(srcInternalVertex);
	}

	/**
	 * Wraps one Db. It is an inner class so that each counted operation reaches the enclosing
	 * provider's incOpCnt. Each iterator kind uses one reused wrapper, so a new getIterator or
	 * getIteratorFrom call reinitialises the object handed out before, and only one iterator of
	 * each kind should be in use at a time.
	 */
	class UnderlyingPoolImpl<K, V> implements UnderlyingPool<K, V>, MemManager {

		protected Db<K, V> pool_;
		protected DbComparator<K> keyComparator_;
		protected DbComparator<byte[]> sKeyComparator_;
		protected Serializer<K> keySerializer_;
		protected Serializer<V> valueSerializer_;
		protected boolean useByteWiseComparatorForSerializedKey_;
		protected ObjectSizeEstimator objSizeEstimator_;
        /**
         * Reused by every getIterator call on this pool.
         */
        private UnderlyingPoolIteratorWrapper workingIteratorWrapper_;
        /**
         * Reused by every getIteratorFrom call on this pool.
         */
        private UnderlyingPoolFromIteratorWrapper workingFromIteratorWrapper_;
        /**
         * Becomes the Db's minimum memory limit in open. It is the same floor that resizeMem
         * assigns to this pool.
         */
        private long initialMemLimit_;

		UnderlyingPoolImpl(DbComparator<K> keyComparator, DbComparator<byte[]> sKeyComparator, Serializer<K> keySerializer,
				Serializer<V> valueSerializer,
				boolean useByteWiseComparatorForSerializedKey,
				ObjectSizeEstimator objSizeEstimator,
				long initialMemLimit) {
			this.pool_ = null;
			this.keyComparator_ = keyComparator;
			this.sKeyComparator_ = sKeyComparator;
			this.keySerializer_ = keySerializer;
			this.valueSerializer_ = valueSerializer;
			this.useByteWiseComparatorForSerializedKey_ = useByteWiseComparatorForSerializedKey;
			this.objSizeEstimator_ = objSizeEstimator;
			this.workingIteratorWrapper_ = new UnderlyingPoolIteratorWrapper();
			this.workingFromIteratorWrapper_ = new UnderlyingPoolFromIteratorWrapper();
			this.initialMemLimit_ = initialMemLimit;
		}

		/**
		 * The graphStore directory sits next to the temporary directory, inside that directory's
		 * parent. mkdir creates only the last level, so the parent must already exist. A regular
		 * file with that name, or a failed mkdir, raises a RuntimeException. Each Db then gets its
		 * own subpath named by the caller.
		 */
		protected void open(String name) {
			String path = TemporaryStorage.getTemporaryDirectory().getParentFile().getAbsolutePath() + File.separator + "graphStore";
			File graphStoreDir = new File(path);
			if (graphStoreDir.exists()) {
				if (!graphStoreDir.isDirectory()) {
					throw new RuntimeException("Failed to create working directory for graph store" + graphStoreDir.getAbsolutePath());
				}
			} else if (!graphStoreDir.mkdir()) {
				throw new RuntimeException("Failed to create working directory for graph store" + graphStoreDir.getAbsolutePath());
			}
			String dbPath =  path + File.separator + name;
			Options<K, V> options = new Options(null, null, keyComparator_,
					sKeyComparator_, keySerializer_, valueSerializer_, useByteWiseComparatorForSerializedKey_, objSizeEstimator_);
			// set maxMemLimit to Long.MAX_VALUE so that a db instance will never reject memory resize request (set to memLimit_).
			options.setMaxMemLimit(Long.MAX_VALUE);
			// The floor given to the Db matches the value resizeMem uses as this pool's minimum.
			options.setMinMemLimit(initialMemLimit_);
			pool_ = new Db(options, dbPath);
			pool_.open();
		}

		/**
		 * The asserts only run when assertions are enabled. incOpCnt comes after the Db call, so a
		 * periodic resize can happen right after any put, get or remove.
		 */
		public void put(K key, V value) {
			assert (null != key);
			assert (null != value);
			assert (null != pool_);
			pool_.put(key, value);
			incOpCnt();
		}

		/**
		 * Whatever the Db returns is passed through; UnderlyingPrimaryPool treats a non-null
		 * result as "key present".
		 */
		public V get(K key) {
			assert (null != key);
			assert (null != pool_);
			V value = pool_.get(key);
			incOpCnt();
			return value;
		}

		public void remove(K key) {
			assert (null != key);
			assert (null != pool_);
			pool_.remove(key);
			incOpCnt();
		}

		/**
		 * A null key means the iterator seeks to the first entry and runs over the whole Db.
		 */
		public UnderlyingPoolIterator<K, V> getIterator() {
			return getIterator(null);
		}

        /**
         * Iterates entries equal to one key, or every entry when the key is null. A caller loops
         * on advanceToNext and reads key and value only after it returns true.
         */
        class UnderlyingPoolIteratorWrapper implements UnderlyingPoolIterator<K, V> {
            SortedMapDb.DbIterator<K, V> iter_;
            boolean isSeeked_;
            K key_;

            UnderlyingPoolIteratorWrapper init(SortedMapDb.DbIterator<K, V> iter, K key) {
                assert(null != iter);
                iter_ = iter;
                key_ = key;
                isSeeked_ = false;
                return this;
            }

            /**
             * The first call positions the cursor and later calls step it, so the first result
             * already refers to an entry. With a key, the result is true only while the current
             * key compares equal. For example, if the cursor meets entries B, B, C while key_ is
             * B, the calls return true, true, false.
             */
            public boolean advanceToNext() {
                if (isSeeked_) {
                    iter_.next();
                } else {
                    if (null == key_) {
                        iter_.seekToFirst();
                    } else {
                        iter_.seek(key_);
                    }
                    isSeeked_ = true;
                }

                if (iter_.valid()) {
                    if (null != key_) {
                        return (0 == keyComparator_.compare(key_, iter_.key()));
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            }

            public K key() {
                return iter_.key();
            }

            /**
             * A value read counts as an operation, but key() does not.
             */
            public V value() {
                V value = iter_.value();
                incOpCnt();
                return value;
            }

            /**
             * Calling close twice is harmless because iter_ is nulled. A close counts as an
             * operation.
             */
            public void close() {
                if (null == iter_) {
                    return;
                }

                iter_.close();
                iter_ = null;
                key_ = null;
                incOpCnt();
            }
        }

		/**
		 * A new DbIterator is opened on every call and handed to the single reused wrapper.
		 */
		public UnderlyingPoolIterator<K, V> getIterator(K key) {
			assert (null != pool_);
			SortedMapDb.DbIterator<K, V> iter = pool_.iterator();
            return workingIteratorWrapper_.init(iter, key);
		}

		/**
		 * Range scan: it starts at fromKey, or at the first entry when fromKey is null, and has no
		 * upper bound. The caller decides when to stop, as SecondIterator does.
		 */
		class UnderlyingPoolFromIteratorWrapper implements UnderlyingPoolIterator<K, V> {
		    SortedMapDb.DbIterator<K, V> iter_;
	        boolean isSeeked_;
	        K fromKey_;

	        UnderlyingPoolFromIteratorWrapper init(SortedMapDb.DbIterator<K, V> iter, K fromKey) {
	            assert(null != iter);
                iter_ = iter;
                fromKey_ = fromKey;
                isSeeked_ = false;
                return this;
	        }

            /**
             * Seeks on the first call and steps afterwards, returning true until the Db runs out
             * of entries.
             */
            public boolean advanceToNext() {
                if (isSeeked_) {
                    iter_.next();
                } else {
                    if (null == fromKey_) {
                        iter_.seekToFirst();
                    } else {
                        iter_.seek(fromKey_);
                    }
                    isSeeked_ = true;
                }
                return iter_.valid();
            }

            public K key() {
                return iter_.key();
            }

            public V value() {
                V value = iter_.value();
                incOpCnt();
                return value;
            }

            public void close() {
                if (null == iter_) {
                    return;
                }

                iter_.close();
                iter_ = null;
                fromKey_ = null;
                incOpCnt();
            }
		}

		public UnderlyingPoolIterator<K, V> getIteratorFrom(K fromKey) {
			assert (null != pool_);
			SortedMapDb.DbIterator<K, V> iter = pool_.iterator();
			return workingFromIteratorWrapper_.init(iter, fromKey);
		}

		/**
		 * Only SecondPoolImpl can answer size, because it reads the edge count from its vertex.
		 */
		public int size() {
			throw new UnsupportedOperationException("Do not support size() on general underlying pools");
		}

		/**
		 * Returns at once when the pool was never opened or is already closed. Otherwise the Db is
		 * closed and then destroyed, so its storage does not outlive the pool.
		 */
		public void close() {
			if (null == pool_) {
				return;
			}
			keyComparator_ = null;
			sKeyComparator_ = null;
			keySerializer_ = null;
			valueSerializer_ = null;
			pool_.close();
			pool_.destroy();
			pool_ = null;
		}

		/**
		 * The memory methods below delegate to the Db, so they need pool_ to be non-null, i.e. the
		 * pool must be between open and close.
		 */
		public long getExpMemUsage() {
			return pool_.getExpMemUsage();
		}

		public void resizeMem(long newSize) {
			pool_.resizeMem(newSize);
		}

		public long getCurrentMemUsage() {
			return pool_.getCurrentMemUsage();
		}

		public long getLastMemUsage() {
			return pool_.getLastMemUsage();
		}

		public long getMemRequest() {
			return pool_.getMemRequest();
		}

		public long getLastExpMemUsage() {
			return pool_.getLastExpMemUsage();
		}

		public void setLogLevel(int logLevel) {
			pool_.setLogLevel(logLevel);
		}
	}

	/**
	 * A view of the shared edge Db restricted to one source vertex: each key starts with that
	 * vertex's key, and the edge id takes the place of dupId. Lookups by target key alone are
	 * rejected because several edges may share a target.
	 */
	class SecondPoolImpl implements UnderlyingDupPool<RowView, Edge> {

		private UnderlyingPrimaryPool primaryPool_;
		private InternalVertex internalVertex_;
		private RowView firstKey_;
		private DbComparator<RowView> vertexKeyComparator_;
		private SecondIterator workingSecondIter_;

		/**
		 * The comparator compares single vertex keys, not key arrays; SecondIterator uses it to
		 * check key components.
		 */
		SecondPoolImpl(UnderlyingPrimaryPool primaryPoolImpl, DbComparator<RowView> vertexKeyComparator) {
			this.primaryPool_ = primaryPoolImpl;
			this.vertexKeyComparator_ = vertexKeyComparator;
			internalVertex_ = null;
			firstKey_ = null;
			workingSecondIter_ = new SecondIterator();
		}

		/**
		 * Rebinds this shared view to another source vertex; firstKey_ becomes the prefix of every
		 * key it builds.
		 */
		private SecondPoolImpl init(InternalVertex internalVertex) {
			internalVertex_ = internalVertex;
			firstKey_ = internalVertex_.getVertex().getVertexKey();
			return this;
		}

		/**
		 * Only drops the binding to the vertex. The edge Db stays open because it belongs to
		 * UnderlyingPrimaryPool.
		 */
		public void close() {
			if (null == internalVertex_) {
				return;
			}
			firstKey_ = null;
			internalVertex_ = null;
		}

		public Edge get(RowView tgtKey) {
			throw new UnsupportedOperationException("Do not support get(key) on edges");
		}

		public void remove(RowView tgtKey) {
			throw new UnsupportedOperationException("Do not support remove(key) on edges");
		}

		/**
		 * The key triple uses the edge id taken from the edge itself, so the same target can hold
		 * several edges. A second put with the same id is rejected by UnderlyingPrimaryPool.put.
		 */
		public void put(RowView tgtKey, Edge value) {
			assert (null != firstKey_);
			assert (null != tgtKey);
			assert (null != value);
			Validate.nonNull(primaryPool_);
			Object[] keys = new Object[] {firstKey_, tgtKey, serComProvider_.getEdgeId(value) };
			primaryPool_.put(keys, value);
		}

		public Edge get(RowView tgtKey, long dupId) {
			assert (null != firstKey_);
			assert (null != tgtKey);
			Validate.nonNull(primaryPool_);
			Object[] keys = new Object[] {firstKey_, tgtKey, dupId };
			return primaryPool_.get(keys);
		}

		/**
		 * Returns true only if an edge was stored under this source, target and edge id.
		 */
		public boolean remove(RowView tgtKey, long dupId) {
			assert (null != firstKey_);
			assert (null != tgtKey);
			Validate.nonNull(primaryPool_);
			Object[] keys = new Object[] {firstKey_, tgtKey, dupId };
			return primaryPool_.remove(keys);
		}

		public UnderlyingPoolIterator<RowView, Edge> getIterator() {
			return getIterator(null);
		}

		/**
		 * Scanning starts at {source, target, null}, or at {source, null, null} when there is no
		 * target. A second call while the previous iterator is still open throws, so callers must
		 * close each iterator first. The vertex's overflowed edge count goes to the iterator as a
		 * stop bound.
		 */
		public UnderlyingPoolIterator<RowView, Edge> getIterator(RowView tgtKey) {
			assert (null != firstKey_);
			Validate.nonNull(primaryPool_);
			if (!workingSecondIter_.isClosed()) {
				throw new IllegalUsageException("Only one edge iterator can be open at a time");
			}
			Object[] keys = new Object[] {firstKey_, tgtKey, null };
			UnderlyingPoolIterator<Object[], Edge> iter = primaryPool_.getIteratorFrom(keys);
			return this.workingSecondIter_.init(iter, tgtKey, internalVertex_.getOverflowedEdgeCount(),
					vertexKeyComparator_);
		}

		/**
		 * The count comes from the InternalVertex, not from counting Db entries.
		 */
		public int size() {
			return internalVertex_.getOverflowedEdgeCount();
		}

		/**
		 * Translates the edge Db's unbounded range scan into a scan of one vertex's edges.
		 */
		class SecondIterator implements UnderlyingPoolIterator<RowView, Edge> {

			private UnderlyingPoolIterator<Object[], Edge> primaryIter_;
			private DbComparator<RowView> vertexKeyComparator_;
			private RowView tgtKey_;
			private int edgeCount_;
			private int iteratedEdgeCount_;

			SecondIterator init(UnderlyingPoolIterator<Object[], Edge> primaryIter, RowView tgtKey, int edgeCount,
					DbComparator<RowView> vertexKeyComparator) {
				assert (null != primaryIter);
				assert (null != vertexKeyComparator);
				this.primaryIter_ = primaryIter;
				this.edgeCount_ = edgeCount;
				this.tgtKey_ = tgtKey;
				this.vertexKeyComparator_ = vertexKeyComparator;
				this.iteratedEdgeCount_ = 0;
				return this;
			}

			/**
			 * With no target key, the scan stops after edgeCount_ entries, because the underlying
			 * scan would otherwise run on into later vertices' edges. With edgeCount_ 3, three
			 * calls return true and the fourth returns false without touching the Db. With a
			 * target key, the result is true only while both the source and target components
			 * match. An edgeCount_ of 0 ends the scan at once in either case.
			 */
			public boolean advanceToNext() {
				checkIterClose();
				if (iteratedEdgeCount_ == edgeCount_) {
					return false;
				}
				if (primaryIter_.advanceToNext()) {
					if (null == tgtKey_) {
						iteratedEdgeCount_++;
						return true;
					}
					Object[] keys = primaryIter_.key();
					RowView key0 = (RowView) keys[0];
					RowView key1 = (RowView) keys[1];
					assert (null != key0);
					return (0 == vertexKeyComparator_.compare(key0, firstKey_) && 0 == vertexKeyComparator_.compare(key1,
							tgtKey_));
				} else {
					return false;
				}
			}

			/**
			 * Returns the target-vertex component of the composite key.
			 */
			public RowView key() {
				checkIterClose();
				Object[] keys = primaryIter_.key();
				return (RowView) keys[1];
			}

			public Edge value() {
				checkIterClose();
				return primaryIter_.value();
			}

			/**
			 * Closing the primary iterator here is what lets the owning SecondPoolImpl hand out a
			 * new iterator, since isClosed becomes true.
			 */
			public void close() {
				if (null == primaryIter_) {
					return;
				}
				primaryIter_.close();
				primaryIter_ = null;
				vertexKeyComparator_ = null;
				tgtKey_ = null;
			}

			/**
			 * Guards key, value and advanceToNext against use after close.
			 */
			private void checkIterClose() {
				if (null == primaryIter_) {
					throw new IllegalUsageException("Can not access closed PrimaryPool iterator.");
				}
			}

			public boolean isClosed() {
				return null == primaryIter_;
			}
		}
	}

	/**
	 * Owns the single edge Db, whose keys are Object[] triples. It hands out views of that Db
	 * through one reused SecondPoolImpl.
	 */
	class UnderlyingPrimaryPool implements MemManager {

		private final UnderlyingPoolImpl<Object[], Edge> pool_;
		private final DbComparator<RowView> keyComparator_;
		private SecondPoolImpl workingSecondPoolImpl_;

		/**
		 * keyComparator_ orders single vertex keys for component checks, while the Db itself is
		 * built with the array comparator and serializer.
		 */
		UnderlyingPrimaryPool(SerializerComparatorProvider serComProvider) {
			this.keyComparator_ = serComProvider.newVertexKeyComparator();
			this.pool_ = new UnderlyingPoolImpl<Object[], Edge>(serComProvider.newVertexKeyArrayComparator(),
					serComProvider.newSerializedVertexKeyArrayComparator(),
					serComProvider.newVertexKeyArraySerializer(),
					serComProvider.newEdgeSerializer(),
					serComProvider.isSingleKey(), serComProvider.newGraphObjectSizeEstimator(), MemInfo.getGsInitMemThresholdForEdgesPool());
			this.workingSecondPoolImpl_ = new SecondPoolImpl(this, keyComparator_);
		}

		protected void open() {
			pool_.open("edge_" + Long.toString(Math.abs(random_.nextLong())));
		}

		public void close() {
			pool_.close();
		}

		// rejects a second edge with the same key and edge id
		public void put(Object[] key, Edge value) {
			assert (null != key);
			assert (null != value);
			// The lookup goes through the counting pool, so a successful put adds two to the
			// operation count.
			Edge v = pool_.get(key);
			if (v != null) {
				throw new IllegalUsageException("Cannot add duplicate edge with the same edge id.");
			}
			pool_.put(key, value);
		}

		public Edge get(Object[] key) {
			assert (null != key);
			return pool_.get(key);
		}

		public boolean remove(Object[] key) {
			assert (null != key);
			// Checks before removing so the result can report whether the edge existed. This costs
			// two counted operations when it did and one when it did not.
			Edge v = pool_.get(key);
			if (null != v) {
				pool_.remove(key);
				return true;
			}
			return false;
		}

		/**
		 * Returns the shared view rebound to internalVertex, replacing any earlier binding.
		 */
		public UnderlyingDupPool<RowView, Edge> getSecond(InternalVertex internalVertex) {
			return workingSecondPoolImpl_.init(internalVertex);
		}

		public UnderlyingPoolIterator<Object[], Edge> getIteratorFrom(Object[] fromKeys) {
			return pool_.getIteratorFrom(fromKeys);
		}

		public long getExpMemUsage() {
			return pool_.getExpMemUsage();
		}

		public void resizeMem(long newSize) {
			pool_.resizeMem(newSize);
		}

		public long getCurrentMemUsage() {
			return pool_.getCurrentMemUsage();
		}

		public long getLastMemUsage() {
			return pool_.getLastMemUsage();
		}

		public long getMemRequest() {
			return pool_.getMemRequest();
		}

		public long getLastExpMemUsage() {
			return pool_.getLastExpMemUsage();
		}

		public void setLogLevel(int logLevel) {
			pool_.setLogLevel(logLevel);
		}
	}

	/**
	 * With the default frequency of 1024, a resize happens on the 1024th, 2048th, and so on
	 * operation. The previously reported and the current expected usage are both passed, so
	 * MemInfo can fold this provider's change into the global expected total when it computes the
	 * share.
	 */
	void incOpCnt() {
		opCnt_++;
		if ( (opCnt_ % MemInfo.getMemCheckFrequency()) == 0) {
			resizeMem(MemInfo.getMemPerShare(getLastExpMemUsage(), getExpMemUsage()));
		}
	}

	/**
	 * The memory sums skip pools that are not created yet. With no pools they return 0, as open
	 * relies on.
	 */
	public long getExpMemUsage() {
		long mem = 0;
		for (int i = 0; i < totalVertexPools_; i++) {
			UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
			if (null != vertexPool) {
				mem += vertexPool.getExpMemUsage();
			}
		}
		if (null != edgesPool_) {
			mem += edgesPool_.getExpMemUsage();
		}
		return mem;
	}

	public long getLastMemUsage() {
		long mem = 0;
		for (int i = 0; i < totalVertexPools_; i++) {
			UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
			if (null != vertexPool) {
				mem += vertexPool.getLastMemUsage();
			}
		}
		if (null != edgesPool_) {
			mem += edgesPool_.getLastMemUsage();
		}
		return mem;
	}

	public long getCurrentMemUsage() {
		long mem = 0;
		for (int i = 0; i < totalVertexPools_; i++) {
			UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
			if (null != vertexPool) {
				mem += vertexPool.getCurrentMemUsage();
			}
		}
		if (null != edgesPool_) {
			mem += edgesPool_.getCurrentMemUsage();
		}
		return mem;
	}

	public long getLastExpMemUsage() {
		long mem = 0;
		for (int i = 0; i < totalVertexPools_; i++) {
			UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
			if (null != vertexPool) {
				mem += vertexPool.getLastExpMemUsage();
			}
		}
		if (null != edgesPool_) {
			mem += edgesPool_.getLastExpMemUsage();
		}
		return mem;
	}

	public long getMemRequest() {
		long mem = 0;
		for (int i = 0; i < totalVertexPools_; i++) {
			UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
			if (null != vertexPool) {
				mem += vertexPool.getMemRequest();
			}
		}
		if (null != edgesPool_) {
			mem += edgesPool_.getMemRequest();
		}
		return mem;
	}

	/**
	 * Only pools that already exist get the level; pools created later set it themselves from
	 * MemInfo.getLogLevel().
	 */
	public void setLogLevel(int logLevel) {
		for (int i = 0; i < totalVertexPools_; i++) {
			UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
			if (null != vertexPool) {
				vertexPool.setLogLevel(logLevel);
			}
		}
		if (null != edgesPool_) {
			edgesPool_.setLogLevel(logLevel);
		}
	}

	/**
	 * Reports the usage numbers to MemInfo first, then splits newSize in one of three ways: every
	 * pool at its minimum, minimums plus shares of the rest, or shares proportional to expected
	 * use. Every existing pool is resized on each call.
	 */
	public void resizeMem(long newSize) {
		assert (newSize >= 0);

		MemInfo.changeTotalMemUsage(getLastMemUsage(), getCurrentMemUsage(),
		        getExpMemUsage(), getLastExpMemUsage());

		assert (newSize >= 0);
		// Each pool's minimum is its initial threshold: the configured value for the ACTIVATED
		// vertex pool and the edge pool, and 20M for other vertex states.
		long totalMinPoolMemSize = 0;
		long minEdgePoolMemSize = MemInfo.getGsInitMemThresholdForEdgesPool();
		for (int i = 0; i < totalVertexPools_; i++) {
			long minVertexPoolMemSize;
			if (vertexPools_[i] != null) {
				minVertexPoolMemSize = MemInfo.getGsInitMemThresholdForVertexPool(i);
				totalMinPoolMemSize += minVertexPoolMemSize;
			}
		}
		if (null != edgesPool_) {
			totalMinPoolMemSize += minEdgePoolMemSize;
		}
		// When newSize does not cover the minimums, every pool gets exactly its minimum. memLimit_
		// is raised to their sum, and it changes only in this branch. For example, with minimums
		// of 100M, 20M and 100M, a newSize of 200M gives memLimit_ 220M. A 0 from getMemPerShare
		// always lands here.
		if (newSize <= totalMinPoolMemSize) {
			memLimit_ = totalMinPoolMemSize;
			for (int i = 0; i < totalVertexPools_; i++) {
				UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
				if (null != vertexPool) {
					long minVertexPoolMemSize = MemInfo.getGsInitMemThresholdForVertexPool(i);
					vertexPool.resizeMem(minVertexPoolMemSize);
				}
			}
			if (null != edgesPool_) {
				edgesPool_.resizeMem(minEdgePoolMemSize);
			}
			return;
		}

		// testTotalMemUsage1 adds each pool's expected use, raised to its minimum;
		// testTotalMemUsage2 adds only the part above each minimum. So testTotalMemUsage1 equals
		// totalMinPoolMemSize plus testTotalMemUsage2.
		long testTotalMemUsage1 = 0, testTotalMemUsage2 = 0, poolExpMemUsage = 0;
		// update testTotalMemUsage1 and testTotalMemUsage2
		for (int i = 0; i < totalVertexPools_; i++) {
			UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
			if (null != vertexPool) {
				long minVertexPoolMemSize = MemInfo.getGsInitMemThresholdForVertexPool(i);
				poolExpMemUsage = vertexPool.getExpMemUsage();
				testTotalMemUsage1 += Math.max(poolExpMemUsage, minVertexPoolMemSize);
				testTotalMemUsage2 += Math.max(0, poolExpMemUsage - minVertexPoolMemSize);
			}
		}
		
		if (null != edgesPool_) {
			poolExpMemUsage = edgesPool_.getExpMemUsage();
			testTotalMemUsage1 += Math.max(poolExpMemUsage, minEdgePoolMemSize);
			testTotalMemUsage2 += Math.max(0, poolExpMemUsage - minEdgePoolMemSize);
		}

		// Here newSize lies between the minimums and the raised expected total, so each pool gets
		// its minimum plus a share of the remainder weighted by its excess. Example: minimums
		// 100M, 20M, 100M and expected 300M, 10M, 150M give 470M and 250M; a newSize of 400M
		// leaves 180M, split as 244M, 20M and 136M. testTotalMemUsage2 is positive in this branch
		// because newSize is above the minimums and below testTotalMemUsage1.
		if (newSize < testTotalMemUsage1) {
			long remainingMem = newSize - totalMinPoolMemSize;
			for (int i = 0; i < totalVertexPools_; i++) {
				UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
				if (null != vertexPool) {
					long minVertexPoolMemSize = MemInfo.getGsInitMemThresholdForVertexPool(i);
					poolExpMemUsage = vertexPool.getExpMemUsage();
					double factor = Math.max(0, poolExpMemUsage - minVertexPoolMemSize) / (double) testTotalMemUsage2;
					vertexPool.resizeMem(minVertexPoolMemSize + (long) (factor * remainingMem));
				}
			}
			if (null != edgesPool_) {
				poolExpMemUsage = edgesPool_.getExpMemUsage();
				double factor = Math.max(0, poolExpMemUsage - minEdgePoolMemSize) / (double) testTotalMemUsage2;
				edgesPool_.resizeMem(minEdgePoolMemSize + (long) (factor * remainingMem));
			}
		}
		else {
			for (int i = 0; i < totalVertexPools_; i++) {
				UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_[i];
				if (null != vertexPool) {
					long minVertexPoolMemSize = MemInfo.getGsInitMemThresholdForVertexPool(i);
					poolExpMemUsage = vertexPool.getExpMemUsage();
					double factor = (double) Math.max(poolExpMemUsage, minVertexPoolMemSize) / testTotalMemUsage1;
					vertexPool.resizeMem((long) (factor * newSize));
				}
			}
			if (null != edgesPool_) {
				poolExpMemUsage = edgesPool_.getExpMemUsage();
				double factor = (double) Math.max(poolExpMemUsage, minEdgePoolMemSize) / testTotalMemUsage1;
				edgesPool_.resizeMem((long) (factor * newSize));
			}
		}
	}

	/**
	 * Static memory accounting shared by every provider in the JVM. Its synchronized methods
	 * serialise changes to the share count, the usage totals and the real limit.
	 */
	public static class MemInfo {
		/**
		 * Number of open providers. open increments it and close decrements it.
		 */
		private static int shareCnt_ = 0;
		/**
		 * Sums of reported usage over all providers, kept up to date by changeTotalMemUsage and
		 * clamped at 0.
		 */
		private static long gsTotalMemUsage_ = 0;
		private static long gsTotalExpMemUsage_ = 0;
		/**
		 * Ceiling: the maximum heap times the configured percentage. gsRealMaxMemLimit_ never
		 * grows past it.
		 */
		private static long gsMaxMemLimit_ = 0;
		/**
		 * The working limit shared out by getMemPerShare. recalculateMemLimit shrinks and grows it
		 * based on heap use.
		 */
		private static long gsRealMaxMemLimit_ = 0;
		// To control how much weight of shared expected mem usage (its own + those of all others sharers) is counted while determining its own
		// mem share. A large factor means larger weight. when factor == 0, each db instance takes the same share of totalMemUsage
		// when factor == 1, each db instance takes the share equal to (its expected mem usage / expected all of all sharers' mem usage)
		private static double propotionFactor_ = 0;
		/**
		 * Number of counted operations between periodic resizes; the value is kept within [1,
		 * 2^30].
		 */
		private static long memCheckFrequency_ = 0;
		private static double gsBackOffMemPercentage_ = 0;
		/**
		 * Default share of the maximum heap that the graph store may use.
		 */
		private final static double defaultPercentage_ = 0.64;
		private final static double defaultPropotionFactor_ = 0;
		private final static long defaultMemCheckFrequency_ = (1 << 10);
		private final static double defaultBackOffMemPercentage_ = 0.8;
		private final static long defaultGsInitMemThreshold_ = 100 << 20; // 100M
		// Minimum initial memory limit that guarantees all gs methods can work, e.g., get(), remove(), put().
		private final static long defaultGsMinMemThreshold_ = 20 << 20; // 20M
		private static long jvmMaxMem_ = 0;
		/**
		 * Heap usage at or above which recalculateMemLimit shrinks the real limit; a negative
		 * value turns that adjustment off.
		 */
		private static long backOffThreashhold_ = 0;
		static long lastRecalculateTime_ = System.currentTimeMillis();
		/**
		 * Set to 60s while heap use stays below the back-off threshold and to 20s after a shrink,
		 * so the limit is checked more often under pressure.
		 */
		static long recalculateInterval = 60 * 1000; // start from recalculating every 1 min
		static final long recalculateInterval1 = 60 * 1000;
		static final long recalculateInterval2 = 20 * 1000;
		/**
		 * Memory held back from the shared limit: 2048 bytes per operation in a check period, per
		 * open provider. With frequency 1024 and two providers, that is 4M.
		 */
		static long gsReserveMem_ = 0;
		static long gsInitMemThreshold_ = 0;
		static Logger logger_;

		static {
			init();
		}

		/**
		 * A null string leaves the level as it is; an unrecognised string is logged and the
		 * current level is kept.
		 */
		private static synchronized void init(String gsLogLevel) {
			if (gsLogLevel != null) { 
				Logger.LogLevelType logLevelType = Logger.parseLogLevel(gsLogLevel);
				if (logLevelType == null) {
					logger_.log(Logger.LogLevelType.INFO, "Invalid GraphStore log level: " + gsLogLevel 
					        + ". Use default");
				}
				else {
					logger_.setLevel(logLevelType);
					logger_.log(Logger.LogLevelType.INFO, "GraphStore log level is changed to " + gsLogLevel);
				}
			}
		}

		/**
		 * Sets every default first, then overrides it from the property file if that path is a
		 * regular file. Each property is parsed in its own try, so one malformed value falls back
		 * alone and the others still apply. The derived limits are computed at the end from the
		 * final values.
		 */
		private static synchronized void init() {

			// ### property file for configuration ###
			String propertyfileName = "/home/beehive/config/sqlmrJVM.properties";
			File propertyFile = new File(propertyfileName);

			double percent = defaultPercentage_;
			propotionFactor_ = defaultPropotionFactor_;
			memCheckFrequency_ = defaultMemCheckFrequency_;
			gsInitMemThreshold_ = defaultGsInitMemThreshold_;
			gsBackOffMemPercentage_ = defaultBackOffMemPercentage_;
			jvmMaxMem_ = Runtime.getRuntime().maxMemory();
			logger_ = new Logger(Logger.LogLevelType.INFO, "GraphStore");

			// ### read configurations from property file ###
			if (propertyFile.isFile()) {
				Properties p = new Properties();
				try {
					FileInputStream in = new FileInputStream(propertyFile);
					p.load(in);
					in.close();

					try {
						String value = (String) p.get("JvmXmx");
						if (null != value) {
							// Read as bytes, like Runtime.maxMemory, which is used again if the
							// value is negative or malformed.
							jvmMaxMem_ = Long.valueOf(value);
							if (0 > jvmMaxMem_) {
								logger_.log(Logger.LogLevelType.WARN, "Value of jvmMaxMem_ is not correct:" + value);
								jvmMaxMem_ = Runtime.getRuntime().maxMemory();
							}
							else {
								logger_.log(Logger.LogLevelType.INFO, "JvmXmx is changed to " + jvmMaxMem_);
							}
						}
					} catch (NumberFormatException e) {
						logger_.log(Logger.LogLevelType.WARN, "format of JvmXmx is not correct");
						jvmMaxMem_ = Runtime.getRuntime().maxMemory();
					}

					try {
						String value = (String) p.get("GraphStoreMemMaxPercentage");
						if (null != value) {
							percent = Double.valueOf(value);
							if (0 > percent || 1 < percent) {
								logger_.log(Logger.LogLevelType.WARN, "Value of GraphStoreMemMaxPercentage is out of range [0,1] :"
										+ value + ". Use default ");
								percent = defaultPercentage_;
							}
							else {
								logger_.log(Logger.LogLevelType.INFO, "GraphStoreMemMaxPercentage is changed to " + percent);
							}
						}
					} catch (NumberFormatException e) {
						logger_.log(Logger.LogLevelType.WARN,
								"format of GraphStoreMemMaxPercentage is not correct. Use default");
					}

					// ##############################################################
					// GraphStoreBackOffMemPercentage: once the used JVM memory reaches
					// this share of the max memory, the gs memory limit is backed off
					// ##############################################################
					try {
						String value = (String) p.get("GraphStoreBackOffMemPercentage");
						if (null != value) {
							double backOffPercent = Double.valueOf(value);
							// A negative value is still stored below. It makes backOffThreashhold_
							// negative, which stops recalculateMemLimit from changing the real
							// limit.
							if (0 > backOffPercent) {
								logger_.log(Logger.LogLevelType.WARN, "Forbid graph store'memory usage backoff ");
							}
							else if (1 < backOffPercent) {
								logger_.log(Logger.LogLevelType.WARN, "Value of GraphStoreBackOffMemPercentage is larger than 1 :"
										+ value + ". Use default");
								backOffPercent = defaultBackOffMemPercentage_;
							}
							else {
							    logger_.log(Logger.LogLevelType.INFO, "GraphStoreBackOffMemPercentage is changed to " + backOffPercent);
							}
							gsBackOffMemPercentage_ = backOffPercent;
						}
					} catch (NumberFormatException e) {
						logger_.log(Logger.LogLevelType.WARN,
								"format of GraphStoreMemMaxPercentage is not correct. Use default");
					}

					try {
						String value = (String) p.get("GraphStoreMemPropotionFactor");
						if (null != value) {
							propotionFactor_ = Double.valueOf(value);
							if (0 > propotionFactor_ || 1 < propotionFactor_) {
								logger_.log(Logger.LogLevelType.WARN, "Value of GraphStoreMemPropotionFactor is out of range [0,1] :"
										+ value + ". Use default");
								propotionFactor_ = defaultPropotionFactor_;
							}
							else {
							    logger_.log(Logger.LogLevelType.INFO, "GraphStoreMemPropotionFactor is changed to " + propotionFactor_);
							}
						}
					} catch (NumberFormatException e) {
						logger_.log(Logger.LogLevelType.WARN,
								"format of GraphStoreMemPropotionFactor is not correct. Use default");
					}

					try {
						String value = (String) p.get("GraphStoreMemCheckFrequency");
						if (null != value) {
							memCheckFrequency_ = Long.valueOf(value);
							// The lower bound of 1 keeps the modulo in incOpCnt from dividing by
							// zero.
							if (1 > memCheckFrequency_ || (1 << 30) < memCheckFrequency_) {
								logger_.log(Logger.LogLevelType.WARN,
										"Value of GraphStoreMemCheckFrequency is out of range [1,1073741824] :" + value
												+ ". Use default");
								memCheckFrequency_ = defaultMemCheckFrequency_;
							}
                            else {
                                logger_.log(Logger.LogLevelType.INFO, "GraphStoreMemCheckFrequency is changed to " + memCheckFrequency_);
                            }
						}
					} catch (NumberFormatException e) {
						logger_.log(Logger.LogLevelType.WARN,
								"format of GraphStoreMemCheckFrequency is not correct. Use default");
					}

					try {
						String value = (String) p.get("GraphStoreInitMemThreshold");
						if (null != value) {
							gsInitMemThreshold_ = Long.valueOf(value);
							if (0 > gsInitMemThreshold_) {
								logger_.log(Logger.LogLevelType.WARN,
										"Value of GraphStoreInitMemThreshold must be larger than 0:" + value
												+ ". Use default");
								gsInitMemThreshold_ = defaultGsInitMemThreshold_;
							}
                            else {
                                // Positive values below the 20M floor are raised to it; for
                                // example, 5M becomes 20M.
                                if (gsInitMemThreshold_ < defaultGsMinMemThreshold_) {
                                    gsInitMemThreshold_ = defaultGsMinMemThreshold_;
                                }
                                logger_.log(Logger.LogLevelType.INFO, "GraphStoreInitMemThreshold is changed to " + gsInitMemThreshold_);
                            }
						}
					} catch (NumberFormatException e) {
						logger_.log(Logger.LogLevelType.WARN,
								"format of GraphStoreInitMemThreshold is not correct. Use default");
					}

					try {
						String value = (String) p.get("GraphStoreMaxInMemEdgeNum");
						if (null != value) {
							int maxInMemEdgeNum = Integer.valueOf(value);
							if (0 > maxInMemEdgeNum || (1 << 30) < maxInMemEdgeNum) {
								logger_.log(Logger.LogLevelType.WARN,
										"Value of GraphStoreMaxInMemEdgeNum is out of range [0,1073741824] :" + value
												+ ". Use default");
							}
                            else {
                                logger_.log(Logger.LogLevelType.INFO, "GraphStoreMaxInMemEdgeNum is changed to " + maxInMemEdgeNum);
                                // This setting configures IncidentEdges, not this class.
                                IncidentEdges.setMaxInMemEdgeNum(maxInMemEdgeNum);
                            }
						}
					} catch (NumberFormatException e) {
						logger_.log(Logger.LogLevelType.WARN,
								"format of GraphStoreMaxInMemEdgeNum is not correct. Use default");
					}

				} catch (IOException e) {
					logger_.log(
							Logger.LogLevelType.WARN,
							"Failed to open property file " + propertyfileName
									+ ". Use default configuration");
				}
			}

			// Example: a 4G heap with the defaults gives a back-off threshold of 3.2G (0.8) and a
			// ceiling of about 2.56G (0.64).
			backOffThreashhold_ = (long) (jvmMaxMem_ * gsBackOffMemPercentage_);

			gsMaxMemLimit_ = (long) (jvmMaxMem_ * percent);
			// The real limit starts at the ceiling and is adjusted from there.
			gsRealMaxMemLimit_ = gsMaxMemLimit_;
			shareCnt_ = 0;
			gsTotalMemUsage_ = 0;
			recalculateMemLimit();
		}

		protected static long getGsInitMemThresholdForVertexPool(int state) {
			if (state == GraphVertexState.State.ACTIVATED.ordinal()) {
				return gsInitMemThreshold_;
			}
			return defaultGsMinMemThreshold_;
		}

		protected static long getGsInitMemThresholdForEdgesPool() {
			return gsInitMemThreshold_;
		}

		/**
		 * Computes ((1 - f) / shares + f * own expected / total expected) * (real limit -
		 * reserve). Example: f 0.5, two shares, 1000M available, 300M of 600M expected gives (0.25
		 * + 0.25) * 1000M = 500M. A zero share count is treated as 1. The total is forced to be at
		 * least 1 and at least the caller's own value, so the ratio stays within [0, 1]. If the
		 * reserve uses up the limit, the result is 0.
		 */
		protected static synchronized long getMemPerShare(long oldExpMemUsage, long newExpMemUsage) {
			assert (oldExpMemUsage >= 0);
			assert (newExpMemUsage >= 0);

			recalculateMemLimit();
			long availableRealMaxMemLimit = gsRealMaxMemLimit_ - gsReserveMem_;
			if (availableRealMaxMemLimit <= 0) {
				return 0;
			}
			int shareCnt = (shareCnt_ == 0) ? 1 : shareCnt_;
			// make sure newTotalMemUsage and newExpMemUsage are not less than 0
			long newTotalExpMemUsage = gsTotalExpMemUsage_ - oldExpMemUsage + newExpMemUsage;
			newTotalExpMemUsage = (newTotalExpMemUsage <= 0) ? 1 : newTotalExpMemUsage;
			newTotalExpMemUsage = (newTotalExpMemUsage < newExpMemUsage) ? newExpMemUsage : newTotalExpMemUsage;
			long expMemUsage = (newExpMemUsage > 0) ? newExpMemUsage : 0;
			long myMemShare = (long) (((1 - propotionFactor_) / shareCnt + propotionFactor_ * expMemUsage
					/ newTotalExpMemUsage) * availableRealMaxMemLimit);
			return myMemShare;
		}

		/**
		 * Callers pass what they reported last time and what they report now, so only the
		 * difference is applied. Clamping at 0 keeps the totals from going negative.
		 */
		protected static synchronized void changeTotalMemUsage(long oldMemUsage, long newMemUsage, long oldExpMemUsage,
		        long newExpMemUsage) {
			gsTotalMemUsage_ += newMemUsage - oldMemUsage;
			gsTotalMemUsage_ = (gsTotalMemUsage_ < 0) ? 0 : gsTotalMemUsage_;
			gsTotalExpMemUsage_ += newExpMemUsage - oldExpMemUsage;
			gsTotalExpMemUsage_ = (gsTotalExpMemUsage_ < 0) ? 0 : gsTotalExpMemUsage_;
			recalculateMemLimit();
		}

		protected static synchronized void incShareCnt() {
			shareCnt_++;
			// The reserve is recomputed from the new count, so it grows and shrinks with the
			// number of open providers.
			gsReserveMem_ = memCheckFrequency_ * shareCnt_ * 2048L;
			recalculateMemLimit();
		}

		protected static synchronized void decShareCnt() {
			shareCnt_--;
			gsReserveMem_ = memCheckFrequency_ * shareCnt_ * 2048L;
			recalculateMemLimit();
		}

		public static synchronized boolean isGraphStoreExsiting() {
			return shareCnt_ > 0;
		}

		public static synchronized long gsMaxMemLimit() {
			return gsMaxMemLimit_;
		}

		public static synchronized long gsRealMaxMemLimit() {
			return gsRealMaxMemLimit_;
		}

		// Recalculates the real limit at most once per recalculateInterval
		static void recalculateMemLimit() {
			// A negative back-off threshold, from a negative configured percentage, leaves the
			// real limit fixed at the ceiling.
			if (backOffThreashhold_ < 0) {
				return;
			}
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastRecalculateTime_ < recalculateInterval) {
				return;
			}
			lastRecalculateTime_ = currentTime;
			// Used heap is the allocated heap minus its free part.
			long sysUsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			if (sysUsedMem >= backOffThreashhold_) {
				// Shrinks by 5% each interval while heap use is at or above the threshold.
				gsRealMaxMemLimit_ = (long) (0.95 * gsRealMaxMemLimit_);
				logger_.log(Logger.LogLevelType.WARN, "decreasing gsRealMaxMemLimit to " + gsRealMaxMemLimit_);
				recalculateInterval = recalculateInterval2;
			}
			else {
				// Grows by 5.26%, which roughly undoes one 5% shrink (0.95 * 1.0526 ≈ 1). The step
				// is capped by the headroom below the threshold and then by the ceiling. For
				// example, a 1000M limit with 3.1G used against a 3.2G threshold grows by
				// min(52.6M, 100M) = 52.6M.
				long enlargeMem = (long) (0.0526 * gsRealMaxMemLimit_);
				long maxEnlargeMem = backOffThreashhold_ - sysUsedMem;
				maxEnlargeMem = maxEnlargeMem < 0 ? 0 : maxEnlargeMem;
				enlargeMem = enlargeMem < maxEnlargeMem ? enlargeMem : maxEnlargeMem;
				gsRealMaxMemLimit_ += enlargeMem;
				if (gsRealMaxMemLimit_ > gsMaxMemLimit_) {
					gsRealMaxMemLimit_ = gsMaxMemLimit_;
				}
				logger_.log(Logger.LogLevelType.WARN, "increasing gsRealMaxMemLimit to " + gsRealMaxMemLimit_);
				recalculateInterval = recalculateInterval1;
			}
		}

		protected static long getMemCheckFrequency() {
			return memCheckFrequency_;
		}

		/**
		 * Pools read this when created, so they pick up the level set through init(String).
		 */
		protected static int getLogLevel() {
			return logger_.getLevel();
		}
	}
}

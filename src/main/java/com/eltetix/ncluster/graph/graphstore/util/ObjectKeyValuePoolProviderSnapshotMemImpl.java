package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.data.RowView;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * KeyValuePoolProvider Snapshot memory Implementation.
 * It implements the provider interface by simply wrapping TreeMap.
 * In the edge pool wrapper, it implements snapshot semantics for edges.
 * 
 * The K-V mapping kept in memory is the following:
 * 
 * vertexInternalStatePool_ : VertexKey -> Vertex State
 * vertexPools_ : VertexState -> VertexKey -> InternalVertex
 * edgesPool_   : SrcVertexKey -> TgtVertexKey -> EdgeId -> Version -> SnapshotEdge
 * 
 * vertexEdgesVersions_ : SrcVertexKey -> current edge version
 * edgeIterVersions_ : SrcVertexKey -> iterated version -> number of open iterators on that version
 * 
 * Each put or remove of an edge of a source vertex increments the version of that vertex's edges.
 * A snapshot edge is live from its start version (inclusive) to its end version (exclusive).
 * Edge iterators read the version that was current when they were opened. When the last
 * iterator on a version is closed, snapshots no longer visible to any open iterator are dropped.
 */
public class ObjectKeyValuePoolProviderSnapshotMemImpl implements KeyValuePoolProvider<RowView, InternalVertex, Edge, Integer>
{

  SerializerComparatorProvider serComProvider_;
  private UnderlyingPoolImpl<RowView, Integer> vertexInternalStatePool_ = null;
  private HashMap<Integer, UnderlyingPoolImpl<RowView, InternalVertex>> vertexPools_ = null;
  private UnderlyingPoolImpl<RowView, 
       UnderlyingPoolImpl<RowView, UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>>>> edgesPool_ = null;
  /**
   * An entry exists only while its count is at least 1; iterator close removes it when the count
   * reaches 0.
   */
  private UnderlyingPoolImpl<RowView, UnderlyingPoolImpl<Long, Integer>> edgeIterVersions_;
  /**
   * A missing entry means version -1, that is, no edge was ever put or removed for that source.
   */
  private UnderlyingPoolImpl<RowView, Long> vertexEdgesVersions_;
    
  private boolean isOpen_;
  private Comparator<RowView> comparator_ = null;
  
  public ObjectKeyValuePoolProviderSnapshotMemImpl()
  {
    isOpen_ = false;
  }
  
  public boolean isOpen()
  {
    return isOpen_;
  }
  
  /**
   * The provider can be opened only once before close; reopening throws. Every vertex-keyed pool
   * shares the comparator from the provider.
   */
  public void open(SerializerComparatorProvider serComProvider)
  {
    if (isOpen()) {
      throw new IllegalUsageException("Underlying container provider is already open");
    }
    
    if (null == serComProvider) {
      throw new IllegalArgumentException("Input parameter can't be null");
    }
    serComProvider_ = serComProvider;
    comparator_ = serComProvider_.newVertexKeyComparator();

    vertexInternalStatePool_ = new UnderlyingPoolImpl<RowView, Integer>(comparator_);
    vertexPools_ = new HashMap<Integer, UnderlyingPoolImpl<RowView,InternalVertex>>();
    edgesPool_ = new UnderlyingPoolImpl<RowView, 
        UnderlyingPoolImpl<RowView, UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>>>>(comparator_);
    vertexEdgesVersions_ = new UnderlyingPoolImpl<RowView, Long>(comparator_);
    edgeIterVersions_ = new UnderlyingPoolImpl<RowView, UnderlyingPoolImpl<Long, Integer>>(comparator_);

    isOpen_ = true;
  }

  /**
   * Calling close again does nothing. Closing a pool clears its map, and the fields are nulled so
   * the getters throw until the next open.
   */
  public void close()
  {
    if (!isOpen()) {
      return;
    }
    
    vertexInternalStatePool_.close();
    Iterator<Map.Entry<Integer, UnderlyingPoolImpl<RowView, InternalVertex>>> iter = vertexPools_.entrySet().iterator();
    while(iter.hasNext()){
      UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = iter.next().getValue();
      vertexPool.close();
    }
    edgesPool_.close();
    vertexEdgesVersions_.close();
    edgeIterVersions_.close();
    
    vertexInternalStatePool_ = null;
    vertexPools_ = null;
    edgesPool_ = null;
    vertexEdgesVersions_ = null;
    edgeIterVersions_ = null;
    comparator_ = null;
    
    isOpen_ = false;
  }

  @Override
  public UnderlyingPool<RowView, InternalVertex> getVertexPool(Integer state)
  {
    if(!isOpen()){
      throw new IllegalUsageException("Underlying container provider is not open");
    }
    
    // One pool is created lazily per state, and the same state always returns the same pool.
    UnderlyingPoolImpl<RowView, InternalVertex> vertexPool = vertexPools_.get(state);
    if (null == vertexPool){
      vertexPool = new UnderlyingPoolImpl<RowView, InternalVertex>(comparator_);
      vertexPools_.put(state, vertexPool);
    }
    return vertexPool;
  }

  /**
   * Every call returns a new wrapper, but wrappers for the same source key share one edge map and
   * one version counter, so changes through one are seen by all.
   */
  public UnderlyingDupPool<RowView, Edge> getEdgePool(InternalVertex srcInternalVertex)
  {
    if(!isOpen()){
      throw new IllegalUsageException("Underlying container provider is not open");
    }
    assert(null != edgesPool_);
    RowView srcVertexKey = srcInternalVertex.getVertex().getVertexKey();
    UnderlyingPoolImpl<RowView, UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>>> edges;
    // Initialize edges at src vertex.
    edges = edgesPool_.get(srcVertexKey);
    if (null == edges){
      edges = new UnderlyingPoolImpl<RowView, UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>>>(
          comparator_);
      edgesPool_.put(srcVertexKey, edges);
    }
    return new EdgesWrapper(srcInternalVertex, edges);
  }
  
  /**
   * A view over the edges of one source vertex. Edges to the same target with different edge ids
   * are kept side by side as dups.
   */
  class EdgesWrapper implements UnderlyingDupPool<RowView, Edge> {

    /**
     * Contents of this edge pool. The key is the target vertex key,
     * identifying a class of dup edges.
     */
    private UnderlyingPoolImpl<RowView, UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>>> vertexEdges_;
    private RowView srcVertexKey_;
    InternalVertex srcInternalVertex_;
    private boolean isClosed_;
    /**
     * Initialize the edge pool. Need to use the vertex object.
     * 
     * @param srcInternalVertex Source vertex of the edges.
     * @param vertexEdges Edges of the source vertex.
     */
    EdgesWrapper(InternalVertex srcInternalVertex, 
        UnderlyingPoolImpl<RowView, UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>>> vertexEdges) {
      vertexEdges_ = vertexEdges;
      srcInternalVertex_ = srcInternalVertex;
      srcVertexKey_ = srcInternalVertex_.getVertex().getVertexKey();     
      isClosed_ = false;
    }
    
    /**
     * Versions start at 0. The first put or remove on a vertex moves it from the implicit -1 to 0,
     * then to 1, 2, and so on.
     */
    private long incVertexEdgeVersion(){
      Long version = vertexEdgesVersions_.get(srcVertexKey_);
      if (null == version) {
        version = -1l;
      }
      version++;
      vertexEdgesVersions_.put(srcVertexKey_, version);
      return version;
    }
    
    /**
     * -1 means nothing was ever put or removed. No snapshot is live at -1, since start versions
     * are at least 0.
     */
    private long getVertexEdgeVersion(){
      Long version = vertexEdgesVersions_.get(srcVertexKey_);
      if (null == version) {
        version = -1l;
      }
      return version;
    }
    
    /**
     * Get stored size from the vertex of the provider.
     * 
     * @return the edge size stored by the src vertex.
     */
    private int getEdgesSize(){
      // The count comes from the vertex, so it does not follow the snapshots here or any
      // iterator's version.
      return srcInternalVertex_.getEdgeCount();  
    }

    /**
     * This only detaches the wrapper. Stored edges and versions stay in the provider, and later
     * put, get, remove and getIterator calls on this wrapper throw.
     */
    @Override
    public void close() {
      vertexEdges_ = null;
      srcVertexKey_ = null;
      srcInternalVertex_ = null;
      isClosed_ = true;
    }
    
    private void CheckClose(){
      if(isClosed_){
        throw new IllegalUsageException("Can't access closed edge pool.");
      }
    }

    /**
     * Example: at version 3, edge id 7 has snapshot [1, MAX) and the put throws. After remove(key,
     * 7) the version is 4 and the snapshot is [1, 4), so a put succeeds with a new snapshot [5,
     * MAX).
     */
    @Override
    public void put(RowView key, Edge edge) {
      assert(null != key);
      assert(null != edge);
      
      CheckClose();
      
      // dups is from dup_id to Snapshot edges (version, edge).
      UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>> dups = vertexEdges_.get(key);
      UnderlyingPoolImpl<Long, SnapshotEdge> snaps = null;
      if (null == dups)
      {
        dups = new UnderlyingPoolImpl<Long,UnderlyingPoolImpl<Long, SnapshotEdge>>();
        vertexEdges_.put(key, dups);
      }
      else
      {
        snaps= dups.get(
            serComProvider_.getEdgeId(edge));
      }
      if (null == snaps)
      {
        snaps = new UnderlyingPoolImpl<Long, SnapshotEdge>();
        dups.put(serComProvider_.getEdgeId(edge), snaps);
      }
      
      // Only the last snapshot can still be open-ended, because start versions grow. Checking it
      // against the current version is enough, and an edge removed earlier can be added again.
      long oldVersion = getVertexEdgeVersion();
      Map.Entry<Long, SnapshotEdge> entry = snaps.lastEntry();
      /*
       * If the latest snapshot of this edge is live at the current version,
       * the put is rejected and the pool is left unchanged.
       */
      if (null != entry)
      {
        SnapshotEdge oldEdge = entry.getValue();
        if (oldEdge.hitVersion(oldVersion))
        {
          // As the oldVersion is the current version, we assert it's not -1.
          assert(oldVersion != -1l);
          throw new IllegalUsageException("Cannot add duplicate edge with the same edge id.");
        }
      }
      
      // Every successful put bumps the version of the whole source vertex. Iterators already open
      // keep reading their older version.
      long newVersion = incVertexEdgeVersion();
      assert(null == snaps.get(newVersion));
      SnapshotEdge snapEdge = new SnapshotEdge(newVersion, edge);
      snaps.put(newVersion, snapEdge);
    }

    /**
     * This reads the current version, not that of any open iterator. It returns null for an
     * unknown target, an unknown id, or an edge that is not live now.
     */
    @Override
    public Edge get(RowView key, long dupId) {
      CheckClose();
      // dups is from dup_id to Snapshot edges (version, edge).
      UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>> dups = vertexEdges_.get(key);
      if (null == dups)
      {
        return null;
      }
      
      UnderlyingPoolImpl<Long, SnapshotEdge> snaps = dups.get(dupId);
      if (null == snaps)
      {
        return null;
      }
      
      long currentVersion = getVertexEdgeVersion();
      Edge retEdge = null;
      Map.Entry<Long, SnapshotEdge> entry = snaps.lastEntry();
      if (null != entry)
      {
        SnapshotEdge edge = entry.getValue();
        if (edge.hitVersion(currentVersion))
        {
          // As the currentVersion is hit by an edge, we assert it's not -1.
          assert(currentVersion != -1l);
          retEdge = edge.getEdge();
        }
      }
      return retEdge;
    }

    @Override
    public Edge get(RowView key) {
      throw new UnsupportedOperationException("Do not support get(key) on edges");
    }

    @Override
    public void remove(RowView key) {
      throw new UnsupportedOperationException("Do not support remove(key) on edges");
    }

    /**
     * Remove an edge from the vertex.
     * 
     * The latest snapshot of the edge, if live at the current version, is ended
     * at the next version and the version of the vertex's edges is incremented.
     * 
     * @return true if a live edge was removed.
     */
    @Override
    public boolean remove(RowView key, long edgeId) {
      // Removal only ends the snapshot's lifetime. The snapshot stays in the map until an iterator
      // close sweeps its range.
      CheckClose();
      // dups is from dup_id to Snapshot edges (version, edge).
      UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>> dups = vertexEdges_.get(key);
      UnderlyingPoolImpl<Long, SnapshotEdge> snaps = null;
      if (null == dups)
      {
        return false;
      }
      else
      {
        snaps= dups.get(edgeId);
      }
      if (null == snaps)
      {
        return false;
      }
      
      long oldVersion = getVertexEdgeVersion();
      Edge retEdge = null;
      Map.Entry<Long, SnapshotEdge> entry = snaps.lastEntry();
      if (null != entry)
      {
        SnapshotEdge oldEdge = entry.getValue();
        if (oldEdge.hitVersion(oldVersion))
        {
          // As the oldVersion is the current version, we assert it's not -1.
          assert(oldVersion != -1l);
          // The end is exclusive. The edge stays visible to iterators on oldVersion and earlier
          // and vanishes from oldVersion + 1. Example: live from 2 at version 5, it is ended at 6
          // and the version becomes 6.
          boolean isSuccess = oldEdge.markEndVersion(oldVersion + 1l);
          // markEndVersion refuses only when an end was already set. An ended snapshot is never
          // live at the current version, because its end equals the version reached right after
          // the removal.
          if (isSuccess)
          {
            // as setting oldEdge is valid, so we should add a new version.
            long newVersion = incVertexEdgeVersion();
            assert(null == snaps.get(newVersion));
            retEdge = oldEdge.getEdge();
          }
        }
      }
      if (null != retEdge)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    /**
     * Iterates over all edges of the source vertex, as seen at the current version.
     * 
     * @return UnderlyingPoolIterator<RowView, Edge> 
     */
    @Override
    public UnderlyingPoolIterator<RowView, Edge> getIterator() {
      CheckClose();
      return getIterator(null);
    }

    /**
     * A null tgtKey visits every target; otherwise only edges to tgtKey are visited. Every
     * iterator is counted in edgeIterVersions_ and must be closed, because only close releases the
     * snapshots it pins.
     */
    @Override
    public UnderlyingPoolIterator<RowView, Edge> getIterator(RowView tgtKey) {
      
      // The cursor is kept as (target key, dup id, version) and re-seeked on every advance instead
      // of holding map iterators. Puts, removes and sweeps between calls therefore do not break
      // it.
      class IteratorWaper implements UnderlyingPoolIterator<RowView, Edge>{
        private final RowView tgtKey_;
        private final long iterVersion_;
        
        RowView crtTgtVertexKey_;
        Long crtdupId_;
        Long crtVersion_;
        boolean isClosed_;
        Map.Entry<RowView, Edge> edgeEntry_;
        
        IteratorWaper(RowView tgtKey){
          CheckClose();
          tgtKey_ = tgtKey;
          // An empty pool leaves the cursor null, and getIteratorFrom(null) then starts at
          // whatever first key exists when advancing.
          if (null == tgtKey)
          {
            if(vertexEdges_.isEmpty()){
              crtTgtVertexKey_ = null;
            }else{
              crtTgtVertexKey_ = vertexEdges_.firstKey();
            }
          }
          else
          {
            crtTgtVertexKey_ = tgtKey;
          }
          
          crtdupId_ = null;
          // 0 is the lowest possible start version.
          crtVersion_ = 0l;
          edgeEntry_ = null;
          // The snapshot version this iterator reads.
          iterVersion_ = getVertexEdgeVersion();
          isClosed_ = false;
          
          // This registers the reader. Example: two iterators opened at version 4 leave {4: 2},
          // and closing one leaves {4: 1}.
          UnderlyingPoolImpl<Long, Integer> versionRecords = edgeIterVersions_.get(srcVertexKey_);
          Integer sameVerIterCnt;
          if(null == versionRecords){
            versionRecords = new UnderlyingPoolImpl<Long, Integer>();
            edgeIterVersions_.put(srcVertexKey_, versionRecords);
            sameVerIterCnt = 1;
          }else{
            sameVerIterCnt = versionRecords.get(iterVersion_);
            if (null != sameVerIterCnt){
              sameVerIterCnt++;
            }
            else{
              sameVerIterCnt = 1;
            }
          }
          versionRecords.put(iterVersion_, sameVerIterCnt);
        }

        /**
         * Each call resumes inclusively at the current target and dup id. crtVersion_ was bumped
         * past the snapshot last returned, so that snapshot is not returned twice.
         */
        @Override
        public boolean advanceToNext() {
          UnderlyingPoolIterator<RowView, UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>>> iter0; 
          if (tgtKey_ == null){
            iter0 = vertexEdges_.getIteratorFrom(crtTgtVertexKey_);
          }else{
            iter0 = vertexEdges_.getIterator(crtTgtVertexKey_);
          }
          
          while(iter0.advanceToNext()){
            crtTgtVertexKey_ = iter0.key();
            UnderlyingPoolIterator<Long, UnderlyingPoolImpl<Long, SnapshotEdge>> iter1 = 
                iter0.value().getIteratorFrom(crtdupId_);
            while(iter1.advanceToNext()){  
              crtdupId_ = iter1.key();
              UnderlyingPoolIterator<Long, SnapshotEdge> iter2 = iter1.value().getIteratorFrom(crtVersion_);
              while(null!= iter2 && iter2.advanceToNext()){
                crtVersion_ = iter2.key();
                SnapshotEdge se = iter2.value();
                if(se.hitVersion(iterVersion_)){
                  // Snapshots of one edge id never overlap: a remove ends at v+1 and the next put
                  // starts at v+2 or later. At most one of them is live at iterVersion_.
                  crtVersion_++;
                  edgeEntry_ = new AbstractMap.SimpleEntry<RowView, Edge>(crtTgtVertexKey_, se.getEdge());
                  return true;
                }
              }
              // The version cursor is reset so the next dup id is scanned from its first snapshot;
              // crtdupId_ is reset the same way for the next target.
              crtVersion_ = 0l;
            }
            crtdupId_ = null;
          }
          
          // After a false return, key() and value() throw NoSuchElementException.
          edgeEntry_ = null;
          return false;
        }

        @Override
        public RowView key() {
          if (null == edgeEntry_){
            throw new NoSuchElementException();
          }
          return edgeEntry_.getKey();
        }

        @Override
        public Edge value() {
          if (null == edgeEntry_){
            throw new NoSuchElementException();
          }
          return edgeEntry_.getValue();
        }

        @Override
        /**
         * Cleans up snapshots that are no longer referenced by any open iterator
         * once the last iterator on this version is closed.
         */
        public void close() {
          if (isClosed_){
            return;
          }
          isClosed_ = true;
          UnderlyingPoolImpl<Long, Integer> iterVersionRecords = edgeIterVersions_.get(srcVertexKey_);
          assert(null != iterVersionRecords);
          Integer sameVerIterCnt = iterVersionRecords.get(iterVersion_) - 1;
          if (0 != sameVerIterCnt){
            iterVersionRecords.put(iterVersion_, sameVerIterCnt);
            return;
          }
          
          // The entry is removed before the neighbour lookups so that lowerKey and higherKey find
          // only versions other iterators still hold.
          iterVersionRecords.remove(iterVersion_);
          Long startVersion = iterVersionRecords.lowerKey(iterVersion_);
          Long endVersion = iterVersionRecords.higherKey(iterVersion_);
          // The lower neighbour version is still referenced, so the range to clean starts after it.
          if (null == startVersion){
            startVersion = 0l;
          }else{
            startVersion++;
          }
          if (null == endVersion){
            endVersion = iterVersion_;
          }
          
          if (vertexEdges_.isEmpty()){
            return;
          }
          // Level 0: traverse vertex key.
          RowView tgtVertexKey = vertexEdges_.firstKey();
          while(null != tgtVertexKey){
            UnderlyingPoolImpl<Long, UnderlyingPoolImpl<Long, SnapshotEdge>> dups = vertexEdges_.get(tgtVertexKey);
            // Level 1: traverse dup id.
            crtdupId_ = dups.firstKey(); 
            while(null != crtdupId_){
              UnderlyingPoolImpl<Long, SnapshotEdge> versionEdges = dups.get(crtdupId_);
              // Level 2: traverse edge versions under dup id.
              Long removeStartKey = versionEdges.floorKey(startVersion);
              if(null == removeStartKey){
                removeStartKey = versionEdges.firstKey();
              }
              while(null != removeStartKey && removeStartKey <= endVersion){
                SnapshotEdge snapShotEdge = versionEdges.get(removeStartKey);
                if (snapShotEdge.isContainedBy(startVersion, endVersion)){
                  versionEdges.remove(removeStartKey);
                }
                removeStartKey = versionEdges.higherKey(removeStartKey);
              }
              // Empty dup and target maps are pruned so that later iterators and the isEmpty check
              // see no leftover keys.
              if (versionEdges.isEmpty()){
                dups.remove(crtdupId_);
              }
              crtdupId_ = dups.higherKey(crtdupId_);
            }
            // remove the target vertex entry, if no edge exist
            if(dups.isEmpty()){
              vertexEdges_.remove(tgtVertexKey);
            }
            // TreeMap.higherKey does not need the key to be present, so this works after the entry
            // above was removed.
            tgtVertexKey = vertexEdges_.higherKey(tgtVertexKey);
          }
        }
      }
      return new IteratorWaper(tgtKey);
    }
    
    @Override
    public int size() {
      return getEdgesSize();
    }
    
  }
  
  /**
   * A simple pool based on a TreeMap. This implementation
   * is not thread-safe.
   */
  class UnderlyingPoolImpl<K, V> implements UnderlyingPool<K, V>
  {
    /**
     * Pools built without a comparator use natural key order. Only iterator creation and iterator
     * calls check the closed flag.
     */
    private TreeMap<K, V> treeMap_;
    private boolean isClosed_;
    
    UnderlyingPoolImpl()
    {
      treeMap_ = new TreeMap<K,V>();
    }
    
    UnderlyingPoolImpl(Comparator<K> comparator)
    {
      treeMap_ = new TreeMap<K, V>(comparator);
    }
    
    private void checkClose(){
      if(isClosed_){
        throw new IllegalUsageException("Can't access closed pool.");
      }
    }
    
    public void put(K key, V value)
    {
      treeMap_.put(key, value);
    }

    public V get(K key)
    {
      return treeMap_.get(key);
    }

    /**
     * Remove operation always succeeds. If key is not in container,
     * then nothing is removed.
     */
    public void remove(K key)
    {
      treeMap_.remove(key);
    }
    
    public int size()
    {
      return treeMap_.size();
    }

    public Map.Entry<K, V> lastEntry() {
      return treeMap_.lastEntry();
    }

    /**
     * TreeMap.firstKey throws NoSuchElementException on an empty map, so callers check isEmpty
     * first.
     */
    public K firstKey() {
      return treeMap_.firstKey();
    }

    public K floorKey(K key) {
      return treeMap_.floorKey(key);
    }

    public K higherKey(K key) {
      return treeMap_.higherKey(key);
    }

    public K lowerKey(K key) {
      return treeMap_.lowerKey(key);
    }
    
    public boolean isEmpty(){
      return treeMap_.isEmpty();
    }

    /**
     * Visits all entries in the container in ascending comparator order.
     *
     * @return new iterator for the key and value in the container
     */
    public UnderlyingPoolIterator<K, V>  getIterator()
    {
      return getIterator(null);
    }

    /**
     * Visits the entry with the key specified, or all entries in
     * ascending comparator order if the key is null.
     *
     * @param key The key to visit.
     * @return new iterator for the key and value in the container
     */
    public UnderlyingPoolIterator<K, V> getIterator(K key)
    {
      checkClose();
      return new UnderlyingPoolIteratorWrapper(key);
    }
    
    /**
     * Visit all entries beginning with the key specified in the
     * ascending comparator order.
     *
     * @param fromKey The lower bound key from which to begin the iteration, inclusive;
     *                null begins at the first entry.
     * @return new iterator for the key and value in the container
     */
    public UnderlyingPoolIterator<K, V> getIteratorFrom(K fromKey)
    {
      checkClose();
      return new UnderlyingPoolIteratorFromWrapper(fromKey);
    }
    
    /**
     * Seeks lazily on the first advance, then steps with higherEntry from the last key. Map
     * changes between steps therefore cause no ConcurrentModificationException. With a key, only
     * an entry equal to that key counts.
     */
    class UnderlyingPoolIteratorWrapper implements UnderlyingPoolIterator<K, V>
    {
      private K key_;
      private Map.Entry<K, V> currentEntry_;
      private boolean isIterClosed_;
      private boolean isSeeked_;
      Comparator<? super K> keyComparator_;
      
      UnderlyingPoolIteratorWrapper(K key)
      {
        key_ = key;
        isSeeked_ = false;
        currentEntry_ = null;
        keyComparator_ = treeMap_.comparator();
      }

      @Override
      public boolean advanceToNext()
      {
        UnderlyingPoolImpl.this.checkClose();
        checkIterClose();
        if (isSeeked_)
        {
          if (null != currentEntry_)
          {
            K prevKey = currentEntry_.getKey();
            currentEntry_ = treeMap_.higherEntry(prevKey);
          }
        }
        else
        {
          if (null == key_)
          {
            currentEntry_ = treeMap_.firstEntry();
          }
          else
          {
            currentEntry_ = treeMap_.ceilingEntry(key_);
          }
          isSeeked_ = true;
        }
        // With a target key, only an entry equal to that key counts.
        if (null != currentEntry_)
        {
          if (null != key_)
          {
            return 0 == keyComparator_.compare(key_, currentEntry_.getKey());
          }
          else
          {
            return true;
          }
        }
        else
        {
          return false;
        }
      }

      @Override
      public K key()
      {
        UnderlyingPoolImpl.this.checkClose();
        checkIterClose();
        if (null != currentEntry_)
        {
          return currentEntry_.getKey();
        }
        else
        {
          throw new NoSuchElementException();
        }
      }

      @Override
      public V value()
      {
        UnderlyingPoolImpl.this.checkClose();
        checkIterClose();
        if (null != currentEntry_)
        {
          return currentEntry_.getValue();
        }
        else
        {
          throw new NoSuchElementException();
        }
      }

      @Override
      /**
       * Close can be called multiple time.
       */
      public void close()
      {
        isIterClosed_ = true;
        key_ = null;
        currentEntry_ = null;
        keyComparator_ = null;
      }
      
      private void checkIterClose(){
        if (isIterClosed_){
          throw new IllegalUsageException("Can't access closed iterator.");
        }
      }
    }
    
    /**
     * fromKey is an inclusive lower bound. Once no entry is left, advanceToNext keeps returning
     * false.
     */
    class UnderlyingPoolIteratorFromWrapper implements UnderlyingPoolIterator<K, V>
    {
      private Map.Entry<K, V> currentEntry_;
      private K key_;
      private boolean isSeeked_;
      private boolean isIterClosed_;
      
      UnderlyingPoolIteratorFromWrapper(K fromKey)
      {
        key_ = fromKey;
        isSeeked_ = false;
        currentEntry_ = null;
      }

      @Override
      public boolean advanceToNext()
      {
        UnderlyingPoolImpl.this.checkClose();
        checkIterClose();
        if (isSeeked_)
        {
          if (null != currentEntry_)
          {
            K prevKey = currentEntry_.getKey();
            currentEntry_ = treeMap_.higherEntry(prevKey);
          }
        }
        else
        {
          if (key_ == null)
          {
            if (UnderlyingPoolImpl.this.isEmpty())
            {
              currentEntry_ = null;
            }
            else
            {
              currentEntry_ = treeMap_.firstEntry();
            }
          }
          else
          {
            currentEntry_ = treeMap_.ceilingEntry(key_);
          }
          isSeeked_ = true;
        }
        return currentEntry_ != null;
      }

      @Override
      public K key()
      {
        UnderlyingPoolImpl.this.checkClose();
        checkIterClose();
        if (null != currentEntry_)
        {
          return currentEntry_.getKey();
        }
        else
        {
          throw new NoSuchElementException();
        }
      }

      @Override
      public V value()
      {
        UnderlyingPoolImpl.this.checkClose();
        checkIterClose();
        if (null != currentEntry_)
        {
          return currentEntry_.getValue();
        }
        else
        {
          throw new NoSuchElementException();
        }
      }

      @Override
      public void close()
      {
        isIterClosed_ = true;
        currentEntry_ = null;
        key_ = null;
      }
      
      private void checkIterClose(){
        if (isIterClosed_){
          throw new IllegalUsageException("Can't access closed iterator.");
        }
      }
    }
    
    /**
     * The entries are dropped, and later iterator creation and iterator steps throw.
     */
    public void close()
    {
      isClosed_ = true;
      treeMap_.clear();
    }
  }

  /**
   * The lifetime is [start, end). An end of Long.MAX_VALUE means the edge has not been removed.
   */
  static class SnapshotEdge
  {
    private final long startVersion_;
    private long endVersion_;
    
    private Edge edge_;
    
    public SnapshotEdge(long startVersion, Edge edge)
    {
      assert(0l <= startVersion);
      assert(null != edge);
      startVersion_ = startVersion;
      edge_ = edge;
      endVersion_ = Long.MAX_VALUE;
    }
    
    /**
     * Ends the lifetime of this edge at the given version.
     * 
     * @param endVersion
     * @return false if the end version was already set
     */
    boolean markEndVersion(long endVersion)
    {
      // end may equal start, which gives an empty lifetime. The end can be set only once.
      assert(endVersion >= 0l);
      assert(Long.MAX_VALUE != endVersion);
      assert(startVersion_ <= endVersion);
      assert(Long.MAX_VALUE == endVersion_ || endVersion_ < endVersion);
      if(Long.MAX_VALUE != endVersion_)
      {
        return false;
      }
      endVersion_ = endVersion;
      return true;
    }
    
    /**
     * Example: start 2, end 6 is visible at versions 2 to 5.
     */
    boolean hitVersion(long version)
    {
      return startVersion_ <= version && version < endVersion_;
    }
    
    /**
     * The bounds are swapped if given in reverse, and both are inclusive. An open-ended snapshot
     * is contained only when the upper bound is Long.MAX_VALUE.
     */
    boolean isContainedBy(long s, long e)
    {
      long start = (s <= e) ? s : e;
      long end = (s <= e) ? e : s;
      return ((start <= startVersion_) && (endVersion_ <= end));
    }
    
    Edge getEdge()
    {
      return edge_;
    }
  }
}

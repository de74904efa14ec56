/*
 * Stores graph vertices and their incident edges in key-value pools from a pool provider, keeping
 * one pool per vertex state and moving a vertex between pools when its state changes. open must
 * run before any other call: it sets the vertex-key schema, builds the key comparator, opens the
 * provider and fetches the ACTIVATED pool, while the other pools and their iterators are fetched
 * on first use. GraphVertexStateImpl is a reusable handle over one vertex; its public methods
 * check that the handle is current, holds a vertex and is not deleted, then call back into the
 * store's methods, which update pools, per-state counts and edge lists. One working handle serves
 * every newVertexState call, and each state iterator owns another, so handles are reinitialized
 * rather than allocated per vertex. getRandomEdge picks an edge with probability proportional to
 * its sampling weight.
 */
package com.eltetix.ncluster.graph.graphstore.util;

import com.eltetix.ncluster.graph.data.Edge;
import com.eltetix.ncluster.graph.data.EdgeIterator;
import com.eltetix.ncluster.graph.data.Vertex;
import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.graph.graphstore.GraphVertexState;
import com.eltetix.ncluster.graph.graphstore.VertexStateIterator;
import com.eltetix.ncluster.graph.graphstore.util.KeyValuePoolProvider.UnderlyingDupPool;
import com.eltetix.ncluster.graph.graphstore.util.KeyValuePoolProvider.UnderlyingPool;
import com.eltetix.ncluster.graph.graphstore.util.KeyValuePoolProvider.UnderlyingPoolIterator;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.Random;

public class ObjectGraphStoreKeyValueImpl implements ObjectGraphStore {

    /**
     * Supplies the per-state vertex pools (by state ordinal) and the per-vertex edge pools; opened
     * in open and closed last in close.
     */
    private KeyValuePoolProvider<RowView, InternalVertex, Edge, Integer> poolProvider_;
    private SerializerComparatorProvider serComProvider_;
    // vertexPools_ (by vertex state) and vertexStateIteratorArray_ are both lazily populated.
    private ArrayList<UnderlyingPool<RowView, InternalVertex>> vertexPools_ =
        null;
    /**
     * Fetched eagerly in open and also stored in vertexPools_ at the ACTIVATED slot, so
     * getVertexPool(ACTIVATED) returns this same pool; addVertex inserts every new vertex here.
     */
    private UnderlyingPool<RowView, InternalVertex> activateVertexPool_;
    /**
     * Built by serComProvider_ after the key schema is set; GraphVertexStateImpl.addVertex uses it
     * to check a new vertex's key against the partition definition.
     */
    private Comparator<RowView> vertexKeyRowViewComparator_;
    // Pre-allocate container for Vertex state iterator indexed by VertexState.ordinal().
    private VertexStateIteratorImpl[] vertexStateIteratorArray_;
    /**
     * Seeded from System.nanoTime in open, so the edges drawn by getRandomEdge differ between
     * runs.
     */
    private Random rand_;
    // Cache of working VertexStateImpl.
    private GraphVertexStateImpl workingGraphVertexStateImpl_;
    /**
     * Indexed by state ordinal; addVertex increments the ACTIVATED slot and changeState moves one
     * unit between slots, so the DELETED slot counts deleted vertices.
     */
    private long[] vertexStateCounts_;

    //////////////////////////////////////////////////////////////////////////////////
    //                         Management APIs                                      //
    //////////////////////////////////////////////////////////////////////////////////

    public ObjectGraphStoreKeyValueImpl(
            KeyValuePoolProvider<RowView, InternalVertex, Edge, Integer> poolProvider,
            SerializerComparatorProvider serComProvider) {
        poolProvider_ = poolProvider;
        serComProvider_ = serComProvider;
    }

    @Override
    public void open(ImmutableList<SqlType> partitionColTypes) {
        if (null == partitionColTypes) {
            throw new IllegalArgumentException("input partitionDefinition is null");
        }
        // Order matters: the key schema is set before the comparator is built from serComProvider_
        // and before the provider is opened with it.
        serComProvider_.setVertexKeySchema(partitionColTypes);
        vertexKeyRowViewComparator_ = serComProvider_.newVertexKeyRowViewComparator();
        poolProvider_.open(serComProvider_);

        // stateNum sizes the pool list, the iterator array and the counts, all indexed by
        // State.ordinal().
        int stateNum = GraphVertexState.State.values().length;
        // The argument is only capacity; the list starts empty, and add(ordinal, ...) in the loop
        // works because values() yields states in ordinal order, so each index equals the current
        // size.
        vertexPools_ = new ArrayList<UnderlyingPool<RowView, InternalVertex>>(stateNum);
        activateVertexPool_ = poolProvider_.getVertexPool(
            GraphVertexState.State.ACTIVATED.ordinal());

        vertexStateIteratorArray_ = new VertexStateIteratorImpl[stateNum];
        vertexStateCounts_ = new long[stateNum];

        // init each element in two list for all kinds of vertex states.
        for (GraphVertexState.State state : GraphVertexState.State.values()) {
            int ordinal = state.ordinal();
            if (state == GraphVertexState.State.ACTIVATED) {
                vertexPools_.add(ordinal, activateVertexPool_);
                vertexStateIteratorArray_[ordinal] = new VertexStateIteratorImpl(activateVertexPool_, state);
            } else {
                vertexPools_.add(ordinal, null);
                vertexStateIteratorArray_[ordinal] = null;
            }
            vertexStateCounts_[ordinal] = 0;
        }

        workingGraphVertexStateImpl_ = new GraphVertexStateImpl(this);
        rand_ = new Random(System.nanoTime());
    }

    @Override
    public void close() {
        // Returns at once when the provider is not open, so a second close is a no-op.
        if (!poolProvider_.isOpen()) {
            return;
        }

        if (null != vertexStateIteratorArray_) {
            for (GraphVertexState.State state : GraphVertexState.State.values()) {
                // Each created iterator is closed, then its own vertex-state handle is closed,
                // which releases that handle's EdgeWriteDb if one was made.
                VertexStateIteratorImpl itr = vertexStateIteratorArray_[state.ordinal()];
                if (null != itr) {
                    vertexStateIteratorArray_[state.ordinal()].close();
                    itr.currentVertexState_.close();
                    vertexStateIteratorArray_[state.ordinal()] = null;
                }
            }
            vertexStateIteratorArray_ = null;
        }
        vertexPools_ = null;

        vertexKeyRowViewComparator_ = null;
        serComProvider_ = null;
        rand_ = null;
        workingGraphVertexStateImpl_.close();
        workingGraphVertexStateImpl_ = null;
        // The provider goes last, after the iterators that read its pools have been closed.
        poolProvider_.close();
    }

    //////////////////////////////////////////////////////////////////////////////////
    //                               Vertex API                                     //
    //////////////////////////////////////////////////////////////////////////////////

    @Override
    public GraphVertexState newVertexState(PartitionDefinition pd) {
        // The returned handle is ACTIVATED with no vertex; the caller fills it through
        // GraphVertexStateImpl.addVertex, whose key must match pd.
        assert poolProvider_.isOpen();
        assert null != pd;
        return workingGraphVertexStateImpl_.init(pd);
    }

    @Override
    public Comparator<RowView> getVertexKeyRowViewComparator() {
        assert poolProvider_.isOpen();
        return vertexKeyRowViewComparator_;
    }

    /**
     * Fetches a state's pool from the provider on first request and caches it by ordinal for later
     * calls.
     */
    UnderlyingPool<RowView, InternalVertex> getVertexPool(GraphVertexState.State state) {
        int ordinal = state.ordinal();
        UnderlyingPool<RowView, InternalVertex> vertexPool = vertexPools_.get(ordinal);
        if (null == vertexPool) {
            vertexPool = poolProvider_.getVertexPool(ordinal);
            vertexPools_.set(ordinal, vertexPool);
        }

        return vertexPool;
    }

    @Override
    public VertexStateIterator getVertexStatesIterator(GraphVertexState.State state, RowView vertexKey) {
        assert poolProvider_.isOpen();
        // changeState removes a deleted vertex from its pool and stores it nowhere else, so there
        // is nothing to iterate for DELETED.
        if (state.equals(GraphVertexState.State.DELETED)) {
            throw new IllegalUsageException("Can't get iterator for deleted vertex");
        }

        Integer stateOrdinal = state.ordinal();
        VertexStateIteratorImpl vertexStateIter = vertexStateIteratorArray_[stateOrdinal];

        // Each state's iterator is created once and then reused; every call re-inits the same
        // object.
        if (null == vertexStateIter) {
            UnderlyingPool<RowView, InternalVertex> vertexPool = getVertexPool(state);
            vertexStateIteratorArray_[stateOrdinal] =
                new VertexStateIteratorImpl(vertexPool, state);
            vertexStateIter = vertexStateIteratorArray_[stateOrdinal];
        }

        // A new iterator starts closed, so this only fails while the caller still has the previous
        // iterator for this state open; it must be closed before asking again.
        if (!vertexStateIter.isClosed()) {
            throw new IllegalUsageException(
                "Only one iterator can be open for a vertex state at a time");
        }

        // The key is handed to the pool's getIterator; the pool decides which entries it covers.
        vertexStateIter.init(vertexKey);
        return vertexStateIter;
    }

    @Override
    public long getVertexStateCount(GraphVertexState.State state) {
        return vertexStateCounts_[state.ordinal()];
    }

    /**
     * Wraps a pool iterator and exposes each vertex through one reused GraphVertexStateImpl, so
     * each getVertexState call re-points that same handle.
     */
    private class VertexStateIteratorImpl implements VertexStateIterator {
        private final UnderlyingPool<RowView, InternalVertex> vertexPool_;
        private final GraphVertexState.State state_;
        private UnderlyingPoolIterator<RowView, InternalVertex> vertexIter_;
        private boolean isClosed_;
        private GraphVertexStateImpl currentVertexState_;
        /**
         * True only after advanceToNextVertexState returned true; init and close reset it, so
         * getVertexState throws NoSuchElementException before the first advance.
         */
        private boolean isValid_; // for currentVertexState_

        private VertexStateIteratorImpl(UnderlyingPool<RowView, InternalVertex> vertexPool,
                GraphVertexState.State state) {
            assert (null != vertexPool);
            vertexPool_ = vertexPool;
            state_ = state;
            currentVertexState_ = new GraphVertexStateImpl(ObjectGraphStoreKeyValueImpl.this);
            isClosed_ = true;
            isValid_ = false;
        }

        VertexStateIteratorImpl init(RowView vertexKey) {
            // Opens a fresh pool iterator per init; the previous one was released by close, which
            // the isClosed check in getVertexStatesIterator requires.
            vertexIter_ = vertexPool_.getIterator(vertexKey);
            isClosed_ = false;
            isValid_ = false;
            return this;
        }

        @Override
        public boolean advanceToNextVertexState() {
            if (isClosed_) {
                throw new IllegalUsageException("Cannot access closed vertex state iterator.");
            }

            isValid_ = vertexIter_.advanceToNext();
            return isValid_;
        }

        @Override
        public GraphVertexState getVertexState() {
            if (isClosed_) {
                throw new IllegalUsageException("Cannot access closed vertex state iterator.");
            }

            if (isValid_) {
                InternalVertex internalVertex = vertexIter_.value();
                if (internalVertex.getVertex().getVertexKey() == null) {
                    // The stored vertex lacks its key; restore it from the pool key.
                    VertexKey vertexKey = (VertexKey) vertexIter_.key();
                    serComProvider_.setVertexKey(internalVertex, vertexKey);
                }
                // The handle's init throws unless it is outdated, so after the first vertex the
                // caller must markOutdated the returned state before calling getVertexState again;
                // pd is null because the vertex already exists.
                currentVertexState_.init(null, internalVertex, state_);
                return currentVertexState_;
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void close() {
            // Closing twice does nothing; dropping vertexIter_ means the next init opens a new
            // pool iterator.
            if (!isClosed_) {
                vertexIter_.close();
                vertexIter_ = null;
                isClosed_ = true;
                isValid_ = false;
            }
        }

        private boolean isClosed() {
            return isClosed_;
        }
    }

    /**
     * Inserts the vertex of a just-filled handle into the ACTIVATED pool under its key; the
     * duplicate check looks only at the ACTIVATED pool.
     */
    public void addVertex(GraphVertexState vs) {
        assert poolProvider_.isOpen();
        assert null != vs;

        InternalVertex internalVertex = ((GraphVertexStateImpl) vs).internalVertex_;
        RowView vertexKey = internalVertex.getVertex().getVertexKey();
        if (activateVertexPool_.get(vertexKey) != null) {
            // Duplicate vertex
            throw new IllegalUsageException("Duplicate VertexKey.");
        }
        activateVertexPool_.put(vertexKey, internalVertex);
        vertexStateCounts_[GraphVertexState.State.ACTIVATED.ordinal()] += 1;
    }

    /**
     * Moves a vertex between state pools: it is removed from the old state's pool and, unless the
     * target is DELETED, put into the target's pool under the same key. Example: ACTIVATED to
     * LOCALHALTED with counts 5 and 0 leaves 4 and 1.
     */
    public void changeState(GraphVertexState vs, GraphVertexState.State toState) {
        assert poolProvider_.isOpen();
        assert null != vs;
        assert null != toState;
        // The handle's state_ still holds the old state here because its callers assign state_
        // only after this method returns.
        GraphVertexState.State oldState = ((GraphVertexStateImpl) vs).getState();

        // A same-state call, such as deactivating an already deactivated vertex, leaves pools and
        // counts untouched.
        if (oldState != toState) {
            InternalVertex internalVertex = ((GraphVertexStateImpl) vs).getInternalVertex();
            VertexKey vk = internalVertex.getVertex().getVertexKey();

            getVertexPool(oldState).remove(vk);
            if (!toState.equals(GraphVertexState.State.DELETED)) {
                getVertexPool(toState).put(vk, internalVertex);
            }
            vertexStateCounts_[oldState.ordinal()] -= 1;
            vertexStateCounts_[toState.ordinal()] += 1;
        }
    }

    /**
     * Edges live in an IncidentEdges on the InternalVertex, created on the first add and bound to
     * the adding handle; GraphVertexStateImpl.init rebinds it when another handle takes the
     * vertex.
     */
    public void addEdge(GraphVertexState vs, Edge edge) {
        assert (null != vs);
        assert (null != edge);
        GraphVertexStateImpl vsImpl = (GraphVertexStateImpl) vs;
        InternalVertex internalVertex = vsImpl.internalVertex_;
        assert (null != internalVertex);
        IncidentEdges incidentEdges = internalVertex.getIncidentEdges();
        if (null == incidentEdges) {
            // This is the first time we've seen edges coming out of this
            // vertex, so allocate one
            incidentEdges = new IncidentEdges(vsImpl);
            internalVertex.setIncidentEdges(incidentEdges);
        }
        incidentEdges.addEdge(edge);
    }

    /**
     * Zero when no edge was ever added to the vertex.
     */
    public int getEdgeCount(GraphVertexState vs) {
        assert poolProvider_.isOpen();
        InternalVertex internalVertex = ((GraphVertexStateImpl) vs).internalVertex_;
        assert (null != internalVertex);
        IncidentEdges incidentEdges = internalVertex.getIncidentEdges();
        if (null != incidentEdges) {
            return incidentEdges.getTotalEdgeNum();
        } else {
            return 0;
        }
    }

    public EdgeIterator getEdgeIterator(GraphVertexState vs, VertexKey tgtVertexKey) {
        assert poolProvider_.isOpen();
        GraphVertexStateImpl vsImpl = (GraphVertexStateImpl) vs;
        InternalVertex internalVertex = vsImpl.internalVertex_;
        assert (null != internalVertex);
        IncidentEdges incidentEdges = internalVertex.getIncidentEdges();

        // The handle records its open edge iterator; the record is cleared when that iterator
        // closes and when the handle is re-inited or marked outdated, so a second open here
        // throws.
        if (vsImpl.isSingleEdgeIterOpen()) {
            // Only one Edge iterator is allowed to open at a time.
            throw new IllegalUsageException(
                "Only one edge iterator can be open at a time");
        }

        EdgeIterator iter;
        if (null != incidentEdges) {
            iter = incidentEdges.getEdgeIterator(tgtVertexKey);
        } else {
            // A vertex without an IncidentEdges gets an empty iterator, so callers need no null
            // check.
            iter = new EmptyEdgeIterator(vsImpl);
        }
        // Recorded so the open check above and the handle's init and markOutdated can find and
        // close it.
        vsImpl.setCurrentEdgeIterator(iter);
        return iter;
    }

    // If a vertex has no incident edges, we hand out an empty iterator.
    private class EmptyEdgeIterator implements EdgeIterator {
        /**
         * Kept so close can clear this handle's current-iterator record.
         */
        private GraphVertexStateImpl vs_;
        private boolean isClosed_;

        public EmptyEdgeIterator(GraphVertexStateImpl vs) {
            vs_ = vs;
            isClosed_ = false;
        }

        public void init(GraphVertexStateImpl vs) {
            vs_ = vs;
            isClosed_ = false;
        }

        @Override
        public boolean advanceToNextEdge() {
            // Every access checks for closed first; while open the iterator simply reports no next
            // edge.
            checkIterClose();
            return false;
        }

        @Override
        public Edge getEdge() {
            checkIterClose();
            throw new NoSuchElementException();
        }

        @Override
        public void removeEdge() {
            checkIterClose();
            throw new NoSuchElementException();
        }

        @Override
        public void close() {
            if (!isClosed_) {
                // "touch" IncidentEdges before releasing the iterator.
                vs_.internalVertex_.getIncidentEdges();

                // Clearing the record is what lets getEdgeIterator hand out another iterator for
                // this vertex.
                vs_.setCurrentEdgeIterator(null);
                isClosed_ = true;
            }
        }

        // Throws if the iterator has already been closed.
        private void checkIterClose() {
            if (isClosed_) {
                throw new IllegalUsageException("Cannot access closed edge iterator.");
            }
        }

    }

    /**
     * Draws probWeight uniformly in [0, totalWeight) and walks the edges adding sampling weights
     * until the running sum reaches it. Example: weights 1, 3 and 6 (total 10) with nextDouble
     * 0.35 give probWeight 3.5; sums 1 then 4, so the second edge is returned.
     */
    public Edge getRandomEdge(GraphVertexState vs) {
        assert poolProvider_.isOpen();
        InternalVertex internalVertex = ((GraphVertexStateImpl) vs).internalVertex_;
        assert (null != internalVertex);
        if (0 == internalVertex.getEdgeCount()) {
            throw new IllegalUsageException(
                "Cannot call getRandomEdge() on a " +
                " vertex " +
                " with no incident edges.");
        }

        double totalWeight = internalVertex.getTotalWeight();
        // A zero total weight is rejected even when edges exist.
        if (0.0 == totalWeight) {
            throw new IllegalUsageException(
                "Cannot get a random edge because the sampling weights for all " +
                "incident edges is 0.0");
        }

        // Probability weighting, select a weight.
        double probWeight = totalWeight * rand_.nextDouble();

        // Select the corresponding edge for the probWeight.
        IncidentEdges incidentEdges = internalVertex.getIncidentEdges();
        assert (null != incidentEdges);
        // Taken from IncidentEdges directly, not through the handle, so the one-open-edge-iterator
        // rule is not involved; it is closed before either return below.
        EdgeIterator edgeIter = incidentEdges.getEdgeIterator();
        // TODO: Index may be a better choice for random sampling.
        double sumWeight = 0;
        Edge edge = null;
        while (edgeIter.advanceToNextEdge()) {
            edge = edgeIter.getEdge();
            // TODO: consider Edge.samplingWeight as mutable and transient structure.
            double samplingWeight = edge.getSamplingWeight();
            sumWeight += samplingWeight;
            if (sumWeight >= probWeight) {
                edgeIter.close();
                return edge;
            }
        }
        // Reached when the summed weights never reach probWeight, for example through
        // floating-point rounding; the last edge visited is returned then.
        edgeIter.close();
        return edge;
    }

//////////////////////////////////////////////////////////////////////////////////
//                            GraphVertexState API                              //
//////////////////////////////////////////////////////////////////////////////////

    static final class GraphVertexStateImpl implements GraphVertexState {
        private ObjectGraphStoreKeyValueImpl graphStore_;
        private InternalVertex internalVertex_;
        private GraphVertexState.State state_;
        /**
         * Fetched from the provider on first getEdges call for the current vertex and closed when
         * the handle is re-inited or marked outdated.
         */
        private UnderlyingDupPool<RowView, Edge> edges_;
        private EdgeIterator currentEdgeIterator_;
        private PartitionDefinition pd_;
        /**
         * Created on first getEdgeWriteDb call with a 10 * 2^20 = 10,485,760 byte limit; only
         * close releases it, so it survives init and markOutdated.
         */
        private EdgeWriteDb edgeWriteDb_;
        private final static int EDGE_WRITE_DB_MEM_LIMIT = 10 * (1 << 20); // 10 MB
        /**
         * True means the handle may be re-inited; false means it is in use, and init then throws.
         */
        private boolean isOutdated_ = true;

        /**
         * init runs while isOutdated_ still holds its initial true, then the flag is set back to
         * true so the first real init succeeds.
         */
        private GraphVertexStateImpl(ObjectGraphStoreKeyValueImpl graphStore) {
            graphStore_ = graphStore;
            init(null, null, null);
            edgeWriteDb_ = null;
            isOutdated_ = true;
        }

        private GraphVertexStateImpl init(PartitionDefinition pd) {
            // Forcing the flag means this reset never throws, whatever state the shared working
            // handle was left in.
            isOutdated_ = true;
            init(pd, null, GraphVertexState.State.ACTIVATED);
            return this;
        }

        /**
         * Sets the new vertex, state and partition definition first, then closes any edge iterator
         * and edge pool left over from the previous vertex.
         */
        private void init(PartitionDefinition pd,
            InternalVertex internalVertex, GraphVertexState.State state) {
            if (!isOutdated_) {
                throw new IllegalUsageException("Cannot reuse non-outdated VertexState.");
            }
            internalVertex_ = internalVertex;
            if (null != internalVertex_) {
                // A vertex can be reached through several handles (the working handle and iterator
                // handles), so its IncidentEdges is pointed at whichever handle holds it now.
                IncidentEdges incidentEdges = internalVertex_.getIncidentEdges();
                if (null != incidentEdges) {
                    incidentEdges.setVertexState(this);
                }
            }
            state_ = state;
            pd_ = pd;
            isOutdated_ = false;

            // Close tailing iterators and dup tables.
            if (currentEdgeIterator_ != null) {
                currentEdgeIterator_.close();
                currentEdgeIterator_ = null;
            }
            if (null != edges_) {
                edges_.close();
                edges_ = null;
            }
        }

        private InternalVertex getInternalVertex() {
            return internalVertex_;
        }

        @Override
        public void markOutdated() {
            // Marking twice throws; a current handle without a vertex only flips the flag.
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null != internalVertex_) {
                if (currentEdgeIterator_ != null) {
                    currentEdgeIterator_.close();
                    currentEdgeIterator_ = null;
                }
                if (null != edges_) {
                    edges_.close();
                    edges_ = null;
                }
                internalVertex_ = null;
            }
            isOutdated_ = true;
        }

        @Override
        public UnderlyingDupPool<RowView, Edge> getEdges() {
            if (null == edges_) {
                edges_ = graphStore_.poolProvider_.getEdgePool(internalVertex_);
            }
            return edges_;
        }

        @Override
        public boolean isActivated() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a Vertex to it.");
            }
            return GraphVertexState.State.ACTIVATED == state_;
        }

        @Override
        public boolean isDeactivated() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a Vertex to it.");
            }
            return GraphVertexState.State.DEACTIVATED == state_;
        }

        @Override
        public boolean isHalted() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a Vertex to it.");
            }
            return GraphVertexState.State.LOCALHALTED == state_;
        }

        public boolean isDeleted() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a Vertex to it.");
            }
            return GraphVertexState.State.DELETED == state_;
        }

        @Override
        public final void addVertex(Vertex vertex) {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (GraphVertexState.State.DELETED == state_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState after deleting its vertex.");
            }
            if (null == vertex) {
                throw new IllegalArgumentException("Input vertex cannot be null.");
            }
            assert (GraphVertexState.State.ACTIVATED == state_);
            // A handle adds at most one vertex; another needs markOutdated and a new
            // newVertexState.
            if (null != internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot use a VertexState to add more than one vertex.");
            }
            // Zero from the comparator means the partition definition and the new key are equal as
            // row views; pd_ is dropped after the add because only this check reads it.
            if (0 != graphStore_.getVertexKeyRowViewComparator().compare(pd_, vertex.getVertexKey())) {
                throw new IllegalUsageException(
                    "the VertexKey of input vertex does not match to the expected partition definition.");
            }

            internalVertex_ = new InternalVertex(vertex);
            graphStore_.addVertex(this);
            pd_ = null;
        }

        @Override
        public final Vertex getVertex() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a vertex to it.");
            }
            // isDeleted repeats the outdated and has-vertex checks, which have already passed
            // here.
            if (isDeleted()) {
                throw new IllegalUsageException(
                    "Cannot access VertexState after deleting its vertex.");
            }
            return internalVertex_.getVertex();
        }

        @Override
        public void activate() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a Vertex to it.");
            }
            // activate accepts ACTIVATED or DEACTIVATED; a halted or deleted vertex is rejected.
            if (isHalted()) {
                throw new IllegalUsageException(
                    "Cannot activate a previously halted vertex.");
            }
            if (isDeleted()) {
                throw new IllegalUsageException(
                    "Cannot access VertexState after deleting its vertex.");
            }
            // The store moves the vertex between pools first, since changeState reads the old
            // state through getState; state_ is updated afterwards.
            graphStore_.changeState(this, GraphVertexState.State.ACTIVATED);
            state_ = GraphVertexState.State.ACTIVATED;
        }

        @Override
        public final void deactivate() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a vertex to it.");
            }
            // Allowed only from ACTIVATED or DEACTIVATED; the inner check picks the message for
            // the two rejected states.
            if (!isActivated() && !isDeactivated()) {
                if (isHalted()) {
                    throw new IllegalUsageException(
                        "Cannot deactivate a previously halted vertex.");
                } else {
                    throw new IllegalUsageException(
                        "Cannot access VertexState after deleting its vertex.");
                }
            }
            graphStore_.changeState(this, GraphVertexState.State.DEACTIVATED);
            state_ = GraphVertexState.State.DEACTIVATED;
        }

        @Override
        public final void localHalt() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a vertex to it.");
            }
            // Allowed only from ACTIVATED or LOCALHALTED, so a deactivated vertex cannot be
            // halted.
            if (!isActivated() && !isHalted()) {
                if (isDeactivated()) {
                    throw new IllegalUsageException(
                        "Cannot halt a previously deactivated vertex.");
                } else {
                    throw new IllegalUsageException(
                        "Cannot access VertexState after deleting its vertex.");
                }
            }
            graphStore_.changeState(this, GraphVertexState.State.LOCALHALTED);
            state_ = GraphVertexState.State.LOCALHALTED;
        }

        @Override
        public void deleteVertex() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a vertex to it.");
            }
            if (isDeleted()) {
                throw new IllegalUsageException(
                    "Cannot access VertexState after deleting its vertex.");
            }
            // The vertex leaves its pool and the DELETED count grows; the handle keeps
            // internalVertex_, so isDeleted still answers while getVertex, addEdge, getEdgeCount,
            // getEdgeIterator and getRandomEdge throw.
            graphStore_.changeState(this, GraphVertexState.State.DELETED);
            state_ = GraphVertexState.State.DELETED;
        }

        @Override
        public final void addEdge(Edge edge) {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == edge) {
                throw new IllegalArgumentException("Input edge is null.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a vertex to it.");
            }
            if (isDeleted()) {
                throw new IllegalUsageException(
                    "Cannot access VertexState after deleting its vertex.");
            }
            graphStore_.addEdge(this, edge);
        }

        public int getEdgeCount() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a vertex to it.");
            }
            if (isDeleted()) {
                throw new IllegalUsageException(
                    "Cannot access VertexState after deleting its vertex.");
            }
            return graphStore_.getEdgeCount(this);
        }

        public EdgeIterator getEdgeIterator(VertexKey targetVertexKey) {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a vertex to it.");
            }
            if (isDeleted()) {
                throw new IllegalUsageException(
                    "Cannot access VertexState after deleting its vertex.");
            }
            return graphStore_.getEdgeIterator(this, targetVertexKey);
        }

        public EdgeIterator getEdgeIterator() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a vertex to it.");
            }
            if (isDeleted()) {
                throw new IllegalUsageException(
                    "Cannot access VertexState after deleting its vertex.");
            }
            // Passes a null target key to the store, which hands it to
            // IncidentEdges.getEdgeIterator.
            return this.getEdgeIterator(null);
        }

        @Override
        public Edge getRandomEdge() {
            if (isOutdated_) {
                throw new IllegalUsageException("Cannot access outdated VertexState.");
            }
            if (null == internalVertex_) {
                throw new IllegalUsageException(
                    "Cannot access VertexState before adding a vertex to it.");
            }
            if (isDeleted()) {
                throw new IllegalUsageException(
                    "Cannot access VertexState after deleting its vertex.");
            }
            return graphStore_.getRandomEdge(this);
        }

        /**
         * True while an edge iterator from this handle is open.
         */
        public boolean isSingleEdgeIterOpen() {
            return null != currentEdgeIterator_;
        }

        public void setCurrentEdgeIterator(EdgeIterator iter) {
            currentEdgeIterator_ = iter;
        }

        private GraphVertexState.State getState() {
            return state_;
        }

        @Override
        public EdgeWriteDb getEdgeWriteDb() {
            if (null == edgeWriteDb_) {
                edgeWriteDb_ = new EdgeWriteDb(graphStore_.serComProvider_, EDGE_WRITE_DB_MEM_LIMIT);
            }
            return edgeWriteDb_;
        }

        @Override
        public long getEdgeId(Edge edge) {
            return graphStore_.serComProvider_.getEdgeId(edge);
        }

        @Override
        public Field getEdgeIdField() {
            return graphStore_.serComProvider_.getEdgeIdField();
        }

        @Override
        public Comparator<RowView> getVertexKeyRowViewComparator() {
            return graphStore_.getVertexKeyRowViewComparator();
        }

        @Override
        public void close() {
            // Only the EdgeWriteDb is released here; the vertex and edge pool are handled by init
            // and markOutdated.
            if (null != edgeWriteDb_) {
                edgeWriteDb_.close();
            }
        }
    }
}

package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.graph.data.VertexKey;
import com.eltetix.ncluster.graph.data.VertexMessageEmitter;
import com.eltetix.ncluster.graph.data.VertexMessageIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class TreeMapVertexMessageProvider extends VertexMessageProvider
{
    /**
     * Messages received in the current iteration.
     * Sorted by vertex key.
     */
    private TreeMap<VertexKey, VertexMessageIterator> vertexMsgIteratorMap_;

    /**
     * Messages emitted for the next iteration.
     * Sorted by vertex key.
     */
    private TreeMap<VertexKey, VertexMessageIterator> nextVertexMsgIteratorMap_;

    /**
     * A fake object to be used as the empty received vertex message list.
     */
    private final VertexMessageIterator emptyListVertexMessageIterator_;

    /**
     * If vertex query should output the vertex message once or all messages
     * including duplicates.
     */
    private final boolean isVertexMessageDistinct_;

    /**
     * The comparator is used to sort all the outgoing messages by vertex key.
     */
    Comparator<RowView> vertexKeyComparator_;

    /**
     * Create empty provider from vertex key column types.
     * 
     * @param columnTypes   column types of the vertex messages
     */
    TreeMapVertexMessageProvider(
        ImmutableList<SqlType> columnTypes,
        Comparator<RowView> vertexKeyComparator,
        boolean isMessageDistinct)
    {
        super(columnTypes);

        assert (null != vertexKeyComparator);
        vertexKeyComparator_ = vertexKeyComparator;

        // TreeMap can be used when comparator is enforced
        vertexMsgIteratorMap_ = new TreeMap<VertexKey, VertexMessageIterator>(
            vertexKeyComparator_);
        nextVertexMsgIteratorMap_ =
            new TreeMap<VertexKey, VertexMessageIterator>(
                vertexKeyComparator_);

        isVertexMessageDistinct_ = isMessageDistinct;

        emptyListVertexMessageIterator_ = new MapVertexMessageIterator(
            this.getExpectedColumnTypes(),
            isVertexMessageDistinct_);
    }

    @Override
    void startReceivingMessage()
    {
        // Messages emitted during the previous iteration become this iteration's received
        // messages, and the old received map is dropped.
        vertexMsgIteratorMap_ = nextVertexMsgIteratorMap_;

        // A fresh map keeps messages emitted while receiving apart from those being read now.
        nextVertexMsgIteratorMap_ = new TreeMap<VertexKey, VertexMessageIterator>(
            vertexKeyComparator_);

        // The count restarts here, so it covers only messages emitted after this switch.
        resetGlobalReceivedMessageCount();
    }

    @Override
    Iterator<Map.Entry<VertexKey, VertexMessageIterator>> getVertexMessageIterator()
    {
        // Entries come out in vertex key order given by the comparator.
        return vertexMsgIteratorMap_.entrySet().iterator();
    }

    @Override
    VertexMessageIterator getEmptyVertexMessage()
    {
        // The same instance is returned on every call.
        return this.emptyListVertexMessageIterator_;
    }

    @Override
    VertexMessageEmitter newVertexMessageEmitter()
    {
        return new VertexMessageEmitterImpl(this, this.getExpectedColumnTypes());
    }

    @Override
    void emitVertexMessage(
        VertexKey targetVertexKey,
        RowView rowView)
    {
        // Keys are matched by the comparator, not equals, so keys it ranks equal share one message
        // list.
        VertexMessageIterator iter = nextVertexMsgIteratorMap_
            .get(targetVertexKey);
        // If no element in the map for the vertex to be messaged.
        // Init a instance for it and add it into the map.
        if (null == iter)
        {
            iter =
                new MapVertexMessageIterator(
                    this.getExpectedColumnTypes(),
                    isVertexMessageDistinct_);
            nextVertexMsgIteratorMap_.put(targetVertexKey, iter);
        }
        ((MapVertexMessageIterator) iter).addMessage(rowView);
        // Every call counts one, whatever the distinct flag.
        this.addToGlobalReceivedMessageCount(1);
    }
}

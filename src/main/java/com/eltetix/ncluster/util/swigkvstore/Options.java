package com.eltetix.ncluster.util.swigkvstore;

import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.Serializer;

/**
 * Settings of a {@link Db}: the key order, the size estimator and the
 * memory limits. The store keeps its entries in memory, so the serializers,
 * the comparator of serialized keys and the flags are taken for the callers'
 * sake but not used.
 */
public class Options<K, V> {
    private final DbComparator<K> keyComparator_;
    private final ObjectSizeEstimator sizeEstimator_;
    /**
     * With these defaults, limits are clamped only from below, at 0.
     */
    private long maxMemLimit_ = Long.MAX_VALUE;
    private long minMemLimit_ = 0;
    private long memLimit_ = 0;

    /**
     * @param reserved0
     *            not used
     * @param reserved1
     *            not used
     * @param keyComparator
     *            orders the keys and decides their equality
     * @param serializedKeyComparator
     *            not used; may be null
     * @param keySerializer
     *            not used
     * @param valueSerializer
     *            not used
     * @param byteWiseCompare
     *            not used
     * @param sizeEstimator
     *            sizes the stored keys and values
     */
    public Options(Object reserved0, Object reserved1, DbComparator<K> keyComparator,
            DbComparator<byte[]> serializedKeyComparator, Serializer<K> keySerializer,
            Serializer<V> valueSerializer, boolean byteWiseCompare, ObjectSizeEstimator sizeEstimator) {
        keyComparator_ = keyComparator;
        sizeEstimator_ = sizeEstimator;
    }

    /**
     * Same as the other constructor; {@code forwardScan} is not used.
     */
    public Options(Object reserved0, Object reserved1, DbComparator<K> keyComparator,
            DbComparator<byte[]> serializedKeyComparator, Serializer<K> keySerializer,
            Serializer<V> valueSerializer, boolean byteWiseCompare, ObjectSizeEstimator sizeEstimator,
            boolean forwardScan) {
        this(reserved0, reserved1, keyComparator, serializedKeyComparator, keySerializer,
                valueSerializer, byteWiseCompare, sizeEstimator);
    }

    public void setMaxMemLimit(long maxMemLimit) {
        maxMemLimit_ = maxMemLimit;
    }

    public void setMinMemLimit(long minMemLimit) {
        minMemLimit_ = minMemLimit;
    }

    public void setMemLimit(long memLimit) {
        memLimit_ = memLimit;
    }

    DbComparator<K> getKeyComparator() {
        return keyComparator_;
    }

    ObjectSizeEstimator getSizeEstimator() {
        return sizeEstimator_;
    }

    /**
     * Clamps a memory limit to the minimum and maximum set here.
     */
    long clampMemLimit(long memLimit) {
        // The minimum is applied first, so the maximum wins when the minimum exceeds it: min 100,
        // max 50 and a limit of 10 give 50. With the defaults, a negative limit becomes 0.
        return Math.min(Math.max(memLimit, minMemLimit_), maxMemLimit_);
    }

    long getMemLimit() {
        // Clamped when read, so the limit and its bounds may be set in any order before the store
        // is made.
        return clampMemLimit(memLimit_);
    }
}

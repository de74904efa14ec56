package com.eltetix.ncluster.util.swigkvstore;

import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.DbException;
import com.eltetix.ncluster.util.dbc.SortedMapDb;

import java.util.Map;
import java.util.TreeMap;

/**
 * A key-value store kept in memory, its keys sorted by the comparator from
 * {@link Options}. Values are held by reference: {@link #get} returns the
 * object that was put. Its iterators keep working while the store is changed,
 * and several may be open at once. The memory figures come from the
 * {@link ObjectSizeEstimator} of the options, applied to each entry when it
 * is put. This class is not thread-safe.
 */
public class Db<K, V> {
    /* A map entry beside the key and value it holds. */
    private static final long ENTRY_SIZE = 40;

    private final Options<K, V> options_;
    /**
     * map_ and sizes_ share the key comparator and always hold the same keys; remove relies on
     * that to find a size for every key of map_.
     */
    private final TreeMap<K, V> map_;
    /* The size each entry was given when it was put. */
    private final TreeMap<K, Long> sizes_;
    private boolean isDestroyed_;
    /**
     * The sum of the sizes in sizes_; put, remove, clear and destroy keep it so.
     */
    private long memUsage_;
    private long lastMemUsage_;
    private long memLimit_;

    /**
     * @param options
     *            the key order, size estimator and memory limits
     * @param dbPath
     *            names the store; nothing is written there
     */
    public Db(Options<K, V> options, String dbPath) {
        options_ = options;
        map_ = new TreeMap<K, V>(options.getKeyComparator());
        sizes_ = new TreeMap<K, Long>(options.getKeyComparator());
        // Read once here. A later setMemLimit on the options does not reach this store; only
        // resizeMem changes the limit.
        memLimit_ = options.getMemLimit();
    }

    /**
     * Opens the store; entries are kept in memory whether it is open or not.
     */
    public void open() {
        checkDestroyed();
    }

    /**
     * Closes the store; its entries stay for the next {@link #open}.
     */
    public void close() {
        close(true);
    }

    /**
     * Closes the store; as everything is in memory, there is nothing to
     * flush and its entries stay for the next {@link #open}.
     */
    public void close(boolean flush) {
        checkDestroyed();
    }

    /**
     * Drops the entries; any later call throws {@link DbException}.
     */
    public void destroy() {
        checkDestroyed();
        map_.clear();
        sizes_.clear();
        memUsage_ = 0;
        isDestroyed_ = true;
    }

    public void clear() {
        checkDestroyed();
        map_.clear();
        sizes_.clear();
        memUsage_ = 0;
    }

    /**
     * Puts an entry, replacing the one of an equal key.
     */
    public void put(K key, V value) {
        // Removing first takes the old entry's size out of memUsage_ before the new size is added,
        // and throws if the store is destroyed.
        remove(key);
        map_.put(key, value);
        // Example: an estimate of 56 bytes gives an entry size of 96.
        long size = ENTRY_SIZE + options_.getSizeEstimator().sizeOf(key, value);
        sizes_.put(key, size);
        memUsage_ += size;
    }

    /**
     * @return the value of the key, or null if absent
     */
    public V get(K key) {
        checkDestroyed();
        return map_.get(key);
    }

    public boolean containsKey(K key) {
        checkDestroyed();
        return map_.containsKey(key);
    }

    public void remove(K key) {
        checkDestroyed();
        if (map_.containsKey(key)) {
            map_.remove(key);
            // Subtracts the size the entry was given at put; max keeps the total from going below
            // zero.
            memUsage_ = Math.max(0, memUsage_ - sizes_.remove(key));
        }
    }

    /**
     * @return a new iterator, not yet on an entry
     */
    public SortedMapDb.DbIterator<K, V> iterator() {
        checkDestroyed();
        return new IteratorImpl();
    }

    public DbComparator<? super K> comparator() {
        return options_.getKeyComparator();
    }

    public long getExpMemUsage() {
        return memUsage_;
    }

    public long getCurrentMemUsage() {
        return memUsage_;
    }

    /**
     * @return the memory use at the last {@link #resizeMem}
     */
    public long getLastMemUsage() {
        return lastMemUsage_;
    }

    /**
     * @return the expected memory use at the last {@link #resizeMem}
     */
    public long getLastExpMemUsage() {
        return lastMemUsage_;
    }

    /**
     * @return the bytes held beyond the memory limit
     */
    public long getMemRequest() {
        // Example: 1,200 bytes held with a limit of 1,000 gives 200; at or under the limit it is
        // 0.
        return Math.max(0, memUsage_ - memLimit_);
    }

    public long getMemLimit() {
        return memLimit_;
    }

    public long getNumberOfMainBufferRecords() {
        return map_.size();
    }

    /**
     * @return 0: entries are put straight into the sorted map
     */
    public long getNumberOfWriteBufferRecords() {
        return 0;
    }

    /**
     * @return 0: nothing is flushed
     */
    public long getMainBufferFlushCnt() {
        return 0;
    }

    /**
     * @return 0: nothing is flushed
     */
    public long getWriteBufferFlushCnt() {
        return 0;
    }

    public long getAvgRecordSize() {
        // Integer division: 100 bytes over 3 entries gives 33.
        return map_.isEmpty() ? 0 : memUsage_ / map_.size();
    }

    /**
     * Sets the memory limit, kept within the limits of the options. The
     * entries stay in memory whatever the limit.
     */
    public void resizeMem(long newSize) {
        // Recorded before the limit changes; getLastMemUsage and getLastExpMemUsage both return
        // it.
        lastMemUsage_ = memUsage_;
        memLimit_ = options_.clampMemLimit(newSize);
    }

    /**
     * The store writes no log, so the level has no effect.
     */
    public void setLogLevel(int logLevel) {
    }

    private void checkDestroyed() {
        if (isDestroyed_) {
            throw new DbException();
        }
    }

    /**
     * Keeps the entry it is on and steps to the next or previous key from
     * there, so entries put or removed meanwhile are seen or skipped.
     */
    private class IteratorImpl implements SortedMapDb.DbIterator<K, V> {
        private Map.Entry<K, V> entry_;

        @Override
        public boolean valid() {
            return null != entry_;
        }

        @Override
        public void seekToFirst() {
            checkDestroyed();
            entry_ = map_.firstEntry();
        }

        @Override
        public void seekToLast() {
            checkDestroyed();
            entry_ = map_.lastEntry();
        }

        @Override
        public void seek(K key) {
            checkDestroyed();
            entry_ = map_.ceilingEntry(key);
        }

        @Override
        public void next() {
            // Once past either end, or after remove or close, next and prev do nothing and the
            // iterator stays invalid.
            if (null != entry_) {
                checkDestroyed();
                // Steps by key rather than by map node, so this works even if the current key was
                // removed since.
                entry_ = map_.higherEntry(entry_.getKey());
            }
        }

        @Override
        public void prev() {
            if (null != entry_) {
                checkDestroyed();
                entry_ = map_.lowerEntry(entry_.getKey());
            }
        }

        @Override
        public K key() {
            return current().getKey();
        }

        @Override
        public V value() {
            K key = current().getKey();
            // entry_ is a snapshot taken when the iterator moved. The map is read again so that a
            // value put since is returned; the snapshot's value is used only once the key is gone.
            return map_.containsKey(key) ? map_.get(key) : entry_.getValue();
        }

        @Override
        public void remove() {
            Db.this.remove(current().getKey());
            // The iterator is left on no entry; seek again to go on.
            entry_ = null;
        }

        @Override
        public void close() {
            entry_ = null;
        }

        private Map.Entry<K, V> current() {
            checkDestroyed();
            if (null == entry_) {
                throw new DbException();
            }
            return entry_;
        }
    }

    /**
     * Writes messages at and above its level to standard error.
     */
    public static class Logger {
        public enum LogLevelType {
            INFO, WARN, ERROR
        }

        private final String name_;
        private LogLevelType level_;

        public Logger(LogLevelType level, String name) {
            level_ = level;
            name_ = name;
        }

        /**
         * @return the level of that name (in any case), or null if there is
         *         none
         */
        public static LogLevelType parseLogLevel(String name) {
            for (LogLevelType level : LogLevelType.values()) {
                if (level.name().equalsIgnoreCase(name)) {
                    return level;
                }
            }
            return null;
        }

        public void setLevel(LogLevelType level) {
            level_ = level;
        }

        /**
         * @return the level as a number, higher for more severe
         */
        public int getLevel() {
            // INFO is 0, WARN 1 and ERROR 2. Reordering the enum changes these numbers and the
            // filtering in log.
            return level_.ordinal();
        }

        public void log(LogLevelType level, String message) {
            // Uses the enum's declared order, INFO < WARN < ERROR: at WARN, WARN and ERROR
            // messages are written and INFO ones are not.
            if (level.compareTo(level_) >= 0) {
                System.err.println(name_ + " " + level + ": " + message);
            }
        }
    }
}

package com.eltetix.ncluster.util.dbc;

/**
 * Base interface for a Db instance.
 */
public interface Db<V> {
    /**
     * Initialize resources for this database instance so that users could
     * perform operations on this instance. At this time, the content of the
     * database is loaded, internal data structures are created and connections
     * to the backend server (if applicable) are established, etc. Users SHALL
     * call {@link #open} before perform any operation on this instance, either
     * at the instance creation time via a static factory method, or put off
     * until {@link #close} is called. When {@link #open} is called, the internal
     * counters recording the accumulated db access time are reset to
     * zero. {@link #open} is a no-op if the instance is already opened, and it
     * throws {@link DbException} if the instance is closed or destroyed.
     */
    void open();

    /**
     * <p>
     * Release the resources held by this database instance. However the
     * database is still alive and contains all the data from before. This call
     * SHALL be a no-op if the instance is already closed or destroyed. However,
     * if the database has already been destroyed, then this call SHALL throw a
     * {@link DbException}.
     * </p>
     * <p>
     * This call is supposed to release only in-memory resources used by the
     * database instance. The underlying persistent disk representation should
     * naturally survive a close() call. And hence, after close() is called and
     * the caller wants to continue using the db it can call open() again.
     * </p>
     */
    void close();

    /**
     * Close an instance of database, and also specify to flush outstanding data
     * or not.
     * <p>
     * If the mode is CloseAndFlush, the behavior is exactly the same as {@link #close()};
     * otherwise, this call SHALL not flush the outstanding data to the backend
     * of this db, but only releases in-memory resources used by the database
     * instance. The underlying persistent disk representation should survive a
     * close() call. And hence, after close() is called and the caller wants to
     * continue using the db it can call open() again. The outstanding data will
     * be lost.
     * </p>
     */
    void close(CloseMode closeMode);

    /**
     * Release the resources held by this database instance. Its underlying
     * structures are also destroyed. This destroys the disk footprint of this
     * instance. After destroyed, the database is not available for any actual
     * operation. If call again, a {@link DbException} will be thrown.
     */
    void destroy();

    /**
     * <p>
     * Clears all contents of this Db instance. If not empty after the call
     * then it is undefined when the call will return. The call does not affect
     * the destroy, open and close operations and only impacts the exsisting
     * content of the instance.
     * </p>
     * <p>
     * This operation may be very expensive locking the underlying resources.
     * </p>
     */
    void clear();

    /**
     * Calculate number of key-value pairs stored in this database.
     * 
     * @return the size of the database
     */
    long size();

    /**
     * <p>
     * If a database is not opened, then this call SHALL be a no-op, remember
     * the request, and when the database is opened, set the memory priority
     * according to this request. However, once a database is destroyed, then
     * this call SHALL throw a {@link DbException}.
     * </p>
     * <p>
     * As of now, because different kinds of databases have their underlying
     * implementation and properties, a database implementation class should
     * maintain a mapping from {@link DbMemeoryPriority} to its own enum values.
     * However, once this method is called, this mapping should be done
     * immediately, just like what {@link DbComparator} does. I.e., the store
     * priority used internally should not be left as unspecified/default.
     * However, for this to be done here, this means there is an implicit
     * initialization/open call here. So this means that the database cannot be
     * closed after calling this method (even if the db is closed when calling
     * this method -- it will be automatically reopened).
     * </p>
     * 
     * @see #open()
     * @param cachePriority
     *            the requested memory priority
     */
    void setMemoryPriority(DbMemeoryPriority cachePriority);

    /**
     * A database might impose one or multiple memory-related priorities for a
     * certain DB instance. As a starting point, the highest priority is to ask
     * the underlying DB management system to store the data in memory; then
     * setting store priority lower will make the undelying DB management system
     * use disk space as well; lowest priority would be computing the value
     * on-demand.
     * 
     * The default priority level is Medium.
     * 
     * @return the memory priority of current DB instance
     */
    DbMemeoryPriority getMemoryPriority();

    /**
     * gets a string map of db stats.
     *
     */
    String getStatsString();

    /**
     * gets a JSON string of db stats.
     *
     */
    String getStatsJasonString();

    /**
     * <p>
     * Get an iterator for this database instance. The iteration order of the
     * key-value pairs is determined by the db implementation.
     * </p>
     * <p>
     * This call SHALL throw {@link DbException} if the database instance is
     * already destroyed or closed.
     * </p>
     */
    DbIterator<V> iterator();

    /**
     * Flush policies a caller passes to DbFactory.newSortedSnapshotDb. FlushFromHead is the only
     * value, so every snapshot db created through the factory gets this policy. It flushes in
     * insertion age order, oldest first, until the flushed entries reach a size threshold.
     */
    public enum DbFlushPolicy {
        /**
         * Flush the entries from the oldest to the newest whose total size
         * reach a threshold..
         */
        FlushFromHead,
    };

    /**
     * Argument to close(CloseMode). The mode decides only what happens to outstanding, unflushed
     * data. In both modes the persistent representation survives, and the instance can be reopened
     * with open().
     */
    public enum CloseMode {
        /**
         * CloseAndFlush behaves exactly like close(). CloseWithoutFlush frees in-memory resources
         * without writing outstanding data to the backend, so that data is lost.
         */
        CloseWithoutFlush, CloseAndFlush
    }

    /**
     * A database might impose one or multiple memory-related priorities for a
     * certain DB instance. As a starting point, the highest priority is to ask
     * the underlying DB management system to store the data in memory; then
     * setting store priority lower will make the undelying DB management system
     * use disk space as well; lowest priority would be computing the value
     * on-demand.
     */
    public enum DbMemeoryPriority {
        /**
         * Declared from highest to lowest priority: VeryHigh keeps data in memory and VeryLow
         * computes values on demand. getMemoryPriority documents Medium as the default. Reordering
         * the constants changes ordinal() and compareTo(), so any code that ranks priorities would
         * change too. Each implementation maps these values to its own settings when
         * setMemoryPriority is called.
         */
        VeryHigh, High, Medium, Low, VeryLow
    }

    /**
     * DB iterator interface, which can be navigated onto an arbitrary position
     * in the DB and can be moved in both directions.
     * 
     * <code>
     * // At the beginning of each iterator, there are two cases. One
     * // is non-empty DB, the other is empty DB. Correspondingly, there
     * // would be two kinds of illustrations.
     * 
     * [102, vvv][103, iii] ... [198, ii][199, z]     <--- the underlying DB
     *                         ^
     *                         |
     *                         it                     <---  a new DbIterator
     * [] ... [198, ii][199, z]                       <--- the underlying DB
     *                         ^
     *                         |
     *                         it                     <---  a new DbIterator
     * 
     * </code>
     * 
     * @param <V>
     *            the value type
     */
    public interface DbIterator<V> {
        /**
         * Test whether this iterator is valid.
         * 
         * @return the object on the cursor is valid for some operations. After
         *         each operation, the iterator could be invalid. If this
         *         iterator is created for a new iteration, then the content of
         *         this iterator is invalid because there is not any
         *         operation/action.
         */
        boolean valid();

        /**
         * Move the iterator to the next position. In a new iterator, calling
         * next() is a no-op.
         * 
         */
        void next();

        /**
         * Get the value of the current pair.
         * 
         * @return the value of the object on the cursor
         * @throws DbException
         *             when it is invalid
         */
        V value();

        /**
         * Close this iterator.
         */
        void close();

        /**
         * Remove the entry pointed by this iterator. After this call,
         * {@link #valid()} returns false.
         */
        void remove();
    }
}

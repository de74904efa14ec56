/*
 * Provides sorted snapshot key-value databases backed by a native kvstore, each stored in its own
 * randomly named directory under a "dbc" folder in the working directory, and shares memory among
 * all open ones. SnapshotSortedMapDbImpl forwards operations to its internal Db and counts puts,
 * gets, removes and iterator value reads and closes. At every memCheckFrequency-th counted
 * operation it asks UserMemInfo for a new share and resizes. UserMemInfo is a process-wide static
 * registry keyed by db name; it is configured once from a properties file, recomputes a global
 * limit from JVM heap use, and splits what is left by expected usage times priority weight. open
 * registers a db and close unregisters it, so open must come before any operation that reaches a
 * memory check.
 */
package com.eltetix.ncluster.sqlmr.util.dbc;

import com.eltetix.ncluster.graph.graphstore.util.KeyValuePoolProviderKvstoreImpl;
import com.eltetix.ncluster.graph.graphstore.util.MemManager;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.dbc.Db;
import com.eltetix.ncluster.util.dbc.DbComparator;
import com.eltetix.ncluster.util.dbc.Serializer;
import com.eltetix.ncluster.util.dbc.SnapshotSortedMapDb;
import com.eltetix.ncluster.util.dbc.SortedMapDb;
import com.eltetix.ncluster.util.dbc.spi.DbFactoryProvider;
import com.eltetix.ncluster.util.swigkvstore.ObjectSizeEstimator;
import com.eltetix.ncluster.util.swigkvstore.Options;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class DbFactoryProviderImpl implements DbFactoryProvider {
  @Override
  public <K, V> SnapshotSortedMapDb<K, V> newSortedSnapshotDb(Db.DbFlushPolicy flushPolicy,
      DbComparator<K> keyComparator,
      Serializer<K> keySerializer,
      Serializer<V> valueSerializer,
      boolean iskeySerializerOrderPreserved) {
    // Each call builds an independent db with a fresh random name; nothing is opened or registered
    // until open is called.
    return new SnapshotSortedMapDbImpl<K, V>(flushPolicy, keyComparator,
        keySerializer, valueSerializer, iskeySerializerOrderPreserved);
  }

  /**
   * Returns true only for fields whose declared type is SqlType, whatever class holds them, so the
   * estimator's ignore hook skips those fields when sizing records.
   */
  private static class KVObjectSizeEstimator extends ObjectSizeEstimator {

    @Override
    protected boolean ignoreFieldClass(Class<?> clazz, Class<?> fieldClazz) {
      if (fieldClazz == SqlType.class)
        return true;
      return false;
    }
  }

  private static class SnapshotSortedMapDbImpl<K, V> implements
      SnapshotSortedMapDb<K, V>, MemManager {
    /**
     * Owned by this wrapper; destroy releases it, and all memory figures reported to UserMemInfo
     * are read from it.
     */
    private final com.eltetix.ncluster.util.swigkvstore.Db<K, V> internalDb_;
    /**
     * Seeded from nanoTime and used only once, to pick dbName_.
     */
    private final Random random_ = new Random(System.nanoTime());
    private final String dbPath_;
    private final String dbName_;
    /**
     * Defaults to Medium (weight 60); it is the priority passed to register at open and to every
     * later share and usage update.
     */
    private Db.DbMemeoryPriority memPriority_;
    /**
     * Counts operations since the last open or close; only its value modulo the check frequency
     * matters.
     */
    private long opCnt_ = 0;

    /**
     * Computed once at class load from user.dir, so every instance puts its directory under the
     * same parent.
     */
    private final static String dbDirPath_ = System.getProperty("user.dir")
        + File.separator + "dbc";

    /**
     * Set by open and cleared by close; finalize and destroy read it to decide whether close must
     * run first.
     */
    private boolean isOpen_;

    /**
     * Static and synchronized so concurrent constructors in this JVM do not race on creating the
     * directory; an existing directory is accepted, while a regular file at that path makes it
     * throw.
     */
    private static synchronized void createDbcDir() {
      File dbcDir = new File(dbDirPath_);

      if (dbcDir.isDirectory())
        return;

      // Built once because both failure branches below report the same message.
      String errMsg = "Path name " + dbcDir.getAbsolutePath()
          + " already exists but is not a directory";
      if (dbcDir.exists()) {
        throw new RuntimeException(errMsg);
      }

      // mkdir also returns false when the directory appeared in the meantime, which is why the
      // check below runs before throwing.
      if (dbcDir.mkdir())
        return;

      if (!dbcDir.isDirectory()) {
        // Some other process might have created the dir in between.
        throw new RuntimeException(errMsg);
      }
    }

    /**
     * Configures the native store, makes sure the parent directory exists, picks a name and path,
     * and creates the internal Db without opening it; callers must call open before use.
     */
    SnapshotSortedMapDbImpl(Db.DbFlushPolicy flushPolicy,
        DbComparator<K> keyComparator, Serializer<K> keySerializer,
        Serializer<V> valueSerializer, boolean iskeySerializerOrderPreserved) {
      Options<K, V> options = new Options<K, V>(null, null, keyComparator, null,
          keySerializer, valueSerializer, iskeySerializerOrderPreserved, new KVObjectSizeEstimator(), false);
      // The native maximum is left unbounded because the working size is set later through
      // resizeMem with values from UserMemInfo.
      options.setMaxMemLimit(Long.MAX_VALUE);
      // The floor is DbcInitMemThreshold, 8 * 1024 * 1024 = 8388608 bytes unless the properties
      // file overrides it.
      options.setMinMemLimit(UserMemInfo.getDbcInitMemThreshold());
      createDbcDir();
      // The name is also the UserMemInfo key, so two open dbs drawing the same value would make
      // the second register throw; Math.abs leaves Long.MIN_VALUE negative, so a leading minus
      // sign is possible.
      dbName_ = String.valueOf(Math.abs(random_.nextLong()));
      dbPath_ = dbDirPath_ + File.separator + dbName_;

      memPriority_ = Db.DbMemeoryPriority.Medium;
      internalDb_ = new com.eltetix.ncluster.util.swigkvstore.Db<K, V>(
          options, dbPath_);

      // A new db starts closed with a zero count; open resets both again.
      opCnt_ = 0;
      isOpen_ = false;
    }

    @Override
    protected void finalize() {
      // Only an open db is destroyed here, which also closes it without flushing and removes its
      // registry record.
      if (isOpen_)
        destroy();
    }

    @Override
    public void destroy() {
      // Closing first removes the registry record; the internal destroy then runs whether or not
      // the db was open.
      if (isOpen_)
        close();
      internalDb_.destroy();
    }

    @Override
    public void put(K key, V value) {
      internalDb_.put(key, value);
      // Each put, get and remove counts toward the next memory check; containsKey below does not.
      incOpCnt();
    }

    @Override
    public V get(K key) {
      V v = internalDb_.get(key);
      incOpCnt();
      return v;
    }

    @Override
    public boolean containsKey(K key) {
      return internalDb_.containsKey(key);
    }

    @Override
    public void remove(K key) {
      internalDb_.remove(key);
      incOpCnt();
    }

    @Override
    public void open() {
      // The flag is set before the native open; register then records the current and expected
      // usage, and it throws IllegalStateException if this name is already registered, for example
      // on a second open without close.
      isOpen_ = true;
      internalDb_.open();
      opCnt_ = 0;
      UserMemInfo.register(dbName_, memPriority_,
          internalDb_.getCurrentMemUsage(), internalDb_.getExpMemUsage());
      // Starts the db at the initial threshold (8388608 bytes by default); resizeMem also
      // refreshes the registry record before resizing, and later checks in incOpCnt replace this
      // size with a computed share.
      resizeMem(UserMemInfo.getDbcInitMemThreshold());
    }

    @Override
    public void close() {
      // The plain close discards unflushed data by delegating with CloseWithoutFlush.
      close(Db.CloseMode.CloseWithoutFlush);
    }

    @Override
    public void close(Db.CloseMode closeMode) {
      // Both supported modes unregister the name; on a db that was never opened, unregister finds
      // no record and throws IllegalStateException after the internal close has run.
      switch (closeMode) {
      case CloseAndFlush:
        internalDb_.close(true);
        UserMemInfo.unregister(dbName_);
        break;

      case CloseWithoutFlush:
        internalDb_.close(false);
        UserMemInfo.unregister(dbName_);
        break;

      default:
        // Any other CloseMode constant is rejected before state is reset.
        throw new UnsupportedOperationException(closeMode.name());
      }

      // Resetting here means a reopened db starts counting toward memory checks from zero.
      opCnt_ = 0;
      isOpen_ = false;
    }

    @Override
    public long size() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setMemoryPriority(Db.DbMemeoryPriority memPriority) {
      // Only stored here; UserMemInfo sees the new priority at the next resizeMem or the next
      // open.
      memPriority_ = memPriority;
    }

    @Override
    public Db.DbMemeoryPriority getMemoryPriority() {
      return memPriority_;
    }

    @Override
    public String getStatsJasonString() {
      // Wraps the comma-separated key:value pairs from getStatsString in braces.
      return "{" + getStatsString() + " }";
    }

    @Override
    public String getStatsString() {
      // Combines native store counters with JVM Runtime figures; jvmUsedMem is total minus free,
      // for example 512 MiB total and 200 MiB free gives 312 MiB.
      Runtime rt = Runtime.getRuntime();
      long memLimit = internalDb_.getMemLimit();
      long curMem = internalDb_.getCurrentMemUsage();
      long expMem = internalDb_.getExpMemUsage();
      long lastMem = internalDb_.getLastMemUsage();
      long reqMem = internalDb_.getMemRequest();
      long lastExpMem = internalDb_.getLastExpMemUsage();
      long numMainRecords = internalDb_.getNumberOfMainBufferRecords();
      long numWriteRecords = internalDb_.getNumberOfWriteBufferRecords();
      long mainBufferFlushCnt = internalDb_.getMainBufferFlushCnt();
      long writeBufferFlushCnt = internalDb_.getWriteBufferFlushCnt();
      long avgObjectSize = internalDb_.getAvgRecordSize();
      long jvmMaxMem = rt.maxMemory();
      long jvmCurrentMem = rt.totalMemory();
      long jvmFreeMem = rt.freeMemory();
      long jvmUsedMem = rt.totalMemory() - rt.freeMemory();

      StringBuffer msg = new StringBuffer();

      // Start building a message
      msg.append(" dbPath:");
      msg.append(dbPath_);

      msg.append(", memLimit:");
      msg.append(memLimit);

      msg.append(", curMem:");
      msg.append(curMem);

      msg.append(", reqMem:");
      msg.append(reqMem);

      msg.append(", expMem:");
      msg.append(expMem);

      msg.append(", lastMem:");
      msg.append(lastMem);

      msg.append(", lastExpMem:");
      msg.append(lastExpMem);

      msg.append(", numMainBufferRecords:");
      msg.append(numMainRecords);

      msg.append(", numWriteBufferRecords:");
      msg.append(numWriteRecords);

      msg.append(", mainBufferFlushCnt:");
      msg.append(mainBufferFlushCnt);

      msg.append(", writeBufferFlushCnt:");
      msg.append(writeBufferFlushCnt);

      msg.append(", avgObjectSize:");
      msg.append(avgObjectSize);

      msg.append(", jvmMaxMem:");
      msg.append(jvmMaxMem);

      msg.append(", jvmCurrentMem:");
      msg.append(jvmCurrentMem);

      msg.append(", jvmFreeMem:");
      msg.append(jvmFreeMem);

      msg.append(", jvmUsedMem:");
      msg.append(jvmUsedMem);

      return msg.toString();
    }

    @Override
    public long getExpMemUsage() {
      return internalDb_.getExpMemUsage();
    }

    @Override
    public long getCurrentMemUsage() {
      return internalDb_.getCurrentMemUsage();
    }

    @Override
    public long getLastMemUsage() {
      return internalDb_.getLastMemUsage();
    }

    @Override
    public long getLastExpMemUsage() {
      return internalDb_.getLastExpMemUsage();
    }

    @Override
    public long getMemRequest() {
      return internalDb_.getMemRequest();
    }

    @Override
    public void resizeMem(long newSize) {
      // The registry is updated first so its totals and global limit reflect this db's latest
      // usage; it throws if the db is not registered, that is, if it is not open.
      UserMemInfo.changeTotalMemUsage(dbName_, memPriority_,
          internalDb_.getCurrentMemUsage(), internalDb_.getExpMemUsage());
      internalDb_.resizeMem(newSize);
    }

    @Override
    public void setLogLevel(int logLevel) {
      internalDb_.setLogLevel(logLevel);
    }

    @Override
    public SortedMapDb.DbIterator<K, V> iterator() {
      // Wrapped so that reading values and closing the iterator count as operations on this db.
      return new IteratorImpl(internalDb_.iterator());
    }

    /**
     * An inner, non-static class so that it can call the enclosing db's incOpCnt.
     */
    private class IteratorImpl implements SortedMapDb.DbIterator<K, V> {
      private final SortedMapDb.DbIterator<K, V> internalIter_;

      IteratorImpl(SortedMapDb.DbIterator<K, V> iter) {
        internalIter_ = iter;
      }

      @Override
      public boolean valid() {
        return internalIter_.valid();
      }

      @Override
      public void seekToFirst() {
        internalIter_.seekToFirst();
      }

      @Override
      public void seekToLast() {
        internalIter_.seekToLast();
      }

      @Override
      public void next() {
        internalIter_.next();
      }

      @Override
      public void prev() {
        internalIter_.prev();
      }

      @Override
      public V value() {
        V v = internalIter_.value();
        // Value reads count toward memory checks, while key reads and cursor movement do not.
        incOpCnt();
        return v;
      }

      @Override
      public void close() {
        internalIter_.close();
        // Closing an iterator also counts as one operation.
        incOpCnt();
      }

      @Override
      public void remove() {
        internalIter_.remove();
      }

      @Override
      public void seek(K key) {
        internalIter_.seek(key);
      }

      @Override
      public K key() {
        return internalIter_.key();
      }
    }

    /**
     * With the default frequency of 1021, operations 1021, 2042 and so on trigger a check:
     * getMemPerShare computes a share from fresh usage figures, and resizeMem records those
     * figures and applies the share. The frequency is validated to be at least 1, so the modulo
     * never divides by zero.
     */
    private void incOpCnt() {
      opCnt_++;
      if (opCnt_ % UserMemInfo.getMemCheckFrequency() == 0) {
        long newSize = UserMemInfo.getMemPerShare(dbName_, memPriority_,
            getCurrentMemUsage(), getExpMemUsage());

        resizeMem(newSize);
      }

    }

    @Override
    public DbComparator<? super K> comparator() {
      return internalDb_.comparator();
    }

    @Override
    public void clear() {
      // Delegates directly and does not count as an operation.
      internalDb_.clear();
    }

  }

  /**
   * Holds the priority and the current and expected usage that one db last reported; the registry
   * totals are sums over these records.
   */
  private static class MemRecord {
    private Db.DbMemeoryPriority dbMemeoryPriority_;
    private long memUsag_;
    private long expMemUsag_;

    MemRecord(Db.DbMemeoryPriority dbMemeoryPriority, long memUsag,
        long expMemUsag) {
      update(dbMemeoryPriority, memUsag, expMemUsag);
    }

    void update(Db.DbMemeoryPriority dbMemeoryPriority, long newMemUsag,
        long newExpMemUsag) {
      this.dbMemeoryPriority_ = dbMemeoryPriority;
      this.memUsag_ = newMemUsag;
      this.expMemUsag_ = newExpMemUsag;
    }

    long getMemUsage() {
      return memUsag_;
    }

    long getExpMemUsage() {
      return expMemUsag_;
    }

    Db.DbMemeoryPriority getDbMemeoryPriority() {
      return dbMemeoryPriority_;
    }
  }

  /**
   * Process-wide memory accounting for every open db. The mutating methods are synchronized on the
   * class, and recalculateMemLimit is called only from those methods and from init.
   */
  private static class UserMemInfo {
    /**
     * Running sums of the current and expected usage held in memRecords, updated on register,
     * unregister and each usage change.
     */
    private static long dbcTotalMemUsage_ = 0;
    private static long dbcTotalExpMemUsage_ = 0;
    /**
     * dbcMaxMemLimit_ is the ceiling, jvmMaxMem_ times the allowed fraction; dbcRealMaxMemLimit_
     * is the working limit, which is shrunk under heap pressure, grown back in steps, and never
     * left below the sum of the minimum pools.
     */
    private static long dbcMaxMemLimit_ = 0;
    private static long dbcRealMaxMemLimit_ = 0;
    private static double dbcMemPriorityWeightSquareSum_ = 0.0;
    private static double dbcExpMemUsageSquareSum_ = 0.0;
    /**
     * How many counted operations a db performs between share recalculations; validated to lie in
     * [1, 1073741824].
     */
    private static long memCheckFrequency_ = 0;
    private static double dbcBackOffMemPercentage_ = 0.0;

    /**
     * Graph-store presence as seen at the previous recalculation, used to notice when a graph
     * store has gone away.
     */
    static boolean isGraphStoreExsiting_ = false;
    private static final double defaultPercentageWithoutGs_ = 0.64;
    private static final double defaultPercentageWithGs_ = 0.2;
    private static double dbcMemMaxPercentage_ = defaultPercentageWithoutGs_;
    private static final long defaultMemCheckFrequency_ = 1021;
    private static final double defaultBackOffMemPercentage_ = 0.8;
    /**
     * 8 * 1024 * 1024 = 8388608 bytes, the default minimum pool per db.
     */
    private static final long defaultDbcInitMemThreshold_ = 8 * 1024 * 1024;
    private static long jvmMaxMem_ = 0;
    /**
     * Heap usage at which back-off starts; with defaults and a 1 GiB heap it is (long)(1073741824
     * * 0.8) = 858993459. A negative configured back-off percentage makes it negative, which
     * disables recalculation.
     */
    private static long backOffThreashhold_ = 0;
    static long lastRecalculateTime_ = System.currentTimeMillis();
    /**
     * The minimum time between limit recalculations: 30 s normally and 10 s after a back-off step.
     */
    static long recalculateInterval_ = 30 * 1000; // 30 seconds, unit: ms.
    static final long recalculateInterval1_ = 30 * 1000; // 30 seconds, unit: ms.
    static final long recalculateInterval2_ = 10 * 1000;
    /**
     * Memory held back from sharing, frequency * db count * 2048; for example 1021 * 3 * 2048 =
     * 6273024 bytes for three open dbs.
     */
    static long dbcReserveMem_ = 0;
    static long dbcInitMemThreshold_ = 0;

    static com.eltetix.ncluster.util.swigkvstore.Db.Logger logger_;

    /**
     * Keyed by db name; a name can be present only once.
     */
    static ConcurrentHashMap<String, MemRecord> memRecords = new ConcurrentHashMap<String, MemRecord>();

    static {
      // Runs once when the class is first used, so configuration is fixed for the life of the JVM.
      init();
    }

    /**
     * Sets defaults, then overrides them from the properties file if it exists; each key is parsed
     * separately, so a bad value only falls back for that key.
     */
    private synchronized static void init() {
      String propertyfileName = "/home/beehive/config/sqlmrJVM.properties";
      File propertyFile = new File(propertyfileName);
      double percent = defaultPercentageWithoutGs_; // use 64% of total vm memory by default
      memCheckFrequency_ = defaultMemCheckFrequency_;
      dbcInitMemThreshold_ = defaultDbcInitMemThreshold_;
      dbcBackOffMemPercentage_ = defaultBackOffMemPercentage_;
      jvmMaxMem_ = Runtime.getRuntime().maxMemory();
      logger_ = new com.eltetix.ncluster.util.swigkvstore.Db.Logger(
          com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.ERROR,
          "dbc");

      if (propertyFile.isFile()) {
        Properties p = new Properties();
        try {
          FileInputStream in = new FileInputStream(propertyFile);
          p.load(in);
          in.close();

          try {
            // Parsed with Long.valueOf as a plain byte count, so a value such as "2g" throws
            // NumberFormatException and the Runtime maximum is kept.
            String value = (String) p.get("JvmXmx");
            if (null != value) {
              jvmMaxMem_ = Long.valueOf(value);
              if (jvmMaxMem_ < 0) {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                        "Value of jvmMaxMem_ is not correct:" + value);
                jvmMaxMem_ = Runtime.getRuntime().maxMemory();
              } else {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.INFO,
                        "JvmXmx is changed to " + jvmMaxMem_);
              }
            }
          } catch (NumberFormatException e) {
            logger_.log(
                com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                "format of JvmXmx is not correct");
            jvmMaxMem_ = Runtime.getRuntime().maxMemory();
          }

          try {
            String value = (String) p.get("DbcMemMaxPercentage");
            if (null != value) {
              percent = Double.valueOf(value);
              // Fractions outside [0,1] fall back to 0.64.
              if (percent < 0 || percent > 1) {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                        "Value of DbcMemMaxPercentage is out of range [0,1] :"
                            + value + ". Use default ");
                percent = defaultPercentageWithoutGs_;
              } else {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.INFO,
                        "DbcMemMaxPercentage is changed to " + percent);

              }
            }
          } catch (NumberFormatException e) {
            logger_.log(
                com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                "format of DbcMemMaxPercentage is not correct. Use default");
          }
          // The configured fraction is stored before the graph-store cap below, so
          // recalculateMemLimit can apply min(0.2, fraction) itself whenever a graph store appears
          // or goes away.
          dbcMemMaxPercentage_ = percent;

          if (KeyValuePoolProviderKvstoreImpl.MemInfo.isGraphStoreExsiting()
              && percent > defaultPercentageWithGs_) {
            percent = defaultPercentageWithGs_;
            logger_
                .log(
                    com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                    "Value of DbcMemMaxPercentage is set to" + percent);
          }

          try {
            String value = (String) p.get("DbcBackOffMemPercentage");
            if (null != value) {
              double backOffPercent = Double.valueOf(value);
              // A negative value is kept after the warning; it makes backOffThreashhold_ negative,
              // so recalculateMemLimit never adjusts the limit.
              if (0 > backOffPercent) {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                        "Forbid dbc'memory usage backoff ");
              } else if (1 < backOffPercent) {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                        "Value of DbcBackOffMemPercentage is larger than 1 :"
                            + value + ". Use default");
                backOffPercent = defaultBackOffMemPercentage_;
              } else {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.INFO,
                        "DbcBackOffMemPercentage is changed to "
                            + backOffPercent);
              }

              dbcBackOffMemPercentage_ = backOffPercent;
            }
          } catch (NumberFormatException e) {
            logger_.log(
                com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                "format of DbcMemMaxPercentage is not correct. Use default");
          }

          try {
            String value = (String) p.get("DbcMemCheckFrequency");
            if (null != value) {
              // If parsing throws, the assignment never happens and the default frequency stays.
              memCheckFrequency_ = Long.valueOf(value);
              if (1 > memCheckFrequency_ || 1024 * 1024 * 1024 < memCheckFrequency_) {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                        "Value of DbcMemCheckFrequency is out of range [1,1073741824] :"
                            + value + ". Use default");
                memCheckFrequency_ = defaultMemCheckFrequency_;
              } else {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.INFO,
                        "DbcMemCheckFrequency is changed to "
                            + memCheckFrequency_);

              }
            }
          } catch (NumberFormatException e) {
            logger_.log(
                com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                "format of DbcMemCheckFrequency is not correct. Use default");
          }

          try {
            String value = (String) p.get("DbcInitMemThreshold");
            if (null != value) {
              dbcInitMemThreshold_ = Long.valueOf(value);
              // Zero is accepted, which gives every db a zero minimum pool.
              if (0 > dbcInitMemThreshold_) {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                        "Value of DbcInitMemThreshold must be larger than 0:"
                            + value + ". Use default");
                dbcInitMemThreshold_ = defaultDbcInitMemThreshold_;
              } else {
                logger_
                    .log(
                        com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.INFO,
                        "DbcInitMemThreshold is changed to "
                            + dbcInitMemThreshold_);

              }
            }
          } catch (NumberFormatException e) {
            logger_.log(
                com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                "format of DbcInitMemThreshold is not correct. Use default");
          }

        } catch (IOException e) {
          logger_.log(com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                "Failed to open property file " + propertyfileName+ ". Use default configuration");
        }
      }

      // With defaults and a 1 GiB heap: threshold 858993459 and ceiling (long)(1073741824 * 0.64)
      // = 687194767, which is also the starting working limit.
      backOffThreashhold_ = (long) (jvmMaxMem_ * dbcBackOffMemPercentage_);
      dbcMaxMemLimit_ = (long) (jvmMaxMem_ * percent);
      dbcRealMaxMemLimit_ = dbcMaxMemLimit_;
      dbcTotalMemUsage_ = 0;
      dbcTotalExpMemUsage_ = 0;

      // Runs once now so that the current graph-store state and heap usage are reflected before
      // any db registers.
      recalculateMemLimit();

    }

    /**
     * Adds the db's figures to the running totals and recomputes the reserve, which grows with the
     * number of registered dbs.
     */
    static synchronized void register(String db,
        Db.DbMemeoryPriority dbMemeoryPriority, long memUsage, long expMemUsage) {
      if (memRecords.containsKey(db)) {
        throw new IllegalStateException("Db can't be registered more than once");
      }

      memRecords.put(db, new MemRecord(dbMemeoryPriority, memUsage,
          expMemUsage));
      dbcTotalMemUsage_ = dbcTotalMemUsage_ + memUsage;
      dbcTotalExpMemUsage_ = dbcTotalExpMemUsage_ + expMemUsage;

      double dbcMemPriWeight = mapDbMemeoryPriorityToWeight(dbMemeoryPriority);
      dbcMemPriorityWeightSquareSum_ += dbcMemPriWeight * dbcMemPriWeight;
      dbcExpMemUsageSquareSum_ += expMemUsage * expMemUsage;

      dbcReserveMem_ = memCheckFrequency_ * memRecords.size() * 2048;
    }

    /**
     * Subtracts the figures last recorded for the db, which may differ from those it registered
     * with; it throws if the name is unknown.
     */
    static synchronized void unregister(String db) {
      MemRecord memRec = memRecords.remove(db);
      if (null == memRec) {
        throw new IllegalStateException("Db has not been registered");
      }

      long expMemUsage = memRec.getExpMemUsage();
      dbcTotalMemUsage_ = dbcTotalMemUsage_ - memRec.getMemUsage();
      dbcTotalExpMemUsage_ = dbcTotalExpMemUsage_ - expMemUsage;

      double dbcMemPriWeight = mapDbMemeoryPriorityToWeight(memRec
          .getDbMemeoryPriority());
      dbcMemPriorityWeightSquareSum_ -= dbcMemPriWeight * dbcMemPriWeight;
      dbcExpMemUsageSquareSum_ -= expMemUsage * expMemUsage;

      dbcReserveMem_ = memCheckFrequency_ * memRecords.size() * 2048;
    }

    protected static long getDbcInitMemThreshold() {
      return dbcInitMemThreshold_;
    }

    /**
     * Maps priorities to weights from 100 (VeryHigh) down to 20 (VeryLow); a null priority throws
     * NullPointerException from the switch, and any other constant throws
     * IllegalArgumentException.
     */
    static double mapDbMemeoryPriorityToWeight(Db.DbMemeoryPriority pri) {
      switch (pri) {
      case VeryHigh:
        return 100.0;
      case High:
        return 80.0;
      case Medium:
        return 60.0;
      case Low:
        return 40.0;
      case VeryLow:
        return 20.0;
      }

      throw new IllegalArgumentException();
    }

    /**
     * Computes a db's new memory size as a base plus a weighted share of what remains. The base is
     * the db's own expected usage when the total expected usage fits the available limit, and
     * otherwise the minimum pool. Example: 100 MiB available, this db expects 20 MiB at Medium
     * (60), another expects 30 MiB at High (80): base 20 MiB, remainder 50 MiB, factor 1200/3600,
     * result about 36.67 MiB.
     */
    protected static synchronized long getMemPerShare(String db,
        Db.DbMemeoryPriority dbMemeoryPriority, long newMemUsage,
        long newExpMemUsage) {
      assert (newExpMemUsage >= 0);

      recalculateMemLimit();

      MemRecord memRec = memRecords.get(db);
      if (null == memRec) {
        throw new IllegalStateException("Db has not been registered yet");
      }

      long oldMemUsage = memRec.getMemUsage();
      long oldExpMemUsage = memRec.getExpMemUsage();

      // The totals are recomputed with this db's fresh figures in place of its stored ones,
      // without changing the stored state.
      long newTotalMemUsage = dbcTotalMemUsage_ - oldMemUsage + newMemUsage;
      long newTotalExpMemUsage = dbcTotalExpMemUsage_ - oldExpMemUsage
          + newExpMemUsage;

      // Critical check.
      assert newTotalMemUsage <= newTotalExpMemUsage;

      // This can be negative when the reserve exceeds the working limit.
      long availableRealMaxMemLimit = dbcRealMaxMemLimit_ - dbcReserveMem_;

      long newSize = 0;
      long remainingSize = 0;
      long minPoolMemSize = getDbcInitMemThreshold();
      // minimum for new memory
      long totalMinPoolMemSize = memRecords.size() * minPoolMemSize;
      // The available amount above was computed before this raise, so the higher floor only
      // affects later calls.
      if (dbcRealMaxMemLimit_ < totalMinPoolMemSize) {
        dbcRealMaxMemLimit_ = totalMinPoolMemSize;
      }
      if (availableRealMaxMemLimit <= newTotalMemUsage) { // case#1:
        // When even the minimum pools do not fit, the db gets just its minimum and no share.
        if (totalMinPoolMemSize > availableRealMaxMemLimit) { // case#1.1
          newSize = minPoolMemSize;
          return newSize;
        }
        // (totalMinPoolMemSize <= availableRealMaxMemLimit) // case#1.2
        if (availableRealMaxMemLimit > newTotalExpMemUsage) {
          throw new IllegalStateException();
        }
        newSize = minPoolMemSize;
        remainingSize = availableRealMaxMemLimit - totalMinPoolMemSize;
      } else if (availableRealMaxMemLimit <= newTotalExpMemUsage) { // case#2:
        newSize = minPoolMemSize;
        remainingSize = availableRealMaxMemLimit - totalMinPoolMemSize;
      } else { // case#3:
        newSize = newExpMemUsage;
        remainingSize = availableRealMaxMemLimit - newTotalExpMemUsage;
      }
      // total remainingSize should not be negative.
      assert remainingSize >= 0;

      Iterator<MemRecord> iter = memRecords.values().iterator();
      double newDbcMemPriWeight = mapDbMemeoryPriorityToWeight(dbMemeoryPriority);

      double newWeightedExpMemUsageMem = 0;
      double totalWeightedExpMemUsageMem = 0;
      while (iter.hasNext()) {
        double weightedExpMemUsageMem = 0;
        MemRecord r = iter.next();
        // MemRecord does not override equals, so this is an identity match on this db's record,
        // whose weight uses the new expected usage and the passed priority rather than the stored
        // ones.
        if (r.equals(memRec)) {
          weightedExpMemUsageMem = newExpMemUsage * newDbcMemPriWeight;
          newWeightedExpMemUsageMem = weightedExpMemUsageMem;
        } else {
          long tmpExpMemUsage = r.getExpMemUsage();
          double tmpDbcMemPriWeight = mapDbMemeoryPriorityToWeight(r
              .getDbMemeoryPriority());
          weightedExpMemUsageMem = tmpExpMemUsage * tmpDbcMemPriWeight;
        }
        totalWeightedExpMemUsageMem += weightedExpMemUsageMem;
      }

      // If every weighted expected usage is zero this is 0/0, which gives NaN, and casting NaN to
      // long gives 0, so the db receives only its base.
      double factor = newWeightedExpMemUsageMem / totalWeightedExpMemUsageMem;
      long shareSize = (long) (factor * remainingSize);
      newSize += shareSize;

      return newSize;
    }

    /**
     * Replaces the db's record with the new figures, moves the totals by the differences and
     * clamps them at zero, then lets the global limit adjust; it throws if the db is not
     * registered.
     */
    protected static synchronized void changeTotalMemUsage(String db,
        Db.DbMemeoryPriority dbMemeoryPriority, long newMemUsage,
        long newExpMemUsage) {
      MemRecord memRec = memRecords.get(db);
      if (null == memRec) {
        throw new IllegalStateException("Db has not been registered yet");
      }

      long oldMemUsage = memRec.getMemUsage();
      long oldExpMemUsage = memRec.getExpMemUsage();

      memRec.update(dbMemeoryPriority, newMemUsage, newExpMemUsage);
      dbcTotalMemUsage_ = dbcTotalMemUsage_ + newMemUsage - oldMemUsage;
      dbcTotalMemUsage_ = dbcTotalMemUsage_ < 0 ? 0 : dbcTotalMemUsage_;
      dbcTotalExpMemUsage_ = dbcTotalExpMemUsage_ + newExpMemUsage
          - oldExpMemUsage;
      dbcTotalExpMemUsage_ = dbcTotalExpMemUsage_ < 0 ? 0 : dbcTotalExpMemUsage_;
      recalculateMemLimit();
    }

    /**
     * Recalculates the dbc memory limit from the JVM memory usage.
     * Without a graph store dbc may use the configured share of the JVM
     * memory (64% by default), with one at most 20%. Once the used JVM
     * memory reaches the back-off threshold, the limit is reduced; otherwise
     * it grows step by step.
     */
    static void recalculateMemLimit() {
      // A negative threshold, which comes from a negative back-off percentage, turns recalculation
      // off entirely.
      if (backOffThreashhold_ < 0) {
        return;
      }

      boolean isGraphStoreExsitingTmp = KeyValuePoolProviderKvstoreImpl.MemInfo
          .isGraphStoreExsiting();

      long newDbcMaxMemLimit = isGraphStoreExsitingTmp ? (long) (Math.min(defaultPercentageWithGs_, dbcMemMaxPercentage_) * jvmMaxMem_)
                                : (long) (dbcMemMaxPercentage_ * jvmMaxMem_);

      long currentTime = System.currentTimeMillis();

      // Nothing changes while the ceiling is the same and the interval has not passed, so heap
      // checks happen at most once per 30 s, or 10 s after a back-off, unless the ceiling moves.
      if (newDbcMaxMemLimit == dbcMaxMemLimit_
              && (currentTime - lastRecalculateTime_) < recalculateInterval_)
      {
        return;
      }
      dbcMaxMemLimit_ = newDbcMaxMemLimit;
      // A lower ceiling, for example after a graph store appears, pulls the working limit down
      // right away.
      if (dbcRealMaxMemLimit_ > dbcMaxMemLimit_) {
        dbcRealMaxMemLimit_ = dbcMaxMemLimit_;
      }
      lastRecalculateTime_ = currentTime;

      long sysUsedMem = Runtime.getRuntime().totalMemory()
              - Runtime.getRuntime().freeMemory();
      if (sysUsedMem >= backOffThreashhold_) {
        // Each back-off step cuts the limit by 5 percent, for example from 600 MiB to 570 MiB, and
        // shortens the next interval to 10 s.
        dbcRealMaxMemLimit_ = (long) (0.95 * dbcRealMaxMemLimit_);
        logger_
            .log(
                com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                "dbcRealMaxMemLimit is " + dbcRealMaxMemLimit_);
        recalculateInterval_ = recalculateInterval2_;
      } else if (!isGraphStoreExsitingTmp && isGraphStoreExsiting_) {
        dbcRealMaxMemLimit_ = dbcMaxMemLimit_;
        logger_
            .log(
                com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                "dbcRealMaxMemLimit is " + dbcRealMaxMemLimit_);
      } else {
        // Growth is about 5.26 percent per step, so one step roughly undoes one back-off (570 MiB
        // * 1.0526 is about 600 MiB). It is capped by the heap headroom below the threshold and by
        // the ceiling; for example, 850 MiB used against a threshold of 858 MiB allows only 8 MiB
        // more.
        long enlargeMem = (long) (0.0526 * dbcRealMaxMemLimit_);
        long maxEnlargeMem = backOffThreashhold_ - sysUsedMem;
        maxEnlargeMem = maxEnlargeMem < 0 ? 0 : maxEnlargeMem;
        enlargeMem = enlargeMem < maxEnlargeMem ? enlargeMem : maxEnlargeMem;
        dbcRealMaxMemLimit_ = dbcRealMaxMemLimit_ + enlargeMem;
        if (dbcRealMaxMemLimit_ > dbcMaxMemLimit_) {
          dbcRealMaxMemLimit_ = dbcMaxMemLimit_;
        }
        logger_
            .log(
                com.eltetix.ncluster.util.swigkvstore.Db.Logger.LogLevelType.WARN,
                "dbcRealMaxMemLimit is " + dbcRealMaxMemLimit_);
        recalculateInterval_ = recalculateInterval1_;
      }
      // add minimum pool size check
      long minPoolMemSize = getDbcInitMemThreshold();
      // The floor of one minimum pool per registered db can push the working limit above the
      // ceiling.
      long totalMinPoolMemSize = memRecords.size() * minPoolMemSize;
      if (dbcRealMaxMemLimit_ < totalMinPoolMemSize) {
        dbcRealMaxMemLimit_ = totalMinPoolMemSize;
      }
      // Remembered so the next call can tell whether a graph store has disappeared since this one.
      isGraphStoreExsiting_ = isGraphStoreExsitingTmp;
    }

    protected static long getMemCheckFrequency() {
      return memCheckFrequency_;
    }
  }
}

package com.eltetix.ncluster.sqlmr.spi;

import com.eltetix.ncluster.sqlmr.data.SqlType;

/**
 * Provider interface to create various SQL-MR data type objects. The exact
 * representation scheme is specified by the creators of the provider, and the
 * use of these data types becomes transparent while using the data type API.
 */
public interface DataTypesProvider {

  /** Implementation of the {@link com.eltetix.ncluster.sqlmr.data.types.Date} data type. */
  interface DateImpl extends Comparable<DateImpl> {
    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Date#getYear} method. */
    int getYear();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Date#getMonth} method. */
    int getMonth();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Date#getDayOfMonth} method. */
    int getDayOfMonth();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Date#toSqlDate} method. */
    java.sql.Date toSqlDate();

    /**
     * These are redeclared as part of the contract because Date.toString, equals and hashCode
     * return these results unchanged.
     */
    String toString();

    /**
     * This must compare by value. If it is left as Object.equals, two Date objects for the same
     * day differ unless they share one impl.
     */
    boolean equals(Object that);

    /**
     * This must agree with equals, because Date.hashCode returns this value unchanged.
     */
    int hashCode();

    /**
     * Date.compareTo returns this result unchanged, so sorting Date values follows this order.
     */
    @Override int compareTo(DateImpl thatDate);
  }

  /**
   * The result is stored directly in Date's impl field, with no null check.
   */
  DateImpl newDateImpl(int year, int month, int dayOfMonth);

  /**
   * Like the java.sql.Date overload, this result goes through the package-private Date
   * constructor, which hands it to Validate.nonNull first.
   */
  DateImpl newDateImpl(String dateString);

  DateImpl newDateImpl(java.sql.Date sqlDate);

  /**
   * Implementation of the {@link com.eltetix.ncluster.sqlmr.data.types.Time}
   * data type.
   */
  interface TimeImpl extends Comparable<TimeImpl> {
    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Time#getHours} method. */
    int getHours();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Time#getMinutes} method. */
    int getMinutes();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Time#getSeconds} method. */
    int getSeconds();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Time#getNanoseconds} method. */
    int getNanoseconds();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Time#getTimeZone} method. */
    com.eltetix.ncluster.sqlmr.data.types.Time.TimeZone getTimeZone();

    /**
     * Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Time#toSqlTime}
     * method.
     */
    java.sql.Time toSqlTime();

    String toString();

    /**
     * Time equality and hashing come straight from here, so this needs value comparison and a
     * matching hashCode, as DateImpl does.
     */
    boolean equals(Object that);

    int hashCode();

    /**
     * Time.compareTo returns this unchanged, so the order of values with and without a time zone
     * is set here.
     */
    @Override int compareTo(TimeImpl thatTime);
  }

  /**
   * Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Time#Time}
   * constructor. A null time zone denotes a time value without a time zone.
   * @param type the SQL type of the time value.
   */
  TimeImpl newTimeImpl(SqlType type,
                       int hourOfDay,
                       int minute,
                       int second,
                       int nanoseconds,
                       com.eltetix.ncluster.sqlmr.data.types.Time.TimeZone timeZone);

  /**
   * Same contract as the
   * {@link com.eltetix.ncluster.sqlmr.data.types.Time#fromSqlTime} methods.
   */
  TimeImpl newTimeImpl(SqlType type, java.sql.Time sqlTime,
                       com.eltetix.ncluster.sqlmr.data.types.Time.TimeZone timeZone);

  /**
   * Same as above except that it accepts a string representation of the
   * time.
   */
  TimeImpl newTimeImpl(SqlType type, String timeString);

  /**
   * Implementation of the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp}
   * data type.
   */
  interface TimestampImpl extends Comparable<TimestampImpl> {
    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#getYear} method. */
    int getYear();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#getMonth} method. */
    int getMonth();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#getDayOfMonth} method. */
    int getDayOfMonth();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#getHours} method. */
    int getHours();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#getMinutes} method. */
    int getMinutes();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#getSeconds} method. */
    int getSeconds();

    /** Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#getNanoseconds} method. */
    int getNanoseconds();

    /**
     * Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#toSqlTimestamp}
     * method.
     */
    java.sql.Timestamp toSqlTimestamp();

    String toString();

    /**
     * Timestamp.equals and hashCode delegate here, so value comparison and a matching hashCode are
     * required.
     */
    boolean equals(Object that);

    int hashCode();

    /**
     * Timestamp.compareTo returns this result unchanged.
     */
    @Override int compareTo(TimestampImpl thatTimestamp);
  }

  /**
   * Same contract as the {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#Timestamp}
   * constructor.
   */
  TimestampImpl newTimestampImpl(SqlType type,
                                 int year,
                                 int month,
                                 int dayOfMonth,
                                 int hours,
                                 int minutes,
                                 int seconds,
                                 int nanoseconds);

  /**
   * Same contract as the
   * {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#fromSqlTimestamp}
   * method.
   */
  TimestampImpl newTimestampImpl(SqlType type, java.sql.Timestamp sqlTimestamp);

  /**
   * Same contract as the
   * {@link com.eltetix.ncluster.sqlmr.data.types.Timestamp#valueOf(SqlType,String)}
   * method.
   */
  TimestampImpl newTimestampImpl(SqlType type, String timestampString);
}

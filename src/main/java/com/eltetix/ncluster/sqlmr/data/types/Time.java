package com.eltetix.ncluster.sqlmr.data.types;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.spi.DataTypesProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An immutable representation of the SQL TIME and TIME WITH TIME ZONE data
 * types. The exact representation is hidden through a {@link DataTypesProvider}
 * interface and its implementation.
 *
 * @see DataTypesProvider#newTimeImpl
 */
public final class Time implements Comparable<Time> {
  /**
   * Immutable class representing the time zone value associated with a time
   * value.
   */
  public static final class TimeZone {
    /** Time zone representing the UTC time zone, i.e., UTC+00:00. */
    public static final TimeZone UTC = new TimeZone(0, 0);

    /**
     * Constructs a TimeZone from the given hours and minutes of the hour
     * arguments. For positive time zones, both fields should be positive; while
     * for negative ones, the fields should be negative too.
     */
    public TimeZone(int hours, int minutes) {
      // The two fields must not have opposite signs: (5, 30) and (-5, -30) pass, but (-5, 30)
      // fails. A zero field allows either sign in the other, so (0, -30) is accepted. Hours stay
      // within -23..23 and minutes within -59..59. Huge inputs can overflow the product, but the
      // range checks still reject them.
      if (minutes * hours < 0 ||
          hours < -23 || hours > 23 ||
          minutes < -59 || minutes > 59) {
        throw new IllegalArgumentException(
            "Invalid TimeZone values: " + hours + ":" + minutes);
      }
      this.hours_ = hours;
      this.minutes_ = minutes;
    }

    /** Returns the portion of the time zone in hours. */
    public int getHours() {
      return hours_;
    }

    /** Returns the portion of the time zone in minutes. */
    public int getMinutes() {
      return minutes_;
    }

    @Override
    public boolean equals(Object object) {
      // A zone built as TimeZone(0, 0) therefore equals UTC.
      return object instanceof TimeZone &&
             this.hours_ == ((TimeZone) object).hours_ &&
             this.minutes_ == ((TimeZone) object).minutes_;
    }

    @Override
    public int hashCode() {
      // Equal zones give equal sums, so this agrees with equals. Distinct zones can collide: (1,
      // 0) and (0, 1) both hash to 1.
      return hours_ + minutes_;
    }

    /** Portion of the time zone in hours. */
    private final int hours_;
    /** Portion of the time zone in minutes. */
    private final int minutes_;
  }

  /** The implementation of the Time data type. */
  private final DataTypesProvider.TimeImpl impl_;

  /**
   * Constructs a Time value from the hours, minutes, seconds and extra
   * nanoseconds specified by the given arguments.
   *
   * @param type the SQL type of the time value.
   * @param hours portion of the time expressed in hours.
   * @param minutes portion of the time expressed in minutes.
   * @param seconds portion of the time expressed in seconds.
   * @param nanoseconds extra time expressed in nanoseconds.
   */
  public Time(SqlType type,
              int hours,
              int minutes,
              int seconds,
              int nanoseconds) {
    // A null zone tells the provider this value has no time zone, and getTimeZone then returns
    // null.
    impl_ = getProvider().newTimeImpl(type, hours, minutes, seconds, nanoseconds, null);
  }

  /**
   * Constructs a Time value with a time zone from the hours, minutes, seconds
   * and extra nanoseconds specified by the given arguments.
   *
   * @param type of the time value.
   * @param timeZone represents the time zone; must not be null.
   */
  public Time(SqlType type,
              int hours,
              int minutes,
              int seconds,
              int nanoseconds,
              TimeZone timeZone) {
    // Let the implementation validate the remaining arguments.
    Validate.nonNull(timeZone);
    // Null is refused here because the provider reads null as "no zone". Callers who want that use
    // the five-argument constructor.
    impl_ = getProvider().newTimeImpl(
        type, hours, minutes, seconds, nanoseconds, timeZone);
  }

  /**
   * Returns a Time value from the given string.
   */
  public static Time valueOf(SqlType type, String string) {
    return new Time(getProvider().newTimeImpl(type, string));
  }

  /**
   * Returns a Time value with no time zone from the given java.sql.Time object.
   */
  public static Time fromSqlTime(SqlType type, java.sql.Time time) {
    return new Time(getProvider().newTimeImpl(type, time, null));
  }

  /**
   * Returns a Time value with the given time zone from the given java.sql.Time
   * object.
   */
  public static Time fromSqlTime(
      SqlType type, java.sql.Time time, TimeZone timeZone) {
    // timeZone is not checked here before it reaches the provider. The two-argument overload
    // passes null for a value without a zone.
    return new Time(getProvider().newTimeImpl(type, time, timeZone));
  }

  /**
   * Returns the hours part of the underlying Time value.
   */
  public int getHours() {
    return impl_.getHours();
  }

  /**
   * Returns the minutes part of the underlying Time value.
   */
  public int getMinutes() {
    return impl_.getMinutes();
  }

  /**
   * Returns the seconds part of the underlying Time value.
   */
  public int getSeconds() {
    return impl_.getSeconds();
  }

  /**
   * Returns the nanoseconds portion of the underlying Time value.
   */
  public int getNanoseconds() {
    return impl_.getNanoseconds();
  }

  /**
   * Returns the time zone as a TimeZone immutable object if this Time value was
   * constructed with one; or returns null otherwise.
   */
  public TimeZone getTimeZone() {
    // Callers must handle null for values built without a zone.
    return impl_.getTimeZone();
  }

  /**
   * Returns a java.sql.Time object with its value matching that of this Time
   * object.
   */
  public java.sql.Time toSqlTime() {
    return impl_.toSqlTime();
  }

  @Override
  public String toString() {
    return impl_.toString();
  }

  @Override
  public int hashCode() {
    return impl_.hashCode();
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof Time)) {
      return false;
    }
    Time that = (Time) object;
    return this.impl_.equals(that.impl_);
  }

  @Override
  public int compareTo(Time that) {
    // A null argument throws NullPointerException. The provider decides how values with and
    // without a zone are ordered.
    return this.impl_.compareTo(that.impl_);
  }

  //
  // Implementation.
  //

  /** The actual DataTypesProvider. */
  private static AtomicReference<DataTypesProvider>
      provider_ = new AtomicReference<DataTypesProvider>();

  /** Package-private constructor creating a Time from the Time implementation. */
  Time(DataTypesProvider.TimeImpl timeImpl) {
    Validate.nonNull(timeImpl);
    impl_ = timeImpl;
  }

  /** Package-private accessor for the Time implementation. */
  DataTypesProvider.TimeImpl getImpl() {
    return impl_;
  }

  /** Package-private accessor for the global DataTypesProvider. */
  static DataTypesProvider getProvider() {
    // This slot is separate from those in Date and Timestamp, so it is filled only through
    // Time.setProvider.
    DataTypesProvider provider = provider_.get();
    if (provider == null) {
      throw new IllegalStateException("DataTypesProvider has not been set");
    }
    return provider;
  }

  /**
   * Sets the global DataTypesProvider instance. This method can be called
   * exactly once.
   */
  public static void setProvider(DataTypesProvider provider) {
    Validate.nonNull(provider);
    // Only the first call wins, even when calls run concurrently. Every later call throws.
    if (!provider_.compareAndSet(null, provider)) {
      throw new IllegalStateException("DataTypesProvider has already been set");
    }
  }
}

package com.eltetix.ncluster.sqlmr.data.types;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.spi.DataTypesProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An immutable representation of the SQL TIMESTAMP and TIMESTAMP WITH TIME ZONE
 * data types. The exact representation is hidden through a
 * {@link DataTypesProvider} interface and its implementation.
 *
 * @see DataTypesProvider#newTimestampImpl
 */
public final class Timestamp implements Comparable<Timestamp> {
  /** The implementation of the Timestamp data type. */
  private final DataTypesProvider.TimestampImpl impl_;

  /**
   * Constructs a Timestamp value from the date and time specified by the given
   * arguments.
   */
  public Timestamp(SqlType type,
                   int year,
                   int month,
                   int dayOfMonth,
                   int hours,
                   int minutes,
                   int seconds,
                   int nanoseconds) {
    // Throws IllegalStateException until Timestamp.setProvider has run. This class takes no time
    // zone argument, and the provider's result is stored without a null check.
    impl_ = getProvider().newTimestampImpl(
        type, year, month, dayOfMonth, hours, minutes, seconds, nanoseconds);
  }

  /**
   * Returns a Timestamp value from the given java.sql.Timestamp object.
   */
  public static Timestamp fromSqlTimestamp(SqlType type,
                                           java.sql.Timestamp timestamp) {
    // The returned impl goes through the package-private constructor, which passes it to
    // Validate.nonNull before storing it.
    return new Timestamp(getProvider().newTimestampImpl(type, timestamp));
  }

  /**
   * Returns a Timestamp value from the given string.
   */
  public static Timestamp valueOf(SqlType type, String string) {
    return new Timestamp(getProvider().newTimestampImpl(type, string));
  }

  /**
   * Returns the year value of this Timestamp object.
   */
  public int getYear() {
    return impl_.getYear();
  }

  /**
   * Returns the month value of this Timestamp object.
   */
  public int getMonth() {
    return impl_.getMonth();
  }

  /**
   * Returns the day of month value of this Timestamp object.
   */
  public int getDayOfMonth() {
    return impl_.getDayOfMonth();
  }

  /**
   * Returns the hours portion of the underlying Timestamp value.
   */
  public int getHours() {
    return impl_.getHours();
  }

  /**
   * Returns the minutes portion of the underlying Timestamp value.
   */
  public int getMinutes() {
    return impl_.getMinutes();
  }

  /**
   * Returns the seconds portion of the underlying Timestamp value.
   */
  public int getSeconds() {
    return impl_.getSeconds();
  }

  /**
   * Returns the nanoseconds portion of the underlying Timestamp value.
   */
  public int getNanoseconds() {
    return impl_.getNanoseconds();
  }

  /**
   * Returns a java.sql.Timestamp object with a value matching that of this
   * Timestamp object.
   */
  public java.sql.Timestamp toSqlTimestamp() {
    return impl_.toSqlTimestamp();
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
    if (!(object instanceof Timestamp)) {
      return false;
    }
    Timestamp that = (Timestamp) object;
    // Equality, hashing and ordering all come from the provider's TimestampImpl, which must keep
    // them consistent with each other.
    return this.impl_.equals(that.impl_);
  }

  @Override
  public int compareTo(Timestamp that) {
    // A null argument throws NullPointerException when that.impl_ is read.
    return this.impl_.compareTo(that.impl_);
  }

  //
  // Implementation.
  //

  /** The actual DataTypesProvider. */
  private static AtomicReference<DataTypesProvider>
      provider_ = new AtomicReference<DataTypesProvider>();

  /** Package-private constructor creating a Timestamp from the Timestamp implementation. */
  Timestamp(DataTypesProvider.TimestampImpl timestampImpl) {
    Validate.nonNull(timestampImpl);
    impl_ = timestampImpl;
  }

  /** Package-private accessor for the Timestamp implementation. */
  DataTypesProvider.TimestampImpl getImpl() {
    return impl_;
  }

  /** Package-private accessor for the global DataTypesProvider. */
  static DataTypesProvider getProvider() {
    // This slot is separate from those in Date and Time. Setting a provider there does not make
    // one available here.
    DataTypesProvider provider = provider_.get();
    if (provider == null) {
      throw new IllegalStateException("SqlmrTypesProvider has not been set");
    }
    return provider;
  }

  /**
   * Sets the global DataTypesProvider instance. This method can be called
   * exactly once.
   */
  public static void setProvider(DataTypesProvider provider) {
    Validate.nonNull(provider);
    // compareAndSet admits only the first provider, even when calls run concurrently. Every later
    // call throws, whatever provider it passes.
    if (!provider_.compareAndSet(null, provider)) {
      throw new IllegalStateException("SqlmrTypesProvider has already been set");
    }
  }
}

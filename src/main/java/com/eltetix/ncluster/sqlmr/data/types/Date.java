package com.eltetix.ncluster.sqlmr.data.types;

import com.eltetix.ncluster.sqlmr.spi.DataTypesProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An immutable representation of an SQL "DATE" column. The exact representation
 * is hidden through a {@link DataTypesProvider} interface and its
 * implementation.
 *
 * @see DataTypesProvider#newDateImpl
 */
public final class Date implements Comparable<Date> {
  /** The implementation of the Date data type. */
  private final DataTypesProvider.DateImpl impl_;

  /**
   * Constructs a Date value from the year, month and day of month specified by
   * the given arguments.
   */
  public Date(int year,
              int month,
              int dayOfMonth) {
    // Throws IllegalStateException until Date.setProvider has run. The provider's result is stored
    // as is, with no null check, unlike the package-private constructor.
    impl_ = getProvider().newDateImpl(year, month, dayOfMonth);
  }

  /**
   * Returns a Date value from the given string.
   */
  public static Date valueOf(String string) {
    return new Date(getProvider().newDateImpl(string));
  }

  /**
   * Returns a Date value from the given java.sql.Date object.
   */
  public static Date fromSqlDate(java.sql.Date date) {
    return new Date(getProvider().newDateImpl(date));
  }

  /**
   * Returns the year value of this Date object.
   */
  public int getYear() {
    return impl_.getYear();
  }

  /**
   * Returns the month value of this Date object.
   */
  public int getMonth() {
    return impl_.getMonth();
  }

  /**
   * Returns the day of month value of this Date object.
   */
  public int getDayOfMonth() {
    return impl_.getDayOfMonth();
  }

  /**
   * Returns a java.sql.Date object whose value matches that of this Date
   * object.
   */
  public java.sql.Date toSqlDate() {
    return impl_.toSqlDate();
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
    if (!(object instanceof Date)) {
      return false;
    }
    Date that = (Date) object;
    // Equality is whatever the provider's DateImpl.equals decides. hashCode and compareTo also
    // delegate, so all three agree only if the implementation keeps them consistent.
    return this.impl_.equals(that.impl_);
  }

  @Override
  public int compareTo(Date that) {
    // A null argument throws NullPointerException when that.impl_ is read.
    return this.impl_.compareTo(that.impl_);
  }

  //
  // Implementation.
  //

  /** The actual DataTypesProvider. */
  private static AtomicReference<DataTypesProvider>
      provider_ = new AtomicReference<DataTypesProvider>();

  /** Package-private constructor creating a Date from the Date implementation. */
  Date(DataTypesProvider.DateImpl dateImpl) {
    Validate.nonNull(dateImpl);
    impl_ = dateImpl;
  }

  /** Package-private accessor for the Date implementation. */
  DataTypesProvider.DateImpl getImpl() {
    return impl_;
  }

  /** Package-private accessor for the global DataTypesProvider. */
  static DataTypesProvider getProvider() {
    // This slot belongs to Date alone. Time and Timestamp keep their own, so each class needs its
    // own setProvider call.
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
    // compareAndSet lets only the first call win, even when calls run concurrently. Every later
    // call throws, even with the same provider.
    if (!provider_.compareAndSet(null, provider)) {
      throw new IllegalStateException("DataTypesProvider has already been set");
    }
  }
}

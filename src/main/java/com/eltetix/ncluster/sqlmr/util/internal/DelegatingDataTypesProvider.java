/*
 * Implements the data-type factory interface by passing every date, time and timestamp creation
 * call, with its arguments unchanged, to the provider the getter yields at call time and returning
 * that provider's result.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.spi.DataTypesProvider;
import com.eltetix.ncluster.util.Validate;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Delegates all requests to the DataTypesProvider instance returned by the
 * Getter given to the constructor.
 */
public final class DelegatingDataTypesProvider implements DataTypesProvider {
    private final Getter<DataTypesProvider> getter_;

    public DelegatingDataTypesProvider(Getter<DataTypesProvider> getter) {
        // A null getter is rejected here, so each method can call get() without a check.
        Validate.nonNull(getter);
        getter_ = getter;
    }

    public DateImpl newDateImpl(Date date) {
        // The getter is asked again on every call rather than once, so this object keeps no
        // provider reference of its own.
        return getter_.get().newDateImpl(date);
    }

    public DateImpl newDateImpl(String s) {
        return getter_.get().newDateImpl(s);
    }

    public DateImpl newDateImpl(int year, int month, int dayOfMonth) {
        return getter_.get().newDateImpl(year, month, dayOfMonth);
    }

    /**
     * java.sql.Time is imported under the short name, so the project's Time.TimeZone type has to
     * be written fully qualified in these signatures.
     */
    public TimeImpl newTimeImpl(SqlType timeType, Time time,
            com.eltetix.ncluster.sqlmr.data.types.Time.TimeZone timeZone) {
        return getter_.get().newTimeImpl(timeType, time, timeZone);
    }

    public TimeImpl newTimeImpl(SqlType timeType, String s) {
        return getter_.get().newTimeImpl(timeType, s);
    }

    public TimeImpl newTimeImpl(SqlType timeType, int hoursIn24HrPeriod, int minutes, int seconds,
            int nanoseconds, com.eltetix.ncluster.sqlmr.data.types.Time.TimeZone timeZone) {
        // Arguments pass through in their declared order, with no range checks made here.
        return getter_.get().newTimeImpl(timeType, hoursIn24HrPeriod, minutes,
            seconds, nanoseconds, timeZone);
    }

    public TimestampImpl newTimestampImpl(SqlType timestampType, Timestamp timestamp) {
        return getter_.get().newTimestampImpl(timestampType, timestamp);
    }

    public TimestampImpl newTimestampImpl(SqlType timestampType, String s) {
        return getter_.get().newTimestampImpl(timestampType, s);
    }

    public TimestampImpl newTimestampImpl(SqlType timestampType, int year, int month, int dayOfMonth, int hours,
            int minutes, int seconds, int nanoseconds) {
        return getter_.get().newTimestampImpl(timestampType, year, month, dayOfMonth, hours,
            minutes, seconds, nanoseconds);
    }
}

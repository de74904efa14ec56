/*
 * Creates date, time and timestamp implementations backed by java.time values, from separate
 * fields, from java.sql values or from text. Text is trimmed and matched against one of three
 * regular expressions. The captured groups are converted and passed to the field-based factory
 * methods, which turn java.time's DateTimeException into IllegalArgumentException. Whether a
 * SqlType carries a time zone is decided from its canonical name. The nested classes supply field
 * getters, JDBC conversion, equality, ordering and text output, the last built with the shared
 * append helpers.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.types.Time.TimeZone;
import com.eltetix.ncluster.sqlmr.spi.DataTypesProvider;
import com.eltetix.ncluster.util.Validate;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the date, time and timestamp types over {@code java.time}, with
 * the SQL text forms {@code 2012-03-04}, {@code 13:14:15.5+02:30} and
 * {@code 2012-03-04 13:14:15.5}.
 * <p>
 * A time with time zone keeps its zone (UTC if the text has none); a
 * timestamp with time zone is held in UTC and written with {@code +00}.
 * The zone of a text for a type without time zone is ignored. Invalid text or
 * fields give an IllegalArgumentException.
 */
public final class BasicDataTypesProvider implements DataTypesProvider {
    //--------------------------------------------------------------------------
    // PUBLIC: INSTALL TEST PROVIDER
    //--------------------------------------------------------------------------

    /**
     * Install this provider as the data types provider.
     */
    public static void installTestProvider() {
        // The provider keeps no instance state, so a fresh instance serves as well as any.
        TestProviders.setDataTypesProvider(new BasicDataTypesProvider());
    }

    //--------------------------------------------------------------------------
    // PUBLIC: DATA TYPES PROVIDER INTERFACE METHODS
    //--------------------------------------------------------------------------

    @Override
    public DateImpl newDateImpl(int year, int month, int dayOfMonth) {
        // LocalDate.of rejects out-of-range fields such as month 13 or February 30; the message is
        // kept but the exception type becomes IllegalArgumentException.
        try {
            return new BasicDate(LocalDate.of(year, month, dayOfMonth));
        } catch (DateTimeException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public DateImpl newDateImpl(String dateString) {
        Validate.nonNull(dateString);
        // Groups 1 to 3 are year, month and day; "2012-3-4" gives 2012, 3, 4, and day and month
        // ranges are left to LocalDate.of.
        Matcher m = match(DATE_PATTERN, dateString, "date");
        return newDateImpl(parseInt(m.group(1)), parseInt(m.group(2)), parseInt(m.group(3)));
    }

    @Override
    public DateImpl newDateImpl(java.sql.Date sqlDate) {
        Validate.nonNull(sqlDate);
        return new BasicDate(sqlDate.toLocalDate());
    }

    @Override
    public TimeImpl newTimeImpl(SqlType type, int hourOfDay, int minute, int second,
            int nanoseconds, TimeZone timeZone) {
        // timeZone is stored as given; a null zone prints no offset and counts as offset zero when
        // ordering.
        Validate.nonNull(type);
        try {
            return new BasicTime(LocalTime.of(hourOfDay, minute, second, nanoseconds), timeZone);
        } catch (DateTimeException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public TimeImpl newTimeImpl(SqlType type, java.sql.Time sqlTime, TimeZone timeZone) {
        Validate.nonNull(type);
        Validate.nonNull(sqlTime);
        return new BasicTime(sqlTime.toLocalTime(), timeZone);
    }

    @Override
    public TimeImpl newTimeImpl(SqlType type, String timeString) {
        Validate.nonNull(type);
        Validate.nonNull(timeString);
        Matcher m = match(TIME_PATTERN, timeString, "time");
        TimeZone zone = null;
        // Only types whose name contains "with time zone" keep a zone, UTC when the text has none;
        // for other types a matched offset is dropped. "13:14:15.5+02:30" gives 13, 14, 15,
        // 500000000 ns and zone (2, 30).
        if (hasTimeZone(type)) {
            zone = (m.group(5) == null) ? TimeZone.UTC : parseZone(m, 5);
        }
        return newTimeImpl(type, parseInt(m.group(1)), parseInt(m.group(2)),
                parseIntOrZero(m.group(3)), parseNanos(m.group(4)), zone);
    }

    @Override
    public TimestampImpl newTimestampImpl(SqlType type, int year, int month, int dayOfMonth,
            int hours, int minutes, int seconds, int nanoseconds) {
        Validate.nonNull(type);
        try {
            return new BasicTimestamp(
                    LocalDateTime.of(year, month, dayOfMonth, hours, minutes, seconds, nanoseconds),
                    hasTimeZone(type));
        } catch (DateTimeException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public TimestampImpl newTimestampImpl(SqlType type, java.sql.Timestamp sqlTimestamp) {
        Validate.nonNull(type);
        Validate.nonNull(sqlTimestamp);
        return new BasicTimestamp(sqlTimestamp.toLocalDateTime(), hasTimeZone(type));
    }

    @Override
    public TimestampImpl newTimestampImpl(SqlType type, String timestampString) {
        Validate.nonNull(type);
        Validate.nonNull(timestampString);
        Matcher m = match(TIMESTAMP_PATTERN, timestampString, "timestamp");
        // Groups 1 to 3 are the date, 4 to 7 the time (midnight when absent), and 8 to 10 the
        // zone; the cast reaches the fields of the BasicTimestamp returned above.
        BasicTimestamp local = (BasicTimestamp) newTimestampImpl(type,
                parseInt(m.group(1)), parseInt(m.group(2)), parseInt(m.group(3)),
                parseIntOrZero(m.group(4)), parseIntOrZero(m.group(5)),
                parseIntOrZero(m.group(6)), parseNanos(m.group(7)));
        // For a type with time zone, text without an offset is already taken as UTC.
        if (!local.hasTimeZone_ || m.group(8) == null) {
            return local;
        }
        // held in UTC
        TimeZone zone = parseZone(m, 8);
        // Subtracting the offset gives UTC: "2012-03-04 13:14:15+02:30" becomes 10:44:15.
        // parseZone gives a negative zone such as -05:30 as (-5, -30), so the subtraction adds 5 h
        // 30 min.
        LocalDateTime utc = local.value_
                .minusHours(zone.getHours()).minusMinutes(zone.getMinutes());
        return new BasicTimestamp(utc, true);
    }

    //--------------------------------------------------------------------------
    // PRIVATE NESTED CLASSES: IMPLEMENTATIONS
    //--------------------------------------------------------------------------

    private static final class BasicDate implements DateImpl {
        BasicDate(LocalDate value) {
            value_ = value;
        }

        public int getYear() {
            return value_.getYear();
        }

        public int getMonth() {
            return value_.getMonthValue();
        }

        public int getDayOfMonth() {
            return value_.getDayOfMonth();
        }

        public java.sql.Date toSqlDate() {
            return java.sql.Date.valueOf(value_);
        }

        @Override
        public String toString() {
            return value_.toString();
        }

        @Override
        public boolean equals(Object that) {
            return that instanceof BasicDate && value_.equals(((BasicDate) that).value_);
        }

        @Override
        public int hashCode() {
            return value_.hashCode();
        }

        public int compareTo(DateImpl thatDate) {
            // Expects a BasicDate argument; any other DateImpl makes the cast throw
            // ClassCastException.
            return value_.compareTo(((BasicDate) thatDate).value_);
        }

        private final LocalDate value_;
    }

    private static final class BasicTime implements TimeImpl {
        BasicTime(LocalTime value, TimeZone timeZone) {
            value_ = value;
            timeZone_ = timeZone;
        }

        public int getHours() {
            return value_.getHour();
        }

        public int getMinutes() {
            return value_.getMinute();
        }

        public int getSeconds() {
            return value_.getSecond();
        }

        public int getNanoseconds() {
            return value_.getNano();
        }

        public TimeZone getTimeZone() {
            return timeZone_;
        }

        public java.sql.Time toSqlTime() {
            return java.sql.Time.valueOf(value_);
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            appendTime(out, value_);
            if (timeZone_ != null) {
                appendZone(out, timeZone_);
            }
            return out.toString();
        }

        @Override
        public boolean equals(Object that) {
            if (!(that instanceof BasicTime)) {
                return false;
            }
            BasicTime other = (BasicTime) that;
            // Equality needs the same local time and the same zone, so 13:00+01 and 12:00+00
            // differ although they name the same instant.
            return value_.equals(other.value_)
                    && (timeZone_ == null ? other.timeZone_ == null : timeZone_.equals(other.timeZone_));
        }

        @Override
        public int hashCode() {
            return value_.hashCode() + (timeZone_ == null ? 0 : timeZone_.hashCode());
        }

        /** Orders by the UTC time, then by zone offset. */
        public int compareTo(TimeImpl thatTime) {
            BasicTime other = (BasicTime) thatTime;
            int result = Long.compare(utcNanos(), other.utcNanos());
            return result != 0 ? result : Long.compare(offsetNanos(), other.offsetNanos());
        }

        private long offsetNanos() {
            if (timeZone_ == null) {
                return 0L;
            }
            // Offset in minutes, then in nanoseconds in long arithmetic; +02:30 is 150 minutes, or
            // 9,000,000,000,000 ns. The minutes carry the sign of the hours, so -05:30 is -330
            // minutes.
            return (timeZone_.getHours() * 60L + timeZone_.getMinutes()) * 60L * 1000000000L;
        }

        private long utcNanos() {
            return value_.toNanoOfDay() - offsetNanos();
        }

        private final LocalTime value_;
        private final TimeZone timeZone_;
    }

    private static final class BasicTimestamp implements TimestampImpl {
        /**
         * For a type with time zone, value is held in UTC.
         */
        BasicTimestamp(LocalDateTime value, boolean hasTimeZone) {
            value_ = value;
            hasTimeZone_ = hasTimeZone;
        }

        public int getYear() {
            return value_.getYear();
        }

        public int getMonth() {
            return value_.getMonthValue();
        }

        public int getDayOfMonth() {
            return value_.getDayOfMonth();
        }

        public int getHours() {
            return value_.getHour();
        }

        public int getMinutes() {
            return value_.getMinute();
        }

        public int getSeconds() {
            return value_.getSecond();
        }

        public int getNanoseconds() {
            return value_.getNano();
        }

        public java.sql.Timestamp toSqlTimestamp() {
            return java.sql.Timestamp.valueOf(value_);
        }

        @Override
        public String toString() {
            StringBuilder out = new StringBuilder();
            out.append(value_.toLocalDate()).append(' ');
            appendTime(out, value_.toLocalTime());
            // Values are held in UTC, so a zoned timestamp always prints offset +00, e.g.
            // "2012-03-04 10:44:15+00".
            if (hasTimeZone_) {
                out.append("+00");
            }
            return out.toString();
        }

        @Override
        public boolean equals(Object that) {
            // Equality includes the time zone flag, while hashCode and compareTo use only the
            // value; compareTo can return zero for two timestamps that equals calls different.
            return that instanceof BasicTimestamp
                    && value_.equals(((BasicTimestamp) that).value_)
                    && hasTimeZone_ == ((BasicTimestamp) that).hasTimeZone_;
        }

        @Override
        public int hashCode() {
            return value_.hashCode();
        }

        public int compareTo(TimestampImpl thatTimestamp) {
            return value_.compareTo(((BasicTimestamp) thatTimestamp).value_);
        }

        private final LocalDateTime value_;
        private final boolean hasTimeZone_;
    }

    //--------------------------------------------------------------------------
    // PRIVATE HELPERS
    //--------------------------------------------------------------------------

    private static boolean hasTimeZone(SqlType type) {
        // A substring test on the canonical name, so it holds for both time and timestamp types
        // that carry a zone.
        return type.getCanonicalName().contains("with time zone");
    }

    private static Matcher match(Pattern pattern, String text, String what) {
        // The whole trimmed text must match, but the error message shows the text as it was passed
        // in.
        Matcher m = pattern.matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid " + what + " value: " + text);
        }
        return m;
    }

    private static int parseInt(String digits) {
        // Only called with regex digit groups, so there is no sign, and at most four digits come
        // from the date or time groups.
        return Integer.parseInt(digits);
    }

    private static int parseIntOrZero(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    /** Fraction digits after the decimal point to nanoseconds. */
    private static int parseNanos(String fraction) {
        if (fraction == null) {
            return 0;
        }
        // Right-pads the fraction to nine digits: "5" becomes 500000000 and "123" becomes
        // 123000000. The pattern allows at most nine digits, so the result stays below one second.
        StringBuilder nanos = new StringBuilder(fraction);
        while (nanos.length() < 9) {
            nanos.append('0');
        }
        return Integer.parseInt(nanos.toString());
    }

    /** Zone from the groups sign, hours, minutes starting at signGroup. */
    private static TimeZone parseZone(Matcher m, int signGroup) {
        // The sign is applied to both hours and minutes, and missing minutes give 0. "-0530"
        // matches as hours 05 and minutes 30, giving (-5, -30).
        int sign = m.group(signGroup).equals("-") ? -1 : 1;
        return new TimeZone(sign * parseInt(m.group(signGroup + 1)),
                sign * parseIntOrZero(m.group(signGroup + 2)));
    }

    /** Appends HH:MM:SS and, if not zero, the fraction without trailing zeros. */
    private static void appendTime(StringBuilder out, LocalTime time) {
        appendTwoDigits(out, time.getHour());
        out.append(':');
        appendTwoDigits(out, time.getMinute());
        out.append(':');
        appendTwoDigits(out, time.getSecond());
        if (time.getNano() != 0) {
            // Adding 1,000,000,000 and dropping the first digit yields nine digits with leading
            // zeros; 5000 ns gives "000005000", which trims to ".000005". The loop stops because a
            // non-zero nano value has a non-zero digit.
            String nanos = Integer.toString(1000000000 + time.getNano()).substring(1);
            int end = nanos.length();
            while (nanos.charAt(end - 1) == '0') {
                end--;
            }
            out.append('.').append(nanos, 0, end);
        }
    }

    /** Appends +HH or +HH:MM (or with -). */
    private static void appendZone(StringBuilder out, TimeZone zone) {
        // Negative if either field is negative; (2, 30) prints "+02:30", (-5, 0) prints "-05" and
        // (0, -30) prints "-00:30".
        boolean negative = zone.getHours() < 0 || zone.getMinutes() < 0;
        out.append(negative ? '-' : '+');
        appendTwoDigits(out, Math.abs(zone.getHours()));
        if (zone.getMinutes() != 0) {
            out.append(':');
            appendTwoDigits(out, Math.abs(zone.getMinutes()));
        }
    }

    private static void appendTwoDigits(StringBuilder out, int value) {
        // Pads only values below 10; larger values print all their digits.
        if (value < 10) {
            out.append('0');
        }
        out.append(value);
    }

    /**
     * Hours have one or two digits and minutes exactly two; seconds are optional, and a fraction
     * of one to nine digits may follow only after seconds.
     */
    private static final String TIME_TEXT =
            "(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?";
    /**
     * The whole zone is optional: spaces may come before the sign, then one or two hour digits and
     * two minute digits with or without a colon.
     */
    private static final String ZONE_TEXT =
            "(?:\\s*([+-])(\\d{1,2})(?::?(\\d{2}))?)?";

    private static final Pattern DATE_PATTERN =
            Pattern.compile("(\\d{1,4})-(\\d{1,2})-(\\d{1,2})");
    private static final Pattern TIME_PATTERN =
            Pattern.compile(TIME_TEXT + ZONE_TEXT);
    /**
     * The time after a space or 'T' is optional, and the zone may follow even a bare date; groups
     * 1-3 are the date, 4-7 the time and 8-10 the zone.
     */
    private static final Pattern TIMESTAMP_PATTERN =
            Pattern.compile("(\\d{1,4})-(\\d{1,2})-(\\d{1,2})(?:[ T]" + TIME_TEXT + ")?" + ZONE_TEXT);
}

/*
 * Maps each SqlType to a SqlTypeFormat that writes values as text and parses text back. getFormat
 * picks a shared singleton for bytea, date, and the time and timestamp types with and without time
 * zone. For other types whose canonical name starts with those words it builds a fresh time or
 * timestamp format, and everything else gets a generic format that relies on Java's own
 * number-to-text and text-to-number conversions. AbstractBasicSqlTypeFormat rejects every
 * conversion, so each typed format overrides only the pair it supports. Formatters that write to
 * an Appendable other than a StringBuilder go through a per-thread scratch StringBuilder that is
 * cleared on each fetch.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ByteSequence;
import com.eltetix.ncluster.util.Validate;

import java.io.IOException;

/**
 * Provides basic behaviors for formatting SQL types as strings and converting the strings back into
 * their internal object representations.
 */
public final class BasicSqlTypeFormatProvider implements SqlTypeFormatProvider {
    /**
     * Known types are matched by reference first, so each of them gets a shared instance; only
     * unmatched types reach the name checks. The "timestamp" prefix test must stay ahead of the
     * "time" test, because any name starting with "timestamp" also starts with "time". A null type
     * is refused by Validate before any comparison is made.
     */
    @Override
    public SqlTypeFormat getFormat(SqlType type) {
        Validate.nonNull(type);
        if (type == SqlType.bytea()) {
            return ByteaTypeFormat.Instance;
        } else if (type == SqlType.date()) {
            return DateTypeFormat.Instance;
        } else if (type == SqlType.time()) {
            return TimeTypeFormat.WithoutTimeZoneInstance;
        } else if (type == SqlType.timeWithTimeZone()) {
            return TimeTypeFormat.WithTimeZoneInstance;
        } else if (type == SqlType.timestamp()) {
            return TimestampTypeFormat.WithoutTimeZoneInstance;
        } else if (type == SqlType.timestampWithTimeZone()) {
            return TimestampTypeFormat.WithTimeZoneInstance;
        } else if (type.getCanonicalName().startsWith("timestamp")) {
            return new TimestampTypeFormat(type);
        } else if (type.getCanonicalName().startsWith("time") &&
                   !type.getCanonicalName().startsWith("timestamp")) {
            return new TimeTypeFormat(type);
        } else {
            return GenericTypeFormat.Instance;
        }
    }

    /**
     * Base for the typed formats. Every conversion throws, number parsing with
     * NumberFormatException and everything else with SqlTypeFormatException, so a subclass stays
     * strict for anything it does not override.
     */
    private static abstract class AbstractBasicSqlTypeFormat extends AbstractSqlTypeFormat {
        @Override
        protected void formatShortCore(short value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatIntCore(int value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatLongCore(long value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatFloatCore(float value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatDoubleCore(double value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected short parseShortCore(CharSequence value) {
            throw new NumberFormatException();
        }

        @Override
        protected int parseIntCore(CharSequence value) {
            throw new NumberFormatException();
        }

        @Override
        protected long parseLongCore(CharSequence value) {
            throw new NumberFormatException();
        }

        @Override
        protected float parseFloatCore(CharSequence value) {
            throw new NumberFormatException();
        }

        @Override
        protected double parseDoubleCore(CharSequence value) {
            throw new NumberFormatException();
        }

        @Override
        protected Date parseDateCore(CharSequence value) {
            throw new SqlTypeFormatException();
        }

        @Override
        protected Time parseTimeCore(CharSequence value) {
            throw new SqlTypeFormatException();
        }

        @Override
        protected Timestamp parseTimestampCore(CharSequence value) {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatDateCore(Date value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatTimeCore(Time value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatTimestampCore(Timestamp value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatBytesCore(ByteSequence value,
                                       int start,
                                       int end,
                                       Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void parseBytesCore(CharSequence value, ByteAppendable out) throws IOException {
            throw new SqlTypeFormatException();
        }
    }

    // A generic format type that relies on the Java implementation of format and parsing methods
    // for formatting and converting from strings
    private static final class GenericTypeFormat extends AbstractSqlTypeFormat {
        /**
         * Returned for every type getFormat does not recognize. It converts shorts, ints, longs,
         * floats, doubles and Dates, and throws for times, timestamps and bytes.
         */
        public static SqlTypeFormat Instance = new GenericTypeFormat();

        /**
         * Appends straight into a StringBuilder target. For any other Appendable it renders into
         * the thread's scratch builder and appends that, since Appendable has no primitive
         * overloads.
         */
        @Override
        protected void formatShortCore(short value, Appendable out) throws IOException {
            if (out instanceof StringBuilder) {
                StringBuilder builderOut = (StringBuilder)out;
                builderOut.append(value);
            } else {
                StringBuilder tmp = getTemporaryStringBuilder();
                tmp.append(value);
                out.append(tmp);
            }
        }

        @Override
        protected void formatIntCore(int value, Appendable out) throws IOException {
            if (out instanceof StringBuilder) {
                StringBuilder builderOut = (StringBuilder)out;
                builderOut.append(value);
            } else {
                StringBuilder tmp = getTemporaryStringBuilder();
                tmp.append(value);
                out.append(tmp);
            }
        }

        @Override
        protected void formatLongCore(long value, Appendable out) throws IOException {
            if (out instanceof StringBuilder) {
                StringBuilder builderOut = (StringBuilder)out;
                builderOut.append(value);
            } else {
                StringBuilder tmp = getTemporaryStringBuilder();
                tmp.append(value);
                out.append(tmp);
            }
        }

        /**
         * StringBuilder.append(float) follows Java's float-to-text rules, so 1.5f becomes "1.5"
         * and 1.0e10f becomes "1.0E10", which parseFloatCore reads back.
         */
        @Override
        protected void formatFloatCore(float value, Appendable out) throws IOException {
            if (out instanceof StringBuilder) {
                StringBuilder builderOut = (StringBuilder)out;
                builderOut.append(value);
            } else {
                StringBuilder tmp = getTemporaryStringBuilder();
                tmp.append(value);
                out.append(tmp);
            }
        }

        @Override
        protected void formatDoubleCore(double value, Appendable out) throws IOException {
            if (out instanceof StringBuilder) {
                StringBuilder builderOut = (StringBuilder)out;
                builderOut.append(value);
            } else {
                StringBuilder tmp = getTemporaryStringBuilder();
                tmp.append(value);
                out.append(tmp);
            }
        }

        /**
         * Dates are written with their own toString. Parsing dates is left to DateTypeFormat, and
         * this format throws on it.
         */
        @Override
        protected void formatDateCore(Date value, Appendable out) throws IOException {
            if (out instanceof StringBuilder) {
                StringBuilder builderOut = (StringBuilder)out;
                builderOut.append(value.toString());
            } else {
                StringBuilder tmp = getTemporaryStringBuilder();
                tmp.append(value.toString());
                out.append(tmp);
            }
        }

        /**
         * Each parse hands the text to the matching Java parser, which throws
         * NumberFormatException on text outside the type's range, for example "32768" for a short.
         */
        @Override
        protected short parseShortCore(CharSequence value) {
            return javaParseShort(value.toString());
        }

        @Override
        protected int parseIntCore(CharSequence value) {
            return javaParseInt(value.toString());
        }

        @Override
        protected long parseLongCore(CharSequence value) {
            return javaParseLong(value.toString());
        }

        @Override
        protected float parseFloatCore(CharSequence value) {
            return javaParseFloat(value.toString());
        }

        @Override
        protected double parseDoubleCore(CharSequence value) {
            return javaParseDouble(value.toString());
        }

        /**
         * Time, timestamp, date-parsing and byte conversions are not handled here; getFormat
         * serves those types with the typed formats instead.
         */
        @Override
        protected Time parseTimeCore(CharSequence value) {
            throw new SqlTypeFormatException();
        }

        @Override
        protected Date parseDateCore(CharSequence value) {
            throw new SqlTypeFormatException();
        }

        @Override
        protected Timestamp parseTimestampCore(CharSequence value) {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatTimeCore(Time value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatTimestampCore(Timestamp value, Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void formatBytesCore(ByteSequence value,
                                       int start,
                                       int end,
                                       Appendable out) throws IOException {
            throw new SqlTypeFormatException();
        }

        @Override
        protected void parseBytesCore(CharSequence value, ByteAppendable out) throws IOException {
            throw new SqlTypeFormatException();
        }
    }

    /**
     * Renders bytea values in escape form: printable ASCII as itself, a backslash doubled, and any
     * other byte as a backslash followed by three octal digits. parseBytesCore reverses this.
     */
    private static final class ByteaTypeFormat extends AbstractBasicSqlTypeFormat {
        public static SqlTypeFormat Instance = new ByteaTypeFormat();

        private ByteaTypeFormat() { }

        @Override
        protected void formatBytesCore(ByteSequence value,
                                       int start,
                                       int end,
                                       Appendable out) throws IOException {
            // Walks the bytes from start up to but not including end, writing one token per byte.
            for (int i = start; i < end; i++) {
                byte b = value.byteAt(i);
                // Java bytes are signed, so bytes 128 to 255 arrive negative and fail this test.
                // They land in the octal branch together with the control bytes.
                if (32 <= b && b <= 126 && b != '\\') {
                    char c = (char)b;
                    out.append(c);
                } else if (b == '\\') {
                    final byte backSlashByte = (byte)'\\';
                    assert b == backSlashByte;
                    out.append("\\\\");
                } else {
                    // Adding 256 maps a negative byte to its unsigned value: -1 becomes 255, which
                    // is written as "\377".
                    int byteValue = b;
                    if (byteValue < 0) {
                        byteValue += 256;
                    }
                    String octal = Integer.toOctalString(byteValue);
                    // Pads to three digits so the parser can always read a fixed width. Byte 0
                    // gives "0" and is written "\000"; byte 10 gives "12" and is written "\012".
                    if (octal.length() == 1) {
                        out.append("\\00").append(octal);
                    } else if (octal.length() == 2) {
                        out.append("\\0").append(octal);
                    } else {
                        assert octal.length() == 3;
                        out.append("\\").append(octal);
                    }
                }
            }
        }

        @Override
        protected void parseBytesCore(CharSequence value, ByteAppendable out) throws IOException {
            // Parses the whole sequence by delegating to the ranged overload.
            parseBytesCore(value, 0, value.length(), out);
        }

        /**
         * Reads from start up to but not including end. Each step consumes one plain character, a
         * doubled backslash, or a backslash with three octal digits, and appends exactly one byte
         * for it.
         */
        @Override
        protected void parseBytesCore(CharSequence value,
                                      int start,
                                      int end,
                                      ByteAppendable out) throws IOException {
            final char backslash = '\\';
            final int digitCount = 3;
            final int radix = 8;
            for (int i = start; i < end; i++) {
                // Get the next character of input
                char c = value.charAt(i);

                if (c == backslash) {
                    // If escaped ...
                    if (i + 1 < end && value.charAt(i+1) == backslash) {
                        // ... the escaped character is an escaped backslash
                        out.append((byte)backslash);
                        // Skips the second backslash of the pair; the loop's own increment then
                        // moves past it.
                        i++;
                    } else {
                        // ... the escaped character is presumed to be an escaped octal value
                        if (i + digitCount >= end) {
                            // The three digits sit at i+1 to i+3, so i + 3 must be below end. A
                            // lone trailing backslash, or one with fewer than three characters
                            // after it, is rejected here. For "\101" with i = 0 and end = 4, 3 < 4
                            // passes.
                            throw new SqlTypeFormatException(
                                "Expected either escaped octal or an escaped backslash but " +
                                "found neither");
                        }

                        CharSequence digits = value.subSequence(i + 1, i + 1 + digitCount);
                        int b;
                        try {
                            // Three octal digits can reach 777, which is 511, so the range check
                            // turns away anything above "\377". A leading minus sign would also
                            // parse and is caught by the lower bound. Non-octal text such as
                            // "\9ab" makes parseInt throw, and both cases surface as
                            // SqlTypeFormatException naming the digits.
                            b = Integer.parseInt(digits.toString(), radix);
                            if (b < 0 || 255 < b) {
                                throw new NumberFormatException();
                            }
                        } catch (NumberFormatException e) {
                            throw new SqlTypeFormatException(
                                "Escaped octal value " + digits + " is invalid for a byte value");
                        }

                        out.append((byte)b);
                        // Together with the loop increment, this moves i past the backslash and
                        // all three digits: in "\101x" it goes from 0 to 4, the "x".
                        i += digitCount;
                    }
                } else {
                    // Not escaped, so just append the character
                    byte b = (byte)c;
                    // Casting back to byte and comparing with the char rejects any character above
                    // 127, since the cast changes its value. It also rejects the NUL character,
                    // which has to arrive escaped.
                    if (b != c || b == 0) {
                        throw new SqlTypeFormatException("Illegal input character for bytea: " + c);
                    }
                    out.append((byte)c);
                }
            }
        }
    }

    /**
     * Parses and formats times for one SqlType, which Time.valueOf uses to decide whether a time
     * zone is expected.
     */
    private static final class TimeTypeFormat extends AbstractBasicSqlTypeFormat {
        public static TimeTypeFormat WithoutTimeZoneInstance = new TimeTypeFormat(SqlType.time());
        public static TimeTypeFormat WithTimeZoneInstance =
                new TimeTypeFormat(SqlType.timeWithTimeZone());

        /**
         * Passed on every parse. getFormat supplies the two shared instances, or a fresh one for
         * each type matched by name.
         */
        private final SqlType type_;

        public TimeTypeFormat(SqlType type) {
            super();
            type_ = type;
        }

        @Override
        protected Time parseTimeCore(CharSequence value) {
            // Turns the IllegalArgumentException from Time.valueOf into a SqlTypeFormatException
            // carrying the rejected text.
            try {
                return Time.valueOf(type_, value.toString());
            } catch (IllegalArgumentException e) {
                throw new SqlTypeFormatException("Given value is not a legal Time: " + value);
            }
        }

        @Override
        protected void formatTimeCore(Time value, Appendable out) throws IOException {
            // Writes the Time's toString, taking the same StringBuilder shortcut as the generic
            // formatter.
            if (out instanceof StringBuilder) {
                StringBuilder builderOut = (StringBuilder)out;
                builderOut.append(value.toString());
            } else {
                StringBuilder tmp = getTemporaryStringBuilder();
                tmp.append(value.toString());
                out.append(tmp);
            }
        }
    }

    /**
     * Timestamp counterpart of TimeTypeFormat, holding the type that Timestamp.valueOf needs to
     * parse with or without a time zone.
     */
    private static final class TimestampTypeFormat extends AbstractBasicSqlTypeFormat {
        public static TimestampTypeFormat WithoutTimeZoneInstance =
                new TimestampTypeFormat(SqlType.timestamp());
        public static TimestampTypeFormat WithTimeZoneInstance =
                new TimestampTypeFormat(SqlType.timestampWithTimeZone());

        private final SqlType type_;

        public TimestampTypeFormat(SqlType type) {
            super();
            type_ = type;
        }

        @Override
        protected Timestamp parseTimestampCore(CharSequence value) {
            // Turns the IllegalArgumentException from Timestamp.valueOf into a
            // SqlTypeFormatException carrying the rejected text.
            try {
                return Timestamp.valueOf(type_, value.toString());
            } catch (IllegalArgumentException e) {
                throw new SqlTypeFormatException("Given value is not a legal Timestamp: " + value);
            }
        }

        @Override
        protected void formatTimestampCore(Timestamp value, Appendable out) throws IOException {
            if (out instanceof StringBuilder) {
                StringBuilder builderOut = (StringBuilder)out;
                builderOut.append(value.toString());
            } else {
                StringBuilder tmp = getTemporaryStringBuilder();
                tmp.append(value.toString());
                out.append(tmp);
            }
        }
    }

    /**
     * Dates carry no type: Date.valueOf takes only the text, so the one shared instance serves
     * every date.
     */
    private static final class DateTypeFormat extends AbstractBasicSqlTypeFormat {
        public static DateTypeFormat Instance = new DateTypeFormat();

        public DateTypeFormat() { }

        @Override
        protected Date parseDateCore(CharSequence value) {
            // Turns the IllegalArgumentException from Date.valueOf into a SqlTypeFormatException
            // carrying the rejected text.
            try {
                return Date.valueOf(value.toString());
            } catch (IllegalArgumentException e) {
                throw new SqlTypeFormatException("Given value is not a legal Date: " + value);
            }
        }

        @Override
        protected void formatDateCore(Date value, Appendable out) throws IOException {
            if (out instanceof StringBuilder) {
                StringBuilder builderOut = (StringBuilder)out;
                builderOut.append(value.toString());
            } else {
                StringBuilder tmp = getTemporaryStringBuilder();
                tmp.append(value.toString());
                out.append(tmp);
            }
        }
    }

    /**
     * Holds one scratch builder per thread, so formatters running on different threads never share
     * a buffer. Each builder is created lazily and then reused.
     */
    private static final ThreadLocal<StringBuilder> tempStringBuilder_ =
            new ThreadLocal<StringBuilder>();

    /**
     * Returns the calling thread's builder, emptied. Its contents last only until the next call on
     * the same thread, so a caller must append it to the target before asking again, as every
     * formatter here does.
     */
    static StringBuilder getTemporaryStringBuilder() {
        StringBuilder builder = tempStringBuilder_.get();
        if (builder == null) {
            builder = new StringBuilder();
            tempStringBuilder_.set(builder);
        }

        // Clear the builder
        builder.setLength(0);
        return builder;
    }

    // Wrappers for the Java parseXXX methods

    static short javaParseShort(CharSequence s) {
        // These wrappers take any CharSequence and convert it to a String, because the Java
        // parsers accept only Strings. They throw NumberFormatException on malformed or
        // out-of-range text, such as "2147483648" for an int.
        return Short.parseShort(s.toString());
    }

    static int javaParseInt(CharSequence s) {
        return Integer.parseInt(s.toString());
    }

    static long javaParseLong(CharSequence s) {
        return Long.parseLong(s.toString());
    }

    /**
     * Unlike the integer parsers, Float.parseFloat and Double.parseDouble trim surrounding
     * whitespace and accept forms such as "NaN", "Infinity" and a trailing "f" or "d".
     */
    static float javaParseFloat(CharSequence s) {
        return Float.parseFloat(s.toString());
    }

    static double javaParseDouble(CharSequence s) {
        return Double.parseDouble(s.toString());
    }
}

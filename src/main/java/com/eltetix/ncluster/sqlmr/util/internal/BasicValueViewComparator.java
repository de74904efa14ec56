/*
 * Orders non-null SQL values of one type by turning each into a Java value suited to that type and
 * comparing those. The outer comparator picks a type-specific inner comparator on its first
 * compare call and keeps it. Every inner comparator extends BaseComparator, which rejects SQL
 * nulls before its compareCore runs. Numbers compare numerically and dates and times by their own
 * compareTo. Blank-padded characters compare after trailing spaces are dropped, bytea as unsigned
 * bytes, IP4 values and ranges as 32-bit integers, and intervals by a total parsed from their
 * text. An unknown type is accepted by the constructor and fails only when compare is first
 * called.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.ClientVisibleException;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueView;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;

import java.math.BigDecimal;
import java.util.StringTokenizer;

public class BasicValueViewComparator implements java.util.Comparator<ValueView> {
    private final SqlType sqlType_;
    /**
     * Stays null until the first compare, then holds the comparator chosen for sqlType_ for the
     * rest of this instance's life.
     */
    private java.util.Comparator<ValueView> javaComparator_;

    public BasicValueViewComparator(SqlType sqlType) {
        sqlType_ = sqlType;
        javaComparator_ = null;
    }

    public int compare(ValueView v1, ValueView v2) {
        if (javaComparator_ == null) {
            try {
                // Comparator.compare cannot throw a checked exception, so an unsupported type
                // surfaces as a RuntimeException carrying only the message. The field stays null
                // after that failure, so every later call tries again and fails the same way.
                javaComparator_ = getPureJavaInstance(sqlType_);
            } catch (UnsupportedTypeException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
        return javaComparator_.compare(v1, v2);
    }

    /**
     * Checked exception raised by getPureJavaInstance for a type it has no comparator for; getType
     * returns the rejected type.
     */
    public static class UnsupportedTypeException extends Exception {
        private static final long serialVersionUID = -1986025414144593540L;

        private final SqlType type_;

        public UnsupportedTypeException(SqlType type) {
            super("SqlType not comparable: " + type.getCanonicalName());
            type_ = type;
        }

        public SqlType getType() {
            return type_;
        }
    }

    /**
     * Tests run in the order written and the first match wins, which matters where prefixes
     * overlap: "time" would also match "timestamp" without the extra check, and "character
     * varying" is tested before plain "character" so varying strings skip the blank-pad trimming.
     * Fixed SqlType instances are matched with ==, the others by equals or startsWith on the
     * canonical name.
     */
    private java.util.Comparator<ValueView> getPureJavaInstance(SqlType type)
            throws UnsupportedTypeException {
        if (type == SqlType.smallint() || type == SqlType.integer() || type == SqlType.bigint()) {
            return new IntegralComparator();
        } else if (type == SqlType.real() || type == SqlType.doublePrecision()) {
            return new RealComparator();
        } else if (type.getCanonicalName().startsWith("numeric")) {
            return new NumericComparator();
        } else if (type.getCanonicalName().startsWith("date")) {
                return new DateComparator();
        } else if (type.getCanonicalName().startsWith("time") &&
                !type.getCanonicalName().startsWith("timestamp")) {
            return new TimeComparator();
        } else if (type.getCanonicalName().startsWith("timestamp")) {
            return new TimestampComparator();
        } else if (type.getCanonicalName().equals("text")) {
            return new StringComparator();
        } else if (type.getCanonicalName().startsWith("character varying")) {
            return new StringComparator();
        } else if (type.getCanonicalName().startsWith("character")) {
            return new BlankPaddedStringComparator();
        } else if (type.getCanonicalName().startsWith("bit")) {
            return new BitComparator();
        } else if (type == SqlType.bytea()) {
            return new ByteaComparator();
        } else if (type == SqlType.bool()) {
            return new BooleanComparator();
        } else if (type == SqlType.ip4()) {
            return new Ip4Comparator();
        } else if (type == SqlType.ip4range()) {
            return new Ip4rangeComparator();
        } else if (type == SqlType.uuid()) {
            return new UuidComparator();
        } else if (type.getCanonicalName().equals("interval")) {
            return new IntervalComparator();
        } else {
        	throw new UnsupportedTypeException(type);
        }
    }

    /**
     * Base of every per-type comparator: compare rejects either SQL null with
     * IllegalUsageException, so compareCore implementations can convert both values without null
     * checks.
     */
    private abstract class BaseComparator implements java.util.Comparator<ValueView> {
        public int compare(ValueView v1, ValueView v2) {
            if (v1.isNull() || v2.isNull()) {
                throw new IllegalUsageException("Null comparison is not supported");
            } else {
                return compareCore(v1, v2);
            }
        }

        protected abstract int compareCore(ValueView v1, ValueView v2);
    }

    private class IntegralComparator extends BaseComparator {
        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            // The assert lines check that both values have this comparator's type only when
            // assertions are enabled; otherwise they do nothing.
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType() == SqlType.smallint() ||
                v1.getValueType() == SqlType.integer() ||
                v1.getValueType() == SqlType.bigint());
            // Every integer width widens to long, so one comparator serves smallint, integer and
            // bigint without overflow.
            Long l = v1.toLong();
            Long r = v2.toLong();
            return l.compareTo(r);
        }
    }

    private class RealComparator extends BaseComparator {
        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType() == SqlType.real() ||
                v1.getValueType() == SqlType.doublePrecision());
            // Double.compareTo gives a total order: NaN sorts above positive infinity and -0.0
            // below 0.0, unlike the < operator.
            Double l = v1.toDouble();
            Double r = v2.toDouble();
            return l.compareTo(r);
        }
    }

    private class NumericComparator extends BaseComparator {
        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType().getCanonicalName().startsWith("numeric")); 
            // BigDecimal.compareTo ignores scale, so "1.0" and "1.00" compare equal.
            BigDecimal l = tryParse(v1.toString());
            BigDecimal r = tryParse(v2.toString());
            // Two NaNs compare equal, and a NaN against any number puts the NaN second: l = NaN
            // with r = 5 returns 1, and the reverse returns -1.
            if (l == null) {
                if (r == null) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                if (r == null) {
                    return -1;
                } else {
                    return l.compareTo(r);
                }
            }
        }

        // BigDecimal(String) does not accept NaN, so NaN is returned as null
        // and sorts above every number
        private BigDecimal tryParse(String valStr) {
            try {
                return new BigDecimal(valStr);
            } catch (NumberFormatException e) {
                // The trim lets padded text such as " NaN " count as NaN; any other unparsable
                // text is rethrown as a new NumberFormatException with the same message.
                if (valStr.trim().equals("NaN")) {
                    return null;
                } else {
                    throw new NumberFormatException(e.getMessage());
                }
            }
        }
    }

    private class DateComparator extends BaseComparator {
        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType().getCanonicalName().startsWith("date"));
            Date l = v1.toDate();
            Date r = v2.toDate();
            return l.compareTo(r);
        }
    }

    private class TimeComparator extends BaseComparator {
        @Override
        protected int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType().getCanonicalName().startsWith("time"));
            Time l = v1.toTime();
            Time r = v2.toTime();
            return l.compareTo(r);
        }
    }

    private class TimestampComparator extends BaseComparator {
        @Override
        protected int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType().getCanonicalName().startsWith("timestamp"));
            Timestamp l = v1.toTimestamp();
            Timestamp r = v2.toTimestamp();
            return l.compareTo(r);
        }
    }

    private class StringComparator extends BaseComparator {
        @Override
        protected int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            // String.compareTo orders by UTF-16 code unit, not by locale collation, so "B" (66)
            // sorts before "a" (97).
            String l = v1.toString();
            String r = v2.toString();
            return l.compareTo(r);
        }
    }

    private class BlankPaddedStringComparator extends BaseComparator {
        @Override
        protected int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            String l = v1.toString();
            String r = v2.toString();
            // Only trailing spaces are dropped, so "ab  " and "ab" compare equal while leading
            // spaces still count.
            String lTrimmed = rtrim(l);
            String rTrimmed = rtrim(r);
            return lTrimmed.compareTo(rTrimmed);
        }

        /**
         * Counts spaces back from the end: for "ab  " (length 4), indexes 3 and 2 are spaces and
         * index 1 is 'b', so i stops at 2 and the result is "ab". An empty or all-space string
         * runs the loop to the end and returns "".
         */
        private String rtrim(String s) {
            int i=0;
            for (i=0; i < s.length(); i++) {
                char cur = s.charAt(s.length() - i - 1);
                if (cur != ' ') {
                    break;
                }
            }
            return s.substring(0, s.length() - i);
        }
    }

    private class BitComparator extends BaseComparator {
        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType().getCanonicalName().startsWith("bit"));
            // Compares the rendered text as plain strings, so a rendering that is a prefix of a
            // longer one sorts first.
            return v1.toString().compareTo(v2.toString());
        }
    }

    private class ByteaComparator extends BaseComparator {
        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType() == SqlType.bytea());
            byte[] l = v1.toBytes();
            byte[] r = v2.toBytes();
            Integer ll = l.length;
            Integer lr = r.length;
            // minLen keeps the loop from reading either array past its end.
            int minLen = (ll < lr)?ll:lr;
            // Compare as unsigned bytes, then by length
            for (int i=0; i<minLen; i++) {
                // Masking with 0xff makes byte 0x80 read as 128 instead of -128, so it sorts above
                // 0x7f. The returned difference can be as large as 255 either way, which
                // Comparator allows. For the length rule, {1} against {1, 0} finds no difference
                // in the first byte, and the lengths 1 and 2 then give a negative result.
                int c1 = 0xff & l[i];
                int c2 = 0xff & r[i];
                int diff = c1 - c2;
                if (diff != 0) return diff;
            }
            return ll.compareTo(lr);
        }
    }

    private class BooleanComparator extends BaseComparator {
        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType() == SqlType.bool());
            String l = v1.toString();
            String r = v2.toString();
            
            // Booleans are rendered as 't' for true and 'f' for false;
            // anything else is an error.
            assert(l.equals("t") || l.equals("f"));
            assert(r.equals("t") || r.equals("f"));
            
            // With only "t" and "f" possible, "f" sorts first, so false orders before true.
            return l.compareTo(r);
        }
    }

    private class Ip4Comparator extends BaseComparator {
        // Converts a dotted-quad IP string to a Long
        protected Long ip4StringToLong(String ipStr) {
            byte[] rawIp;
            try {
                rawIp = java.net.Inet4Address.getByName(ipStr).getAddress();
            } catch (java.net.UnknownHostException e) {
                throw new ClientVisibleException("ERROR:  invalid IP4 value: \"" + ipStr + "\"");
            }
            return (((long)(rawIp[0] & 0xff)) << 24) |
                   (((long)(rawIp[1] & 0xff)) << 16) |
                   (((long)(rawIp[2] & 0xff)) << 8)  |
                   (((long)(rawIp[3] & 0xff)) << 0);
        }

        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType() == SqlType.ip4());
            Long l = ip4StringToLong(v1.toString());
            Long r = ip4StringToLong(v2.toString());
            return l.compareTo(r);
        }
    }

    private class Ip4rangeComparator extends Ip4Comparator {
        private Long[] Ip4rangeToLong(ValueView v) {
            assert(v != null);
            assert(v.getValueType() == SqlType.ip4range());

            // Split the range at the dash and parse each end as an IP4 value
            String s = v.toString();
            int idx = s.indexOf('-');
            assert(idx != -1);
            long startIp = ip4StringToLong(s.substring(0, idx));
            long endIp = ip4StringToLong(s.substring(idx + 1, s.length()));

            // Switch them if they are out of order
            Long[] range = new Long[2];
            if (startIp <= endIp) {
                range[0] = startIp;
                range[1] = endIp;
            } else {
                range[0] = endIp;
                range[1] = startIp;
            }
            return range;
        }

        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType() == SqlType.ip4range());
            Long[] l = Ip4rangeToLong(v1);
            Long[] r = Ip4rangeToLong(v2);

            int cmp = l[0].compareTo(r[0]);
            if (cmp != 0) {
                return cmp;
            }
            return l[1].compareTo(r[1]);
        }
    }

    private class UuidComparator extends BaseComparator {
        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType() == SqlType.uuid());
            String l = v1.toString();
            String r = v2.toString();
            return l.compareTo(r);
        }
    }

    private class IntervalComparator extends BaseComparator {

        @Override
        public int compareCore(ValueView v1, ValueView v2) {
            assert(v1.getValueType() == v2.getValueType());
            assert(v1.getValueType().getCanonicalName().equals("interval"));
            // Both values are parsed again from their text on every comparison.
            Interval l = Interval.fromString(v1.toString());
            Interval r = Interval.fromString(v2.toString());
            return l.compareTo(r);
        }
        
    }

    /**
     * Holds an interval as six signed parts parsed from its text and compares two intervals by the
     * difference of their totals. The text is either the "@" form, made of quantity and unit pairs
     * with an optional h:m:s group and a trailing "ago", or any text that does not start with '@'.
     */
    static class Interval implements java.lang.Comparable<Interval> {
        private Integer years_;
        private Integer months_;
        private Integer days_;
        private Integer hours_;
        private Integer minutes_;
        private Double seconds_;

        public static Interval fromString(String s) {
            return new Interval(s);
        }
        
        public Interval(String value) {
            setValue(value);
        }

        // Compared as SQL compares intervals: a month counts as 30 days and a day as 24 hours
        public int compareTo(Interval r) {
            // Worked case: "1 mon" against "30 days" gives a month difference of 1, times 30, plus
            // a day difference of -30, so 0 days and a tie. Differences build up in long minutes,
            // and the seconds difference is added after scaling to seconds so fractions still
            // count. signum reduces the result to -1, 0 or 1.
            long minutes = (((((long) years_ - r.years_) * 12 + months_ - r.months_) * 30
                    + days_ - r.days_) * 24 + hours_ - r.hours_) * 60 + minutes_ - r.minutes_;
            return (int) Math.signum(minutes * 60.0 + (seconds_ - r.seconds_));
        }
    
        public void setValue(String value) {
            // Text not starting with '@' counts as the ISO form; only the '@' form gets the zero
            // shortcut and the "ago" negation below.
            boolean ISOFormat = !value.startsWith("@");
            Integer years = 0;
            Integer months = 0;
            Integer days = 0;
            Integer hours = 0;
            Integer minutes = 0;
            Double seconds = 0.0;

            // Shortcut for a three-character '@' string whose last character is '0', such as "@
            // 0", which has no unit and is stored as all zeros.
            if (!ISOFormat && (value.length() == 3) && (value.charAt(2) == '0')) {
                setValue(0,0,0,0,0,0.0);
                return;
            }

            try {
                String valueToken = null;
                // Strip off the '@' and '+' signs
                value = value.replace('+', ' ').replace('@', ' ');
                // Whitespace-separated tokens alternate: odd positions (i = 1, 3, ...) hold a
                // quantity or an h:m:s group, even positions hold the unit that takes the
                // preceding quantity. For "@ 1 year 2 mons 3 days 04:05:06.5 ago" this gives years
                // 1, months 2, days 3, hours 4, minutes 5 and seconds 6.5, and "ago" matches no
                // unit.
                StringTokenizer st = new StringTokenizer(value);
                int i = 1;
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if ((i&1) == 1) {
                        // This will either be a quantity or hours:minutes:seconds
                        int endHours = token.indexOf(':');
                        if (endHours == -1) {
                            valueToken = token;
                        } else {
                            // This is hours-minutes-seconds
                            int offset = token.charAt(0) == '-' ? 1 : 0;
                            hours = nullSafeIntGet(token.substring(0+offset, endHours));
                            // Minutes are read as exactly the two characters after the first
                            // colon; seconds, when a second colon exists, take everything after
                            // it.
                            minutes = nullSafeIntGet(token.substring(endHours+1, endHours+3));
                            int endMinutes = token.indexOf(':',endHours+1);
                            if (endMinutes != -1) {
                                seconds = nullSafeDoubleGet(token.substring(endMinutes+1));
                            }
                            if (offset == 1) {
                                hours = - hours;
                                minutes = -minutes;
                                seconds = -seconds;
                            }
                            // After an h:m:s group, the token in the next unit position reads a
                            // null quantity, which nullSafeIntGet turns into 0.
                            valueToken = null;
                        }
                    } else {
                        // This will be the unit
                        if (token.startsWith("year")) {
                            years = nullSafeIntGet(valueToken);
                        } else if (token.startsWith("mon")) {
                            months = nullSafeIntGet(valueToken);
                        } else if (token.startsWith("day")) {
                            days = nullSafeIntGet(valueToken);
                        } else if (token.startsWith("hour")) {
                            hours = nullSafeIntGet(valueToken);
                        } else if (token.startsWith("min")) {
                            minutes = nullSafeIntGet(valueToken);
                        } else if (token.startsWith("sec")) {
                            seconds = nullSafeDoubleGet(valueToken);
                        }
                    }
                    i++;
                }
            } catch (NumberFormatException e) {
                // Any malformed number becomes a ClientVisibleException carrying the parser's
                // message.
                throw new ClientVisibleException (e.getMessage());
            }

            // "ago" negates every part, so "@ 2 days ago" stores days as -2. The check runs on the
            // text after '@' and '+' were replaced, which still ends in the same word.
            if (!ISOFormat  && value.endsWith("ago")) {
                setValue(-years, -months, -days, -hours, -minutes, -seconds);
            } else {
                setValue(years, months, days, hours, minutes, seconds);            
            }
        }

        public void setValue(Integer years, Integer months, Integer days,
                Integer hours, Integer minutes, Double seconds) {
            years_   = years;
            months_  = months;
            days_    = days;
            hours_   = hours;
            minutes_ = minutes;
            seconds_ = seconds;
        }

        /**
         * A null value means no quantity came before the unit, and it counts as zero instead of
         * failing.
         */
        private Double nullSafeDoubleGet(String value) throws NumberFormatException {
            return (value == null) ? 0.0 : Double.parseDouble(value);
        }

        private Integer nullSafeIntGet(String value) throws NumberFormatException {
            return (value == null) ? 0 : Integer.parseInt(value);
        }        
    }
}

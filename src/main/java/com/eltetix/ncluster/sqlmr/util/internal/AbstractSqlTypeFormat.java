package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.AppendException;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ByteSequence;
import com.eltetix.ncluster.util.ByteVector;
import com.eltetix.ncluster.util.Validate;

import java.io.IOException;

/**
 * Provides a skeletal implementation for SqlTypeFormat implementations, to
 * dramatically minimize the effort required to implement this interface.
 * To implement a SqlTypeFormat, the programmer needs only extend this class and
 * implement the *Core methods.
 * <p>
 * In addition, the implementation of this class validates arguments such
 * that the *Core methods can assume all argument are non-null and fall in
 * valid ranges (whenever ranges apply).
 */
public abstract class AbstractSqlTypeFormat implements SqlTypeFormat {
    /**
     * Only subclasses can construct a format, and this class holds no state of its own.
     */
    protected AbstractSqlTypeFormat() {}

    /**
     * Core method for parsing a Java short from CharSequence
     * @param s The CharSequence to parse.
     * @return A valid short
     */
    protected abstract short parseShortCore(CharSequence s);
    
    /**
     * Core method for parsing a Java int from CharSequence.  Should only
     * be called if SqlTypeFormat.getSqlType() returns INT or DATE.
     * @param s The CharSequence to parse.  Never null.
     * @return A valid int
     */
    protected abstract int parseIntCore(CharSequence s);
    
    /**
     * Core method for parsing a Java long from CharSequence.  Should only
     * be called if SqlTypeFormat.getSqlType() returns BIGINT
     * @param s The CharSequence to parse.  Never null.
     * @return A valid long
     */
    protected abstract long parseLongCore(CharSequence s);
    
    /**
     * Core method for parsing a Java float from CharSequence.  Should only
     * be called if SqlTypeFormat.getSqlType() returns REAL
     * @param s The CharSequence to parse.  Never null.
     * @return A valid float
     */
    protected abstract float parseFloatCore(CharSequence s);
    
    /**
     * Core method for parsing a Java double from CharSequence.  Should only
     * be called if SqlTypeFormat.getSqlType() returns DOUBLE_PRECISION
     * @param s The CharSequence to parse.  Never null.
     * @return A valid double
     */
    protected abstract double parseDoubleCore(CharSequence s);
    
    /**
     * Core method for parsing a com.eltetix.ncluster.sqlmr.data.types.Date
     * from CharSequence.  Should only be called if
     * SqlTypeFormat.getSqlType() returns DATE
     * @param s The CharSequence to parse.  Never null.
     * @return A valid Date
     */
    protected abstract Date parseDateCore(CharSequence s);
    
    /**
     * Core method for parsing a com.eltetix.ncluster.sqlmr.data.types.Time
     * from CharSequence.  Should only be called if
     * SqlTypeFormat.getSqlType() returns TIME
     * @param s The CharSequence to parse.  Never null.
     * @return A valid Time
     */
    protected abstract Time parseTimeCore(CharSequence s);

    /**
     * Core method for parsing a com.eltetix.ncluster.sqlmr.data.types.Timestamp
     * from CharSequence.  Should only be called if
     * SqlTypeFormat.getSqlType() returns TIMESTAMP
     * @param s The CharSequence to parse.  Never null.
     * @return A valid Timestamp
     */
    protected abstract Timestamp parseTimestampCore(CharSequence s);
    
    /**
     * Core method for writing a short to an Appendable.  Should only
     * be called if SqlTypeFormat.getSqlType() returns SHORTINT
     * @param x The short to format.
     * @param out The object to which the output should be written.  Never null.
     * @throws IOException if writing to out throws an IOException
     */
    protected abstract void formatShortCore(short x, Appendable out) throws IOException;

    /**
     * Core method for writing a int to an Appendable.  Should only
     * be called if SqlTypeFormat.getSqlType() returns INT or DATE
     * @param x The int to format.
     * @param out The object to which the output should be written.  Never null.
     * @throws IOException if writing to out throws an IOException
     */
    protected abstract void formatIntCore(int x, Appendable out) throws IOException;
    
    /**
     * Core method for writing a long to an Appendable.  Should only
     * be called if SqlTypeFormat.getSqlType() returns BIGINT
     * @param x The long to format.
     * @param out The object to which the output should be written.  Never null.
     * @throws IOException if writing to out throws an IOException
     */
    protected abstract void formatLongCore(long x, Appendable out) throws IOException;
    
    /**
     * Core method for writing a float to an Appendable.  Should only
     * be called if SqlTypeFormat.getSqlType() returns REAL
     * @param x The float to format.
     * @param out The object to which the output should be written.  Never null.
     * @throws IOException if writing to out throws an IOException
     */
    protected abstract void formatFloatCore(float x, Appendable out) throws IOException;
    
    /**
     * Core method for writing a double to an Appendable.  Should only
     * be called if SqlTypeFormat.getSqlType() returns DOUBLE_PRECISION
     * @param x The double to format.
     * @param out The object to which the output should be written.  Never null.
     * @throws IOException if writing to out throws an IOException
     */
    protected abstract void formatDoubleCore(double x, Appendable out) throws IOException;
    
    /**
     * Core method for writing a Date to an Appendable.  Should only
     * be called if SqlTypeFormat.getSqlType() returns DATE
     * @param x The Date to format
     * @param out The object to which the output should be written.
     * @throws IOException if writing to out throws an IOException
     */
    protected abstract void formatDateCore(Date x, Appendable out) throws IOException;

    /**
     * Core method for writing a Time to an Appendable.  Should only
     * be called if SqlTypeFormat.getSqlType() returns TIME
     * @param x The Time to format
     * @param out The object to which the output should be written.
     * @throws IOException if writing to out throws an IOException
     */
    protected abstract void formatTimeCore(Time x, Appendable out) throws IOException;
    
    /**
     * Core method for writing a Timestamp to an Appendable.  Should only
     * be called if SqlTypeFormat.getSqlType() returns TIMESTAMP
     * @param x The Timestamp to format
     * @param out The object to which the output should be written.
     * @throws IOException if writing to out throws an IOException
     */
    protected abstract void formatTimestampCore(Timestamp x, Appendable out) throws IOException;

    /**
     * Core method for parsing the contents of a BYTEA from a CharSequence,
     * and appending the parsed bytes to a ByteAppendable.
     * @param s The contents of the BYTEA to parse
     * @param out The ByteAppendable to which the data should be appended.
     * @throws IOException if writing to out throws an IOException
     */
    protected abstract void parseBytesCore(CharSequence s, ByteAppendable out) throws IOException;
    
    /**
     * Core method for writing the contents of region in a ByteSequence as a
     * BYTEA.
     * @param src The ByteSequence to use as the source of the bytes
     * @param start The starting offset in src
     * @param end The ending offset in src
     * @param out The object to which the output should be written.
     * @throws IOException if writing to out throws an IOException
     * @see ByteAppendable#append
     */
    protected abstract void formatBytesCore(ByteSequence src, int start, int end, Appendable out) throws IOException;

    
    // Default implementation of the various parse*Core and format*Core
    // methods that make use of array offset range.  These make the
    // implementation easier for the simple cases; subclasses may override
    // them where a better implementation is available
    /**
     * Core method for parsing the substring [start, end) from the CharSequence
     * into a Java short. Should only be called if SqlTypeFormat.getSqlType()
     * returns SMALLINT.
     * @param s The CharSequence containing the substring.
     * @param start The starting offset of the substring.
     * @param end The index just after the end of the substring.
     * @return The value of the substring the form of a Java short
     */
    protected short parseShortCore(CharSequence s, int start, int end) {
        // The default asks s for a subSequence, which may allocate on every call. Subclasses that
        // can parse in place should override it. The public parseShort has already validated start
        // and end against s.length(), so subSequence only sees an in-range region.
        return parseShortCore(s.subSequence(start, end));
    }
    
    
    /**
     * Core method for parsing the substring [start, end) from the CharSequence
     * into a Java int. Should only be called if SqlTypeFormat.getSqlType()
     * returns INT or DATE.
     * @param s The CharSequence containing the substring.
     * @param start The starting offset of the substring.
     * @param end The index just after the end of the substring.
     * @return The value of the substring the form of a Java int
     */
    protected int parseIntCore(CharSequence s, int start, int end) {
        return parseIntCore(s.subSequence(start, end));
    }
    
    /**
     * Core method for parsing the substring [start, end) from the CharSequence
     * into a Java long. Should only be called if SqlTypeFormat.getSqlType()
     * returns BIGINT.
     * @param s The CharSequence containing the substring.
     * @param start The starting offset of the substring.
     * @param end The index just after the end of the substring.
     * @return The value of the substring the form of a Java long
     */
    protected long parseLongCore(CharSequence s, int start, int end) {
        return parseLongCore(s.subSequence(start, end));
    }

    /**
     * Core method for parsing the substring [start, end) from the CharSequence
     * into a Java float. Should only be called if SqlTypeFormat.getSqlType()
     * returns REAL.
     * @param s The CharSequence containing the substring.
     * @param start The starting offset of the substring.
     * @param end The index just after the end of the substring.
     * @return The value of the substring the form of a Java float
     */
    protected float parseFloatCore(CharSequence s, int start, int end) {
        return parseFloatCore(s.subSequence(start, end));
    }
    
    /**
     * Core method for parsing the substring [start, end) from the CharSequence
     * into a Java double. Should only be called if SqlTypeFormat.getSqlType()
     * returns DOUBLE_PRECISION.
     * @param s The CharSequence containing the substring.
     * @param start The starting offset of the substring.
     * @param end The index just after the end of the substring.
     * @return The value of the substring the form of a Java double
     */
    protected double parseDoubleCore(CharSequence s, int start, int end) {
        return parseDoubleCore(s.subSequence(start, end));
    }
    
    /**
     * Core method for parsing the substring [start, end) from the CharSequence
     * into a com.eltetix.ncluster.sqlmr.data.types.Date.  Should only be called if
     * SqlTypeFormat.getSqlType() returns DATE.
     * @param s The CharSequence containing the substring.
     * @param start The starting offset of the substring.
     * @param end The index just after the end of the substring.
     * @return The value of the substring the form of a Date
     */
    protected Date parseDateCore(CharSequence s, int start, int end) {
        return parseDateCore(s.subSequence(start, end));
    }

    /**
     * Core method for parsing the substring [start, end) from the CharSequence
     * into a com.eltetix.ncluster.sqlmr.data.types.Time.  Should only be called if
     * SqlTypeFormat.getSqlType() returns TIME.
     * @param s The CharSequence containing the substring.
     * @param start The starting offset of the substring.
     * @param end The index just after the end of the substring.
     * @return The value of the substring the form of a Time
     */
    protected Time parseTimeCore(CharSequence s, int start, int end) {
        return parseTimeCore(s.subSequence(start, end));
    }

    /**
     * Core method for parsing the substring [start, end) from the CharSequence
     * into a com.eltetix.ncluster.sqlmr.data.types.Timestamp.  Should only be called if
     * SqlTypeFormat.getSqlType() returns TIMESTAMP.
     * @param s The CharSequence containing the substring.
     * @param start The starting offset of the substring.
     * @param end The index just after the end of the substring.
     * @return The value of the substring the form of a Timestamp
     */
    protected Timestamp parseTimestampCore(CharSequence s, int start, int end) {
        return parseTimestampCore(s.subSequence(start, end));
    }
    
    /**
     * Core method for parsing the substring [start, end) from the CharSequence
     * as the contents of a BYTEA, appending the parsed bytes to out.
     * @param s The CharSequence containing the substring.
     * @param start The starting offset of the substring.
     * @param end The index just after the end of the substring.
     * @param out The ByteAppendable to which the data should be appended.
     * @throws IOException if writing to out throws an IOException
     */
    protected void parseBytesCore(CharSequence s, int start, int end, ByteAppendable out)
    throws IOException {
        // The substring is taken after the public parseBytes has validated the range. Any
        // IOException from out propagates to the caller, which wraps it.
        parseBytesCore(s.subSequence(start, end), out);
    }
    
    /**
     * Core method for writing the region [start, end) of a byte array as a BYTEA
     * to an Appendable.
     * @param src The byte array to use as the source of the bytes
     * @param start The starting offset in src
     * @param end The ending offset in src
     * @param out The object to which the output should be written.
     * @throws IOException if writing to out throws an IOException
     */
    protected void formatBytesCore(byte[] src, int start, int end, Appendable out)
    throws IOException {
        // The wrapped view starts at src[start], so the region is re-addressed from 0. With start
        // 4 and end 10, len is 6 and the ByteSequence overload gets [0, 6) of a view covering
        // src[4..10). Passing start and end again would shift the region twice. The public
        // formatBytes has already checked the range, so len is not negative here.
        int len = end - start;
        ByteSequence wrapped = ByteVector.wrap(src, start, len);
        formatBytesCore(wrapped, 0, len, out);
    }

    // Below is the real implementation of the parse* and format* methods
    // They check arguments and call the corresponding *Core methods.
    public final void formatShort(short x, Appendable out) {
        // Only out is checked, since x is a primitive. The IOException from out is rethrown as
        // AppendException. Because this method declares no throws clause, AppendException has to
        // be unchecked.
        Validate.nonNull(out);
        try {
            formatShortCore(x, out);
        } catch (IOException ioe) {
            // rethrow as a runtime exception
            throw new AppendException(ioe);
        }
    }
    
    public final void formatInt(int x, Appendable out) {
        Validate.nonNull(out);
        try {
            formatIntCore(x, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
    
    public final void formatLong(long x, Appendable out) {
        Validate.nonNull(out);
        try {
            formatLongCore(x, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
    
    public final void formatFloat(float x, Appendable out) {
        Validate.nonNull(out);
        try {
            formatFloatCore(x, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
    
    public final void formatDouble(double x, Appendable out) {
        Validate.nonNull(out);
        try {
            formatDoubleCore(x, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
    
    /**
     * Only out is validated. x is handed to formatDateCore as is, so a null Date reaches the core
     * method.
     */
    public final void formatDate(Date x, Appendable out) {
        Validate.nonNull(out);
        try {
            formatDateCore(x, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
    
    /**
     * Only out is validated. A null Time reaches formatTimeCore as is.
     */
    public final void formatTime(Time x, Appendable out) {
        Validate.nonNull(out);
        try {
            formatTimeCore(x, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
    
    /**
     * Only out is validated. A null Timestamp reaches formatTimestampCore as is.
     */
    public final void formatTimestamp(Timestamp x, Appendable out) {
        Validate.nonNull(out);
        try {
            formatTimestampCore(x, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
 
    /**
     * src is checked before the range because the range check reads src.length, which needs a
     * non-null array. The offsets are validated against the whole array before the array overload
     * of formatBytesCore wraps the region.
     */
    public final void formatBytes(byte[] src, int startOffset, int endOffset, Appendable out) {
        Validate.nonNull(src);
        Validate.startEndRange(startOffset, endOffset, src.length);
        Validate.nonNull(out);
        try {
            formatBytesCore(src, startOffset, endOffset, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
    
   /**
    * As in the array overload, the null check has to precede src.size(). Here the offsets reach
    * formatBytesCore unchanged and nothing is wrapped.
    */
   public final void formatBytes(ByteSequence src, int startOffset, int endOffset, Appendable out) {
        Validate.nonNull(src);
        Validate.startEndRange(startOffset, endOffset, src.size());
        Validate.nonNull(out);
        try {
            formatBytesCore(src, startOffset, endOffset, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }


    /**
     * The single-argument parse methods check only for null, and the whole of s is parsed, so an
     * empty sequence reaches parseShortCore unchanged. No IOException handling is needed because
     * the parse cores declare none.
     */
    public final short parseShort(CharSequence s) {
        Validate.nonNull(s);
        return parseShortCore(s);
    }
    
    public final short parseShort(CharSequence s, int startOffset, int endOffset) {
        Validate.nonNull(s);
        // s.length() is read only after s is known to be non-null. The range is validated here so
        // that the range-based core may take a subsequence without further checks.
        Validate.startEndRange(startOffset, endOffset, s.length());
        return parseShortCore(s, startOffset, endOffset);
    }
    
    public final int parseInt(CharSequence s) {
        Validate.nonNull(s);
        return parseIntCore(s);
    }
    
    public final int parseInt(CharSequence s, int startOffset, int endOffset) {
        Validate.nonNull(s);
        Validate.startEndRange(startOffset, endOffset, s.length());
        return parseIntCore(s, startOffset, endOffset);
    }
    
    public final long parseLong(CharSequence s) {
        Validate.nonNull(s);
        return parseLongCore(s);
    }
    
    public final long parseLong(CharSequence s, int startOffset, int endOffset) {
        Validate.nonNull(s);
        Validate.startEndRange(startOffset, endOffset, s.length());
        return parseLongCore(s, startOffset, endOffset);
    }
    
    public final float parseFloat(CharSequence s) {
        Validate.nonNull(s);
        return parseFloatCore(s);
    }
    
    public final float parseFloat(CharSequence s, int startOffset, int endOffset) {
        Validate.nonNull(s);
        Validate.startEndRange(startOffset, endOffset, s.length());
        return parseFloatCore(s, startOffset, endOffset);
    }

    public final double parseDouble(CharSequence s) {
        Validate.nonNull(s);
        return parseDoubleCore(s);
    }
    
    public final double parseDouble(CharSequence s, int startOffset, int endOffset) {
        Validate.nonNull(s);
        Validate.startEndRange(startOffset, endOffset, s.length());
        return parseDoubleCore(s, startOffset, endOffset);
    }

    public final Date parseDate(CharSequence s) {
        Validate.nonNull(s);
        return parseDateCore(s);
    }
    
    public final Date parseDate(CharSequence s, int startOffset, int endOffset) {
        Validate.nonNull(s);
        Validate.startEndRange(startOffset, endOffset, s.length());
        return parseDateCore(s, startOffset, endOffset);
    }

    public final Time parseTime(CharSequence s) {
        Validate.nonNull(s);
        return parseTimeCore(s);
    }
    
    public final Time parseTime(CharSequence s, int startOffset, int endOffset) {
        Validate.nonNull(s);
        Validate.startEndRange(startOffset, endOffset, s.length());
        return parseTimeCore(s, startOffset, endOffset);
    }

    public final Timestamp parseTimestamp(CharSequence s) {
        Validate.nonNull(s);
        return parseTimestampCore(s);
    }
    
    public final Timestamp parseTimestamp(CharSequence s, int startOffset, int endOffset) {
        Validate.nonNull(s);
        Validate.startEndRange(startOffset, endOffset, s.length());
        return parseTimestampCore(s, startOffset, endOffset);
    }

    /**
     * Unlike the other parse methods, parseBytes writes to out. Both arguments are therefore
     * checked, and an IOException from out is wrapped in AppendException.
     */
    public final void parseBytes(CharSequence s, ByteAppendable out) {
        Validate.nonNull(s);
        Validate.nonNull(out);
        try {
            parseBytesCore(s, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
    
    /**
     * These are the same checks as in the ByteAppendable overload, plus the range against
     * s.length(). The range is verified before out.
     */
    public final void parseBytes(CharSequence s, int startOffset, int endOffset,
            ByteAppendable out) {
        Validate.nonNull(s);
        Validate.startEndRange(startOffset, endOffset, s.length());
        Validate.nonNull(out);
        try {
            parseBytesCore(s, startOffset, endOffset, out);
        } catch (IOException ioe) {
            throw new AppendException(ioe);
        }
    }
}

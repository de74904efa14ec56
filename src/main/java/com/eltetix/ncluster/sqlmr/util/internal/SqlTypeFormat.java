package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ByteSequence;

/**
 * Formats the values of one SQL type as text and parses them back.
 * <p>
 * The format methods append the text to {@code out}; an IOException of
 * {@code out} is thrown as a {@link com.eltetix.ncluster.sqlmr.data.AppendException}.
 * A value the type cannot format, or a text it cannot parse, gives a
 * {@link SqlTypeFormatException} (or a NumberFormatException for numbers).
 * Ranges are given by start offset and (exclusive) end offset.
 *
 * @see AbstractSqlTypeFormat
 * @see SqlTypeFormatProvider
 */
public interface SqlTypeFormat {
    /**
     * Each format method appends to out and leaves earlier text in out as it is.
     */
    void formatShort(short x, Appendable out);

    void formatInt(int x, Appendable out);

    void formatLong(long x, Appendable out);

    void formatFloat(float x, Appendable out);

    void formatDouble(double x, Appendable out);

    void formatDate(Date x, Appendable out);

    void formatTime(Time x, Appendable out);

    void formatTimestamp(Timestamp x, Appendable out);

    /**
     * Formats only src[startOffset, endOffset). For example, 0 and src.length give the whole
     * array, and equal offsets give an empty range.
     */
    void formatBytes(byte[] src, int startOffset, int endOffset, Appendable out);

    void formatBytes(ByteSequence src, int startOffset, int endOffset, Appendable out);

    /**
     * Each parse comes in two forms: one takes the whole sequence, and one takes s[startOffset,
     * endOffset) by exclusive end.
     */
    short parseShort(CharSequence s);

    short parseShort(CharSequence s, int startOffset, int endOffset);

    int parseInt(CharSequence s);

    int parseInt(CharSequence s, int startOffset, int endOffset);

    long parseLong(CharSequence s);

    long parseLong(CharSequence s, int startOffset, int endOffset);

    float parseFloat(CharSequence s);

    float parseFloat(CharSequence s, int startOffset, int endOffset);

    double parseDouble(CharSequence s);

    double parseDouble(CharSequence s, int startOffset, int endOffset);

    Date parseDate(CharSequence s);

    Date parseDate(CharSequence s, int startOffset, int endOffset);

    Time parseTime(CharSequence s);

    Time parseTime(CharSequence s, int startOffset, int endOffset);

    Timestamp parseTimestamp(CharSequence s);

    Timestamp parseTimestamp(CharSequence s, int startOffset, int endOffset);

    /**
     * Parsed bytes are appended to out, not returned.
     */
    void parseBytes(CharSequence s, ByteAppendable out);

    void parseBytes(CharSequence s, int startOffset, int endOffset, ByteAppendable out);
}

package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.AppendException;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.sqlmr.spi.ValueHolderProvider;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ByteSequence;
import com.eltetix.ncluster.util.ByteVector;
import com.eltetix.ncluster.util.Validate;

import java.io.IOException;

/**
 * AbstractValueHolder provides a skeletal implementation for ValueHolder implementations, to
 * dramatically minimize the effort required to implement this interface.
 * To implement a ValueHolder, the programmer needs only extend this class and
 * implement the *Core methods.
 * <p>
 * In addition, the implementation of this class validates arguments such
 * that the *Core methods can assume all argument are non-null and fall in
 * valid ranges (whenever ranges apply).
 */
public abstract class AbstractValueHolder implements ValueHolderProvider.Instance {
    /**
     * Only subclasses construct holders. The scratch buffers start unallocated.
     */
    protected AbstractValueHolder() {}
    
    /**
     * This member is lazily initialized using
     * {@link #getTemporaryStringBuilder}, so that no space is allocated
     * until it is first called for.
     */
    private StringBuilder tempStringBuilderOrNull_ = null;
    /**
     * This member is lazily initialized using
     * {@link #getTemporaryByteVector}.
     */
    private ByteVector tempByteVectorOrNull_ = null;

    
    /**
     * The cloneCore method returns a cloned copy of the value.
     * @return a clone of the current instance.
     */
    protected abstract ValueHolderProvider.Instance cloneCore();
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#isNull} method.
     * @return {@code true} if and only if {@code this} holds a null reference
     * to a value.
     */
    protected abstract boolean isNullCore();
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setNull} method.
     */
    protected abstract void setNullCore();
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toString(Appendable)}
     * method.
     * @param out The object to which the string representation of {@code this}
     * is written
     * @throws IOException out throws an IOException.
     */
    protected abstract void toStringCore(Appendable out) throws IOException;
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setString(CharSequence)}
     * method.
     * @param s This is guaranteed to be a non-null reference.
     */
    protected abstract void setStringCore(CharSequence s);
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toShort} method.
     * @return an {@code short} representation of {@code this} object.
     */
    protected abstract short toShortCore();
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setShort} method.
     *
     * @param value The value for {@code this}
     */
    protected abstract void setShortCore(short value);
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toInt} method.
     * @return an {@code int} representation of {@code this} object.
     */
    protected abstract int toIntCore();
    
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setInt} method.
     * @param value The value for {@code this}
     */
    protected abstract void setIntCore(int value);
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toLong} method.
     * @return an {@code long} representation of {@code this} object.
     */
    protected abstract long toLongCore();
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setLong} method.
     *
     * @param value The value for {@code this}
     */
    protected abstract void setLongCore(long value);
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toFloat} method.
     * @return an {@code float} representation of {@code this} object.
     */
    protected abstract float toFloatCore();
    
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setFloat} method.
     * @param value The value for {@code this}
     */
    protected abstract void setFloatCore(float value);
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toDouble} method.
     * @return an {@code double} representation of {@code this} object.
     */
    protected abstract double toDoubleCore();
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setDouble} method.
     *
     * @param value The value for {@code this}
     */
    protected abstract void setDoubleCore(double value);
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toDate} method.
     * @return an {@code com.eltetix.ncluster.sqlmr.data.types.Date} representation of {@code this} object.
     */
    protected abstract Date toDateCore();
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setDate} method.
     * @param s The value for {@code this}
     */
    protected abstract void setDateCore(Date s);
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toTime} method.
     * @return an {@code com.eltetix.ncluster.sqlmr.data.types.Time} representation of {@code this} object.
     */
    protected abstract Time toTimeCore();
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setTime} method.
     * @param s The value for {@code this}
     */
    protected abstract void setTimeCore(Time s);
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toTimestamp} method.
     * @return an {@code com.eltetix.ncluster.sqlmr.data.types.Timestamp} representation of {@code this} object.
     */
    protected abstract Timestamp toTimestampCore();
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setTimestamp} method.
     * @param s The value for {@code this}
     */
    protected abstract void setTimestampCore(Timestamp s);
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toBytes(ByteAppendable)} method.
     *
     * @param out The object to which the binary representation of {@code this}
     * is written
     * @throws IOException out throws an IOException.
     */
    protected abstract void toBytesCore(ByteAppendable out) throws IOException;
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setBytes(ByteSequence, int, int)}
     * method.
     * @param value The region in value beginning at startOffset and ending just before endOffset
     * is selected
     * @param startOffset The starting offset in value
     * @param endOffset The ending offset in value
     * @see ByteAppendable#append(ByteSequence, int, int)
     */
    protected abstract void setBytesCore(ByteSequence value, int startOffset, int endOffset);
    
    
    /**
     * Sets this ValueHolder to contain the same value as in value.
     * The implementation of this method in {@link AbstractValueHolder} may
     * not be appropriate if the Instance underlying this ValueHolder
     * supports a direct conversion from value to itself.
     * @param value The value to copy into this ValueHolder
     */
    protected void copyFromCore(ValueHolderProvider.Instance value) {
        // The default conversion goes through text. The non-null value is written into this
        // holder's scratch builder and then parsed by setStringCore. setStringCore receives the
        // scratch buffer itself, so it must copy whatever it keeps, because the next
        // getTemporaryStringBuilder call truncates that buffer. The catch is required because
        // Instance.toString(Appendable) declares IOException.
        if (!value.isNull()) {
            StringBuilder buf = getTemporaryStringBuilder();
            try {
                value.toString(buf);
            } catch (IOException e) {
                throw new AppendException(e);
            }
            this.setStringCore(buf);
            return;
        } else {
            // A null source makes this holder null as well, rather than failing.
            this.setNullCore();
        }
    }
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toString()} method.
     * The default implementation uses {@link #toStringCore(Appendable)}.
     * @return a String representation of {@code this} object.
     */
    protected String toStringCore() {
        // This builds into the scratch builder. StringBuilder.toString copies the characters, so
        // the returned String is unaffected when the builder is later reused.
        StringBuilder buf = getTemporaryStringBuilder();
        try {
            toStringCore(buf);
        } catch (IOException e) {
            throw new AppendException(e);
        }
        return buf.toString();
    }
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#toBytes()} method.
     * The default implementation uses {@link #toBytesCore(ByteAppendable)}.
     * @return a byte array containing the value of {@code this} object.
     */
    protected byte[] toBytesCore() {
        // This uses the scratch vector, which is cleared on every request, so bytes from an
        // earlier call are never part of the result.
        ByteVector vec = getTemporaryByteVector();
        try {
            toBytesCore(vec);
        } catch (IOException e) {
            throw new AppendException(e);
        }
        return vec.toArray();
    }
    
    /**
     * Core implementation of the {@link ValueHolderProvider.Instance#setBytes(byte[], int, int)}
     * method.
     * The default implementation uses {@link #setBytesCore(ByteSequence, int, int)}.
     * @param value The array holding the bytes
     * @param startOffset The starting offset in value
     * @param endOffset The ending offset in value
     */
    protected void setBytesCore(byte[] value, int startOffset, int endOffset) {
        // With startOffset 2 and endOffset 7, len is 5 and the wrapped view of value[2..7) is
        // passed on as [0, 5). setBytes does no range check before reaching this, so the assert is
        // the only guard here, and it runs only with assertions enabled.
        int len = endOffset - startOffset;
        assert len >= 0;
        ByteSequence wrapped = ByteVector.wrap(value, startOffset, len);
        setBytesCore(wrapped, 0, len);
    }

    
    /**
     * This is final so that every subclass clones through cloneCore. Object.clone is never called.
     */
    @Override
    public final ValueHolderProvider.Instance clone() {
        return cloneCore();
    }
    
    /**
     * A null source is rejected before copyFromCore, which calls value.isNull() first.
     */
    public final void copyFrom(ValueHolderProvider.Instance v) {
        Validate.nonNull(v);
        copyFromCore(v);
    }

    public final boolean isNull() {
        return isNullCore();
    }
    
    public final void setNull() {
        setNullCore();
    }
    
    /**
     * This throws NullPointerException for a null holder instead of returning a placeholder.
     * String concatenation or logging of a null holder therefore throws as well.
     */
    @Override
    public final String toString() {
        ensureNonNull();
        return toStringCore();
    }

    public final void toString(Appendable out) {
        ensureNonNull();
        try {
            toStringCore(out);
        } catch (IOException e) {
            throw new AppendException(e);
        }
    }

    public final void setString(String s) {
        Validate.nonNull(s);
        setStringCore(s);
    }
    
    public final void setString(CharSequence s) {
        Validate.nonNull(s);
        setStringCore(s);
    }

    public final short toShort() {
        ensureNonNull();
        return toShortCore();
    }
    
    /**
     * Setters skip ensureNonNull, so they can be called on a null holder. Only the readers require
     * a value.
     */
    public final void setShort(short value) {
        setShortCore(value);
    }
    
    public final int toInt() {
        ensureNonNull();
        return toIntCore();
    }
    
    public final void setInt(int value) {
        setIntCore(value);
    }
    
    public final long toLong() {
        ensureNonNull();
        return toLongCore();
    }
    
    public final void setLong(long value) {
        setLongCore(value);
    }
    
    public final float toFloat() {
        ensureNonNull();
        return toFloatCore();
    }
    
    public final void setFloat(float value) {
        setFloatCore(value);
    }
    
    public final double toDouble() {
        ensureNonNull();
        return toDoubleCore();
    }
    
    public final void setDouble(double value) {
        setDoubleCore(value);
    }
    
    public final Date toDate() {
        ensureNonNull();
        return toDateCore();
    }

    /**
     * value is passed on unchecked, so a null Date reaches setDateCore.
     */
    public final void setDate(Date value) {
        setDateCore(value);
    }
    
    public final Time toTime() {
        ensureNonNull();
        return toTimeCore();
    }
    
    public final void setTime(Time value) {
        setTimeCore(value);
    }
    
    public final Timestamp toTimestamp() {
        ensureNonNull();
        return toTimestampCore();
    }
    
    public final void setTimestamp(Timestamp value) {
        setTimestampCore(value);
    }
    
    public final byte[] toBytes() {
        ensureNonNull();
        return toBytesCore();
    }
    
    public final void toBytes(ByteAppendable out) {
        ensureNonNull();
        try {
            toBytesCore(out);
        } catch (IOException e) {
            throw new AppendException(e);
        }
    }
    
    /**
     * Neither setBytes overload checks value for null or the offsets for range. Both reach the
     * core methods as given.
     */
    public final void setBytes(byte[] value, int startOffset, int endOffset) {
        setBytesCore(value, startOffset, endOffset);
    }
    
    
    public final void setBytes(ByteSequence value, int startOffset, int endOffset) {
        setBytesCore(value, startOffset, endOffset);
    }
    
    /**
     * This is the shared guard for every reader. It goes through isNull, so the subclass's
     * isNullCore decides.
     */
    private void ensureNonNull() {
        if (this.isNull()) throw new NullPointerException(
                "The accessed ValueHolder contains a null value");
    }
    
    /**
     * Returns {@link #tempStringBuilderOrNull_} and allocates it if necessary.
     * @return Returns a {@link #tempStringBuilderOrNull_} but truncated
     */
    private StringBuilder getTemporaryStringBuilder() {
        // There is one builder per holder, reused and emptied on every request. A caller must be
        // done with it before anything else on this holder asks for it again, or its contents are
        // lost. copyFromCore relies on this while it hands the buffer to setStringCore.
        if (tempStringBuilderOrNull_ == null) {
            tempStringBuilderOrNull_ = new StringBuilder();
        }
        tempStringBuilderOrNull_.setLength(0);
        return tempStringBuilderOrNull_;
    }
    
    /**
     * The scratch vector follows the same rule as the scratch builder. It is created on first use
     * and cleared on every request.
     */
    private ByteVector getTemporaryByteVector() {
        if (tempByteVectorOrNull_ == null) {
            tempByteVectorOrNull_ = new ByteVector();
        }
        tempByteVectorOrNull_.clear();
        return tempByteVectorOrNull_;
    }
}

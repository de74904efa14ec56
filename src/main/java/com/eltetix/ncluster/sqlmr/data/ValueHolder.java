package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.sqlmr.spi.ValueHolderProvider;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ByteSequence;
import com.eltetix.ncluster.util.Validate;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This holds a single value of a type fixed at construction. Every read and write is handed to a
 * provider instance made for that type.
 */
public final class ValueHolder
    implements ValueView, Cloneable
{
    
    public ValueHolder(SqlType valueType)
    {
        // The provider must be set before the first holder is made. A null type fails in Validate
        // before the provider is asked.
        this(valueType, newProviderInstance(valueType));
    }
    
    public SqlType getValueType()
    {
        return valueType_;
    }
    
    @Override
    public final ValueHolder clone()
    {
        // This goes through the private constructor rather than super.clone(), because final
        // fields cannot be reassigned after a field copy. The clone keeps the same SqlType and
        // gets the instance returned by instance_.clone().
        return new ValueHolder(valueType_,
                               instance_.clone());
    }
    
    /**
     * Makes this holder hold a copy of the value of another holder, converted
     * to this holder's type.
     */
    public final void copyFrom(ValueHolder other)
    {
        Validate.nonNull(other);
        // Only the value changes; this holder keeps its own type, and the other holder's value is
        // converted to it.
        instance_.copyFrom(other.instance_);
    }
    
    public final boolean isNull()
    {
        return instance_.isNull();
    }
    
    public final void setNull()
    {
        instance_.setNull();
    }
    
    @Override
    public final String toString()
    {
        return instance_.toString();
    }
    
    /**
     * Writes the value as text to the given destination.
     *
     * @throws AppendException if the destination throws an IOException
     */
    public final void toString(Appendable out)
    {
        try
        {
            instance_.toString(out);
        }
        catch (IOException e)
        {
            // The IOException is wrapped in the unchecked AppendException so this matches the
            // RowView contract and needs no throws clause.
            throw new AppendException(e);
        }
    }
    
    public final void setString(String value)
    {
        // Null text is rejected here; to store a SQL null, use setNull().
        Validate.nonNull(value);
        instance_.setString(value);
    }
    
    public final void setString(CharSequence value)
    {
        Validate.nonNull(value);
        instance_.setString(value);
    }
    
    public final short toShort()
    {
        return instance_.toShort();
    }
    
    public final void setShort(short value)
    {
        instance_.setShort(value);
    }

    public final int toInt()
    {
        return instance_.toInt();
    }
    
    public final void setInt(int value)
    {
        instance_.setInt(value);
    }
    
    public final long toLong()
    {
        return instance_.toLong();
    }
    
    public final void setLong(long value)
    {
        instance_.setLong(value);
    }
    
    public final float toFloat()
    {
        return instance_.toFloat();
    }
    
    public final void setFloat(float value)
    {
        instance_.setFloat(value);
    }
    
    public final double toDouble()
    {
        return instance_.toDouble();
    }
    
    public final void setDouble(double value)
    {
        instance_.setDouble(value);
    }
    
    public final Date toDate()
    {
        return instance_.toDate();
    }
    
    public final void setDate(Date value)
    {
        instance_.setDate(value);
    }
    
    public final Time toTime()
    {
        return instance_.toTime();
    }
    
    public final void setTime(Time value)
    {
        instance_.setTime(value);
    }
    
    public final Timestamp toTimestamp()
    {
        return instance_.toTimestamp();
    }
    
    public final void setTimestamp(Timestamp value)
    {
        instance_.setTimestamp(value);
    }
    
    public final byte[] toBytes()
    {
        return instance_.toBytes();
    }
    
    /**
     * Writes the bytes of a binary value to the given destination.
     *
     * @throws AppendException if the destination throws an IOException
     */
    public final void toBytes(ByteAppendable out)
    {
        try
        {
            instance_.toBytes(out);
        }
        catch (IOException e)
        {
            throw new AppendException(e);
        }
    }
    
    public final void setBytes(byte[] value)
    {
        // The whole array is passed as start 0 and end length, so a 4-byte array gives the range 0
        // to 4.
        instance_.setBytes(value, 0, value.length);
    }
    
    /**
     * Sets the value to the bytes {@code value[start]} up to, not including,
     * {@code value[end]}.
     */
    public final void setBytes(byte[] value, int start, int end)
    {
        // The range is half-open: start 1 and end 3 store value[1] and value[2].
        instance_.setBytes(value, start, end);
    }
    
    /**
     * Sets the value to the bytes from index {@code start} up to, not
     * including, index {@code end} of {@code value}.
     */
    public final void setBytes(ByteSequence value, int start, int end)
    {
        instance_.setBytes(value, start, end);
    }
    
    /**
     * Sets the implementation of the {@link ValueHolderProvider}.  The
     * reference is only set once.
     * @param provider a non-null service provider
     * @throws IllegalStateException if a provider has already been set
     */
    public static void setProvider(ValueHolderProvider provider)
    {
        Validate.nonNull(provider);
        // compareAndSet lets exactly one caller set the provider; all later calls throw.
        if (! staticProvider_.compareAndSet(null, provider))
        {
            throw new IllegalStateException("ValueHolderProvider has already been set");
        }
    }
    
    private static ValueHolderProvider getProvider()
    {
        ValueHolderProvider provider = staticProvider_.get();
        if (provider == null)
        {
            throw new IllegalStateException("ValueHolderProvider has not been set");
        }
        return provider;
    }
    private static AtomicReference<ValueHolderProvider> staticProvider_ = new AtomicReference<ValueHolderProvider>();
    
    
    private final SqlType valueType_;
    private final ValueHolderProvider.Instance instance_;

    /**
     * Both public construction and clone() end here with a ready instance. The asserts run only
     * when assertions are enabled.
     */
    private ValueHolder(SqlType valueType,
                        ValueHolderProvider.Instance instance)
    {
        assert valueType != null;
        assert instance != null;
        valueType_ = valueType;
        instance_ = instance;
    }

    private static ValueHolderProvider.Instance newProviderInstance(SqlType valueType)
    {
        Validate.nonNull(valueType);
        // Each holder gets its own new provider instance for its type.
        return getProvider().newInstance(valueType);
    }
}

package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.spi.ValueHolderProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.concurrent.atomic.AtomicReference;

public final class ValueHolder
    implements Cloneable
{
    
    public ValueHolder(SqlType valueType)
    {
        this(valueType, newProviderInstance(valueType));
    }
    
    public SqlType getValueType()
    {
        return valueType_;
    }
    
    @Override
    public final ValueHolder clone()
    {
        return new ValueHolder(valueType_,
                               instance_.clone());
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
    
    public final void setString(String value)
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
    
    /**
     * Sets the implementation of the {@link ValueHolderProvider}.  The
     * reference is only set once.
     * @param provider a non-null service provider
     * @throws IllegalStateException if a provider has already been set
     */
    public static void setProvider(ValueHolderProvider provider)
    {
        Validate.nonNull(provider);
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
        return getProvider().newInstance(valueType);
    }
}

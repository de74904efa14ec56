package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.spi.SqlAggregateProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Encapsulates a SQL aggregate.
 */
public final class SqlAggregate
{

    /**
     * Creates an aggregate with a name and an input type.
     * 
     * @param aggregateName
     *        the name of the aggregate.
     * @param inputType
     *        the inputType of the aggregate.
     */
    public SqlAggregate(String aggregateName, SqlType inputType)
    {
        // Both checks run before the provider is looked up, so a null argument fails here even
        // when no provider has been set.
        Validate.nonNull(aggregateName);
        Validate.nonNull(inputType);
        // This throws IllegalStateException if setProvider has not been called yet. The provider
        // may reject an unrecognized name, so nothing is stored until it succeeds.
        instance_ = getProvider().newInstance(aggregateName, inputType);
        inputType_ = inputType;
    }

    /**
     * Gets the input type of the aggregate
     */
    public final SqlType getInputType()
    {
        return inputType_;
    }

    /**
     * Gets the type of the aggregate result
     */
    public final SqlType getResultType()
    {
        // The result type comes from the provider instance and need not match the input type.
        return instance_.getResultType();
    }

    /**
     * Add the next value to the aggregate
     * 
     * @param value
     *        the value to add
     */
    public final void putNextValue(ValueHolder value)
    {
        Validate.nonNull(value);
        instance_.putNextValue(value);
    }

    /**
     * Inputs a null value to the aggregate
     */
    public final void putNextNull()
    {
        instance_.putNextNull();
    }

    /**
     * Inputs a string as the next value to the aggregate
     * 
     * @param valueString
     *        the string value to add to the aggregate
     * @see #putNextValue(ValueHolder)
     */
    public final void putNextString(String valueString)
    {
        Validate.nonNull(valueString);
        instance_.putNextString(valueString);
    }

    /**
     * Inputs a short value as the next value to the aggregate
     * 
     * @param value
     *        the short value to add to the aggregate
     * @see #putNextValue(ValueHolder)
     */
    public final void putNextShort(short value)
    {
        instance_.putNextShort(value);
    }

    /**
     * Inputs an int value as the next value to the aggregate
     * 
     * @param value
     *        the int value to add to the aggregate
     * @see #putNextValue(ValueHolder)
     */
    public final void putNextInt(int value)
    {
        instance_.putNextInt(value);
    }

    /**
     * Inputs a long value as the next value to the aggregate
     * 
     * @param value
     *        the long value to add to the aggregate
     * @see #putNextValue(ValueHolder)
     */
    public final void putNextLong(long value)
    {
        instance_.putNextLong(value);
    }

    /**
     * Inputs a float value as the next value to the aggregate
     * 
     * @param value
     *        the float value to add to the aggregate
     * @see #putNextValue(ValueHolder)
     */
    public final void putNextFloat(float value)
    {
        instance_.putNextFloat(value);
    }

    /**
     * Inputs a double value as the next value to the aggregate
     * 
     * @param value
     *        the double value to add to the aggregate
     * @see #putNextValue(ValueHolder)
     */
    public final void putNextDouble(double value)
    {
        instance_.putNextDouble(value);
    }

    /**
     * Inputs a value from a row as the next value to the aggregate.
     * 
     * @param row
     *        the row containing the value
     * @param columnIndex
     *        the column in the row containing the value
     */
    public final void putNextFromRow(RowView row, int columnIndex)
    {
        Validate.nonNull(row);
        // columnIndex must be at least zero and below the row's column count. For a 3-column row,
        // only 0, 1 and 2 pass.
        Validate.index(columnIndex, row.getColumnCount());
        instance_.putNextFromRow(row, columnIndex);
    }

    /**
     * Gets the current result of the aggregate
     * 
     * @param valueHolder
     *        a generic holder to return the value of the aggregates current
     *        result
     */
    public final void getCurrentResultValue(ValueHolder valueHolder)
    {
        Validate.nonNull(valueHolder);
        instance_.getCurrentResultValue(valueHolder);
    }

    /**
     * Gets whether the current result is null
     */
    public final boolean isCurrentResultNull()
    {
        return instance_.isCurrentResultNull();
    }

    /**
     * Gets the current result as a string
     */
    public final String getCurrentResultString()
    {
        return instance_.getCurrentResultString();
    }

    /**
     * Gets the current result as a short
     */
    public final short getCurrentResultShort()
    {
        return instance_.getCurrentResultShort();
    }

    /**
     * Gets the current result as an int
     */
    public final int getCurrentResultInt()
    {
        return instance_.getCurrentResultInt();
    }

    /**
     * Gets the current result as a long
     */
    public final long getCurrentResultLong()
    {
        return instance_.getCurrentResultLong();
    }

    /**
     * Gets the current result as a float
     */
    public final float getCurrentResultFloat()
    {
        return instance_.getCurrentResultFloat();
    }

    /**
     * Gets the current result as a double
     */
    public final double getCurrentResultDouble()
    {
        return instance_.getCurrentResultDouble();
    }

    /**
     * Resets the aggregate, removing all input to this point.
     */
    public final void resetResult()
    {
        instance_.resetResult();
    }

    /**
     * Copies the state of the given aggregate to this aggregate
     */
    public final void copyFromAggregate(SqlAggregate aggregateToCopy)
    {
        Validate.nonNull(aggregateToCopy);
        // The other aggregate's instance is passed directly. Since the provider can be set only
        // once, both instances come from the same provider.
        instance_.copyFromAggregate(aggregateToCopy.instance_);
    }

    /**
     * Sets the implementation of the {@link SqlAggregateProvider}. The
     * reference is only set once.
     * 
     * @param provider
     *        a non-null service provider
     * @throws IllegalStateException
     *         if a provider has already been set
     */
    public static void setProvider(SqlAggregateProvider provider)
    {
        Validate.nonNull(provider);
        // compareAndSet lets exactly one caller win, even when several threads race. Any later
        // call throws, even one passing the same provider again.
        if (!staticProvider_.compareAndSet(null, provider))
        {
            throw new IllegalStateException(
                "SqlAggregateProvider has already been set");
        }
    }

    /**
     * Every constructor call goes through here, so no aggregate can be created before a provider
     * is set.
     */
    private static SqlAggregateProvider getProvider()
    {
        // The reference is read once into a local, so the null check and the return see the same
        // value.
        SqlAggregateProvider provider = staticProvider_.get();
        if (provider == null)
        {
            throw new IllegalStateException(
                "SqlAggregateProvider has not been set");
        }
        return provider;
    }

    /**
     * This is shared by all aggregates and is never cleared in this class, so the first provider
     * set stays for the life of the class.
     */
    private static AtomicReference<SqlAggregateProvider> staticProvider_ =
        new AtomicReference<SqlAggregateProvider>();

    private final SqlType inputType_;

    /**
     * All aggregate state lives in this provider instance, and every public method delegates to
     * it.
     */
    private final SqlAggregateProvider.Instance instance_;

}

package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.spi.SqlAggregateProvider;
import com.eltetix.ncluster.util.Validate;

import java.io.IOException;

/**
 * A minimal general-purpose abstract base class implementing
 * {@link SqlAggregateProvider.Instance}.
 * Extending classes need not handle the following boilerplate:
 * <ul>
 *   <li>Validation of input to the {@code putNextXxx} methods.</li>
 *   <li>Checking for illegal access to a {@code NULL} current result.</li>
 * </ul>
 * Still, for performance, feature-rich implementations of {@code SqlAggregateProvider.Instance}
 * should directly implement that interface.
 * 
 * <p>
 * The bulk of the functionality is in the various {@code xxxCore} methods, such as,
 * {@link #putNextValueCore(ValueHolder)},
 * {@link #getCurrentResultValueCore(ValueHolder)}, etc.
 * </p>
 */
public abstract class MinimalAbstractSqlAggregate implements SqlAggregateProvider.Instance
{
	/**
	 * Constructs an aggregate for the given value type and result type.
	 *
	 * @param inputType the type of values to be put next (must not be null)
	 *
	 * @param resultType the type of the aggregate result (must not be null)
	 */
	protected MinimalAbstractSqlAggregate(SqlType inputType, SqlType resultType)
	{
		// Both types must be non-null, so a null type fails at construction rather than later.
		Validate.nonNull(inputType);
		Validate.nonNull(resultType);
		resultType_ = resultType; 
	}

	//
	// `SqlAggregateProvider.Instance` contract
	//

	public final SqlType getResultType()
	{
		return resultType_;
	}

	public final void putNextNull()
	{
		// NULL is ordinary input for an aggregate, so nothing is checked before the core call.
		putNextNullCore();
	}

	public final void putNextString(String valueString)
	{
		// Both string overloads go to the single CharSequence core method, so subclasses handle
		// string input in one place.
		Validate.nonNull(valueString);
		putNextStringCore(valueString);
	}

	public final void putNextString(CharSequence valueString)
	{
		Validate.nonNull(valueString);
		putNextStringCore(valueString);
	}

	public final void putNextValue(ValueHolder value)
	{
		Validate.nonNull(value);
		putNextValueCore(value);
	}

	public final void putNextShort(short value)
	{
		// Primitive inputs cannot be null, so they pass straight through. Any range or type
		// handling belongs to the core method.
		putNextShortCore(value);
	}

	public final void putNextInt(int value)
	{
		putNextIntCore(value);
	}

	public final void putNextLong(long value)
	{
		putNextLongCore(value);
	}

	public final void putNextFloat(float value)
	{
		putNextFloatCore(value);
	}

	public final void putNextDouble(double value)
	{
		putNextDoubleCore(value);
	}

	public final void putNextFromRow(RowView row, int columnIndex)
	{
		Validate.nonNull(row);
		// The index is checked against the given row's own column count, not anything held by this
		// aggregate.
		Validate.index(columnIndex, row.getColumnCount());
		putNextFromRowCore(row, columnIndex);
	}

	public final boolean isCurrentResultNull()
	{
		// Asking about nullness never throws, even when the result is NULL.
		return isCurrentResultNullCore();
	}

	public final String getCurrentResultString()
	{
		// Typed result getters reject a NULL result first, so the core getters can assume a value
		// is present.
		requireNonNullResult();
		return getCurrentResultStringCore();
	}

	public final void getCurrentResultString(Appendable appendable)
		throws IOException
	{
		requireNonNullResult();
		// An IOException from the appendable propagates as declared, unlike the row view getters,
		// which wrap it.
		getCurrentResultStringCore(appendable);
	}

	public final void getCurrentResultValue(ValueHolder valueHolder)
	{
		Validate.nonNull(valueHolder);
		// No NULL check here: getCurrentResultValueCore is documented to throw
		// NullPointerException for a NULL result.
		getCurrentResultValueCore(valueHolder);
	}

	public final short getCurrentResultShort()
	{
		requireNonNullResult();
		return getCurrentResultShortCore();
	}

	public final int getCurrentResultInt()
	{
		requireNonNullResult();
		return getCurrentResultIntCore();
	}

	public final long getCurrentResultLong()		
	{
		requireNonNullResult();
		return getCurrentResultLongCore();
	}

	public final float getCurrentResultFloat()
	{
		requireNonNullResult();
		return getCurrentResultFloatCore();
	}

	public final double getCurrentResultDouble()
	{
		requireNonNullResult();
		return getCurrentResultDoubleCore();
	}

	public final void resetResult()
	{
		resetResultCore();
	}

	public final void copyFromAggregate
		(SqlAggregateProvider.Instance aggregateToCopy)
	{
		Validate.nonNull(aggregateToCopy);
		// Class.cast throws ClassCastException unless the argument is an instance of this object's
		// runtime class or a subclass of it. This gives copyFromAggregateCore the sibling-instance
		// precondition it documents.
		MinimalAbstractSqlAggregate other =
			getClass().cast(aggregateToCopy);
		copyFromAggregateCore(other);
	}

	//
	// internal methods
	//

	/**
	 * Inputs a {@code NULL} value into the aggregate.
	 */	
	protected abstract void putNextNullCore();
	
	/**
	 * Inputs a value equal to the given value holder into the aggregate.
	 *
	 * @param value the value holder to copy the value from (must not be null)
	 */
	protected abstract void putNextValueCore(ValueHolder value);

	/**
	 * Inputs the given {@code STRING} into the aggregate.
	 * 
	 * @param valueString the string to add
	 */	
	protected abstract void putNextStringCore(CharSequence valueString);

	/**
	 * Inputs the given {@code SMALLINT} into the aggregate.
	 * 
	 * @param value the {@code short} to add
	 */	
	protected abstract void putNextShortCore(short value);

	/**
	 * Inputs the given {@code INTEGER} into the aggregate.
	 * 
	 * @param value the {@code int} to add
	 */	
	protected abstract void putNextIntCore(int value);

	/**
	 * Inputs the given {@code BIGINT} into the aggregate.
	 * 
	 * @param value the {@code long} to add
	 */	
	protected abstract void putNextLongCore(long value);

	/**
	 * Inputs the given {@code FLOAT} into the aggregate.
	 * 
	 * @param value the {@code float} to add
	 */	
	protected abstract void putNextFloatCore(float value);

	/**
	 * Inputs the given {@code DOUBLE} into the aggregate.
	 * 
	 * @param value the {@code double} to add
	 */	
	protected abstract void putNextDoubleCore(double value);

	/**
	 * Inputs the given value from the row at the given {@code columnIndex} into the aggregate.
	 * 
	 * @param row the row to add from
	 * @param columnIndex the column index in {@code row} to add
	 */	
	protected abstract void putNextFromRowCore(RowView row, int columnIndex);

	/**
	 * Tells whether the current result is {@code NULL}.
	 * 
	 * @return true if output result is {@code NULL}, and false otherwise
	 */	
	protected abstract boolean isCurrentResultNullCore();
	
	/**
	 * Puts a value equal to the current result value to the given value holder.
	 * The value holder is expected to be of compatible type.
	 *
	 * @throws NullPointerException if the current result is {@code NULL}
	 * @throws ClassCastException if the argument is not of compatible type
	 */
	protected abstract void getCurrentResultValueCore(ValueHolder into);
	
	/**
	 * Returns the current result as a {@code STRING} value.
	 */
	protected abstract String getCurrentResultStringCore();

	/**
	 * Appends the current result as a {@code STRING} value to the given
	 * appendable.
	 */
	protected abstract void getCurrentResultStringCore(Appendable appendable)
		throws IOException;

	/**
	 * Returns the current result as a {@code SMALLINT} value.
	 * Effectively, a {@code short} is returned from {@link #getCurrentResultShort()}.
	 */
	protected abstract short getCurrentResultShortCore();

	/**
	 * Returns the current result as a {@code INTEGER} value.
	 * Effectively, an {@code int} is returned from {@link #getCurrentResultInt()}.
	 */
	protected abstract int getCurrentResultIntCore();

	/**
	 * Returns the current result as a {@code BIGINT} value.
	 * Effectively, a {@code long} is returned from {@link #getCurrentResultLong()}.
	 */
	protected abstract long getCurrentResultLongCore();

	/**
	 * Returns the current result as a {@code FLOAT} value.
	 * Effectively, a {@code float} is returned from {@link #getCurrentResultFloat()}.
	 */
	protected abstract float getCurrentResultFloatCore();

	/**
	 * Returns the current result as a {@code DOUBLE} value.
	 * Effectively, a {@code double} is returned from {@link #getCurrentResultDouble()}.
	 */
	protected abstract double getCurrentResultDoubleCore();
	
	/**
	 * Resets the result state if it can be reset.
	 */
	protected abstract void resetResultCore();
	
	/**
	 * Copies the state from the given sibling instance (the caller makes sure that the given
	 * aggregate is an instance of this aggregate's class).
	 */
	protected abstract void copyFromAggregateCore(SqlAggregateProvider.Instance aggregateToCopy);
	
	// internal convenience methods
	
	private final void requireNonNullResult()
	{
		// Goes through the public isCurrentResultNull, which passes straight to
		// isCurrentResultNullCore.
		if (isCurrentResultNull())
			throw new NullPointerException("Current result is null");
	}
	
	// internal state
	
	private final SqlType resultType_;
}

package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.List;

/**
 * A minimal general-purpose abstract base class implementing {@link RowEmitter}.
 * Extending classes need not handle the following boilerplate:
 * <ul>
 *   <li>Validation of arguments passed to the {@code addXxx} methods.</li>
 *   <li>Checking consistency and completeness of added columns.</li>
 * </ul>
 * Still, for performance, feature-rich implementations of {@code RowEmitter}
 * should directly implement that interface.
 * 
 * <p>
 * The bulk of the functionality is in the various {@code addXxxCore} methods
 * in {@link MinimalAbstractRowBuilder}, such as,
 * {@link #addValueCore(int, ValueHolder)}, etc., and also in
 * {@link #emitRowCore()}, which needs to be extended to handle row emission.
 * </p>
 */
public abstract class MinimalAbstractRowEmitter
	extends MinimalAbstractRowBuilder
	implements RowEmitter
{
	
	/**
	 * Constructs a row builder for the given column type sequence.
	 *
	 * @param firstColumnType first expected column type
	 * @param moreColumnTypes remaining expected column types
	 * @throws IllegalArgumentException if {@code firstColumnType == null},
	 *         or if {@code moreColumnTypes == null},
	 *         or if {@code moreColumnTypes} contains any null values
	 */
	protected MinimalAbstractRowEmitter
		(SqlType firstColumnType, SqlType... moreColumnTypes)
	{
		// Delegates to the list constructor, so the column-type checks are done once, by
		// MinimalAbstractRowBuilder, for both forms.
		this(ImmutableList.of(firstColumnType, moreColumnTypes));
	}

	/**
	 * Constructs a row builder for the given column type sequence.  The column
	 * type sequence must contain at least one column
	 * and it must not contain any nulls.  The sequence is copied to enforce
	 * immutability.
	 *
	 * @param columnTypes expected column types
	 * @throws IllegalArgumentException if {@code columnTypes == null},
	 *         or if {@code columnTypes} is empty,
	 *         or if {@code columnTypes} contains any null values
	 */
	protected MinimalAbstractRowEmitter(List<SqlType> columnTypes)
	{
		super(columnTypes);
	}
	
	//
	// `RowEmitter`-related contract
	//
	
	public final void emitRow()
	{
		// Only too few columns needs an exception here. The assert below expects the add methods
		// never to let the added count go past the expected count.
		int addedColumnCount = getAddedColumnCount();
		int expectedColumnCount = getExpectedColumnCount();
		if (addedColumnCount < expectedColumnCount)
			throw new IllegalStateException("Too few columns added: "
				+ addedColumnCount + " < " + expectedColumnCount);
		assert addedColumnCount == expectedColumnCount;
		
		emitRowCore();
		// Reached only when emitRowCore returns normally. If emission throws, onCleared is not
		// called for this row.
		onCleared();	
	}
	
	/**
	 * Emits the row constructed by calling {@code addXxx} methods.
	 */
	protected abstract void emitRowCore();
}

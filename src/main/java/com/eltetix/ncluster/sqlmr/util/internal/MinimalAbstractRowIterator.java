package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.List;

/**
 * A minimal general-purpose abstract base class implementing {@link RowIterator}.
 * Extending classes need not handle the following boilerplate:
 * <ul>
 *   <li>Validation of arguments passed to the {@code getXxx} methods.</li>
 * </ul>
 * Still, for performance, feature-rich implementations of {@code RowIterator}
 * should directly implement that interface.
 * 
 * <p>
 * The bulk of the functionality is in the various {@code getXxxCore} methods
 * in {@link MinimalAbstractRowView}, such as, {@link #isNullCore(int)},
 * {@link #getValueCore(int, ValueHolder)}, etc., and also in
 * {@link #advanceToNextRow()}, which needs to be extended to handle iteration.
 * </p>
 */
public abstract class MinimalAbstractRowIterator
	extends MinimalAbstractRowView
	implements RowIterator
{
	/**
	 * Constructs a row iterator for the given column type sequence.
	 *
	 * @param firstColumnType first expected column type
	 * @param moreColumnTypes remaining expected column types
	 * @throws IllegalArgumentException if {@code firstColumnType == null},
	 *         or if {@code moreColumnTypes == null},
	 *         or if {@code moreColumnTypes} contains any null values
	 */
	protected MinimalAbstractRowIterator
		(SqlType firstColumnType, SqlType... moreColumnTypes)
	{
		// Delegates to the list constructor, so the null and emptiness checks in
		// MinimalAbstractRowView apply to both forms the same way.
		this(ImmutableList.of(firstColumnType, moreColumnTypes));
	}

	/**
	 * Constructs a row iterator for the given column type sequence.  The column
	 * type sequence must contain at least one column
	 * and it must not contain any nulls.  The sequence is copied to enforce
	 * immutability.
	 *
	 * @param columnTypes expected column types
	 * @throws IllegalArgumentException if {@code columnTypes == null},
	 *         or if {@code columnTypes} is empty,
	 *         or if {@code columnTypes} contains any null values
	 */
	protected MinimalAbstractRowIterator(List<SqlType> columnTypes)
	{
		// Column types are validated and copied by MinimalAbstractRowView. The iterator adds no
		// state of its own, and iteration is left to advanceToNextRow in subclasses.
		super(columnTypes);
	}

	//
	// `RowIterator`-related `RowView` extensions
	//
	
	public abstract boolean advanceToNextRow();
}

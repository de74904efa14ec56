package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.AppendException;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.io.IOException;
import java.util.List;

/**
 * A minimal general-purpose abstract base class implementing {@link RowView}.
 * Extending classes need not handle the following boilerplate:
 * <ul>
 *   <li>Validation of arguments passed to the {@code getXxx} methods.</li>
 *   <li>Checking for illegal access to {@code NULL} columns.</li>
 * </ul>
 * Still, for performance, feature-rich implementations of {@code RowView}
 * should directly implement that interface.
 * 
 * <p>
 * The bulk of the functionality is in the various {@code getXxxCore} methods,
 * such as, {@link #isNullCore(int)}, {@link #getValueCore(int, ValueHolder)},
 * etc.
 * </p>
 */
public abstract class MinimalAbstractRowView implements RowView
{
	/**
	 * Constructs a row view for the given column type sequence.
	 *
	 * @param firstColumnType first expected column type
	 * @param moreColumnTypes remaining expected column types
	 * @throws IllegalArgumentException if {@code firstColumnType == null},
	 *         or if {@code moreColumnTypes == null},
	 *         or if {@code moreColumnTypes} contains any null values
	 */
	protected MinimalAbstractRowView
		(SqlType firstColumnType, SqlType... moreColumnTypes)
	{
		// Delegates to the list constructor, so both forms share one place for the null, emptiness
		// and copying rules.
		this(ImmutableList.of(firstColumnType, moreColumnTypes));
	}

	/**
	 * Constructs a row view for the given column type sequence.  The column
	 * type sequence must contain at least one column
	 * and it must not contain any nulls.  The sequence is copied to enforce
	 * immutability.
	 *
	 * @param columnTypes expected column types
	 * @throws IllegalArgumentException if {@code columnTypes == null},
	 *         or if {@code columnTypes} is empty,
	 *         or if {@code columnTypes} contains any null values
	 */
	protected MinimalAbstractRowView(List<SqlType> columnTypes)
	{
		// The null check comes before the copy, so a null list fails here rather than inside
		// ImmutableList.elementsOf.
		Validate.nonNull(columnTypes);
		// The copy means later changes to the caller's list cannot change this view's column
		// types. That is why getColumnTypes can hand out the field directly.
		columnTypes_ = ImmutableList.elementsOf(columnTypes);
		// The size is checked on the copy, so every view has at least one column. An empty list
		// fails here.
		Validate.atLeast(columnTypes_.size(), 1L);
	}

	//
	// `RowView` contract
	//
	
	public final int getColumnCount()
	{
		// The count comes from the fixed type list, so it is the same for the whole life of the
		// view.
		return columnTypes_.size();
	}
	
	public final ImmutableList<SqlType> getColumnTypes()
	{
		return columnTypes_;
	}
	
	public final boolean isNullAt(int columnIndex)
	{
		// Only the index is checked here, since NULL is a valid answer. Typed getters go through
		// requireNonNullColumn instead.
		Validate.index(columnIndex, getColumnCount());
		return isNullCore(columnIndex);
	}
	
	public final String getStringAt(int columnIndex)
	{
		// Validates the index and rejects NULL, so each getXxxCore method only sees in-range,
		// non-NULL columns.
		requireNonNullColumn(columnIndex);
		return getStringCore(columnIndex);
	}

	public final void getStringAt(int columnIndex, Appendable destination)
	{
		// The destination is checked first, so a null destination is reported even when the index
		// is bad or the column is NULL.
		Validate.nonNull(destination);
		requireNonNullColumn(columnIndex);
		// getStringAt declares no IOException, so a failure from the sink is rethrown wrapped in
		// the unchecked AppendException.
		try {
			getStringCore(columnIndex, destination);
		} catch (IOException e) {
			throw new AppendException(e);
		}
	}

	
	public final short getShortAt(int columnIndex)
	{
		requireNonNullColumn(columnIndex);
		return getShortCore(columnIndex);
	}
	
	public final int getIntAt(int columnIndex)
	{
		requireNonNullColumn(columnIndex);
		return getIntCore(columnIndex);
	}
	
	public final long getLongAt(int columnIndex)
	{
		requireNonNullColumn(columnIndex);
		return getLongCore(columnIndex);
	}
	
	public final float getFloatAt(int columnIndex)
	{
		requireNonNullColumn(columnIndex);
		return getFloatCore(columnIndex);
	}
	
	public final double getDoubleAt(int columnIndex)
	{
		requireNonNullColumn(columnIndex);
		return getDoubleCore(columnIndex);
	}
	
	public final Date getDateAt(int columnIndex)
	{
		requireNonNullColumn(columnIndex);
		return getDateCore(columnIndex);
	}
	
	public final Time getTimeAt(int columnIndex)
	{
		requireNonNullColumn(columnIndex);
		return getTimeCore(columnIndex);
	}
	
	public final Timestamp getTimestampAt(int columnIndex)
	{
		requireNonNullColumn(columnIndex);
		return getTimestampCore(columnIndex);
	}
	
	public final byte[] getBytesAt(int columnIndex)
	{
		requireNonNullColumn(columnIndex);
		return getBytesCore(columnIndex);
	}

	public final void getBytesAt(int columnIndex, ByteAppendable destination)
	{
		// The destination is checked before the column, as in getStringAt with an Appendable.
		Validate.nonNull(destination);
		requireNonNullColumn(columnIndex);
		// An IOException from the sink is wrapped in AppendException because getBytesAt declares
		// no checked exceptions.
		try {
			getBytesCore(columnIndex, destination);
		} catch (IOException e) {
			throw new AppendException(e);
		}
	}

	public final void getValueAt(int columnIndex, ValueHolder valueHolder)
	{
		// No NULL check here: getValueCore is documented to throw NullPointerException itself for
		// a NULL column.
		Validate.index(columnIndex, getColumnCount());
		Validate.nonNull(valueHolder);
		getValueCore(columnIndex, valueHolder);
	}
	
	//
	// `RowView`-related contract
	//
	
	/**
	 * Copies the column at the given 0-based index to the given value holder.
	 * The value holder is expected to be of compatible type.
	 *
	 * @param columnIndex 0-based column index
	 * @param into a value holder to copy the column value into
	 * @throws NullPointerException if the column is {@code NULL}
	 * @throws ClassCastException if the given value holder is of incompatible
	 *         type
	 */
	protected abstract void getValueCore(int columnIndex, ValueHolder into);

	/**
	 * Returns true if the column at the given index is {@code NULL},
	 * and false otherwise.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract boolean isNullCore(int columnIndex);

	/**
	 * Reads a {@code STRING}-valued column, which must be non-null, into a
	 * {@link String}.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract String getStringCore(int columnIndex);

	/**
	 * Reads a {@code STRING}-valued column, which must be non-null, to the given sink.
	 * {@code io.IOException}s are thrown early if encountered.
	 *
	 * @param columnIndex 0-based column index
	 * @param destination destination to copy the string value to (must not be null)
	 * @throws IOException
	 */
	protected abstract void getStringCore(int columnIndex, Appendable destination)
		throws IOException;
	
	/**
	 * Reads a {@code SMALLINT}-valued column, which must be non-null, into a
	 * {@code short}.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract short getShortCore(int columnIndex);

	/**
	 * Reads an {@code INTEGER}-valued column, which must be non-null, into an
	 * {@code int}.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract int getIntCore(int columnIndex);
	
	/**
	 * Reads a {@code BIGINT}-valued column, which must be non-null, into a
	 * {@code long}.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract long getLongCore(int columnIndex);
	
	/**
	 * Reads a {@code FLOAT}-valued column, which must be non-null, into a
	 * {@code float}.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract float getFloatCore(int columnIndex);
	
	/**
	 * Reads a {@code DOUBLE}-valued column, which must be non-null, into a
	 * {@code double}.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract double getDoubleCore(int columnIndex);
	
	/**
	 * Reads a {@code DATE}-valued column, which must be non-null, into a
	 * {@code Date}.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract Date getDateCore(int columnIndex);
	
	/**
	 * Reads a {@code TIME}-valued column, which must be non-null, into a
	 * {@code Time}.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract Time getTimeCore(int columnIndex);

	/**
	 * Reads a {@code TIMESTAMP}-valued column, which must be non-null, into a
	 * {@code Timestamp}.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract Timestamp getTimestampCore(int columnIndex);
	
	/**
	 * Reads a {@code BINARY}-valued column, which must be non-null, into a
	 * {@code byte[]} array.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract byte[] getBytesCore(int columnIndex);

	/**
	 * Reads a {@code BINARY}-valued column, which must be non-null, to the given sink.
	 * {@code io.IOException}s are thrown early if encountered.
	 *
	 * @param columnIndex 0-based column index
	 * @param destination destination to copy the bytes to (must not be null)
	 * @throws IOException
	 */
	protected abstract void getBytesCore(int columnIndex, ByteAppendable destination)
		throws IOException;

	//
	// internal methods
	//

	private final void requireNonNullColumn(int columnIndex)
	{
		// isNullAt validates the index too, so isNullCore is never called with an out-of-range
		// index.
		Validate.index(columnIndex, getColumnCount());
		// The message carries the index, e.g. "Column at index 2 is null".
		if (isNullAt(columnIndex))
			throw new NullPointerException("Column at index " + columnIndex
				+ " is null");
	}

	//
	// internal fields
	//

	private final ImmutableList<SqlType> columnTypes_;
}

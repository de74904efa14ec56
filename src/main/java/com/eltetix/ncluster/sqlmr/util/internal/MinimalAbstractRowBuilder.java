package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowBuilder;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteSequence;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * A minimal general-purpose abstract base class implementing {@link RowBuilder}.
 * Extending classes need not handle the following boilerplate:
 * <ul>
 *   <li>Validation of arguments passed to the {@code addXxx} methods.</li>
 *   <li>Checking consistency and completeness of added columns.</li>
 * </ul>
 * Still, for performance, feature-rich implementations of {@code RowBuilder}
 * should directly implement that interface.
 * 
 * <p>
 * The bulk of the functionality is in the various {@code addXxxCore} methods,
 * such as, {@link #addValueCore(int, ValueHolder)}, etc.
 * </p>
 */
public abstract class MinimalAbstractRowBuilder implements RowBuilder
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
	protected MinimalAbstractRowBuilder
		(SqlType firstColumnType, SqlType... moreColumnTypes)
	{
		// The first type is a separate parameter, so even the varargs form names at least one
		// column.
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
	protected MinimalAbstractRowBuilder(List<SqlType> columnTypes)
	{
		// The null check must come before the copy so that a null list is reported by Validate.
		Validate.nonNull(columnTypes);
		// The builder keeps its own immutable copy, so later changes to the caller's list do not
		// alter the expected column types.
		columnTypes_ = ImmutableList.elementsOf(columnTypes);
		// The size is checked on the copy, so an empty list is rejected and every row has at least
		// one column.
		Validate.atLeast(columnTypes_.size(), 1L);
		addingColumns_ = false;
		addedColumnCount_ = 0;
	}

	//
	// `RowBuilder` contract (part 1)
	//
	
	public int getExpectedColumnCount()
	{
		return columnTypes_.size();
	}
	
	/**
	 * The immutable copy is returned directly, and callers cannot change it.
	 */
	public ImmutableList<SqlType> getExpectedColumnTypes()
	{
		return columnTypes_;
	}
	
	public int getAddedColumnCount()
	{
		return addedColumnCount_;
	}
	
	public void addNull()
	{
		requireCanAddColumns(1);

		// The flag is raised only around the Core call so that a Core implementation calling back
		// into any addXxx method fails with IllegalStateException instead of writing at a column
		// index the outer call has not counted yet.
		addingColumns_ = true;
		try {
			addNullCore(addedColumnCount_);
		} finally {
			// Cleared in finally so a Core method that throws does not leave the builder rejecting
			// every later add.
			addingColumns_ = false;
		}

		// The count advances only after the Core call returns normally. If it throws, the same
		// column index is offered again on the next add.
		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addString(String value)
	{
		Validate.nonNull(value);
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addStringCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}

	public void addString(CharSequence value)
	{
		Validate.nonNull(value);
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addStringCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	
	public void addValue(ValueHolder value)
	{
		Validate.nonNull(value);
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addValueCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}

	public void addShort(short value)
	{
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addShortCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addInt(int value)
	{
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addIntCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addLong(long value)
	{
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addLongCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
		
	public void addFloat(float value)
	{
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addFloatCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addDouble(double value)
	{
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addDoubleCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addDate(Date value)
	{
		Validate.nonNull(value);
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addDateCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addTime(Time value)
	{
		Validate.nonNull(value);
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addTimeCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addTimestamp(Timestamp value)
	{
		Validate.nonNull(value);
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addTimestampCore(addedColumnCount_, value);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addBytes(byte[] value)
	{
		Validate.nonNull(value);
		// The whole array maps to start 0 and end equal to its length. For example, a 5-byte array
		// is passed as 0 and 5.
		addBytes(value, 0, value.length);
	}
	
	public void addBytes(byte[] value, int start, int end)
	{
		Validate.nonNull(value);
		// The range is start-inclusive and end-exclusive. It is checked against the array length
		// before any state check or Core call.
		Validate.startEndRange(start, end, value.length);
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addBytesCore(addedColumnCount_, value, start, end);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addBytes(ByteSequence value)
	{
		Validate.nonNull(value);
		// The whole sequence maps to start 0 and end equal to its size, like the array overload.
		addBytes(value, 0, value.size());
	}
	
	public void addBytes(ByteSequence value, int start, int end)
	{
		Validate.nonNull(value);
		Validate.startEndRange(start, end, value.size());
		requireCanAddColumns(1);

		addingColumns_ = true;
		try {
			addBytesCore(addedColumnCount_, value, start, end);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_++;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addFromRow(RowView row)
	{
		Validate.nonNull(row);
		int columnCount = row.getColumnCount();
		// All columns of the source row must fit in what remains of this row. Nothing is added
		// unless they all fit.
		requireCanAddColumns(columnCount);

		addingColumns_ = true;
		try {
			addFromRowCore(addedColumnCount_, row, 0, columnCount);
		} finally {
			addingColumns_ = false;
		}

		// The whole batch is counted at once, and only after the Core method copies it without
		// throwing.
		addedColumnCount_ += columnCount;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void addFromRow(RowView row, int fromIndex, int count)
	{
		Validate.nonNull(row);
		// Argument checks run before the state check. A bad range therefore fails on its own terms
		// even when the row is already full.
		Validate.indexRange(fromIndex, count, row.getColumnCount());
		requireCanAddColumns(count);

		addingColumns_ = true;
		try {
			addFromRowCore(addedColumnCount_, row, fromIndex, count);
		} finally {
			addingColumns_ = false;
		}

		addedColumnCount_ += count;
		assert addedColumnCount_ <= getExpectedColumnCount();
	}
	
	public void clearRow()
	{
		// The subclass resets first. onCleared then rejects a call made from inside an addXxxCore
		// method and, if none is in progress, resets the count to 0.
		clearRowCore();
		onCleared();
	}
	
	//
	// `RowBuilder`-related contract (part 2)
	//
	
	/**
	 * Resets the internal state of the extending class to the initial state
	 * at the beginning of a row that has not yet been emitted.
	 */
	protected abstract void clearRowCore();

	/**
	 * Called from {@link #clearRow()} to reset this builder to be able to
	 * build the next row.
	 */
	protected final void onCleared()
	{
		// Resetting the count while a Core call is running would make the outer addXxx count its
		// column against a fresh row.
		requireNotAddingColumns();
		addedColumnCount_ = 0;
	}
	
	/**
	 * Puts a value equal to the given value holder in the column at the given
	 * 0-based index.
	 *
	 * <p>
	 * The column is expected to be of compatible type.
	 * </p>
	 *
	 * @param columnIndex 0-based column index where to add the value
	 * @param value a value holder to copy the value from
	 * @throws NullPointerException if {@code value} is null
	 * @throws ClassCastException if {@code value} is of incompatible type
	 */
	protected abstract void addValueCore(int columnIndex, ValueHolder value);
	
	/**
	 * Adds a {@code NULL} column to the current row at the given index.
	 *
	 * @param columnIndex 0-based column index
	 */
	protected abstract void addNullCore(int columnIndex);

	/**
	 * Adds a {@code STRING}-valued column, which must be non-null, to the current row at the
	 * given index.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add (must not be null)
	 */
	protected abstract void addStringCore(int columnIndex, CharSequence value);
	
	/**
	 * Adds a {@code SMALLINT}-valued column, which must be non-null, to the current row at the
	 * given index.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add
	 */
	protected abstract void addShortCore(int columnIndex, short value);

	/**
	 * Adds an {@code INTEGER}-valued column, which must be non-null, to the current row at the
	 * given index.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add
	 */
	protected abstract void addIntCore(int columnIndex, int value);
	
	/**
	 * Adds a {@code BIGINT}-valued column, which must be non-null, to the current row at the
	 * given index.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add
	 */
	protected abstract void addLongCore(int columnIndex, long value);
	
	/**
	 * Adds a {@code FLOAT}-valued column, which must be non-null, to the current row at the
	 * given index.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add
	 */
	protected abstract void addFloatCore(int columnIndex, float value);
	
	/**
	 * Adds a {@code DOUBLE}-valued column, which must be non-null, to the current row at the
	 * given index.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add
	 */
	protected abstract void addDoubleCore(int columnIndex, double value);
	
	/**
	 * Adds a {@code DATE}-valued column, which must be non-null, to the current row at the
	 * given index.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add (must not be null)
	 */
	protected abstract void addDateCore(int columnIndex, Date value);
	
	/**
	 * Adds a {@code TIME}-valued column, which must be non-null, to the current row at the
	 * given index.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add (must not be null)
	 */
	protected abstract void addTimeCore(int columnIndex, Time value);

	/**
	 * Adds a {@code TIMESTAMP}-valued column, which must be non-null, to the current row at the
	 * given index.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add (must not be null)
	 */
	protected abstract void addTimestampCore(int columnIndex, Timestamp value);

	/**
	 * Adds a {@code BINARY}-valued column, which must be non-null, to the current row at the
	 * given index.  Only bytes starting at index {@code start} (inclusive) and ending
	 * right before byte at index {@code end} are added to the column.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add (must not be null)
	 * @param start initial index of range, 0-based, inclusive
	 * @param end final index of range, 0-based, exclusive
	 */
	protected abstract void addBytesCore(int columnIndex, byte[] value, int start, int end);

	/**
	 * Adds a {@code BINARY}-valued column, which must be non-null, to the current row at the
	 * given index.  Only bytes starting at index {@code start} (inclusive) and ending
	 * right before byte at index {@code end} are added to the column.
	 *
	 * @param columnIndex 0-based column index
	 * @param value the column value to add (must not be null)
	 * @param start initial index of range, 0-based, inclusive
	 * @param end final index of range, 0-based, exclusive
	 */
	protected abstract void addBytesCore
		(int columnIndex, ByteSequence value, int start, int end);
	
	/**
	 * Adds columns to the row being built copying values from the given row
	 * view.
	 * 
	 * @param index initial column index to add, 0-based
	 * @param row row view to copy column values from
	 * @param fromIndex initial column index to copy, 0-based
	 * @param count number of columns to copy
	 */
	protected abstract void addFromRowCore
		(int index, RowView row, int fromIndex, int count);
	
	//
	// internal methods
	//
	
	private final void requireNotAddingColumns()
	{
		// Every add path and clearRow reach this check through requireCanAddColumns or onCleared.
		if (addingColumns_)
			throw new IllegalStateException
				("Cannot add column(s) from within an `addXxx` method");
	}
	
	private final void requireCanAddColumns(int count)
	{
		requireNotAddingColumns();
		// Rejects a batch that would overrun the row as a whole. For example, with 3 expected
		// columns and 2 added, adding 2 more fails because 2 + 2 > 3. A count of 0 always passes,
		// even on a full row.
		if (addedColumnCount_ + count > columnTypes_.size())
			throw new IllegalStateException("Cannot add " + count + " more column(s):"
				+ " already have " + addedColumnCount_
				+ " and expect only " + columnTypes_.size());
	}
	
	//
	// internal fields
	//

	private final ImmutableList<SqlType> columnTypes_;
	/**
	 * True only while an addXxxCore method is running. It blocks reentrant adds and clears.
	 */
	private boolean addingColumns_;
	/**
	 * The number of columns in the current row so far. It stays between 0 and the expected column
	 * count, and it is also the index of the next column to fill.
	 */
	private int addedColumnCount_;
}

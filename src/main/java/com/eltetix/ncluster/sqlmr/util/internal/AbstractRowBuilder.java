package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteSequence;
import com.eltetix.ncluster.util.ImmutableList;

import java.util.List;

/** The implementation for most methods of {@link RowBuilder}.
 * <p/>
 * This class stores a set of temporary {@link ValueHolder}s
 * and uses these in the type-specific methods that add a value to the row.
 * The subclass needs to define {@link #addValueCore(int, ValueHolder)}.
 * For performance reasons,
 * the argument {@link ValueHolder} in {@link #addValueCore(int, ValueHolder)}
 * must be used or the value must be extracted from it right away,
 * as it is subsequently modified to contain another value.
 */
public abstract class AbstractRowBuilder extends MinimalAbstractRowBuilder {

    /**
     * One reusable holder per column, indexed by column position and built for that column's type.
     * Every add on a column overwrites the same holder, so a subclass must not keep it after
     * addValueCore returns.
     */
    private final ValueHolder[] tempColumnValueHolders_;

    /** Constructor that needs a minimum of one column type.
     * @param firstColumnType the first column type
     * @param moreColumnTypes all of the column types after the first one
     */
    protected AbstractRowBuilder(SqlType firstColumnType, SqlType... moreColumnTypes) {
        // ImmutableList.of joins the first type with the rest, so the signature requires at least
        // one column.
        this(ImmutableList.of(firstColumnType, moreColumnTypes));
    }

    protected AbstractRowBuilder(List<SqlType> columnTypes) {
        super(columnTypes);

        // The core add methods do not check the index. An index at or above the column count
        // throws ArrayIndexOutOfBoundsException here.
        tempColumnValueHolders_ = new ValueHolder[columnTypes.size()];
        for (int i = 0; i < tempColumnValueHolders_.length; ++i) {
            tempColumnValueHolders_[i] = new ValueHolder(columnTypes.get(i));
        }
    }

    /** Appends the value of a column to the row.
     * For performance reasons, the argument {@link ValueHolder} {@code columnValue}
     * must be used or the value must be extracted from it right away,
     * as it is subsequently modified to contain another value.
     * @param addingColumnIndex index of the column for which the value is being added
     * @param columnValue the column value to add to the row
     */
    @Override protected abstract void addValueCore(
            int addingColumnIndex, ValueHolder columnValue);

    @Override
    protected void addNullCore(int addingColumnIndex) {
        // Nulls reach the subclass through the same addValueCore path as values, set on that
        // column's own holder.
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setNull();
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addStringCore(int addingColumnIndex, CharSequence value) {
        // Every typed add follows one pattern: load the column's holder, then hand it on. The next
        // add on this column overwrites it.
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setString(value);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addShortCore(int addingColumnIndex, short value) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setShort(value);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addIntCore(int addingColumnIndex, int value) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setInt(value);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addLongCore(int addingColumnIndex, long value) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setLong(value);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addFloatCore(int addingColumnIndex, float value) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setFloat(value);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addDoubleCore(int addingColumnIndex, double value) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setDouble(value);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addDateCore(int addingColumnIndex, Date value) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setDate(value);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addTimeCore(int addingColumnIndex, Time value) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setTime(value);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addTimestampCore(int addingColumnIndex, Timestamp value) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setTimestamp(value);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addBytesCore(int addingColumnIndex, byte[] value, int start, int end) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        // start and end are passed through unchanged; ValueHolder.setBytes decides what they mean
        // and whether they are valid.
        columnValue.setBytes(value, start, end);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addBytesCore(int addingColumnIndex, ByteSequence value, int start, int end) {
        ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
        columnValue.setBytes(value, start, end);
        addValueCore(addingColumnIndex, columnValue);
    }

    @Override
    protected void addFromRowCore(int addingColumnIndexStart, RowView row, int fromIndex, int count) {
        for (int i = 0; i < count; ++i) {
            int addingColumnIndex = addingColumnIndexStart + i;
            int rowIndex = fromIndex + i;

            ValueHolder columnValue = tempColumnValueHolders_[addingColumnIndex];
            // Reads the source value straight into the destination column's holder, so no object
            // is created per column.
            row.getValueAt(rowIndex, columnValue);
            addValueCore(addingColumnIndex, columnValue);
        }
    }

    /** Clears the row by removing all of the values.
     */
    @Override protected abstract void clearRowCore();

}

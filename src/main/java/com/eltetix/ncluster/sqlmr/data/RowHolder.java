package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * A row held in memory: a copy of the values of a row, one
 * {@link ValueHolder} per column, which stays valid after the row it was
 * copied from has moved on.
 */
public final class RowHolder
    implements RowView
{
    /**
     * Creates a row of the given column types, all values null.
     */
    public RowHolder(List<SqlType> columnTypes)
    {
        Validate.nonNull(columnTypes);
        columnTypes_ = ImmutableList.elementsOf(columnTypes);
        // One holder per column is allocated up front and reused; copyFromRow overwrites these in
        // place rather than allocating.
        values_ = new ValueHolder[columnTypes_.size()];
        for (int i = 0; i < values_.length; ++i)
        {
            values_[i] = new ValueHolder(columnTypes_.get(i));
        }
    }

    /**
     * Copies the values of the given row, which must have (at least) the
     * columns of this row, into this row.
     */
    public void copyFromRow(RowView row)
    {
        Validate.nonNull(row);
        // The loop is bounded by this row's column count, so source columns past it are ignored.
        for (int i = 0; i < values_.length; ++i)
        {
            // The source writes into this row's own holder, so the copy stays valid after the
            // source row moves on.
            row.getValueAt(i, values_[i]);
        }
    }

    public ImmutableList<SqlType> getColumnTypes()
    {
        return columnTypes_;
    }

    public int getColumnCount()
    {
        return values_.length;
    }

    public void getValueAt(int columnIndex, ValueHolder dst)
    {
        Validate.nonNull(dst);
        // dst receives a copy converted to its own type, so later changes to dst do not reach this
        // row.
        dst.copyFrom(value(columnIndex));
    }

    public boolean isNullAt(int index)
    {
        return value(index).isNull();
    }

    public String getStringAt(int index)
    {
        return value(index).toString();
    }

    public void getStringAt(int index, Appendable destination)
    {
        value(index).toString(destination);
    }

    public short getShortAt(int index)
    {
        return value(index).toShort();
    }

    public int getIntAt(int index)
    {
        return value(index).toInt();
    }

    public long getLongAt(int index)
    {
        return value(index).toLong();
    }

    public float getFloatAt(int index)
    {
        return value(index).toFloat();
    }

    public double getDoubleAt(int index)
    {
        return value(index).toDouble();
    }

    public Date getDateAt(int index)
    {
        return value(index).toDate();
    }

    public Time getTimeAt(int index)
    {
        return value(index).toTime();
    }

    public Timestamp getTimestampAt(int index)
    {
        return value(index).toTimestamp();
    }

    public byte[] getBytesAt(int index)
    {
        // The RowView contract returns a copy, so callers may change the array.
        return value(index).toBytes();
    }

    public void getBytesAt(int index, ByteAppendable destination)
    {
        value(index).toBytes(destination);
    }

    private ValueHolder value(int index)
    {
        // Every accessor goes through here, so an index outside 0 to getColumnCount() - 1 fails in
        // Validate before the array is touched.
        Validate.index(index, values_.length);
        return values_[index];
    }

    private final ImmutableList<SqlType> columnTypes_;
    private final ValueHolder[] values_;
}

package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ImmutableList;

/**
 * Access a row's values and types.
 */
public interface RowView
{

    /**
     * Holds a list of types for values in this row view. This list must not
     * be modified.
     */
    public ImmutableList<SqlType> getColumnTypes();

    /**
     * Gets the number of columns accessible through this row view.
     * 
     * @see #getColumnTypes()
     */
    public int getColumnCount();

    // Getting a single value.

    /**
     * Copies the value of a column into the given value holder.
     * 
     * @param columnIndex
     *        the index of the column to copy.
     * @param dst
     *        a storage location for a value.
     */
    public void getValueAt(int columnIndex, ValueHolder dst);

    /**
     * Returns whether the value at the given index is null.
     */
    public boolean isNullAt(int index);

    /**
     * Gets the contents of a column as a string.
     */
    public String getStringAt(int index);

    /**
     * Writes the contents of a column as a string to the given destination.
     *
     * @throws AppendException
     *         if the destination throws an IOException.
     */
    public void getStringAt(int index, Appendable destination);

    /**
     * Gets the contents of a column that is known to be short.
     * 
     * @throws ClassCastException
     *         if the column is not of smallint type.
     */
    public short getShortAt(int index);

    /**
     * Gets the contents of a column that is known to be int.
     * 
     * @throws ClassCastException
     *         if the column is not of integer type.
     */
    public int getIntAt(int index);

    /**
     * Gets the contents of a column that is known to be long.
     * 
     * @throws ClassCastException
     *         if the column is not of bigint type.
     */
    public long getLongAt(int index);

    /**
     * Gets the contents of a column that is known to be float.
     * 
     * @throws ClassCastException
     *         if the column is not of numeric type.
     */
    public float getFloatAt(int index);

    /**
     * Gets the contents of a column that is known to be double.
     * 
     * @throws ClassCastException
     *         if the column is not of numeric type.
     */
    public double getDoubleAt(int index);

    /**
     * Gets the contents of a column that is known to be a date.
     */
    public Date getDateAt(int index);

    /**
     * Gets the contents of a column that is known to be a time.
     */
    public Time getTimeAt(int index);

    /**
     * Gets the contents of a column that is known to be a timestamp.
     */
    public Timestamp getTimestampAt(int index);

    /**
     * Gets a copy of the contents of a column that is known to be binary.
     */
    public byte[] getBytesAt(int index);

    /**
     * Writes the contents of a column that is known to be binary to the
     * given destination.
     *
     * @throws AppendException
     *         if the destination throws an IOException.
     */
    public void getBytesAt(int index, ByteAppendable destination);

}

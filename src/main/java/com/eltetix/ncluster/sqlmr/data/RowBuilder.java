package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteSequence;
import com.eltetix.ncluster.util.ImmutableList;

/**
 * Values fill columns in call order, each add taking the next column, so getAddedColumnCount()
 * runs from 0 up to getExpectedColumnCount(). For addFromRow with a count, expecting 5 columns
 * with 2 added means colCount must be 3, taken from row columns startIndex to startIndex + 2.
 * clearRow() starts the row over from column 0.
 */
public interface RowBuilder
{

    // Metadata about what may be added to this row.

    /**
     * Gets the number of columns that we can add to the row.
     */
    public int getExpectedColumnCount();

    /**
     * Gets the list of types expected for columns in this row.
     */
    public ImmutableList<SqlType> getExpectedColumnTypes();

    /**
     * Gets the number of columns that we have added to the row.
     */
    public int getAddedColumnCount();

    /**
     * Adds a generic-typed value, cast to the "expected" column type.
     * 
     * @param value
     *        the value to add.
     */
    public void addValue(ValueHolder value);

    /**
     * Add a string field, parsing it to the "expected" type for the column.
     */
    public void addString(String fieldValue);

    /**
     * Add a string field, parsing it to the "expected" type for the column.
     */
    public void addString(CharSequence fieldValue);

    // Methods for specifying the value of a field.

    public void addNull();

    /**
     * The typed adds below fill the next column, just as addString and addValue do.
     */
    public void addShort(short v);

    public void addInt(int v);

    public void addLong(long v);

    public void addFloat(float v);

    public void addDouble(double v);

    public void addDate(Date v);

    public void addTime(Time v);

    public void addTimestamp(Timestamp v);

    /**
     * Adds the whole array; for a 4-byte array this is the range 0 to 4.
     */
    public void addBytes(byte[] v);

    /**
     * Adds the bytes {@code v[start]} up to, not including, {@code v[end]}.
     */
    public void addBytes(byte[] v, int start, int end);

    /**
     * Ranges here are half-open, as in the array forms: start 2 and end 5 add three bytes.
     */
    public void addBytes(ByteSequence v);

    /**
     * Adds the bytes from index {@code start} up to, not including, index
     * {@code end} of {@code v}.
     */
    public void addBytes(ByteSequence v, int start, int end);

    // Methods for adding values from RowViews. Accept the "expected" type.

    /**
     * Add the contents of a row view that are of the next type in this row.
     * 
     * @param row
     *        the row view to copy.
     */
    public void addFromRow(RowView row);

    /**
     * Add the contents of a row view that are of the next type in this row.
     * 
     * @param row
     *        the row view to copy.
     * @param startIndex
     *        starting index of the next type in the row view (must be a valid
     *        index in the row view).
     * @param colCount
     *        count of the columns to add (must be a positive value that shall
     *        be equal to this.getExpectedColumnCount() - this.getAddedColumnCount()).
     */
    public void addFromRow(RowView row, int startIndex, int colCount);

    /**
     * Removes the values added so far, so that the row can be built anew.
     */
    public void clearRow();
}

package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;

/**
 * Read access to a single value and its type.
 *
 * @see ValueHolder
 * @see ValueViewComparator
 */
public interface ValueView
{
    /**
     * Gets the type of the value.
     */
    public SqlType getValueType();

    /**
     * Returns whether the value is null.
     */
    public boolean isNull();

    /**
     * Gets the value as text.
     *
     * @throws NullPointerException if the value is null
     */
    public String toString();

    /**
     * @throws NullPointerException if the value is null
     */
    public long toLong();

    /**
     * @throws NullPointerException if the value is null
     */
    public double toDouble();

    /**
     * @throws NullPointerException if the value is null
     */
    public Date toDate();

    /**
     * @throws NullPointerException if the value is null
     */
    public Time toTime();

    /**
     * @throws NullPointerException if the value is null
     */
    public Timestamp toTimestamp();

    /**
     * Gets a copy of the bytes of a binary value.
     *
     * @throws NullPointerException if the value is null
     */
    public byte[] toBytes();
}

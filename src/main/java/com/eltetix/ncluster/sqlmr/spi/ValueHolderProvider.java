package com.eltetix.ncluster.sqlmr.spi;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ByteSequence;

import java.io.IOException;

/**
 * Provider interface for creating mutable ValueHolder objects.  Generic
 * accessor/mutator contract specified for all data types, is defined in
 * {@link com.eltetix.ncluster.sqlmr.data.ValueHolder}.  The default provider
 * instance used by the
 * {@link com.eltetix.ncluster.sqlmr.data.ValueHolder} class is set by the
 * SQL-MR driver via {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setProvider}.
 */
public interface ValueHolderProvider {

  /**
   * Provider for creating mutable value instances.  Generic accessor and
   * mutator contract for all SQL types is provided here.
   */
  interface Instance extends Cloneable {
    /** Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#clone()}.*/
    Instance clone();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#copyFrom(ValueHolder)}.
     */
    void copyFrom(Instance val);

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#isNull()}.
     */
    boolean isNull();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setNull()}.
     */
    void setNull();

    //
    // Accessors for well-known strings.
    //

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toString}.
     */
    String toString();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toString(Appendable)}.
     */
    void toString(Appendable out) throws IOException;

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setString(String)}.
     */
    void setString(String str);

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setString(CharSequence)}.
     */
    void setString(CharSequence str);


    //
    // Accessors for well-known integers.
    //

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toShort()}.
     */
    short toShort();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setShort(short)}.
     */
    void setShort(short val);

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toInt()}.
     */
    int toInt();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setInt(int)}.
     */
    void setInt(int val);

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toLong()}.
     */
    long toLong();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setLong(long)}.
     */
    void setLong(long val);

    //
    // Accessors for well-known floating point numbers.
    //

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toFloat()}.
     */
    float toFloat();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setFloat(float)}.
     */
    void setFloat(float val);

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toDouble()}.
     */
    double toDouble();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setDouble(double)}.
     */
    void setDouble(double val);

    //
    // Accessors for well-known date time types.
    //

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toDate}.
     */
    Date toDate();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setDate}.
     */
    void setDate(Date val);

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toTime}.
     */
    Time toTime();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setTime}.
     */
    void setTime(Time val);

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toTimestamp}.
     */
    Timestamp toTimestamp();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setTimestamp}.
     */
    void setTimestamp(Timestamp timestamp);

    //
    // Bytea values.
    //

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toBytes()}.
     */
    byte[] toBytes();

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#toBytes(ByteAppendable)}.
     */
    void toBytes(ByteAppendable out) throws IOException;

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setBytes(byte[],int,int)}.
     */
    void setBytes(byte[] bytes, int offset, int length);

    /**
     * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#setBytes(ByteSequence,int,int)}.
     */
    void setBytes(ByteSequence bytes, int offset, int length);
  }

  /**
   * Same contract as {@link com.eltetix.ncluster.sqlmr.data.ValueHolder#newInstance(com.eltetix.ncluster.sqlmr.data.SqlType)}.
   */
  Instance newInstance(SqlType type);
}

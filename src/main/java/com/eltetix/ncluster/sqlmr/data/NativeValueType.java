package com.eltetix.ncluster.sqlmr.data;

/**
 * The Java representation in which values of a {@link SqlType} are natively
 * held. Types without a natural Java representation (such as boolean, numeric
 * or uuid) are {@link #Opaque} and are accessed through their text.
 */
public enum NativeValueType
{
    /**
     * Constant order shows through ordinal() and values(), so reordering changes both.
     */
    Short,
    Int,
    Long,
    Float,
    Double,
    String,
    Bytes,
    Date,
    Time,
    Timestamp,
    Opaque
}

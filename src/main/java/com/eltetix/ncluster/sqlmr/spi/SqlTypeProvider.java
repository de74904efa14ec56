package com.eltetix.ncluster.sqlmr.spi;

import com.eltetix.ncluster.sqlmr.data.NativeValueType;

import java.util.Set;

/**
 * Provider interface for accessing SQL types from the implementation classes.
 * The default provider instance used by the {@link com.eltetix.ncluster.sqlmr.data.SqlType}
 * enums is set by the SQL-MR driver via {@link com.eltetix.ncluster.sqlmr.data.SqlType#setProvider}.
 */
public interface SqlTypeProvider {

  /** Provider of type information. */
  interface Instance {
    /** Same contract as {@link com.eltetix.ncluster.sqlmr.data.SqlType#getCanonicalName}. */
    String getCanonicalName();

    /** Same contract as {@link com.eltetix.ncluster.sqlmr.data.SqlType#getAllAliases}. */
    Set<String> getAllAliases();

    /** Same contract as {@link com.eltetix.ncluster.sqlmr.data.SqlType#getNativeType}. */
    NativeValueType getNativeType();

    /** Same contract as {@link com.eltetix.ncluster.sqlmr.data.SqlType#getTypeModifierCount}. */
    int getTypeModifierCount();

    /** Same contract as {@link com.eltetix.ncluster.sqlmr.data.SqlType#getTypeModifier}. */
    int getTypeModifier(int index);

    /**
     * Returns true if values of this type convert to the other, different type
     * with no rounding; used by
     * {@link com.eltetix.ncluster.sqlmr.data.SqlType#hasExactConversionTo}.
     */
    boolean hasNontrivialExactConversionTo(Instance other);
  }

  /**
   * Get a SqlType instance matching the given type name.
   */
  Instance getInstance(String typeName);
}

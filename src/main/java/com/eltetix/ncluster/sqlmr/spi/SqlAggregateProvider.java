package com.eltetix.ncluster.sqlmr.spi;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;

import java.io.IOException;

/**
 * Provider interface to create various SQL-MR aggregate functions.
 * The default provider instance used by
 * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate} classes
 * is set by the SQL-MR driver via
 * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate#setProvider}.
 */
public interface SqlAggregateProvider {

  /** Provider interface to initialize, compute and retrieve values from an
   * aggregate function.
   */
  interface Instance {

    //
    // Summary inserts: updates the current result.
    //

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextValue}.
     */
    void putNextValue(ValueHolder val);

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextNull}.
     */
    void putNextNull();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextString(String)}.
     */
    void putNextString(String val);

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextString(CharSequence)}.
     */
    void putNextString(CharSequence val);

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextShort}.
     */
    void putNextShort(short val);

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextInt}.
     */
    void putNextInt(int val);

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextLong}.
     */
    void putNextLong(long val);

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextFloat}.
     */
    void putNextFloat(float val);

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextDouble}.
     */
    void putNextDouble(double val);

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#putNextFromRow}.
     */
    void putNextFromRow(RowView row, int columnIndex);

    //
    // Current result accessors.
    //

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#getCurrentResultValue}.
     */
    void getCurrentResultValue(ValueHolder result);

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#isCurrentResultNull}.
     */
    boolean isCurrentResultNull();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#getCurrentResultString()}.
     */
    String getCurrentResultString();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#getCurrentResultString(Appendable)}.
     */
    void getCurrentResultString(Appendable out) throws IOException;

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#getCurrentResultShort()}.
     */
    short getCurrentResultShort();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#getCurrentResultInt}.
     */
    int getCurrentResultInt();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#getCurrentResultLong}.
     */
    long getCurrentResultLong();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#getCurrentResultFloat}.
     */
    float getCurrentResultFloat();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#getCurrentResultDouble}.
     */
    double getCurrentResultDouble();

    //
    // Result and lifecycle controls.
    //

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#resetResult}.
     */
    void resetResult();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#getResultType}.
     */
    SqlType getResultType();

    /**
     * Same contract as
     * {@link com.eltetix.ncluster.sqlmr.aggregate.SqlAggregate.Instance#copyFromAggregate}.
     */
    void copyFromAggregate(Instance aggregate);
  }

  /**
   * Creates an instance of an aggregate function, e.g., COUNT, for the given
   * function name and data type.
   */
  Instance newInstance(String function, SqlType type);
}

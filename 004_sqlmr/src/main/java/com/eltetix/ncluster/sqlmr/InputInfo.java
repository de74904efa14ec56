package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * A simple container for the specification of the input to a SQL/MR user-defined
 * function, including
 *
 * <ul>
 * <li>the input columns
 * <li>the partitioning expression types, or an empty list
 * <li>the ordering expression types, or an empty list
 * </ul>
 */
public final class InputInfo {

  private final Builder uniqueBuilder_;

  /**
   * Constructs an InputInfo instance from the provided Builder.
   *
   * @param uniqueBuilder the provided builder; may not be null
   */
  public InputInfo(Builder uniqueBuilder) {
    Validate.nonNull(uniqueBuilder);

    uniqueBuilder_ = uniqueBuilder.clone();
  }

  /**
   * Gets the number of input columns on each row; at least one.
   *
   * @return the number of columns
   */
  public int getColumnCount() {
    return getColumns().size();
  }

  /**
   * Gets the name of the specified column in the input rows.
   *
   * @param columnIndex the zero-based index of the desired column
   * @return the column's name
   * @throws IndexOutOfBoundsException if the columnIndex is out of range, ie,
   *           <code>columnIndex < 0 || columnIndex >= getColumnCount()</code>
   */
  public String getColumnName(int columnIndex) {
    Validate.index(columnIndex, getColumns().size());
    return getColumns().get(columnIndex).getColumnName();
  }

  /**
   * Gets the type of the specified column in the input rows.
   *
   * @param columnIndex the zero-based index of the desired column
   * @return the column's type
   * @throws IndexOutOfBoundsException if the columnIndex is out of range, ie,
   *           <code>columnIndex < 0 || columnIndex >= getColumnCount()</code>
   */
  public SqlType getColumnType(int columnIndex) {
    Validate.index(columnIndex, getColumns().size());
    return getColumns().get(columnIndex).getColumnType();
  }

  /**
   * Returns the list of {@link ColumnDefinition}s in this input, representing
   * the columns that the function will consume.
   * <p>
   * The returned list is immutable and the same instance is returned on every
   * call. The order of the columns is significant.
   *
   * @return the immutable list of columns
   */
  public ImmutableList<ColumnDefinition> getColumns() {
    return uniqueBuilder_.getColumns();
  }

  /**
   * Returns whether the input is partitioned, which is true iff
   * getRowPartitioningExpressionTypes is nonempty.
   *
   * @return whether or not a partitioning list is provided
   */
  public boolean isInputPartitioned() {
    return !getRowPartitioningExpressionTypes().isEmpty();
  }

  /**
   * Gets the types of the expressions the input rows are partitioned by, or an
   * empty list if the input is not partitioned.
   * <p>
   * The returned list is immutable and the same instance is returned on every
   * call.
   *
   * @return the partitioning expression types; may be empty but not null
   */
  public ImmutableList<SqlType> getRowPartitioningExpressionTypes() {
    return uniqueBuilder_.getRowPartitioningExpressionTypes();
  }

  /**
   * Returns whether the input is ordered, which is true iff
   * getRowOrderingExpressionTypes is nonempty.
   *
   * @return whether or not an ordering list is provided
   */
  public boolean isInputOrdered() {
    return !getRowOrderingExpressionTypes().isEmpty();
  }

  /**
   * Gets the types of the expressions the input rows are ordered by, or an
   * empty list if the input is not ordered.
   * <p>
   * The returned list is immutable and the same instance is returned on every
   * call.
   *
   * @return the ordering expression types; may be empty but not null
   */
  public ImmutableList<SqlType> getRowOrderingExpressionTypes() {
    return uniqueBuilder_.getRowOrderingExpressionTypes();
  }

  /**
   * A builder for InputInfo instances.
   */
  public static final class Builder implements Cloneable {

    private final ImmutableList<ColumnDefinition> columns_;
    private ImmutableList<SqlType> rowPartitioningExpressionTypes_;
    private ImmutableList<SqlType> rowOrderingExpressionTypes_;

    public Builder(List<ColumnDefinition> columns) {
      Validate.nonNull(columns);

      if (columns.isEmpty()) {
        throw new IllegalArgumentException("No columns specified; input to a SQL/MR function "
                                           + "must have at least one column");
      }
      if (ColumnDefinition.isColumnNameDuplicated(columns)) {
        throw new DuplicateEntryException("Column list contains a repeated column name; columns "
                                          + "must be uniquely-named");
      }
      columns_ = ImmutableList.elementsOf(columns);
      rowPartitioningExpressionTypes_ = ImmutableList.of();
      rowOrderingExpressionTypes_ = ImmutableList.of();
    }

    private Builder(Builder uniqueBuilderToClone) {
      columns_ = uniqueBuilderToClone.columns_;
      rowPartitioningExpressionTypes_ = uniqueBuilderToClone.rowPartitioningExpressionTypes_;
      rowOrderingExpressionTypes_ = uniqueBuilderToClone.rowOrderingExpressionTypes_;
    }

    public Builder clone() {
      return new Builder(this);
    }

    public ImmutableList<ColumnDefinition> getColumns() {
      return columns_;
    }

    public ImmutableList<SqlType> getRowPartitioningExpressionTypes() {
      return rowPartitioningExpressionTypes_;
    }

    public Builder setRowPartitioningExpressionTypes(List<SqlType> rowPartitioningExpressionTypes) {
      Validate.nonNull(rowPartitioningExpressionTypes);
      rowPartitioningExpressionTypes_ = ImmutableList.elementsOf(rowPartitioningExpressionTypes);
      return this;
    }

    public ImmutableList<SqlType> getRowOrderingExpressionTypes() {
      return rowOrderingExpressionTypes_;
    }

    public Builder setRowOrderingExpressionTypes(List<SqlType> rowOrderingExpressionTypes) {
      Validate.nonNull(rowOrderingExpressionTypes);
      rowOrderingExpressionTypes_ = ImmutableList.elementsOf(rowOrderingExpressionTypes);
      return this;
    }

    public InputInfo toInfo() {
      return new InputInfo(this);
    }
  }
}

package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * A simple container for the specification of the output from a SQL/MR
 * user-defined function.
 *
 * @see RuntimeContract#setOutputInfo(OutputInfo)
 */


public final class OutputInfo {

  private final Builder uniqueBuilder_;

  public OutputInfo(List<ColumnDefinition> columns) {
    Validate.nonNull(columns);

    uniqueBuilder_ = new Builder(columns);
  }

  /**
   * Constructs an OutputInfo instance from the provided Builder.
   *
   * @param uniqueBuilder the provided builder; may not be null
   */
  public OutputInfo(Builder uniqueBuilder) {
    Validate.nonNull(uniqueBuilder);

    uniqueBuilder_ = uniqueBuilder.clone();
  }

  public int getColumnCount() {
    return getColumns().size();
  }

  public String getColumnName(int columnIndex) {
    Validate.index(columnIndex, getColumns().size());
    return getColumns().get(columnIndex).getColumnName();
  }

  public SqlType getColumnType(int columnIndex) {
    Validate.index(columnIndex, getColumns().size());
    return getColumns().get(columnIndex).getColumnType();
  }

  /**
   * Returns the list of {@link ColumnDefinition}s in the function's output.
   *
   * The returned list is immutable and the same instance is returned on every
   * call. The order of the columns is significant.
   *
   * @return the immutable list of columns
   */
  public ImmutableList<ColumnDefinition> getColumns() {
    return uniqueBuilder_.getColumns();
  }

  /**
   * A builder for OutputInfo instances.
   */
  public static final class Builder implements Cloneable {

    private final ImmutableList<ColumnDefinition> columns_;

    public Builder(List<ColumnDefinition> columns) {
      Validate.nonNull(columns);

      if (columns.isEmpty()) {
        throw new IllegalArgumentException("No columns specified; output from a SQL/MR function "
                                           + "must have at least one column");
      }
      if (ColumnDefinition.isColumnNameDuplicated(columns)) {
        throw new DuplicateEntryException("Column list contains a repeated column name; columns "
                                          + "must be uniquely-named");
      }
      columns_ = ImmutableList.elementsOf(columns);
    }

    private Builder(Builder uniqueBuilderToClone) {
      columns_ = uniqueBuilderToClone.columns_;
    }

    public Builder clone() {
      return new Builder(this);
    }

    public ImmutableList<ColumnDefinition> getColumns() {
      return columns_;
    }

    public OutputInfo toInfo() {
      return new OutputInfo(this);
    }
  }
}

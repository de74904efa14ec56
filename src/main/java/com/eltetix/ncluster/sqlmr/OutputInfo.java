package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.List;

/**
 * Top-level type describing the output of a SQL-MR function.
 *
 *
 */

public final class OutputInfo
{
    private final Builder uniqueBuilder_;

    //////////////////// Constructors ////////////////////

    /**
     * Constructor for use from {@link Builder#toInfo()}.
     *
     * @param builder the unique builder object used in construction
     */
    public OutputInfo(Builder builder) {
        Validate.nonNull(builder);
        // This keeps a clone, so the instance does not hold the caller's builder object; the clone
        // shares the same columns list.
        uniqueBuilder_ = builder.clone();
    }

    /**
     * Constructor for clients and server-side code to construct a given output
     * info type.
     *
     * @param columns list of output columns (no duplicate column names allowed)
     * @throws ClientVisibleException if the list of output columns has duplicate column names
     */
    public OutputInfo(List<ColumnDefinition> columns) {
        Validate.nonNull(columns);
        // This goes through the Builder constructor, so the same checks apply: an empty list
        // throws IllegalArgumentException and duplicate names throw ClientVisibleException.
        this.uniqueBuilder_ = new Builder(columns);
    }

    //////////////////// Accessors ////////////////////

    /**
     * The number of output columns.
     *
     * @return number of output columns
     */
    public int getColumnCount() {
        return getColumns().size();
    }

    /**
     * Access to the name of the column at a given index.
     *
     * @param columnIndex index of the ColumnDefinition
     * @return name of the column
     * @throws IllegalArgumentException if index is less than zero or greater than or equal to the current column count
     */
    public String getColumnName(int columnIndex) {
        // Valid indexes run from 0 to getColumnCount() - 1; with 3 columns, index 3 is rejected.
        Validate.index(columnIndex, getColumns().size());
        return getColumns().get(columnIndex).getColumnName();
    }

    /**
     * Access to the type of the column at a given index.
     *
     * @param columnIndex index of the ColumnDefinition
     * @return SqlType of the column
     * @throws IllegalArgumentException if index is less than zero or greater than or equal to the current column count
     */
    public SqlType getColumnType(int columnIndex) {
        Validate.index(columnIndex, getColumns().size());
        return getColumns().get(columnIndex).getColumnType();
    }

    /**
     * Access to the list of already-defined output columns.
     *
     * @return immutable list of output column definitions
     */
    public ImmutableList<ColumnDefinition> getColumns() {
        return uniqueBuilder_.getColumns();
    }

    //////////////////// Standard Methods ////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        StringBuilder strb = new StringBuilder();
        strb.append("OutputInfo:\n");
        strb.append("\tColumns:\n");
        List<ColumnDefinition> cols = getColumns();
        final int colsSize = cols.size();
        for (int i = 0; i < colsSize; i++) {
            ColumnDefinition col = cols.get(i);
            strb.append("\t\t").append("ColumnName: ").append(col.getColumnName());
            strb.append(", ").append("ColumnType: ").append(col.getColumnType());
            // Only columns before the last get a newline, so the output has no trailing newline.
            if (i != colsSize - 1) {
                strb.append("\n");
            }
        }
        return strb.toString();
    }

    //////////////////// Builder ////////////////////

    /**
     * Builder class for {@link OutputInfo}.
     */
    public static final class Builder
        implements Cloneable
    {
        /**
         * List of all output columns.
         *
         * <p>Duplicate column names are rejected on construction.</p>
         *
         */
        private final ImmutableList<ColumnDefinition> columns_;

        /**
         * Public constructor taking the output columns.
         *
         * @param outputColumns non-empty list of uniquely named output columns
         * @throws IllegalArgumentException if no columns are given
         * @throws ClientVisibleException if column names are duplicated
         */
        public Builder(List<ColumnDefinition> outputColumns) {
            Validate.nonNull(outputColumns);
            // An empty list is rejected before the duplicate check, so it always gets this message
            // rather than a duplicate-name error.
            if (outputColumns.isEmpty()) {
                throw new IllegalArgumentException("No columns specified; output from a SQL-MR function must have at "
                                                   + "least one column");
            }
            try {
                // Only the duplicate check matters here; the returned map is discarded.
                ColumnDefinition.listToMap(outputColumns);
            } catch (DuplicateEntryException e) {
                String msg = e.getMessage();
                // The library message is kept and extended; a message "X" becomes "X (in output
                // columns); columns must be uniquely named."
                msg = msg + " (in output columns); columns must be uniquely named.";
                throw new ClientVisibleException(msg);
            }
            // The list is stored only after both checks pass, so a Builder never holds an empty or
            // duplicated column list.
            this.columns_ = ImmutableList.<ColumnDefinition>elementsOf(outputColumns);
        }

        /**
         * Constructor called from within {@link #clone()}.
         *
         * @param toClone the builder to clone
         */
        private Builder(Builder toClone) {
            // Sharing the reference is enough because columns_ is final and holds an
            // ImmutableList.
            this.columns_ = toClone.columns_;
        }

        @Override
        public Builder clone() {
            return new Builder(this);
        }

        /**
         * Access the list of already-defined output columns.
         *
         * @return list of output column definitions
         */
        public ImmutableList<ColumnDefinition> getColumns() {
            return columns_;
        }

        ///// Validation & construction

        public OutputInfo toInfo() {
            return new OutputInfo(this);
        }

    }
}

package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.util.Validate;

/**
 * <p>
 * This represents the properties of an order definition
 * </p>
 *
 */
public final class OrderDefinition 
{
    /**
     * The column name and type must be non-null. The two flags are independent, e.g. isAscending
     * false with nullsFirst true means descending with nulls first.
     */
    public OrderDefinition (String columnName, SqlType columnType, 
            boolean isAscending, boolean nullsFirst)
    {
        Validate.nonNull(columnName);
        Validate.nonNull(columnType);
        columnName_ = columnName;
        columnType_ = columnType;
        isAscending_ = isAscending;
        nullsFirst_ = nullsFirst;
    }
    
    /**
     * Does no null checks; relies on the source having passed the public constructor's checks.
     */
    protected OrderDefinition(OrderDefinition orderDef)
    {
        columnName_ = orderDef.columnName_;
        columnType_ = orderDef.columnType_;
        isAscending_ = orderDef.isAscending_;
        nullsFirst_ = orderDef.nullsFirst_;
    }

    public String getColumnName()
    {
        return columnName_;
    }
    
    public SqlType getColumnType()
    {
        return columnType_;
    }
    
    public boolean isAscending()
    {
        return isAscending_;
    }
    
    public boolean isNullsFirst()
    {
        return nullsFirst_;
    }
    
    /**
     * Helper method to construct and return a String that represents the contents of this object as text.
     * 
     * @return String that represents the contents of this object as text
     */
    @Override
    public String toString()
    {
        // Gives, for example, "ColumnName: ts, ColumnType: <type>, IsAscending: false,
        // IsNullsFirst: true".
        StringBuilder strb = new StringBuilder()
                .append("ColumnName: ")
                .append(getColumnName()).append(
                        ", ColumnType: ").append(getColumnType()).append(
                        ", IsAscending: ").append(isAscending()).append(
                        ", IsNullsFirst: ").append(isNullsFirst());
        return strb.toString();
    
    }
    
    /**
     * These fields are set only in the constructors and have no setters, so an instance does not
     * change after construction.
     */
    private String columnName_;
    private SqlType columnType_;
    private boolean isAscending_;
    private boolean nullsFirst_;
}

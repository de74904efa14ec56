package com.eltetix.ncluster.sqlmr.data;

import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A column definition, encompassing the name and type
 * for a particular column.  Each column has a <i>name</i>
 * (a {@link String}) and a <i>type</i> (a {@link SqlType}).
 * This class represents a column definition.  It is essentially
 * an immutable pair [name, type].
 */
public final class ColumnDefinition
{
    /**
     * Both parts must be non-null. equals and hashCode dereference them without checks.
     */
    public ColumnDefinition(String columnName, SqlType columnType)
    {
        Validate.nonNull(columnName);
        Validate.nonNull(columnType);
        columnName_ = columnName;
        columnType_ = columnType;
    }
    
    /**
     * Returns a column definition corresponding to the given
     * <i>column specification string</i>.
     * For example, <tt>fromString("x bigint")</tt>
     * returns a column named <tt>x</tt> having type <tt>bigint</tt>.
     * 
     * @param columnString  a column specification string
     * @return              a new column definition with the given specification
     * @throws IllegalArgumentException  if the string does not correspond to a column
     */
    public static ColumnDefinition fromString(String columnString)
    {
        Validate.nonNull(columnString);
        // Rejected before matching, because the type group accepts any text and would otherwise
        // let quotes through.
        if (columnString.indexOf('\"') != -1)
        {
            // Quoted column names are not supported: a double-quote
            // character anywhere in the column string makes this
            // method fail.
            throw new IllegalArgumentException("Quoted column names unsupported in column specification: " + columnString);
        }

        // Only accept simple identifiers:
        //   unquoted (no double-quote characters)
        //   letters, digits, underscore or dollar
        //   start with letter or underscore
        // followed by one or more spaces and the type name.
        final Pattern columnPattern = Pattern.compile("([A-Za-z_][A-Za-z0-9_$]*)[ ]+(.*)");
        // One or more spaces, and only spaces, separate the name from the type. For "x   bigint"
        // the groups are "x" and "bigint". Tabs, a leading space or a missing type do not match.
        // Everything after the spaces, inner spaces included, goes to SqlType.getType. The pattern
        // is compiled again on every call.
        Matcher matcher = columnPattern.matcher(columnString);
        if (matcher.matches() && (matcher.groupCount() == 2) )
        {
            String name = matcher.group(1);
            SqlType type = SqlType.getType(matcher.group(2));
            return new ColumnDefinition(name, type);
        }
        else
        {
            throw new IllegalArgumentException("Invalid column specification: " + columnString);
        }
    }

    /**
     * Returns a list of column definitions corresponding to the given
     * array of <i>column specification strings</i>.
     * Each column is specified by calling {@link #fromString(String)}.
     *
     * @param columnStrings  a list of column specification strings
     * @return  a list of new column definitions with the given specifications
     * @throws IllegalArgumentException  if any of the strings does not correspond to a column
     */
    public static List<ColumnDefinition> fromStrings(String... columnStrings)
    {
        Validate.nonNull(columnStrings);
        // A null element reaches fromString and is rejected by its nonNull check.
        return fromStrings(Arrays.asList(columnStrings));
    }

    /**
     * Returns a list of column definitions corresponding to the given
     * list of <i>column specification strings</i>.  Each column
     * is specified by calling {@link #fromString(String)}.
     *
     * @param columnStrings  a list of column specification strings
     * @return  a list of new column definitions with the given specifications
     * @throws IllegalArgumentException  if any of the strings does not correspond to a column
     */
    public static List<ColumnDefinition> fromStrings(List<String> columnStrings)
    {
        Validate.nonNull(columnStrings);
        // Returns a LinkedList. Indexed access through get, as indexOfColumn does, costs linear
        // time per call, which makes that scan quadratic.
        List<ColumnDefinition> columns = new LinkedList<ColumnDefinition>();
        for (String columnString : columnStrings)
        {
            columns.add(fromString(columnString));
        }
        return columns;
    }
    
    /**
     * Returns the name of the column whose metadata is represented by this object.
     */
    public String getColumnName()
    {
        return columnName_;
    }
    
    /**
     * Returns the {@link SqlType} assigned to the column whose metadata
     * is represented by this object.
     */
    public SqlType getColumnType()
    {
        return columnType_;
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (! (other instanceof ColumnDefinition) )
        {
            return false;
        }
        ColumnDefinition otherColumn = (ColumnDefinition) other;
        // Names compare case-sensitively, so "X bigint" and "x bigint" are different columns.
        return (columnName_.equals(otherColumn.columnName_) &&
                columnType_.equals(otherColumn.columnType_));
    }
    
    @Override
    public int hashCode()
    {
        // Combines the same two fields that equals compares, so equal definitions hash alike.
        return columnName_.hashCode() ^ columnType_.hashCode();
    }
    
    @Override
    public String toString()
    {
        // Same name, space, type shape that fromString accepts, using the type's canonical name.
        return columnName_ + " " + columnType_.getCanonicalName();
    }
    
    /**
     * Finds the metadata for a given column in a column list.
     * This <em>should not</em> be used where efficiency is crucial
     * (e.g. loop bodies in text parsers).  It is intended for
     * occasional single lookups for compile-time type checking.
     *
     * @param columns   a list of columns to search
     * @param columnName  the name of a column to search for
     * @return  the definition of the requested column, or <tt>null</tt> if no such column found
     * @throws IllegalArgumentException  if the list contains a <tt>null</tt> element
     */
    public static ColumnDefinition findColumn(Iterable<ColumnDefinition> columns,
                                              String columnName)
    {
        Validate.nonNull(columns);
        Validate.nonNull(columnName);
        for (ColumnDefinition column : columns)
        {
            // A null element is only detected if the scan reaches it; a match earlier in the list
            // returns first.
            if (column == null)
            {
                throw new IllegalArgumentException("Column list contains null element");
            }
            if (column.getColumnName().equals(columnName))
            {
                return column;
            }
        }
        return null;
    }

    /**
     * Finds the metadata for a given column in a column list.
     * This <em>should not</em> be used where efficiency is crucial
     * (e.g. loop bodies in text parsers).  It is intended for
     * occasional single lookups for compile-time type checking.
     * 
     * @param columns  a list of columns to search
     * @param columnName  the name of a column to search for
     * @return  the index of the column in the list, or -1 if
     *     there is no column with that name
     * @throws IllegalArgumentException  if the list contains a <tt>null</tt> element
     */
    public static int indexOfColumn(List<ColumnDefinition> columns,
                                    String columnName)
    {
        Validate.nonNull(columns);
        Validate.nonNull(columnName);
        // Calls size and get on every pass. That is linear per step on a LinkedList such as the
        // one fromStrings returns.
        for (int i = 0; i < columns.size(); ++i)
        {
            ColumnDefinition column = columns.get(i);
            if (column == null)
            {
                throw new IllegalArgumentException("Column list contains null element");
            }
            if (column.getColumnName().equals(columnName))
            {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Extracts names from a list of column definitions.
     *
     * @param columns  a list of {@link ColumnDefinition}s
     * @return a list of column names for the given list of {@link ColumnDefinition}s
     * @throws IllegalArgumentException  if any element in the list is <tt>null</tt>
     */
    public static List<String> namesFromColumns(List<ColumnDefinition> columns)
    {
        Validate.nonNull(columns);
        ArrayList<String> names = new ArrayList<String>();
        for (ColumnDefinition column : columns)
        {
            if (column == null)
            {
                throw new IllegalArgumentException("Column list contains null element");
            }
            names.add(column.getColumnName());
        }
        return names;
    }

    /**
     * Extracts types from a list of column definitions.
     *
     * @param columns  a list of {@link ColumnDefinition}s
     * @return a list of column types for the given list of {@link ColumnDefinition}s
     * @throws IllegalArgumentException  if any element in the list is <tt>null</tt>
     */
    public static List<SqlType> typesFromColumns(List<ColumnDefinition> columns)
    {
        Validate.nonNull(columns);
        ArrayList<SqlType> types = new ArrayList<SqlType>();
        for (ColumnDefinition column : columns)
        {
            if (column == null)
            {
                throw new IllegalArgumentException("Column list contains null element");
            }
            types.add(column.getColumnType());
        }
        return types;
    }
    
    /**
     * Converts a list of {@link ColumnDefinition}s into a name-TYPE map.
     * You can use this when you need constant-time lookups by name.
     *
     * @return  a {@link java.util.Map} from column names
     *     to {@link SqlType}s
     * @throws DuplicateEntryException if there are two columns with the same name
     * @throws IllegalArgumentException  if any element in the list is <tt>null</tt>
     */
    public static Map<String, SqlType> listToMap(List<ColumnDefinition> columns)
    {
        Validate.nonNull(columns);
        HashMap<String, SqlType> map = new HashMap<String, SqlType>();
        for (ColumnDefinition column : columns)
        {
            if (column == null)
            {
                throw new IllegalArgumentException("Column list contains null element");
            }
            // Types are never null, so a non-null previous value always means a repeated name.
            SqlType oldEntry = map.put(column.getColumnName(), column.getColumnType());
            if (oldEntry != null)
            {
                throw new DuplicateEntryException("Column list contains repeated column name: " + column.getColumnName());
            }
        }
        return map;
    }
    
    /**
     * Returns true if the list of columns contains two columns with
     * the same name.
     * @param columns  a list of {@link ColumnDefinition}s
     * @throws IllegalArgumentException  if any element in the list is <tt>null</tt>
     */
    public static boolean isColumnNameDuplicated(List<ColumnDefinition> columns)
    {
        Validate.nonNull(columns);
        try
        {
            // Builds the whole map only to detect repeats. A null element still throws
            // IllegalArgumentException, which is not caught here.
            listToMap(columns);
            return false;
        }
        catch (DuplicateEntryException e)
        {
            return true;
        }
    }

    private final String columnName_;
    private final SqlType columnType_;
}

/*
 * Copies a row's partitioning values into a key that answers every RowView read by forwarding to a
 * private delegate chosen once, in copyOf. A one-column smallint, integer or bigint row becomes a
 * SingleIntegralRowView subclass holding a null flag and the value widened to long. Any other row
 * becomes a ValuesRowView with one ValueHolder per column. ValuesRowView serializes itself by hand
 * as each column's canonical type name and the text of its value, and rebuilds its holders from
 * that text. Reading a null column as a typed value throws NullPointerException in both
 * representations.
 */
package com.eltetix.ncluster.graph.data;

import com.eltetix.ncluster.sqlmr.data.AppendException;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * The key of a vertex: the values of the partitioning columns of its input
 * partition. A vertex key is a copy of the row it is made from, so it does
 * not change when that row does.
 */
public final class VertexKey implements RowView, Serializable {
    private static final long serialVersionUID = 1L;

    // read and replaced by name by the graph store
    private RowView rowView_;

    /**
     * Creates a vertex key holding a copy of the values of the given row.
     *
     * @param row the non-null row, such as the partition definition of the input
     */
    public VertexKey(RowView row) {
        Validate.nonNull(row);
        // The delegate is fixed here, so the index checks, null handling and conversions of every
        // getter below are the delegate's.
        rowView_ = copyOf(row);
    }

    /**
     * Each getter forwards unchanged; for a single integer key 42, getLongAt(0) returns 42 and
     * getStringAt(0) returns "42".
     */
    public ImmutableList<SqlType> getColumnTypes() {
        return rowView_.getColumnTypes();
    }

    public int getColumnCount() {
        return rowView_.getColumnCount();
    }

    public void getValueAt(int columnIndex, ValueHolder dst) {
        rowView_.getValueAt(columnIndex, dst);
    }

    public boolean isNullAt(int index) {
        return rowView_.isNullAt(index);
    }

    public String getStringAt(int index) {
        return rowView_.getStringAt(index);
    }

    public short getShortAt(int index) {
        return rowView_.getShortAt(index);
    }

    public int getIntAt(int index) {
        return rowView_.getIntAt(index);
    }

    public long getLongAt(int index) {
        return rowView_.getLongAt(index);
    }

    public float getFloatAt(int index) {
        return rowView_.getFloatAt(index);
    }

    public double getDoubleAt(int index) {
        return rowView_.getDoubleAt(index);
    }

    public void getStringAt(int index, Appendable destination) {
        rowView_.getStringAt(index, destination);
    }

    public Date getDateAt(int index) {
        return rowView_.getDateAt(index);
    }

    public Time getTimeAt(int index) {
        return rowView_.getTimeAt(index);
    }

    public Timestamp getTimestampAt(int index) {
        return rowView_.getTimestampAt(index);
    }

    public byte[] getBytesAt(int index) {
        return rowView_.getBytesAt(index);
    }

    public void getBytesAt(int index, ByteAppendable destination) {
        rowView_.getBytesAt(index, destination);
    }

    // A single smallint, integer or bigint key is kept as a primitive; any
    // other key as value holders.
    private static RowView copyOf(RowView row) {
        // Only one-column keys are specialized; a key of two integer columns still goes to
        // ValuesRowView.
        if (row.getColumnCount() == 1) {
            SqlType type = row.getColumnTypes().get(0);
            // The null flag is read first so the typed getter is called only on a non-null column;
            // a null key stores 0 with the flag set.
            boolean isNull = row.isNullAt(0);
            // A single column of any other type, such as varchar, matches none of these branches
            // and falls through to ValuesRowView.
            if (type.equals(SqlType.smallint())) {
                return new SingleShortRowView(isNull, isNull ? 0 : row.getShortAt(0));
            } else if (type.equals(SqlType.integer())) {
                return new SingleIntRowView(isNull, isNull ? 0 : row.getIntAt(0));
            } else if (type.equals(SqlType.bigint())) {
                return new SingleLongRowView(isNull, isNull ? 0 : row.getLongAt(0));
            }
        }
        return new ValuesRowView(row);
    }

    /**
     * A one-column row of an integral type, kept as a long. The graph store
     * creates the subclasses through their (boolean isNull, value) constructors.
     */
    private static abstract class SingleIntegralRowView implements RowView, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * When true, value_ is only the placeholder 0, and every typed read throws through
         * getValue.
         */
        private final boolean isNull_;
        /**
         * Smallint and integer values are widened to long; each subclass narrows them back on the
         * way out.
         */
        private final long value_;

        SingleIntegralRowView(boolean isNull, long value) {
            isNull_ = isNull;
            value_ = value;
        }

        /**
         * The SQL type reported for the single column and used to build the holders in
         * toValueHolder.
         */
        abstract SqlType getColumnType();

        /**
         * Writes the stored long into a holder as the subclass's own type, narrowing where needed.
         */
        abstract void setValue(ValueHolder dst, long value);

        public ImmutableList<SqlType> getColumnTypes() {
            // A new one-element list is built on each call.
            return ImmutableList.of(getColumnType());
        }

        public int getColumnCount() {
            return 1;
        }

        public void getValueAt(int columnIndex, ValueHolder dst) {
            // Only index 0 is valid for this one-column row.
            Validate.index(columnIndex, 1);
            Validate.nonNull(dst);
            // Unlike the typed getters, a null column is copied as a null holder instead of
            // throwing.
            if (isNull_) {
                dst.setNull();
            } else {
                setValue(dst, value_);
            }
        }

        public boolean isNullAt(int index) {
            Validate.index(index, 1);
            return isNull_;
        }

        public String getStringAt(int index) {
            // String.valueOf of the long, so a smallint -5 gives "-5".
            return String.valueOf(getValue(index));
        }

        public short getShortAt(int index) {
            // The cast keeps only the low 16 bits; it is exact for a smallint key, but a bigint
            // 65537 reads back as 1.
            return (short) getValue(index);
        }

        public int getIntAt(int index) {
            // Keeps the low 32 bits, so a bigint 4294967297 reads back as 1.
            return (int) getValue(index);
        }

        public long getLongAt(int index) {
            return getValue(index);
        }

        public float getFloatAt(int index) {
            // Widening to float can round large values: 16777217 reads as 16777216.0.
            return getValue(index);
        }

        public double getDoubleAt(int index) {
            return getValue(index);
        }

        public void getStringAt(int index, Appendable destination) {
            Validate.nonNull(destination);
            try {
                // The append's IOException is rethrown unchecked as AppendException.
                destination.append(getStringAt(index));
            } catch (IOException e) {
                throw new AppendException(e);
            }
        }

        // the other types are converted as a value holder of the column type converts them
        public Date getDateAt(int index) {
            return toValueHolder(index).toDate();
        }

        public Time getTimeAt(int index) {
            return toValueHolder(index).toTime();
        }

        public Timestamp getTimestampAt(int index) {
            return toValueHolder(index).toTimestamp();
        }

        public byte[] getBytesAt(int index) {
            return toValueHolder(index).toBytes();
        }

        public void getBytesAt(int index, ByteAppendable destination) {
            Validate.nonNull(destination);
            toValueHolder(index).toBytes(destination);
        }

        private ValueHolder toValueHolder(int index) {
            // A fresh holder is built on each call; getValue runs before setValue, so a null
            // column throws before any conversion is tried.
            ValueHolder value = new ValueHolder(getColumnType());
            setValue(value, getValue(index));
            return value;
        }

        private long getValue(int index) {
            Validate.index(index, 1);
            if (isNull_) {
                // The same exception and message that ValuesRowView throws for a null column.
                throw new NullPointerException("Column at index " + index + " is null");
            }
            return value_;
        }
    }

    private static final class SingleShortRowView extends SingleIntegralRowView {
        private static final long serialVersionUID = 1L;

        private SingleShortRowView(boolean isNull, short value) {
            super(isNull, value);
        }

        @Override
        SqlType getColumnType() {
            return SqlType.smallint();
        }

        @Override
        void setValue(ValueHolder dst, long value) {
            // The cast back is exact because the value was stored from a short.
            dst.setShort((short) value);
        }
    }

    private static final class SingleIntRowView extends SingleIntegralRowView {
        private static final long serialVersionUID = 1L;

        private SingleIntRowView(boolean isNull, int value) {
            super(isNull, value);
        }

        @Override
        SqlType getColumnType() {
            return SqlType.integer();
        }

        @Override
        void setValue(ValueHolder dst, long value) {
            // Exact here because the value was stored from an int.
            dst.setInt((int) value);
        }
    }

    private static final class SingleLongRowView extends SingleIntegralRowView {
        private static final long serialVersionUID = 1L;

        private SingleLongRowView(boolean isNull, long value) {
            super(isNull, value);
        }

        @Override
        SqlType getColumnType() {
            return SqlType.bigint();
        }

        @Override
        void setValue(ValueHolder dst, long value) {
            // No narrowing is needed for a bigint.
            dst.setLong(value);
        }
    }

    /**
     * A row of any types, copied into value holders. It is serialized as the
     * type names and the text of the values.
     */
    private static final class ValuesRowView implements RowView, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Both fields are transient because writeObject and readObject save and restore them by
         * hand.
         */
        private transient ImmutableList<SqlType> columnTypes_;
        private transient ValueHolder[] values_;

        ValuesRowView(RowView row) {
            columnTypes_ = row.getColumnTypes();
            values_ = new ValueHolder[columnTypes_.size()];
            for (int i = 0; i < values_.length; ++i) {
                // Each holder is created with its column's type before the row fills it, so the
                // copy keeps each column's type and nullness.
                values_[i] = new ValueHolder(columnTypes_.get(i));
                row.getValueAt(i, values_[i]);
            }
        }

        public ImmutableList<SqlType> getColumnTypes() {
            return columnTypes_;
        }

        public int getColumnCount() {
            return values_.length;
        }

        public void getValueAt(int columnIndex, ValueHolder dst) {
            // copyFrom is given the holder itself, nulls included, so a null column is passed on
            // instead of throwing.
            dst.copyFrom(getValue(columnIndex));
        }

        public boolean isNullAt(int index) {
            return getValue(index).isNull();
        }

        public String getStringAt(int index) {
            // getNonNullValue checks the index and rejects a null column before any conversion.
            return getNonNullValue(index).toString();
        }

        public short getShortAt(int index) {
            return getNonNullValue(index).toShort();
        }

        public int getIntAt(int index) {
            return getNonNullValue(index).toInt();
        }

        public long getLongAt(int index) {
            return getNonNullValue(index).toLong();
        }

        public float getFloatAt(int index) {
            return getNonNullValue(index).toFloat();
        }

        public double getDoubleAt(int index) {
            return getNonNullValue(index).toDouble();
        }

        public void getStringAt(int index, Appendable destination) {
            Validate.nonNull(destination);
            getNonNullValue(index).toString(destination);
        }

        public Date getDateAt(int index) {
            return getNonNullValue(index).toDate();
        }

        public Time getTimeAt(int index) {
            return getNonNullValue(index).toTime();
        }

        public Timestamp getTimestampAt(int index) {
            return getNonNullValue(index).toTimestamp();
        }

        public byte[] getBytesAt(int index) {
            return getNonNullValue(index).toBytes();
        }

        public void getBytesAt(int index, ByteAppendable destination) {
            Validate.nonNull(destination);
            getNonNullValue(index).toBytes(destination);
        }

        private ValueHolder getValue(int index) {
            // Rejects an index outside 0 to columnCount minus 1 before the array is read.
            Validate.index(index, values_.length);
            return values_[index];
        }

        private ValueHolder getNonNullValue(int index) {
            ValueHolder value = getValue(index);
            if (value.isNull()) {
                throw new NullPointerException("Column at index " + index + " is null");
            }
            return value;
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // Writes no fields, since the only ones are transient, but keeps the stream matched
            // with defaultReadObject in readObject.
            out.defaultWriteObject();
            // The count goes first so readObject knows how many type and value pairs follow.
            out.writeInt(values_.length);
            for (int i = 0; i < values_.length; ++i) {
                out.writeUTF(columnTypes_.get(i).getCanonicalName());
                // writeObject is used instead of writeUTF so that null can be written; a null
                // integer writes null, and the value 7 writes "7".
                out.writeObject(values_[i].isNull() ? null : values_[i].toString());
            }
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            int columnCount = in.readInt();
            SqlType[] types = new SqlType[columnCount];
            values_ = new ValueHolder[columnCount];
            for (int i = 0; i < columnCount; ++i) {
                // The type is looked up again by its canonical name, which writeObject stored.
                types[i] = SqlType.getType(in.readUTF());
                values_[i] = new ValueHolder(types[i]);
                String text = (String) in.readObject();
                // A null text marks a null column; any other text is set into a holder of that
                // column's type.
                if (text == null) {
                    values_[i].setNull();
                } else {
                    values_[i].setString(text);
                }
            }
            // The type list is built only after all columns are read, from the same array that
            // typed the holders.
            columnTypes_ = ImmutableList.elementsOf(Arrays.asList(types));
        }
    }
}

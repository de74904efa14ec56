package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.util.ByteAppendable;
import com.eltetix.ncluster.util.ImmutableList;

import java.io.IOException;
import java.util.List;

/** The implementation for most methods of {@link RowView}.
 * <p/>
 * This class stores a set of temporary {@link ValueHolder}s
 * and uses these in the type-specific methods that get a value from the row.
 * The subclass needs to define {@link #getValueCore(int, ValueHolder)}.
 * The {@link ValueHolder} filled by {@link #getValueCore(int, ValueHolder)}
 * is reused for later calls on the same column.
 */
public abstract class AbstractRowView extends MinimalAbstractRowView {

    /**
     * One holder per column, reused on every read of that column. Two concurrent reads of the same
     * column share one holder, so an instance is not for concurrent use.
     */
    private final ValueHolder[] tempColumnValueHolders_;

    /** Constructor that needs a minimum of one column type.
     * @param firstColumnType the first column type
     * @param moreColumnTypes all of the column types after the first one
     */
    protected AbstractRowView(SqlType firstColumnType, SqlType... moreColumnTypes) {
        this(ImmutableList.of(firstColumnType, moreColumnTypes));
    }

    protected AbstractRowView(List<SqlType> listOfColumnTypes) {
        super(listOfColumnTypes);

        // The core get methods do not check the index. An index at or above the column count
        // throws ArrayIndexOutOfBoundsException here.
        tempColumnValueHolders_ = new ValueHolder[listOfColumnTypes.size()];
        for (int i = 0; i < tempColumnValueHolders_.length; ++i) {
            tempColumnValueHolders_[i] = new ValueHolder(listOfColumnTypes.get(i));
        }
    }

    /** Puts the value of a column of the row into {@code columnValueHolder}.
     * @param columnIndex index of the column value to get
     * @param columnValueHolder where to put the column value
     */
    @Override
    protected abstract void getValueCore(int columnIndex, ValueHolder columnValueHolder);

    @Override
    protected boolean isNullCore(int columnIndex) {
        // Even a null check fetches the full value, because the null flag is kept in the holder.
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.isNull();
    }

    @Override
    protected String getStringCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        // Every typed get fills the column's holder and converts it before returning. Reading a
        // column as a type other than its own depends on what ValueHolder's conversions allow.
        return columnValueHolder.toString();
    }

    @Override
    protected void getStringCore(int columnIndex, Appendable appendable) throws IOException {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        // Writes the text into appendable; an IOException from it propagates to the caller.
        columnValueHolder.toString(appendable);
    }

    @Override
    protected short getShortCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.toShort();
    }

    @Override
    protected int getIntCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.toInt();
    }

    @Override
    protected long getLongCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.toLong();
    }

    @Override
    protected float getFloatCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.toFloat();
    }

    @Override
    protected double getDoubleCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.toDouble();
    }

    @Override
    protected Date getDateCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.toDate();
    }

    @Override
    protected Time getTimeCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.toTime();
    }

    @Override
    protected Timestamp getTimestampCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.toTimestamp();
    }

    @Override
    protected byte[] getBytesCore(int columnIndex) {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        return columnValueHolder.toBytes();
    }

    @Override
    protected void getBytesCore(int columnIndex, ByteAppendable appendable) throws IOException {
        ValueHolder columnValueHolder = tempColumnValueHolders_[columnIndex];
        getValueCore(columnIndex, columnValueHolder);
        // Writes the bytes into appendable; an IOException from it propagates to the caller.
        columnValueHolder.toBytes(appendable);
    }

}

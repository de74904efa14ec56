package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.spi.SqlAggregateProvider;

import java.io.IOException;

/**
 * Routes every typed input through one input holder and every typed result read through one result
 * holder. Subclasses implement only the ValueHolder-based cores.
 */
public abstract class AbstractSqlAggregate extends MinimalAbstractSqlAggregate {

    /**
     * Each put overwrites the input holder and each result read overwrites the result holder, so
     * an instance is not for concurrent use.
     */
    private final ValueHolder tempInputValueHolder_;
    private final ValueHolder tempResultValueHolder_;

    protected AbstractSqlAggregate(SqlType inputType, SqlType resultType) {
        super(inputType, resultType);

        tempInputValueHolder_ = new ValueHolder(inputType);
        tempResultValueHolder_ = new ValueHolder(resultType);
    }

    /** Adds a value to the aggregation result, updating it along the way.
     * The value is given as a {@link ValueHolder}.
     * The {@link ValueHolder} is used only for the duration of this function.
     * Subsequently, it will be modified to contain another value.
     * @param value the input value to add to the result
     */
    @Override protected abstract void putNextValueCore(ValueHolder value);

    /** Gets the current aggregation result into a {@link ValueHolder}.
     * @param result where to put the aggregation result
     */
    @Override protected abstract void getCurrentResultValueCore(ValueHolder result);

    /** Resets the aggregate calculation, i.e.,
     * forgets the current result and all of the values that have contributed to it.
     */
    @Override protected abstract void resetResultCore();

    /** Copies the state of {@code other} to {@code this}.
     * @param other the other Aggregate to copy the state from
     */
    @Override protected abstract void copyFromAggregateCore(SqlAggregateProvider.Instance other);


    @Override protected void putNextNullCore() {
        // Null inputs reach putNextValueCore like any other value; whether to skip or count them
        // is up to the subclass.
        tempInputValueHolder_.setNull();
        putNextValueCore(tempInputValueHolder_);
    }

    @Override protected void putNextStringCore(CharSequence valueString) {
        tempInputValueHolder_.setString(valueString);
        putNextValueCore(tempInputValueHolder_);
    }

    @Override protected void putNextShortCore(short value) {
        tempInputValueHolder_.setShort(value);
        putNextValueCore(tempInputValueHolder_);
    }

    @Override protected void putNextIntCore(int value) {
        tempInputValueHolder_.setInt(value);
        putNextValueCore(tempInputValueHolder_);
    }

    @Override protected void putNextLongCore(long value) {
        tempInputValueHolder_.setLong(value);
        putNextValueCore(tempInputValueHolder_);
    }

    @Override protected void putNextFloatCore(float value) {
        tempInputValueHolder_.setFloat(value);
        putNextValueCore(tempInputValueHolder_);
    }

    @Override protected void putNextDoubleCore(double value) {
        tempInputValueHolder_.setDouble(value);
        putNextValueCore(tempInputValueHolder_);
    }

    @Override protected void putNextFromRowCore(RowView row, int columnIndex) {
        // Loads the row's column directly into the input-typed holder, with no intermediate value.
        row.getValueAt(columnIndex, tempInputValueHolder_);
        putNextValueCore(tempInputValueHolder_);
    }

    @Override protected boolean isCurrentResultNullCore() {
        // Each result read asks the subclass for the current result again, so a read between puts
        // sees the running value.
        getCurrentResultValueCore(tempResultValueHolder_);
        return tempResultValueHolder_.isNull();
    }

    @Override protected String getCurrentResultStringCore() {
        getCurrentResultValueCore(tempResultValueHolder_);
        return tempResultValueHolder_.toString();
    }

    @Override protected void getCurrentResultStringCore(Appendable appendable) throws IOException {
        getCurrentResultValueCore(tempResultValueHolder_);
        tempResultValueHolder_.toString(appendable);
    }

    @Override protected short getCurrentResultShortCore() {
        getCurrentResultValueCore(tempResultValueHolder_);
        return tempResultValueHolder_.toShort();
    }

    @Override protected int getCurrentResultIntCore() {
        getCurrentResultValueCore(tempResultValueHolder_);
        return tempResultValueHolder_.toInt();
    }

    @Override protected long getCurrentResultLongCore() {
        getCurrentResultValueCore(tempResultValueHolder_);
        return tempResultValueHolder_.toLong();
    }

    @Override protected float getCurrentResultFloatCore() {
        getCurrentResultValueCore(tempResultValueHolder_);
        return tempResultValueHolder_.toFloat();
    }

    @Override protected double getCurrentResultDoubleCore() {
        getCurrentResultValueCore(tempResultValueHolder_);
        return tempResultValueHolder_.toDouble();
    }

}

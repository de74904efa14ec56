/*
 * Creates aggregate instances from a function name, matched without regard to case, and an input
 * type. The three aggregate kinds are subclasses of AbstractSqlAggregate that fill in its core
 * hooks: take one value, write the current result, clear, and copy state from another instance of
 * the same kind. Each keeps its running state in fields: a count, a long or double sum with a flag
 * for whether anything was added, or a held extreme value. An unknown function, or sum over a type
 * other than the five numeric ones, ends in NoSuchAggregateException.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.data.NoSuchAggregateException;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.ValueView;
import com.eltetix.ncluster.sqlmr.spi.SqlAggregateProvider;
import com.eltetix.ncluster.util.Validate;

import java.util.Comparator;
import java.util.Locale;

/**
 * Provides the aggregates {@code count} (of the non-null values, as bigint),
 * {@code sum} (of smallint, integer and bigint values as bigint; of real and
 * double precision values in their own type), and {@code min} and {@code max}
 * (of any comparable type). Null inputs are skipped; sum, min and max of no
 * values are null.
 */
public final class BasicSqlAggregateProvider implements SqlAggregateProvider {
    //--------------------------------------------------------------------------
    // PUBLIC: INSTALL TEST PROVIDER
    //--------------------------------------------------------------------------

    /**
     * Install this provider as the SQL aggregate provider.
     */
    public static void installTestProvider() {
        TestProviders.setSqlAggregateProvider(new BasicSqlAggregateProvider());
    }

    //--------------------------------------------------------------------------
    // PUBLIC: SQL AGGREGATE PROVIDER INTERFACE METHODS
    //--------------------------------------------------------------------------

    /**
     * @throws NoSuchAggregateException if there is no such aggregate for the type
     */
    @Override
    public Instance newInstance(String function, SqlType type) {
        Validate.nonNull(function);
        Validate.nonNull(type);
        // Locale.ROOT keeps the lower-casing independent of the default locale, so "COUNT" always
        // matches "count".
        String name = function.toLowerCase(Locale.ROOT);
        if (name.equals("count")) {
            return new CountAggregate(type);
        } else if (name.equals("min")) {
            // The second argument is the sign used when comparing: -1 keeps the least value and 1
            // the greatest.
            return new MinMaxAggregate(type, -1);
        } else if (name.equals("max")) {
            return new MinMaxAggregate(type, 1);
        } else if (name.equals("sum")) {
            // Types are compared by reference with the instances from the SqlType factory methods.
            // Integer inputs widen to a bigint sum, and real or double precision keep their type;
            // any other type falls through to the exception.
            if (type == SqlType.smallint() || type == SqlType.integer() || type == SqlType.bigint()) {
                return new SumAggregate(type, SqlType.bigint());
            } else if (type == SqlType.real() || type == SqlType.doublePrecision()) {
                return new SumAggregate(type, type);
            }
        }
        throw new NoSuchAggregateException(
                "No aggregate " + function + " for type " + type.getCanonicalName());
    }

    //--------------------------------------------------------------------------
    // PRIVATE NESTED CLASSES: AGGREGATES
    //--------------------------------------------------------------------------

    private static final class CountAggregate extends AbstractSqlAggregate {
        CountAggregate(SqlType inputType) {
            super(inputType, SqlType.bigint());
        }

        @Override
        protected void putNextValueCore(ValueHolder value) {
            // Nulls are not counted, so a group of only nulls gives 0 rather than null.
            if (!value.isNull()) {
                count_++;
            }
        }

        @Override
        protected void getCurrentResultValueCore(ValueHolder result) {
            result.setLong(count_);
        }

        @Override
        protected void resetResultCore() {
            count_ = 0L;
        }

        @Override
        protected void copyFromAggregateCore(SqlAggregateProvider.Instance other) {
            // Expects another CountAggregate; another kind makes the cast throw
            // ClassCastException.
            count_ = ((CountAggregate) other).count_;
        }

        private long count_ = 0L;
    }

    private static final class SumAggregate extends AbstractSqlAggregate {
        SumAggregate(SqlType inputType, SqlType resultType) {
            super(inputType, resultType);
            // The bigint result type is used only for the integer inputs, so it selects long
            // rather than double accumulation.
            integral_ = resultType == SqlType.bigint();
        }

        @Override
        protected void putNextValueCore(ValueHolder value) {
            if (value.isNull()) {
                return;
            }
            if (integral_) {
                // Long addition wraps silently if the sum passes Long.MAX_VALUE.
                longSum_ += value.toLong();
            } else {
                doubleSum_ += value.toDouble();
            }
            // Separates "no non-null input" from a sum of zero: inputs null, null give null, while
            // 3, -3 give 0.
            hasValue_ = true;
        }

        @Override
        protected void getCurrentResultValueCore(ValueHolder result) {
            if (!hasValue_) {
                result.setNull();
            } else if (integral_) {
                result.setLong(longSum_);
            } else {
                result.setDouble(doubleSum_);
            }
        }

        @Override
        protected void resetResultCore() {
            longSum_ = 0L;
            doubleSum_ = 0.0;
            hasValue_ = false;
        }

        @Override
        protected void copyFromAggregateCore(SqlAggregateProvider.Instance other) {
            SumAggregate that = (SumAggregate) other;
            longSum_ = that.longSum_;
            doubleSum_ = that.doubleSum_;
            hasValue_ = that.hasValue_;
        }

        private final boolean integral_;
        private long longSum_ = 0L;
        private double doubleSum_ = 0.0;
        private boolean hasValue_ = false;
    }

    private static final class MinMaxAggregate extends AbstractSqlAggregate {
        /** @param sign -1 keeps the least value, 1 the greatest */
        MinMaxAggregate(SqlType inputType, int sign) {
            super(inputType, inputType);
            sign_ = sign;
            comparator_ = new BasicValueViewComparator(inputType);
            best_ = new ValueHolder(inputType);
            best_.setNull();
        }

        @Override
        protected void putNextValueCore(ValueHolder value) {
            if (value.isNull()) {
                return;
            }
            // The first non-null value is always taken; after that, a value replaces best_ only
            // when sign_ times the comparison is positive. For min over 5, 3, 3: 5 is kept, then 3
            // replaces it (-1 x -1 = 1), and the second 3 compares equal so the first one stays.
            if (best_.isNull() || sign_ * comparator_.compare(value, best_) > 0) {
                // best_ is final, so each new extreme is written into it with copyFrom rather than
                // by keeping the input holder.
                best_.copyFrom(value);
            }
        }

        @Override
        protected void getCurrentResultValueCore(ValueHolder result) {
            result.copyFrom(best_);
        }

        @Override
        protected void resetResultCore() {
            // The held value returns to null, which is also what the result reads as when no
            // non-null value follows.
            best_.setNull();
        }

        @Override
        protected void copyFromAggregateCore(SqlAggregateProvider.Instance other) {
            best_.copyFrom(((MinMaxAggregate) other).best_);
        }

        private final int sign_;
        private final Comparator<ValueView> comparator_;
        private final ValueHolder best_;
    }
}

/*
 * Keeps the largest non-NULL value of the first input column as a single-column row, whose type is
 * also the partial-row and output type. Rows and partial rows go through the same comparison, so
 * partial maxima merge into the overall maximum; reset starts a new empty holder.
 */
import com.eltetix.ncluster.aggregator.DecomposableAggregatorFunction;
import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowHolder;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;

import java.util.List;

/** Decomposable aggregator: the maximum of the first column; the partial row is the maximum so far. */
public class Max implements DecomposableAggregatorFunction {
    private final List<SqlType> types_;
    private RowHolder max_;

    public Max(DecomposableAggregatorRuntimeContract contract) {
        SqlType type = contract.getInputInfo().getColumnType(0);
        types_ = List.of(type);
        contract.setPartialRowSchema(types_);
        contract.setOutputInfo(new OutputInfo(List.of(new ColumnDefinition("max", type))));
        contract.complete();
        reset();
    }

    public void reset() {
        max_ = new RowHolder(types_);
    }

    public void aggregateRow(RowView row) {
        // Values compare as longs. NULL inputs are skipped, and an empty holder is replaced by the
        // first non-NULL value, so rows 3, NULL, 7, 5 leave 7.
        if (!row.isNullAt(0) && (max_.isNullAt(0) || row.getLongAt(0) > max_.getLongAt(0))) {
            max_.copyFromRow(row);
        }
    }

    public RowView getPartialRow() {
        // A copy, so later updates to max_ leave the returned row unchanged.
        RowHolder partial = new RowHolder(types_);
        partial.copyFromRow(max_);
        return partial;
    }

    public void aggregatePartialRow(RowView partialRow) {
        aggregateRow(partialRow);
    }

    public ValueHolder getFinalValue() {
        ValueHolder value = new ValueHolder(types_.get(0));
        max_.getValueAt(0, value);
        return value;
    }
}

/*
 * Collects every first-column integer of a group and returns their lower median, sorting only when
 * the final value is asked for; reset empties the list for the next group.
 */
import com.eltetix.ncluster.aggregator.NonDecomposableAggregatorFunction;
import com.eltetix.ncluster.aggregator.NonDecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Non-decomposable aggregator: the (lower) median of the first column. */
public class Median implements NonDecomposableAggregatorFunction {
    private final List<Integer> values_ = new ArrayList<Integer>();

    public Median(NonDecomposableAggregatorRuntimeContract contract) {
        contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("median integer")));
        contract.complete();
    }

    public void reset() {
        values_.clear();
    }

    public void aggregateRow(RowView row) {
        values_.add(row.getIntAt(0));
    }

    public ValueHolder getFinalValue() {
        Collections.sort(values_);
        ValueHolder value = new ValueHolder(SqlType.integer());
        // The index picks the lower middle: 4 values give index 1 and 5 values give index 2. With
        // no values the index is 0 and get throws IndexOutOfBoundsException.
        value.setInt(values_.get((values_.size() - 1) / 2));
        return value;
    }
}

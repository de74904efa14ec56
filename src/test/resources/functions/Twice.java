/*
 * Returns an integer twice the first column's value for each row.
 */
import com.eltetix.ncluster.scalar.ScalarFunction;
import com.eltetix.ncluster.scalar.ScalarRuntimeContract;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;

/** Scalar function: twice the first column; NULL stays NULL. */
public class Twice implements ScalarFunction {
    public Twice(ScalarRuntimeContract contract) {
        contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("twice integer")));
        contract.complete();
    }

    public ValueHolder computeValue(RowView row) {
        ValueHolder value = new ValueHolder(SqlType.integer());
        // A NULL input skips setInt, so the fresh holder is returned as it was built.
        if (!row.isNullAt(0)) {
            // Plain int arithmetic: 21 gives 42, and values beyond half the int range wrap.
            value.setInt(2 * row.getIntAt(0));
        }
        return value;
    }
}

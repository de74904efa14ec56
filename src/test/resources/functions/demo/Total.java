/*
 * Sums the second column per partition in three steps. Each input row becomes a one-integer
 * intermediate row, combining sums batches of intermediate rows into one, and the final step sums
 * the rest and adds the partition values. Since addition regroups freely, the result does not
 * depend on how rows are batched.
 */
package demo;

import com.eltetix.ncluster.sqlmr.CombiningPartitionFunction;
import com.eltetix.ncluster.sqlmr.CombiningPartitionFunctionInfo;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowBuilder;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.RowView;
import com.eltetix.ncluster.sqlmr.data.SqlType;

import java.util.List;

/** Sums n per partition; NULL counts as 0. */
public class Total implements CombiningPartitionFunction {
    public Total(RuntimeContract contract) {
        contract.setCombiningPartitionFunctionInfo(new CombiningPartitionFunctionInfo(List.of(SqlType.integer())));
        contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("grp varchar", "total integer")));
        contract.complete();
    }

    public void prepareInputRowForCombining(PartitionDefinition partition, RowView input, RowBuilder intermediate) {
        // NULL becomes 0, so values 3, NULL and 4 enter as 3, 0 and 4 and total 7.
        intermediate.addInt(input.isNullAt(1) ? 0 : input.getIntAt(1));
    }

    public void combineSomeIntermediateRows(PartitionDefinition partition, RowIterator rows, RowEmitter output) {
        // No partition columns here, as this row must fit the one-column intermediate schema.
        output.addInt(sum(rows));
        output.emitRow();
    }

    public void operateOnFinalPartition(PartitionDefinition partition, RowIterator rows, RowEmitter output) {
        output.addFromRow(partition);
        output.addInt(sum(rows));
        output.emitRow();
    }

    private static int sum(RowIterator rows) {
        int sum = 0;
        while (rows.advanceToNextRow()) {
            sum += rows.getIntAt(0);
        }
        return sum;
    }
}

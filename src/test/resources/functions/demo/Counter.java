/*
 * Counts, per partition, the rows whose second column is not NULL, emitting the partition values
 * and the count. The combining stage copies rows through unchanged, so operateOnPartition sees the
 * original row layout either way.
 */
package demo;

import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.SimpleCombiningPartitionFunction;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

/** Counts the non-NULL values of n per partition. */
public class Counter implements SimpleCombiningPartitionFunction {
    public Counter(RuntimeContract contract) {
        contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("grp varchar", "count integer")));
        contract.complete();
    }

    public void combineSomeInput(PartitionDefinition partition, RowIterator input, RowEmitter output) {
        while (input.advanceToNextRow()) {
            // No pre-aggregation here: each row is passed on as is.
            output.addFromRow(input);
            output.emitRow();
        }
    }

    public void operateOnPartition(PartitionDefinition partition, RowIterator input, RowEmitter output) {
        int count = 0;
        while (input.advanceToNextRow()) {
            // Rows with n of 4, NULL and 7 give a count of 2.
            count += input.isNullAt(1) ? 0 : 1;
        }
        output.addFromRow(partition);
        output.addInt(count);
        output.emitRow();
    }
}

/*
 * Counts the rows of each partition and sums their amounts, writing one result row per partition.
 * The constructor declares three output columns, and operateOnPartition adds the values in that
 * same order.
 */
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.PartitionFunction;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.SqlType;

import java.util.Arrays;

/** Example SQL-MR partition function: the number of sales and their total amount for each region. */
public class RegionTotal implements PartitionFunction {
    public RegionTotal(RuntimeContract contract) {
        // The column order declared here, string, int then long, must match the add calls in
        // operateOnPartition.
        contract.setOutputInfo(new OutputInfo(Arrays.asList(
                new ColumnDefinition("region", SqlType.getType("varchar")),
                new ColumnDefinition("sales", SqlType.getType("integer")),
                new ColumnDefinition("total", SqlType.getType("bigint")))));
        contract.complete();
    }

    public void operateOnPartition(PartitionDefinition partition, RowIterator input, RowEmitter output) {
        int sales = 0;
        long total = 0;
        while (input.advanceToNextRow()) {
            sales++;
            // Amounts are summed into a long, so two rows of 2,000,000,000 give 4,000,000,000
            // without int overflow.
            total += input.getIntAt(1);
        }
        // If no rows were read, the row still carries sales 0 and total 0.
        output.addString(partition.getStringAt(0));
        output.addInt(sales);
        output.addLong(total);
        output.emitRow();
    }
}

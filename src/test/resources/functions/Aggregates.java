/*
 * Computes, per partition, one SQL aggregate for each name in the aggregates argument over the
 * input's second column, and emits one row per partition. The constructor builds one SqlAggregate
 * per name and an output schema of the first input column followed by one result column per
 * aggregate. operateOnPartition feeds every row to every aggregate, then reads and resets each
 * one.
 */
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.PartitionFunction;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.SqlAggregate;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;

import java.util.ArrayList;
import java.util.List;

/** Per partition, the SQL aggregates named by the AGGREGATES clause over the second column. */
public class Aggregates implements PartitionFunction {
    /**
     * Shared by every partition this instance handles, in argument order, which is also the order
     * of the result columns.
     */
    private final List<SqlAggregate> aggregates_ = new ArrayList<SqlAggregate>();

    public Aggregates(RuntimeContract contract) {
        List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
        columns.add(contract.getInputInfo().getColumns().get(0));
        for (String name : contract.useArgumentClause("aggregates").getValues()) {
            SqlAggregate aggregate = new SqlAggregate(name, contract.getInputInfo().getColumnType(1));
            aggregates_.add(aggregate);
            columns.add(new ColumnDefinition(name, aggregate.getResultType()));
        }
        contract.setOutputInfo(new OutputInfo(columns));
        contract.complete();
    }

    public void operateOnPartition(PartitionDefinition partition, RowIterator input, RowEmitter output) {
        while (input.advanceToNextRow()) {
            for (SqlAggregate aggregate : aggregates_) {
                aggregate.putNextFromRow(input, 1);
            }
        }
        output.addFromRow(partition);
        for (SqlAggregate aggregate : aggregates_) {
            ValueHolder result = new ValueHolder(aggregate.getResultType());
            aggregate.getCurrentResultValue(result);
            output.addValue(result);
            // Without this reset, the next partition's result would also count this partition's
            // rows.
            aggregate.resetResult();
        }
        output.emitRow();
    }
}

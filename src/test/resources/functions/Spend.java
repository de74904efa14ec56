/*
 * For each partition keyed by customer, finds the customer's name in the names input and sums
 * column 1 of the orders input, emitting one name and amount row. The amounts also accumulate in
 * total_, which drainOutputRows emits as a last row named total.
 */
import com.eltetix.ncluster.sqlmr.Drainable;
import com.eltetix.ncluster.sqlmr.MultipleInputFunction;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.MultipleInputs;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

/** Sums the orders of each customer, named from the dimension input; drains the grand total. */
public class Spend implements MultipleInputFunction, Drainable {
    private int total_;

    public Spend(RuntimeContract contract) {
        contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("name varchar", "amount integer")));
        contract.complete();
    }

    public void operateOnMultipleInputs(MultipleInputs inputs, RowEmitter output) {
        String customer = inputs.getPartitionDefinition().getStringAt(0);
        String name = "?";
        RowIterator names = inputs.getRowIterator("names");
        while (names.advanceToNextRow()) {
            // Every names row is scanned; the last match wins, and with none the name stays ?.
            if (names.getStringAt(0).equals(customer)) {
                name = names.getStringAt(1);
            }
        }
        int amount = 0;
        RowIterator orders = inputs.getRowIterator("orders");
        while (orders.advanceToNextRow()) {
            amount += orders.getIntAt(1);
        }
        // Runs across all partitions this instance handles; int sums wrap on overflow.
        total_ += amount;
        output.addString(name);
        output.addInt(amount);
        output.emitRow();
    }

    public void drainOutputRows(RowEmitter output) {
        output.addString("total");
        output.addInt(total_);
        output.emitRow();
    }
}

/*
 * Passes every input row through unchanged, declaring the input's own columns as the output schema
 * so each copied row fits it.
 */
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.RowFunction;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

public class Echo implements RowFunction {
    public Echo(RuntimeContract contract) {
        contract.setOutputInfo(new OutputInfo(contract.getInputInfo().getColumns()));
        contract.complete();
    }

    public void operateOnSomeRows(RowIterator input, RowEmitter output) {
        while (input.advanceToNextRow()) {
            // One emitted row per input row, copied in column order.
            output.addFromRow(input);
            output.emitRow();
        }
    }
}

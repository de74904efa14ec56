/*
 * Builds, per partition, one string of the third-column values in input order, joined by the
 * separator argument and preceded by a prefix read once from the installed file prefix.txt.
 */
package demo;

import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.PartitionFunction;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.InstalledFile;
import com.eltetix.ncluster.sqlmr.data.PartitionDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Joins the names of each partition, in order, after a prefix read from an installed file. */
public class Joiner implements PartitionFunction {
    private final String separator_;
    private final String prefix_;

    public Joiner(RuntimeContract contract) throws IOException {
        separator_ = contract.useArgumentClause("separator").getSingleValue();
        // Decoded with the platform default charset, then trimmed of surrounding whitespace; a
        // read failure propagates as IOException from the constructor.
        prefix_ = new String(InstalledFile.getFile("prefix.txt").getStream().readAllBytes()).trim();
        contract.setOutputInfo(new OutputInfo(ColumnDefinition.fromStrings("grp varchar", "names varchar")));
        contract.complete();
    }

    public void operateOnPartition(PartitionDefinition partition, RowIterator input, RowEmitter output) {
        List<String> names = new ArrayList<>();
        while (input.advanceToNextRow()) {
            names.add(input.getStringAt(2));
        }
        output.addString(partition.getStringAt(0));
        // With prefix to:, a comma as separator and names a and b, this gives to:a,b; an empty
        // partition gives just the prefix.
        output.addString(prefix_ + String.join(separator_, names));
        output.emitRow();
    }
}

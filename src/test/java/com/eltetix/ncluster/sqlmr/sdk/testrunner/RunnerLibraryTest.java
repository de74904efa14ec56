package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import static org.junit.Assert.assertEquals;

import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.OutputInfo;
import com.eltetix.ncluster.sqlmr.RowFunction;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowEmitter;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunnerLibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setProviders() {
        // Each test installs the providers into its own temporary folder.
        TestProviders.setTestRunnerProviders(tmp.getRoot());
    }

    /** Adds the value of the OFFSET clause to each number. */
    public static final class AddOffset implements RowFunction {
        /**
         * The offset is parsed once when the function is constructed and then reused for every
         * row.
         */
        private final int offset_;

        public AddOffset(RuntimeContract contract) {
            // The test supplies the clause as OFFSET and expects this lookup of offset to find it.
            // A value that is not an integer makes parseInt throw here.
            offset_ = Integer.parseInt(contract.useArgumentClause("offset").getSingleValue());
            // The output columns are the input columns, and the contract is completed before any
            // rows are processed.
            contract.setOutputInfo(new OutputInfo(contract.getInputInfo().getColumns()));
            contract.complete();
        }

        public void operateOnSomeRows(RowIterator input, RowEmitter output) {
            while (input.advanceToNextRow()) {
                // Only column 0 is read, and each input row emits exactly one row.
                output.addInt(input.getIntAt(0) + offset_);
                output.emitRow();
            }
        }
    }

    @Test
    public void functionRunnerOverListRows() throws Exception {
        List<ColumnDefinition> columns = Arrays.asList(new ColumnDefinition("n", SqlType.integer()));
        ListRowIterator input = new ListRowIterator(SqlType.integer());
        input.addRow("1");
        input.addRow("5");
        FunctionRunnerConfig.Builder b = new FunctionRunnerConfig.Builder(AddOffset.class);
        b.setInputColumns(columns);
        b.setInputProvider(new BasicInputProvider(input, columns));
        b.setOutputProvider(new ListRowEmitterProvider());
        b.setArgumentClauses(Arrays.asList(new ArgumentClause("OFFSET", "10")));
        // With an offset of 10, the input rows 1 and 5 come out as 11 and 15.
        FunctionRunnerResult result = new FunctionRunner(tmp.getRoot(), null).runTest(b.toConfig());

        assertEquals(FunctionRunnerResult.Status.Success, result.getStatus());
        RowIterator output = result.getOutputIterator();
        StringBuilder rows = new StringBuilder();
        while (output.advanceToNextRow()) {
            rows.append(output.getIntAt(0)).append(' ');
        }
        assertEquals("11 15 ", rows.toString());
    }

    @Test
    public void configurationSurvivesJson() {
        TestRunnerConfiguration config = new TestRunnerConfiguration("f",
                TestRunnerConfiguration.Input.newDataFileInput(new TestRunnerConfiguration.DataFile("in.txt",
                        TestRunnerConfiguration.FileFormat.Text, Arrays.asList(ColumnDefinition.fromString("n integer"))),
                        Arrays.asList("n"), null),
                new TestRunnerConfiguration.Output(null, "contract.json"),
                Arrays.asList(new ArgumentClause("LIMIT", "3")), null, null);
        String json = config.toJson();
        // Re-serializing the parsed JSON must produce the same text, so every field set above
        // survives fromJson.
        assertEquals(json, TestRunnerConfiguration.fromJson(json).toJson());
    }

    @Test
    public void textInputLongerThanTheReaderBuffer() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 5000; i++) {
            // Each line is a number, a tab, and x, backslash, t, y, which is an escaped tab in
            // Text format. 5000 such lines exceed the reader's buffer.
            text.append(i).append("\tx\\ty\n");
        }
        BufferedReader csv = new BufferedReader(new TextToCsvReader(new StringReader(text.toString()),
                FileRowFormat.Text, FileRowFormat.CSV));
        int lines = 0;
        String line;
        String last = null;
        while ((line = csv.readLine()) != null) {
            lines++;
            last = line;
        }
        assertEquals(5000, lines);
        // The escaped tab becomes a real tab inside the last quoted CSV value.
        assertEquals("\"4999\",\"x\ty\"", last);
    }

    @Test
    public void textInputWithoutFinalNewlineReadInSmallChunks() throws Exception {
        TextToCsvReader csv = new TextToCsvReader(new StringReader("ab\tcd"), FileRowFormat.Text, FileRowFormat.CSV);
        StringBuilder read = new StringBuilder();
        // A 4-character buffer forces rows to be handed out across several read calls. The input
        // has no final newline, and the converted text has none either.
        char[] chunk = new char[4];
        for (int n; (n = csv.read(chunk, 0, chunk.length)) != -1; ) {
            read.append(chunk, 0, n);
        }
        assertEquals("\"ab\",\"cd\"", read.toString());
    }
}

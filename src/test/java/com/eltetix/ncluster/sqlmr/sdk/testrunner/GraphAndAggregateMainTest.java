/*
 * Drives the test runner's Main end to end for scalar, aggregator, SqlAggregate and graph
 * functions. Each test compiles function sources into the temporary folder with FunctionFiles,
 * writes input CSV and a JSON configuration, and runs Main on the class file or packed jar. It
 * then checks the printed text and the out.csv and contract.json that every configuration names,
 * through output(), in the folder root. The last test skips Main and calls the installed test
 * providers directly while building a graph contract.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltetix.ncluster.graph.GraphAggregatorType;
import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Scalar, aggregator and graph functions run from Main. */
public class GraphAndAggregateMainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the tail of a configuration. It begins with a comma and ends with two closing
     * braces, so a caller appends it right after its Input or Inputs value and it closes both the
     * Output object and the whole configuration.
     */
    private String output() {
        return ",\"Output\":{\"DataFile\":{\"Filename\":\"" + tmp.getRoot() + "/out.csv\"},"
                + "\"ContractFile\":\"" + tmp.getRoot() + "/contract.json\"}}";
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    /** Runs an aggregator over amounts partitioned by region: east 5,9,1 and west 7,3,4. */
    private String runPerRegion(String function) throws IOException {
        // The compile folder also receives the input and configuration, while output() points
        // out.csv and contract.json at the temporary root.
        File dir = FunctionFiles.compile(tmp.getRoot(), function);
        // Rows alternate regions, so grouping depends on the region partitioning column. East
        // holds 5, 9 and 1 (median 5, max 9) and west holds 7, 3 and 4 (median 4, max 7), which is
        // what the callers expect, east first.
        FunctionFiles.write(new File(dir, "in.csv"), "5,east\n7,west\n9,east\n3,west\n1,east\n4,west\n");
        File config = FunctionFiles.write(new File(dir, "c.json"), "{\"FunctionName\":\"" + function + "\","
                + "\"Input\":{\"PartitioningColumns\":[\"region\"],\"DataFile\":{\"Filename\":\"" + dir
                + "/in.csv\",\"Schema\":[\"amount integer\",\"region varchar\"]}}" + output());
        // Main receives the configuration and the class file named after the function; the callers
        // assert on the returned text.
        return FunctionFiles.runMain(config, new File(dir, function + ".class"));
    }

    @Test
    public void scalarFunctionGivesOneValuePerRowNullsIncluded() throws Exception {
        File dir = FunctionFiles.compile(tmp.getRoot(), "Twice");
        // The empty middle line is a NULL integer. The expected output 2, \N, 6 shows that the
        // function still yields one row for it.
        FunctionFiles.write(new File(dir, "in.csv"), "1\n\n3\n");
        File config = FunctionFiles.write(new File(dir, "twice.json"), "{\"FunctionName\":\"twice\","
                + "\"Input\":{\"DataFile\":{\"Filename\":\"" + dir + "/in.csv\",\"Schema\":[\"n integer\"]}}" + output());
        String printed = FunctionFiles.runMain(config, new File(dir, "Twice.class"));
        assertTrue(printed, printed.contains("Output:\n2\n\\N\n6\n"));
        // The contract declares the function's result column, named after the function.
        assertTrue(read("contract.json"), read("contract.json").contains("\"twice integer\""));
    }

    @Test
    public void nonDecomposableAggregatorGivesOneValuePerPartition() throws Exception {
        String printed = runPerRegion("Median");
        assertTrue(printed, printed.contains("Output:\n5\n4\n"));
        // Unlike the tab-separated printed rows, the data file quotes every value.
        assertEquals("\"5\"\n\"4\"\n", read("out.csv"));
    }

    @Test
    public void decomposableAggregatorGivesOneValuePerPartition() throws Exception {
        String printed = runPerRegion("Max");
        assertTrue(printed, printed.contains("Output:\n9\n7\n"));
        assertTrue(read("contract.json"), read("contract.json").contains("\"max integer\""));
    }

    /** SqlAggregate inside a partition function: NULLs are skipped, an unknown aggregate is refused. */
    @Test
    public void sqlAggregatesPerPartition() throws Exception {
        File dir = FunctionFiles.compile(tmp.getRoot(), "Aggregates");
        FunctionFiles.write(new File(dir, "in.csv"), "a,3\nb,\na,\na,1\nb,\na,4\n");
        // Each run pairs an AGGREGATES clause with the text it must print. In group a the non-NULL
        // values 3, 1 and 4 give count 3, sum 8, min 1 and max 4. Group b holds only NULLs, so
        // count is 0 and the other aggregates print \N.
        String[][] runs = { { "[\"count\",\"sum\",\"min\",\"max\"]", "Output:\na\t3\t8\t1\t4\nb\t0\t\\N\t\\N\t\\N\n" },
            { "[\"median\"]", "NoSuchAggregateException: No aggregate median for type integer" } };
        for (String[] run : runs) {
            // Every run writes its configuration to the same c.json.
            File config = FunctionFiles.write(new File(dir, "c.json"), "{\"FunctionName\":\"aggregates\","
                    + "\"ArgumentClauses\":{\"AGGREGATES\":" + run[0] + "},\"Input\":{\"PartitioningColumns\":[\"grp\"],"
                    + "\"DataFile\":{\"Filename\":\"" + dir + "/in.csv\",\"Schema\":[\"grp varchar\",\"n integer\"]}}" + output());
            String printed = FunctionFiles.runMain(config, new File(dir, "Aggregates.class"));
            // The median run's refusal is checked through the exception message appearing in
            // Main's returned text.
            assertTrue(printed, printed.contains(run[1]));
        }
    }

    /**
     * Hops from vertex 1 over 1-2, 1-3, 2-4, 3-5, 4-6; vertices 4 and 5 are two hops away and halt
     * the graph, so 6 is never reached (it stays deactivated, whose final rows come first). The
     * aggregator Max ships in the jar beside the function.
     */
    @Test
    public void graphFunctionWithAggregatorFromItsJar() throws Exception {
        // Hops and Max are compiled into their own folder so that the jar holds just those
        // classes.
        File classes = FunctionFiles.compile(tmp.newFolder("classes"), "Hops", "Max");
        File jar = FunctionFiles.pack(new File(tmp.getRoot(), "hops.jar"), classes);
        File dir = tmp.getRoot();
        FunctionFiles.write(new File(dir, "vertices.csv"), "1,a\n2,b\n3,c\n4,d\n5,e\n6,f\n");
        // The schema names these columns dst then src, so 2,1 is an edge from 1 to 2, and the
        // edges are partitioned by src.
        FunctionFiles.write(new File(dir, "edges.csv"), "2,1\n3,1\n4,2\n5,3\n6,4\n");
        File config = FunctionFiles.write(new File(dir, "hops.json"), "{\"FunctionName\":\"hops\",\"Inputs\":["
                + "{\"InputName\":\"vertices\",\"InputKind\":\"PartitionByKey\",\"PartitioningColumns\":[\"id\"],"
                + "\"DataFile\":{\"Filename\":\"" + dir + "/vertices.csv\",\"Schema\":[\"id integer\",\"name varchar\"]}},"
                + "{\"InputName\":\"edges\",\"InputKind\":\"PartitionByKey\",\"PartitioningColumns\":[\"src\"],"
                + "\"DataFile\":{\"Filename\":\"" + dir + "/edges.csv\",\"Schema\":[\"dst integer\",\"src integer\"]}}]"
                + output());
        String printed = FunctionFiles.runMain(config, jar);
        // The third column is 0 for vertex 1, 1 for vertices 2 and 3, 2 for vertices 4 and 5, and
        // -1 for the unreached 6. The last column is 2 on every row, matching the maxhops column
        // the contract declares.
        assertTrue(printed, printed.contains("Output:\n6\tf\t-1\t2\n1\ta\t0\t2\n2\tb\t1\t2\n3\tc\t1\t2\n4\td\t2\t2\n5\te\t2\t2\n"));
        assertTrue(read("contract.json"), read("contract.json").contains("\"maxhops integer\""));
    }

    /** The providers installed for test runners load an aggregator from a function file given by its path. */
    @Test
    public void testProvidersLoadAggregatorFromFunctionFile() throws Exception {
        File max = new File(FunctionFiles.compile(tmp.getRoot(), "Max"), "Max.class");
        // The providers are pointed at the temporary root, where Max.class was compiled, before
        // the contract is built.
        TestProviders.setTestRunnerProviders(tmp.getRoot());
        GraphRuntimeContract contract = GraphRuntimeContract.newIncompleteContract(FunctionKind.GraphFunction,
                List.of(), List.of(), null, null);
        // There is no assertion: the test passes if addAggregator returns without throwing after
        // loading Max from the file path.
        contract.addAggregator("m", "Max", List.of(), new InputInfo.Builder(ColumnDefinition.fromStrings("n integer")).toInfo(),
                GraphAggregatorType.PERSISTENT, max.getPath());
    }
}

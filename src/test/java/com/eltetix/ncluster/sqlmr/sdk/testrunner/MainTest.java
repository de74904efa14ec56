/*
 * Runs Main on row, partition and multiple-input functions that FunctionFiles compiles or packs in
 * the temporary folder. The tests cover CSV and Text input, ordering, argument clauses, installed
 * files, nested zip and jar packaging, and refused configurations. Most configurations go through
 * config(), which turns single quotes into JSON double quotes, so the folder path itself must not
 * contain a single quote. Every test checks the text Main returns, and some also read out.csv or
 * contract.json.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltetix.ncluster.sqlmr.util.internal.FunctionFile;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rowFunctionFromClassFile() throws Exception {
        File dir = tmp.getRoot();
        FunctionFiles.compile(dir, "Echo");
        // The second row has an empty name and the third a quoted name containing a comma. The
        // expected output prints the empty name as \N and keeps c,d as one value.
        FunctionFiles.write(new File(dir, "in.csv"), "1,a\n2,\n3,\"c,d\"\n");
        File config = FunctionFiles.write(new File(dir, "echo.json"), "{\"FunctionName\":\"echo\","
                + "\"Input\":{\"DataFile\":{\"Filename\":\"" + dir + "/in.csv\",\"Schema\":[\"id integer\",\"name varchar\"]}},"
                + "\"Output\":{\"DataFile\":{\"Filename\":\"" + dir + "/out.csv\"},\"ContractFile\":\"" + dir + "/contract.json\"}}");
        String printed = FunctionFiles.runMain(config, new File(dir, "Echo.class"));
        assertTrue(printed, printed.contains("Output:\n1\ta\n2\t\\N\n3\tc,d\n"));
        // In out.csv the NULL name is an empty unquoted field, while every other value is quoted.
        assertEquals("\"1\",\"a\"\n\"2\",\n\"3\",\"c,d\"\n", new String(Files.readAllBytes(new File(dir, "out.csv").toPath())));
        assertTrue(new String(Files.readAllBytes(new File(dir, "contract.json").toPath())).contains("\"id integer\""));
    }

    @Test
    public void configurationWithoutOutputPrintsTheRows() throws Exception {
        File dir = tmp.getRoot();
        FunctionFiles.compile(dir, "Echo");
        FunctionFiles.write(new File(dir, "in.csv"), "1,a\n2,b\n");
        // Without an Output section the rows and the contract go only to the printed text.
        File config = config("echo.json", "{'FunctionName':'echo','TemporaryDirectory':'" + dir + "',"
                + "'Input':{'DataFile':{'Filename':'" + dir + "/in.csv','Schema':['id integer','name varchar']}}}");
        String printed = FunctionFiles.runMain(config, new File(dir, "Echo.class"));
        // The printed contract spells the varchar column's type as character varying.
        assertTrue(printed, printed.contains("\"name character varying\"") && printed.contains("Output:\n1\ta\n2\tb\n"));
    }

    @Test
    public void orderingColumnsWithoutPartitioningSortTheOnePartition() throws Exception {
        File dir = tmp.getRoot();
        FunctionFiles.compile(dir, "Echo");
        // The input is unsorted. OrderingColumns without PartitioningColumns sorts the whole input
        // as one partition, giving 1, 2, 3.
        FunctionFiles.write(new File(dir, "in.csv"), "3,c\n1,a\n2,b\n");
        File config = config("echo.json", "{'FunctionName':'echo','Input':{'OrderingColumns':['id'],"
                + "'DataFile':{'Filename':'" + dir + "/in.csv','Schema':['id integer','name varchar']}},"
                + "'Output':{'DataFile':{'Filename':'" + dir + "/out.csv'}}}");
        String printed = FunctionFiles.runMain(config, new File(dir, "Echo.class"));
        assertTrue(printed, printed.contains("Output:\n1\ta\n2\tb\n3\tc\n"));
    }

    @Test
    public void textInputKeepsEscapedBackslash() throws Exception {
        File dir = tmp.getRoot();
        FunctionFiles.compile(dir, "Echo");
        // Each doubled backslash in the Java literal is two backslash characters in the file. In
        // Text format they decode to the single backslash expected in the output.
        FunctionFiles.write(new File(dir, "in.txt"), "1\tback\\\\slash\n2\tC:\\\\New\n");
        File config = config("echo.json", "{'FunctionName':'echo','Input':{'DataFile':{'Filename':'" + dir + "/in.txt',"
                + "'Format':'Text','Schema':['id integer','name varchar']}},'Output':{'DataFile':{'Filename':'" + dir + "/out.csv'}}}");
        String printed = FunctionFiles.runMain(config, new File(dir, "Echo.class"));
        assertTrue(printed, printed.contains("Output:\n1\tback\\slash\n2\tC:\\New\n"));
    }

    @Test
    public void partitionFunctionFromZipReadsArgumentClauseAndInstalledFile() throws Exception {
        File dir = tmp.getRoot();
        File zipped = tmp.newFolder("zipped");
        // The class is put in a jar, and that jar is zipped, so Main must open the zip and then
        // the jar inside it.
        FunctionFiles.pack(new File(zipped, "joiner.jar"), FunctionFiles.compile(tmp.newFolder("classes"), "demo/Joiner"));
        File zip = FunctionFiles.pack(new File(dir, "joiner.zip"), zipped);
        new File(dir, "installed/public").mkdirs();
        // The expected rows begin with this file's text, names=, which shows the function read it
        // from InstalledFileDirectory.
        FunctionFiles.write(new File(dir, "installed/public/prefix.txt"), "names=\n");
        // Ordering by n gives p, q, r for group a and x, y for group b. These are joined with the
        // SEPARATOR clause's semicolon.
        FunctionFiles.write(new File(dir, "in.csv"), "b,2,y\na,3,r\nb,1,x\na,1,p\na,2,q\n");
        File config = config("joiner.json", "{'FunctionName':'joiner','ArgumentClauses':{'SEPARATOR':[';']},"
                + "'InstalledFileDirectory':'" + dir + "/installed','TemporaryDirectory':'" + dir + "',"
                + "'Input':{'PartitioningColumns':['grp'],'OrderingColumns':['n'],"
                + "'DataFile':{'Filename':'" + dir + "/in.csv','Schema':['grp varchar','n integer','name varchar']}},"
                + "'Output':{'DataFile':{'Filename':'" + dir + "/out.csv'},'ContractFile':'" + dir + "/contract.json'}}");
        String printed = FunctionFiles.runMain(config, zip);
        assertTrue(printed, printed.contains("Output:\na\tnames=p;q;r\nb\tnames=x;y\n"));
        assertTrue(new String(Files.readAllBytes(new File(dir, "contract.json").toPath())).contains("\"names character varying\""));
        File unzipDir = tmp.newFolder("unzip");
        // Opening and closing the zip through FunctionFile into a fresh folder must leave that
        // folder empty.
        FunctionFile.forFile(zip, unzipDir).close();
        assertEquals(0, unzipDir.list().length);
    }

    @Test
    public void combiningPartitionFunctionsFromJarsOverTextInput() throws Exception {
        File dir = tmp.getRoot();
        // Both classes are compiled once, and each loop run packs the same classes into a jar
        // named after the function.
        File classes = FunctionFiles.compile(tmp.newFolder("classes"), "demo/Total", "demo/Counter");
        // Group a has 1 and 2, giving total 3 over 2 rows. Group b has NULL and 5, giving total 5,
        // and it is expected to count 1, so the NULL row is not counted.
        FunctionFiles.write(new File(dir, "in.txt"), "a\t1\nb\t\\N\na\t2\nb\t5\n");
        // Each entry holds the function name, its expected contract column and its expected rows.
        String[][] expected = { { "total", "total integer", "a\t3\nb\t5\n" }, { "counter", "count integer", "a\t2\nb\t1\n" } };
        for (String[] function : expected) {
            File config = config(function[0] + ".json", "{'FunctionName':'" + function[0] + "','Input':{'PartitioningColumns':['grp'],"
                    + "'DataFile':{'Filename':'" + dir + "/in.txt','Format':'Text','Schema':['grp varchar','n integer']}},"
                    + "'Output':{'DataFile':{'Filename':'" + dir + "/out.csv'}}}");
            String printed = FunctionFiles.runMain(config, FunctionFiles.pack(new File(dir, function[0] + ".jar"), classes));
            assertTrue(printed, printed.contains("\"" + function[1] + "\"") && printed.contains("Output:\n" + function[2]));
        }
    }

    @Test
    public void multipleInputFunctionWithDimensionIsDrained() throws Exception {
        File dir = tmp.getRoot();
        FunctionFiles.compile(dir, "Spend");
        // Orders are partitioned by customer: c1 totals 3 and c2 totals 5 + 4 = 9. The names
        // dimension input maps c1 and c2 to Ann and Bob.
        FunctionFiles.write(new File(dir, "orders.csv"), "c2,5\nc1,3\nc2,4\n");
        FunctionFiles.write(new File(dir, "names.csv"), "c1,Ann\nc2,Bob\n");
        File config = config("spend.json", "{'FunctionName':'spend','Inputs':["
                + "{'InputName':'orders','PartitioningColumns':['cust'],"
                + "'DataFile':{'Filename':'" + dir + "/orders.csv','Schema':['cust varchar','amount integer']}},"
                + "{'InputName':'names','InputKind':'Dimension',"
                + "'DataFile':{'Filename':'" + dir + "/names.csv','Schema':['cust varchar','name varchar']}}],"
                + "'Output':{'DataFile':{'Filename':'" + dir + "/out.csv'}}}");
        String printed = FunctionFiles.runMain(config, new File(dir, "Spend.class"));
        // A final total row of 12 follows the per-customer rows.
        assertTrue(printed, printed.contains("Output:\nAnn\t3\nBob\t9\ntotal\t12\n"));
    }

    @Test
    public void configurationMistakesAreRefused() throws Exception {
        File dir = tmp.getRoot();
        // Nothing is compiled in this test, and the file name is relative; both expected messages
        // concern only the configuration.
        String input = "{'DataFile':{'Filename':'in.csv','Schema':['id integer']}}";
        String noName = FunctionFiles.runMain(config("a.json", "{'Input':" + input + "}"), new File(dir, "echo.class"));
        assertTrue(noName, noName.contains("Invalid test runner configuration: test config must include a FunctionName field"));
        String both = FunctionFiles.runMain(config("b.json", "{'FunctionName':'echo','Input':" + input + ",'Inputs':[" + input + "]}"),
                new File(dir, "echo.class"));
        assertTrue(both, both.contains("Invalid Input field configuration. Includes both Input and Inputs fields"));
    }

    /** Writes a configuration given with single quotes for JSON's double quotes. */
    private File config(String name, String json) throws Exception {
        return FunctionFiles.write(new File(tmp.getRoot(), name), json.replace('\'', '"'));
    }
}

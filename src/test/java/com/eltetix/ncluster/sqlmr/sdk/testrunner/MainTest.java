package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        FunctionFiles.write(new File(dir, "in.csv"), "1,a\n2,\n3,\"c,d\"\n");
        File config = FunctionFiles.write(new File(dir, "echo.json"), "{\"FunctionName\":\"echo\","
                + "\"Input\":{\"DataFile\":{\"Filename\":\"" + dir + "/in.csv\",\"Schema\":[\"id integer\",\"name varchar\"]}},"
                + "\"Output\":{\"DataFile\":{\"Filename\":\"" + dir + "/out.csv\"},\"ContractFile\":\"" + dir + "/contract.json\"}}");
        String printed = FunctionFiles.runMain(config, new File(dir, "Echo.class"));
        assertTrue(printed, printed.contains("Output:\n1\ta\n2\t\\N\n3\tc,d\n"));
        assertEquals("\"1\",\"a\"\n\"2\",\n\"3\",\"c,d\"\n", new String(Files.readAllBytes(new File(dir, "out.csv").toPath())));
        assertTrue(new String(Files.readAllBytes(new File(dir, "contract.json").toPath())).contains("\"id integer\""));
    }
}

/*
 * Checks that BasicRunner can send a thread's stdout and stderr to per-task log files and then
 * restore the console. A minimal subclass supplies run, and output goes through two
 * ThreadSpecificStream wrappers around one console stream. After closeDescriptors, the test
 * compares the log files and the console buffer.
 */
package com.eltetix.ncluster.sqlmr.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Test;

public class BasicRunnerTest {

    /** The least a node's runner adds to BasicRunner. */
    private static class NodeRunner extends BasicRunner {
        NodeRunner(ThreadSpecificStream out, ThreadSpecificStream err) {
            super(new File("."), out, err, true);
        }

        public void run() {
        }
    }

    @Test
    public void redirectSendsThreadOutputToTaskLogFiles() throws Exception {
        String logPath = System.getenv("STATEMENT_LOG_PATH"); // set in the pom's surefire config
        assertNotNull("STATEMENT_LOG_PATH", logPath);
        // The file names hold the second and third arguments of redirectStdOutErr, 3 and 1.
        File stdoutFile = new File(logPath, "functionInstance3_taskIndex1_stdout.txt");
        File stderrFile = new File(logPath, "functionInstance3_taskIndex1_stderr.txt");
        // Files left from an earlier run are deleted, so stale content cannot satisfy the
        // assertions.
        stdoutFile.delete();
        stderrFile.delete();
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream orig = new PrintStream(console, true);
        ThreadSpecificStream out = new ThreadSpecificStream(orig);
        ThreadSpecificStream err = new ThreadSpecificStream(orig);
        NodeRunner runner = new NodeRunner(out, err);

        assertTrue(runner.redirectStdOutErr(42L, 3L, 1));
        new PrintStream(out).print("to stdout");
        new PrintStream(err).print("to stderr");
        runner.closeDescriptors();
        // This is written after closeDescriptors, so it reaches the console; a console holding
        // only "back" shows that the redirected text never went there.
        new PrintStream(out).print("back");

        assertEquals("to stdout", new String(Files.readAllBytes(stdoutFile.toPath())));
        assertEquals("to stderr", new String(Files.readAllBytes(stderrFile.toPath())));
        assertEquals("back", console.toString());
        // The console stream has seen no error.
        assertFalse(orig.checkError());
    }
}

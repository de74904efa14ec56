/*
 * Helpers for tests that find working directories from the TOP and TESTOUTDIR environment
 * variables, make a fresh temporary directory under TESTOUTDIR, and read or write a whole text
 * file. Each method turns its failures, whether a missing variable or an IOException, into a
 * RuntimeException.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TestUtils {
    /**
     * Returns ${TOP} directory.
     */
    public static File topDir() {
      String topEnv = "TOP";
      String topDir = System.getenv(topEnv);
      if (topDir == null)
        throw new RuntimeException(topEnv + " environment variable not defined");
      return new File(topDir);
    }

    /**
     * Returns ${TESTOUTDIR} directory.
     */
    public static File testoutDir() {
      String testoutdirEnv = "TESTOUTDIR";
      String testoutDir = System.getenv(testoutdirEnv);
      if (testoutDir == null)
        throw new RuntimeException(testoutdirEnv + " environment variable not defined");
      return new File(testoutDir);
    }

    /**
     * Creates a temporary directory for use by a unit test, 
     * and marks it for deletion on exit.
     *
     * @return the temporary directory
     * @throws RuntimeException if an IOException occurred
     */
    public static File createUnitTestTemporaryDirectory() {
        try {
            // createTempFile makes an empty file with a unique name; deleting it and creating a
            // directory at the same path turns that name into a new directory.
            File temporaryDirectory = File.createTempFile("sqlmr-unittest-", null, testoutDir());
            if (! temporaryDirectory.delete()) {
                throw new IOException("Could not delete temporary file");
            }
            if (! temporaryDirectory.mkdir()) {
                throw new IOException("Could not create temporary directory");
            }
            // deleteOnExit removes the directory at JVM exit only if it is empty by then.
            temporaryDirectory.deleteOnExit();
            return temporaryDirectory;
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
    }

    public static String readEntireFile(String filename) {
        try {
            File inFile = new File(filename);
    
            // FileReader decodes with the platform default charset.
            BufferedReader in = new BufferedReader(new FileReader(inFile));
    
            StringBuffer result = new StringBuffer();
            while (true) {
                // readLine drops line terminators and each line gets "\n" appended, so "\r\n"
                // endings come back as "\n" and a last line without a terminator gains one. An
                // empty file gives an empty string.
                String cur = in.readLine();
                if (cur == null) {
                    break;
                }
                result.append(cur);
                result.append("\n");
            }
            in.close();
    
            return result.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void writeEntireFile(String filename, String contents) {
        try {
            File outFile = new File(filename);
    
            // FileWriter replaces any existing content and encodes with the platform default
            // charset.
            BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
            out.append(contents);
            out.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Checks JDBCRowIterator against a live database. A class-level setup recreates table jdbc_rows
 * with two rows through plain JDBC, the tests read the rows back through the iterator, and
 * teardown drops the table. execute opens one connection per call and runs its statements in order
 * on one statement object.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.util.internal.TestProviders;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reads rows from the local database that .ci/run starts at localhost:2406 (user, password and database sqlmr). */
public class JDBCRowIteratorTest {
    /**
     * execute and both iterator constructions share these connection settings, so the rows written
     * in setup are the ones the tests read.
     */
    private static final String HOST = "localhost", DB = "sqlmr", USER = "sqlmr", PASSWORD = "sqlmr";

    private static void execute(String... sql) throws Exception {
        // Loading the driver class by name makes it available to DriverManager for the
        // jdbc:ncluster URL.
        Class.forName("com.eltetix.ncluster.Driver");
        try (Connection c = DriverManager.getConnection("jdbc:ncluster://" + HOST + ":2406/" + DB, USER, PASSWORD);
             Statement s = c.createStatement()) {
            for (String q : sql) {
                s.execute(q);
            }
        }
    }

    @BeforeClass
    public static void createTable() throws Exception {
        TestProviders.setTestRunnerProviders(Files.createTempDirectory("jdbc").toFile());
        // Dropping first lets setup succeed even if an earlier run left the table behind. Id 2 is
        // inserted before id 1, so the read order comes only from ORDER BY, and one bigint value
        // is beyond the int range.
        execute("DROP TABLE IF EXISTS jdbc_rows",
                "CREATE TABLE jdbc_rows (id integer, big bigint, ratio double precision, name text)",
                "INSERT INTO jdbc_rows VALUES (2, -3, 2.25, NULL), (1, 10000000000, 0.5, 'one')");
    }

    @AfterClass
    public static void dropTable() throws Exception {
        execute("DROP TABLE jdbc_rows");
    }

    @Test
    public void returnsTheRowsOfTheQueryInOrder() {
        JDBCRowIterator rows = new JDBCRowIterator(
                Arrays.asList(SqlType.integer(), SqlType.bigint(), SqlType.getType("double precision"), SqlType.getType("text")),
                HOST, DB, USER, PASSWORD, "SELECT id, big, ratio, name FROM jdbc_rows ORDER BY id");
        assertTrue(rows.advanceToNextRow());
        assertEquals(1, rows.getIntAt(0));
        assertEquals(10000000000L, rows.getLongAt(1));
        assertEquals(0.5, rows.getDoubleAt(2), 0);
        assertEquals("one", rows.getStringAt(3));
        assertTrue(rows.advanceToNextRow());
        assertEquals(2, rows.getIntAt(0));
        assertEquals(-3L, rows.getLongAt(1));
        assertEquals(2.25, rows.getDoubleAt(2), 0);
        // The NULL name of row 2 is detected with isNullAt rather than read as a string.
        assertTrue(rows.isNullAt(3));
        assertFalse(rows.advanceToNextRow());
        rows.close();
    }

    @Test
    public void refusesColumnTypesThatDoNotMatchTheQuery() {
        try {
            // One column type is given for a two-column query, so the constructor must throw with
            // the mismatch message before any row is read.
            new JDBCRowIterator(Arrays.asList(SqlType.integer()), HOST, DB, USER, PASSWORD, "SELECT id, big FROM jdbc_rows");
            fail();
        } catch (RuntimeException e) {
            assertEquals("given column types don't match those returned from database", e.getMessage());
        }
    }
}

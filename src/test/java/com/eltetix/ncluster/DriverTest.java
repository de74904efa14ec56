/*
 * Loads the Driver class by name and checks that DriverManager then returns an NClusterJDBCDriver
 * for an ncluster URL, and that Driver reports NClusterDriver's version string.
 */
package com.eltetix.ncluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltetix.ncluster.jdbc.core.NClusterDriver;
import com.eltetix.ncluster.jdbc.core.NClusterJDBCDriver;

import java.sql.DriverManager;

import org.junit.Test;

public class DriverTest {
    @Test
    public void loadingTheDriverRegistersItAndSetsItsVersion() throws Exception {
        Class.forName("com.eltetix.ncluster.Driver");
        assertTrue(DriverManager.getDriver("jdbc:ncluster://localhost:2406/db") instanceof NClusterJDBCDriver);
        assertEquals(NClusterDriver.DRIVER_VERSION_STRING, Driver.getVersion());
    }
}

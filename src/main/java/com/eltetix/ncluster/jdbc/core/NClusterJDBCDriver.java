/*
 * Provides the java.sql.Driver for URLs that start with jdbc:ncluster:. Loading the class installs
 * an NClusterDriver as the DSI singleton, then registers one instance with DriverManager; if
 * either step fails, the error surfaces as ExceptionInInitializerError. connect strips the prefix
 * and lets a new environment open the connection.
 */
package com.eltetix.ncluster.jdbc.core;

import com.simba.dsi.core.impl.DSIDriverSingleton;
import com.simba.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver for jdbc:ncluster://host:port/database URLs. Loading
 * the class makes an NClusterDriver the DSI driver and registers the driver
 * with the DriverManager.
 */
public class NClusterJDBCDriver implements java.sql.Driver {
  /**
   * The URL prefix of the driver.
   */
  public static final String URL_PREFIX = "jdbc:ncluster:";

  static {
    try {
      // The singleton is set before registration, so any connect that arrives through
      // DriverManager finds it.
      DSIDriverSingleton.setInstance(new NClusterDriver());
      DriverManager.registerDriver(new NClusterJDBCDriver());
    } catch (ErrorException | SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      // Returning null for a foreign URL lets DriverManager try its other drivers.
      return null;
    }
    try {
      NClusterEnvironment environment = (NClusterEnvironment)
          DSIDriverSingleton.getInstance().createEnvironment();
      return environment.connect(url.substring(URL_PREFIX.length()), info);
    } catch (ErrorException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    // The prefix match is case-sensitive.
    return url.startsWith(URL_PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return NClusterDriver.DRIVER_MAJOR_VERSION;
  }

  @Override
  public int getMinorVersion() {
    return NClusterDriver.DRIVER_MINOR_VERSION;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}

package com.eltetix.ncluster.jdbc.core;

import com.eltetix.aster.mule.Logger;
import com.eltetix.ncluster.AsterVersion;
import com.eltetix.ncluster.jdbc.exceptions.NClusterMessageKey;
import com.simba.dsi.core.impl.DSIDriver;
import com.simba.dsi.core.interfaces.IEnvironment;
import com.simba.dsi.core.utilities.Variant;
import com.simba.support.exceptions.ErrorException;
import com.simba.support.exceptions.ExceptionUtilities;

import java.sql.DriverManager;

/**
 * JDBC driver class for accessing Aster via DSI thirdparty library.
 * This class also holds the various constants that is used for reference in
 * the rest of the jdbc driver package.
 */
public class NClusterDriver extends DSIDriver {
  /**
   * The driver name.
   */
  public static final String DRIVER_NAME = "Aster JDBC Driver";
  /**
   * The DBMS name.
   */
  public static final String DBMS_NAME = "Aster Database";
  /**
   * The Aster driver version string.
   */
  public static final String DRIVER_VERSION_STRING =
      AsterVersion.ASTER_VERSION_STRING;

  /**
   * The Aster major version.
   */
  public static final int DRIVER_MAJOR_VERSION =
      Integer.parseInt(AsterVersion.ASTER_VERSION_PART[0]);

  /**
   * The Aster minor version.
   */
  public static final int DRIVER_MINOR_VERSION =
      Integer.parseInt(AsterVersion.ASTER_VERSION_PART[1]);
  /**
   * Aster driver logger file prefix.
   */
  private static final String LOG_NAME = "AsterJDBC.log";

  /**
   * The resource name for registering messages file.
   */
  public static final String RESOURCE_NAME = "messages";

  /**
   * The AsterDriverLogger for logging trace messages.
   */
  private AsterDriverLogger m_log;

  /**
   * The constructor for NClusterDriver.
   *
   * @throws ErrorException if failed to create driver.
   */
  public NClusterDriver() throws ErrorException {
    /* 1. Set the default properties. */
    setDefaultProperties();
    // The message file is looked up as this class's package plus ".messages", the same bundle name
    // NClusterException builds, so both read one file.
    StringBuilder resource = new StringBuilder(
        ExceptionUtilities.getPackageName(getClass()));
    resource.append(".");
    resource.append(RESOURCE_NAME);
    m_msgSrc.registerMessages(resource.toString(),
            101,
            "ASTERJDBCDSII");
    m_msgSrc.setVendorName("ExampleVendor");
  }

  @Override
  public IEnvironment createEnvironment() throws ErrorException {
    // Each call returns a new environment.
    return new NClusterEnvironment(this);
  }

  /**
   * Get the current driver logger.
   *
   * @return The current driver log instance.
   */
  public AsterDriverLogger getDriverLog() {
    // Return instance if driver log alReady exists
    if (null == m_log) {
      // Created on the first call only and kept until unload; the log file is opened here, not in
      // the constructor.
      m_log = new AsterDriverLogger(LOG_NAME);
      // Set the static logger
      Logger.setLogLevel(m_log.getLogLevel().ordinal());
      // Sets the JVM-wide DriverManager log writer, so DriverManager logging from every driver
      // goes to this file.
      DriverManager.setLogWriter(m_log.getLogPrintWriter());
    }

    return m_log;
  }

  /**
   * Un-load the driver.
   */
  @Override
  public void unload() {
    // The next getDriverLog call creates a new logger and opens the file again.
    m_log = null;
  }

  /**
   * Set the default properties for the aster driver.
   *
   * @throws ErrorException if failed to set the different properties.
   */
  private void setDefaultProperties() throws ErrorException {
    try {
      /* 1. Set the driver name. */
      setProperty(3,
              new Variant(0, DRIVER_NAME));

      /* 2. Set the driver version. */
      setProperty(5,
              new Variant(0, DRIVER_VERSION_STRING));

      /* 3. Set the remaining driver properties. */
      setProperty(10,
              new Variant(6, 0));

      setProperty(1000,
              new Variant(5, (short) 1));
      setProperty(1002,
            new Variant(6, 1));
    } catch (Throwable e) {
      // Every failure here, Errors included, is reported as the one DRIVER_DEFAULT_PROP_ERR
      // message, and the original cause is not kept.
      throw new NClusterException(
          NClusterMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
    }
  }
}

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

public class NClusterDriver extends DSIDriver {

  /**
   * The name of the AsterDriver
   */
  public static final String DRIVER_NAME = "Aster JDBC Driver";

  /**
   * The name of the DBMS for which the AsterDriver provides connectivity.
   */
  public static final String DBMS_NAME = "Aster Database";

  /**
   * The version of the Aster Driver.
   */
  public static final String DRIVER_VERSION_STRING = "06.22.01.00";
  public static final int DRIVER_MAJOR_VERSION = Integer.parseInt(AsterVersion.ASTER_VERSION_PART[0]);
  public static final int DRIVER_MINOR_VERSION = Integer.parseInt(AsterVersion.ASTER_VERSION_PART[1]);

  private static final String LOG_NAME = "AsterJDBC.log";

  /**
   * The resource bundle name for Aster messages.
   */
  public static final String RESOURCE_NAME = "messages";

  private AsterDriverLogger m_log;

  /**
   * Instantiates a new driver.
   * 
   * @throws ErrorException
   *           the DSI exception
   */
  public NClusterDriver() throws ErrorException {
    super();

    setDefaultProperties();
    StringBuilder path = new StringBuilder(ExceptionUtilities.getPackageName(getClass()));
    path.append(".").append(RESOURCE_NAME);
    m_msgSrc.registerMessages(path.toString(), 101, "ASTERJDBCDSII");
    m_msgSrc.setVendorName("ExampleVendor");
  }

  /**
   * Create an Environment under this driver
   * 
   * @return environment under this driver
   * @throws ErrorException 
   */
  public IEnvironment createEnvironment() throws ErrorException {
    return new NClusterEnvironment(this);
  }

  /**
   * Returns the log object for this driver.
   * 
   * @return AsterDriverLogger associated with this driver.
   */
  public AsterDriverLogger getDriverLog() {
    if (null == m_log) {
      m_log = new AsterDriverLogger(LOG_NAME);
      Logger.setLogLevel(m_log.getLogLevel().ordinal());
      DriverManager.setLogWriter(m_log.getLogPrintWriter());
    }

    return m_log;
  }

  /**
   * Unloads this driver by dropping its log object.
   */
  @Override
  public void unload() {
    m_log = null;
  }

  /* Set up default properties for this driver */
  private void setDefaultProperties() throws ErrorException {
    try {
      setProperty(3, new Variant(0, DRIVER_NAME));
      setProperty(5, new Variant(0, DRIVER_VERSION_STRING));
      setProperty(10, new Variant(6, 0));
      setProperty(1000, new Variant(5, (short)1));
      setProperty(1002, new Variant(6, 1));
    } catch (Throwable th) {
      throw new NClusterException(NClusterMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
    }
  }
}

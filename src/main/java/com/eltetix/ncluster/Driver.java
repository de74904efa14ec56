package com.eltetix.ncluster;

import com.eltetix.ncluster.jdbc.core.NClusterDriver;
import com.eltetix.ncluster.jdbc.core.NClusterJDBCDriver;
import com.simba.dsi.core.impl.DSIDriverSingleton;
import com.simba.dsi.core.interfaces.IDriver;
import com.simba.dsi.core.utilities.Variant;

/**
 * The main AsterDriver class.
 * 
 */
public class Driver extends NClusterJDBCDriver {
  /**
   * The major version number of jdbc drivers.
   */
  public static int MAJORVERSION = NClusterDriver.DRIVER_MAJOR_VERSION;

  /**
   * The minor version number of jdbc drivers.
   */
  public static int MINORVERSION = NClusterDriver.DRIVER_MINOR_VERSION;

  /**
   * A compile-time constant, so it is copied into the classes that read it.
   */
  public static final String ASTER_BUILD_VERSION = AsterVersion.ASTER_BUILD_VERSION;

  /**
   * Get the driver version string from the DSI driver.
   *
   * @return The driver version, or null if it could not be read.
   */
  public static String getVersion() {
    IDriver driver = DSIDriverSingleton.getInstance();

    // Any exception while reading the property, including one from a null Variant, becomes a null
    // return.
    try {
      Variant versionProperty = driver.getProperty(5);

      return versionProperty.getString();
    } catch (Exception e) {
      return null;
    }
  }
}

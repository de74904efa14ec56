package com.eltetix.ncluster;

import com.eltetix.ncluster.jdbc.core.NClusterDriver;
import com.eltetix.ncluster.jdbc.core.NClusterJDBCDriver;
import com.simba.dsi.core.impl.DSIDriverSingleton;
import com.simba.dsi.core.interfaces.IDriver;

public class Driver extends NClusterJDBCDriver {

  public static final String ASTER_BUILD_VERSION = AsterVersion.ASTER_BUILD_VERSION;
  public static int MAJORVERSION = NClusterDriver.DRIVER_MAJOR_VERSION;
  public static int MINORVERSION = NClusterDriver.DRIVER_MINOR_VERSION;

  public static String getVersion() {
    IDriver driver = DSIDriverSingleton.getInstance();
    try {
      return driver.getProperty(5).getString();
    } catch (Exception e) {
      /* The version could not be read, so we just return null */
      return null;
    }
  }
}

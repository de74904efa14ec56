/*
 * Stand-in for the third-party Simba DSI library (not in this tree, served by no registry):
 * only the members this project calls.
 */
package com.simba.dsi.core.impl;

import com.simba.dsi.core.interfaces.IDriver;

/**
 * Holds the one DSI driver of the process.
 */
public final class DSIDriverSingleton {
  private static volatile IDriver s_driver;

  private DSIDriverSingleton() {
  }

  /**
   * @return the driver, or null if none is set.
   */
  public static IDriver getInstance() {
    return s_driver;
  }

  /**
   * @param driver the driver to hold.
   */
  public static void setInstance(IDriver driver) {
    s_driver = driver;
  }
}

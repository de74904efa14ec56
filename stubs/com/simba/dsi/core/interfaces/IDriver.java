/*
 * Stand-in for the third-party Simba DSI library (not in this tree, served by no registry):
 * only the members this project calls.
 */
package com.simba.dsi.core.interfaces;

import com.simba.dsi.core.utilities.Variant;
import com.simba.support.exceptions.ErrorException;

/**
 * A DSI driver: holds the driver properties and creates environments.
 */
public interface IDriver {
  /**
   * @param key the property key.
   * @return the property value, or null if it is not set.
   */
  Variant getProperty(int key);

  /**
   * @return a new environment.
   * @throws ErrorException if the environment could not be created.
   */
  IEnvironment createEnvironment() throws ErrorException;

  /**
   * Un-load the driver.
   */
  void unload();
}

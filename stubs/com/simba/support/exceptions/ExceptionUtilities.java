/*
 * Stand-in for the third-party Simba DSI library (not in this tree, served by no registry):
 * only the members this project calls.
 */
package com.simba.support.exceptions;

/**
 * Helpers for locating error messages.
 */
public final class ExceptionUtilities {
  private ExceptionUtilities() {
  }

  /**
   * @param cls a class.
   * @return the name of the package of the class.
   */
  public static String getPackageName(Class<?> cls) {
    return cls.getPackageName();
  }
}

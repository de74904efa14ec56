package com.eltetix.ncluster.jdbc.core;

import com.simba.support.exceptions.ErrorException;
import com.simba.support.exceptions.ExceptionUtilities;

import java.util.ResourceBundle;

/**
 * An error of the Aster driver, with its message taken from the driver's
 * message bundle.
 */
public class NClusterException extends ErrorException {
  /**
   * Create an exception.
   *
   * @param messageKey the key of the message in the driver's message bundle.
   */
  public NClusterException(String messageKey) {
    // Reads the "<package>.messages" bundle that NClusterDriver registers; an unknown key makes
    // this constructor throw MissingResourceException.
    super(ResourceBundle.getBundle(
        ExceptionUtilities.getPackageName(NClusterException.class) + "."
        + NClusterDriver.RESOURCE_NAME).getString(messageKey));
  }
}

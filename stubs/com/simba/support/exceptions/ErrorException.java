/*
 * Stand-in for the third-party Simba DSI library (not in this tree, served by no registry):
 * only the members this project calls.
 */
package com.simba.support.exceptions;

/**
 * An error raised by a DSI driver.
 */
public class ErrorException extends Exception {
  /**
   * @param message the error message.
   */
  public ErrorException(String message) {
    super(message);
  }
}

package com.eltetix.ncluster.sqlmr;

/** Superclass of exceptions that are meant to be visible to the client. */
public class ClientVisibleException extends RuntimeException {
  private static final long serialVersionUID = -6138373118565199420L;

  /**
   * Unchecked because it extends RuntimeException, so throwing methods need not declare it.
   */
  public ClientVisibleException() {}
  public ClientVisibleException(String message) {
    super(message);
  }
}

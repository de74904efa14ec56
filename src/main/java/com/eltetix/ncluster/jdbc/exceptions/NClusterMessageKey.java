package com.eltetix.ncluster.jdbc.exceptions;

/**
 * Keys of the driver's messages in the bundle
 * com.eltetix.ncluster.jdbc.core.messages.
 */
public enum NClusterMessageKey {
  /**
   * The default driver properties could not be set.
   */
  DRIVER_DEFAULT_PROP_ERR
}

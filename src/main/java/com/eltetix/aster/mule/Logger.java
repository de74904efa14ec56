package com.eltetix.aster.mule;

/**
 * The static logger of the client libraries.
 */
public final class Logger {
  /**
   * The log level: 0 off, 1 fatal, 2 error, 3 warning, 4 info, 5 debug, 6 trace.
   */
  private static int s_logLevel;

  /**
   * Private so that this holder of static members is never instantiated.
   */
  private Logger() {
  }

  /**
   * Set the log level.
   *
   * @param level 0 off, 1 fatal, 2 error, 3 warning, 4 info, 5 debug, 6 trace.
   */
  public static void setLogLevel(int level) {
    s_logLevel = level;
  }
}

package com.eltetix.ncluster.jdbc.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

/**
 * The log of the Aster driver: a file in the temporary directory, and its
 * log level.
 */
public class AsterDriverLogger {
  /**
   * The log levels, in the order of com.eltetix.aster.mule.Logger's levels.
   */
  public enum LogLevel {
    /**
     * The order matters: getDriverLog passes the ordinal to Logger.setLogLevel, so reordering or
     * inserting a constant changes the level it sends.
     */
    OFF, FATAL, ERROR, WARNING, INFO, DEBUG, TRACE
  }

  /**
   * The writer to the log file.
   */
  private final PrintWriter m_logWriter;

  /**
   * Open the log file.
   *
   * @param logName the name of the log file.
   */
  public AsterDriverLogger(String logName) {
    try {
      // The first true appends to an existing log instead of truncating it; the second flushes on
      // each println.
      m_logWriter = new PrintWriter(new FileWriter(
          new File(System.getProperty("java.io.tmpdir"), logName), true), true);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * @return The log level.
   */
  public LogLevel getLogLevel() {
    return LogLevel.OFF;
  }

  /**
   * @return The writer to the log file.
   */
  public PrintWriter getLogPrintWriter() {
    return m_logWriter;
  }
}

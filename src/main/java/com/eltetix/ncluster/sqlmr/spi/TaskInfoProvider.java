package com.eltetix.ncluster.sqlmr.spi;

/**
 * An interface capturing the state of a query in which an SQLMR function is
 * instantiated. This interface provides per-instance rather than per-class
 * information. The TaskInfoProvider instance used by the
 * {@link com.eltetix.ncluster.sqlmr.TaskInfo} class is set by the
 * SQL-MR driver.
 */
public interface TaskInfoProvider {
  /**
   * Same contract as {@link com.eltetix.ncluster.sqlmr.TaskInfo#getTaskIndex()}
   * method.
   */
  int getTaskIndex();

  /**
   * Same contract as {@link com.eltetix.ncluster.sqlmr.TaskInfo#getTaskCount()}
   * method.
   */
  int getTaskCount();

  /**
   * Same contract as {@link com.eltetix.ncluster.sqlmr.TaskInfo#getSessionId()}
   * method.
   */
  long getSessionId();

  /**
   * Same contract as {@link com.eltetix.ncluster.sqlmr.TaskInfo#getStatementId()}
   * method.
   */
  long getStatementId();

  /**
   * Same contract as {@link com.eltetix.ncluster.sqlmr.TaskInfo#getFunctionInstanceId()}
   * method.
   */
  long getFunctionInstanceId();

  /**
   * Same contract as {@link com.eltetix.ncluster.sqlmr.TaskInfo#isTaskInfoAvailable()}
   * method.
   */
  boolean isTaskInfoAvailable();

  /**
   * Same contract as {@link com.eltetix.ncluster.sqlmr.TaskInfo#setTaskInfoAvailable}
   * method.
   */
  void setTaskInfoAvailable(boolean value);
}

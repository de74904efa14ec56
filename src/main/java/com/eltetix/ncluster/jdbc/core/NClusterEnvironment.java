package com.eltetix.ncluster.jdbc.core;

import com.simba.dsi.core.interfaces.IEnvironment;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The environment of the Aster driver, which opens its connections.
 * The nCluster wire protocol is not in this tree: PostgreSQL stands in for
 * the nCluster database, and a connection is opened by handing the same host,
 * port, database, user and password on to PostgreSQL's JDBC driver.
 */
public class NClusterEnvironment implements IEnvironment {
  /**
   * Create the environment.
   *
   * @param driver The driver that creates it.
   */
  public NClusterEnvironment(NClusterDriver driver) {
  }

  /**
   * Open a connection.
   *
   * @param address The "//host:port/database" part of the URL.
   * @param info The connection properties, with user and password.
   * @return The connection.
   * @throws SQLException if the connection could not be opened.
   */
  public Connection connect(String address, Properties info)
      throws SQLException {
    return new org.postgresql.Driver().connect("jdbc:postgresql:" + address, info);
  }
}

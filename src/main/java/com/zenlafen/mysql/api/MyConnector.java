package com.zenlafen.mysql.api;

import java.sql.Connection;

/**
 * junction from the driver to the database connection which carries
 * along the name of the database.
 */
public class MyConnector {

  private static final String CLASS_NAME = MyConnector.class.getName();
  private MyConnection m_connection = null;
  private String       m_databaseName = null;

  private MyConnector() {}

  /**
   * Pairs a pooled connection with the name of the database it was obtained for.
   */
  protected MyConnector(final MyConnection connection, final String databaseName) {
    m_connection   = connection;
    m_databaseName = databaseName;
  }

  /**
   * get the database connection
   */
  public Connection getConnection() {
    // Unwraps to the raw JDBC connection; getWrappedConnection keeps the pool wrapper.
    return m_connection.getConnection();
  }

  public MyConnection getWrappedConnection() {
    return m_connection;
  }

  /**
   * return the database name on a connection
   */
  public String getDatabaseName() {
    return m_databaseName;
  }

}

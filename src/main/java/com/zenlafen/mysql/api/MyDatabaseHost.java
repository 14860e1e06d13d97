/*
 * Holds the connection settings for a database server: host, port, database count, user name and
 * password, with a getter and a setter for each field. The port is kept as a string, not a number.
 */
package com.zenlafen.mysql.api;

/**
 * database host API
 */
public class MyDatabaseHost {

  private String m_databaseHost      = null;
  private String m_databasePort      = null;
  /**
   * Stays zero when the object is built with the no-argument constructor; the string fields stay
   * null.
   */
  private int    m_databaseCount     = 0;
  private String m_databaseUserName  = null;
  private String m_databasePassword  = null;

  /**
   * Leaves every field at its default so the values can be filled in afterwards through the
   * setters.
   */
  public MyDatabaseHost() {}
  /**
   * Copies each argument into its field as given, without checking it.
   */
  public MyDatabaseHost(final String databaseHost,
                        final String databasePort,
                        final int    databaseCount,
                        final String databaseUserName,
                        final String databasePassword) {
    m_databaseHost      = databaseHost;
    m_databasePort      = databasePort;
    m_databaseCount     = databaseCount;
    m_databaseUserName  = databaseUserName;
    m_databasePassword  = databasePassword;
  }

  public String   getDatabaseHost()      { return m_databaseHost; }
  public String   getDatabasePort()      { return m_databasePort; }
  public int      getDatabaseCount()     { return m_databaseCount; }
  public String   getDatabaseUserName()  { return m_databaseUserName; }
  public String   getDatabasePassword()  { return m_databasePassword; }

  public void setDatabaseHost(final String param)      { m_databaseHost      = param; }
  public void setDatabasePort(final String param)      { m_databasePort      = param; }
  public void setDatabaseCount(final int param)        { m_databaseCount     = param; }
  public void setDatabaseUserName(final String param)  { m_databaseUserName  = param; }
  public void setDatabasePassword(final String param)  { m_databasePassword  = param; }

}

/*
 * Holds the settings for one database: its name, login credentials, blob store settings and
 * driver, along with the set of collection names known to exist in it. The collection set starts
 * as null and is created by the first add, so getCollections returns null until a name is added or
 * a set is supplied through setCollections.
 */
package com.zenlafen.mysql.api;

import java.util.HashSet;
import java.util.Set;

/**
 * data source API
 */
public class MyDataSource {

  private String   m_databaseName               = null;
  private String   m_userName                   = null;
  private String   m_password                   = null;
  /**
   * Created on first add; MyDatabase treats null as having no collections.
   */
  private Set<String> m_collectionSet           = null;
  private String   m_blobStore                  = null;
  private String   m_blobUri                    = null;
  private String   m_blobCredentials            = null;
  private MyDriver m_driver                     = null;

  /**
   * Private, so callers must supply every setting through the full constructor.
   */
  private MyDataSource() {}

  public MyDataSource(final String databaseName,
                      final String userName,
                      final String password,
                      final String blobStore,
                      final String blobUri,
                      final String blobCredentials,
                      final MyDriver driver) {
    m_databaseName    = databaseName;
    m_userName        = userName;
    m_password        = password;
    m_blobStore       = blobStore;
    m_blobUri         = blobUri;
    m_blobCredentials = blobCredentials;
    m_driver          = driver;
  }

  public void add(final String collectionName)    { 
    // The first add creates the set; adding a name already present leaves the set unchanged.
    if (m_collectionSet == null) m_collectionSet = new HashSet<String>();
    m_collectionSet.add(collectionName); 
  }
  public void remove(final String collectionName) {
    // Removing before any add does nothing.
    if (m_collectionSet == null) return;
    m_collectionSet.remove(collectionName);
  }

  public String   getDatabaseName()    { return m_databaseName; }
  public String   getUserName()        { return m_userName;     }
  public String   getPassword()        { return m_password;     }
  /**
   * Returns the stored set itself, so a caller that changes it changes what this data source
   * reports.
   */
  public Set<String> getCollections()  { return m_collectionSet; }
  public String   getBlobStore()       { return m_blobStore; }
  public String   getBlobUri()         { return m_blobUri; }
  public String   getBlobCredentials() { return m_blobCredentials; }
  /**
   * The driver is set only by the constructor; there is no setter for it.
   */
  public MyDriver getDriver()          { return m_driver; }

  public void setDatabaseName(final String param)    { m_databaseName    = param; }
  public void setUserName(final String param)        { m_userName        = param; }
  public void setPassword(final String param)        { m_password        = param; }
  public void setCollections(final Set<String> param)   { m_collectionSet  = param; }
  public void setBlobStore(final String param)       { m_blobStore       = param; }
  public void setBlobUri(final String param)         { m_blobUri         = param; }
  public void setBlobCredentials(final String param) { m_blobCredentials = param; }

}

/*
 * Manages collections inside one database, where each collection is a table of key and text value
 * rows with a unique index on the key. Every method normalizes the collection name first. Lookups
 * consult only the data source's set of known names. createCollection and removeCollection also
 * borrow a connector from the driver with pop, run table statements through it, update the set,
 * and hand the connector back with push in a finally block. Failures reach the caller as
 * MyDatabaseException.
 */
package com.zenlafen.mysql.api;

import com.zenlafen.core.common.service.LOGGER;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * database API
 */
public class MyDatabase extends MyObject implements MyLiterals {

  private static final String CLASS_NAME = MyDatabase.class.getName();
  private MyDataSource m_dataSource = null;
  private MyDriver     m_driver     = null;

  private MyDatabase() {}
  public MyDatabase(final MyDataSource dataSource) { 
    m_dataSource = dataSource;
    // The driver is read once here and used for every pop, push and URI lookup.
    m_driver     = dataSource.getDriver();
  }

  public String getDatabaseName() { return m_dataSource.getDatabaseName(); }

  /**
   * Builds one MyCollection per known name, in the order the set's iterator gives.
   */
  public List<MyCollection> scan()
      throws MyDatabaseException {
    List<MyCollection> collectionList = new ArrayList<MyCollection>();
    try {
      final Set<String> collectionSet = m_dataSource.getCollections();
      // No set yet yields an empty list, not an exception.
      if (collectionSet == null) return collectionList;
      final Iterator<String> iterator = collectionSet.iterator();
      while (iterator.hasNext()) collectionList.add(new MyCollection(iterator.next(), m_dataSource));
      return collectionList;
    }
    catch (Exception e) {
      throw new MyDatabaseException(e);
    }
  }

  public MyCollection createCollection(final String collectionName)
      throws MyDatabaseException {
    MyCollection collection = null;
    MyConnector  connector  = null;
    try {

      // normalize the collection name

      final String normalizedName = normalize(collectionName);

      LOGGER.info(CLASS_NAME, "create collection[" + collectionName + "]");

      // check if we already have this collection

      final Set<String> collectionSet = m_dataSource.getCollections();
LOGGER.info(CLASS_NAME, "get datasource collections[" + collectionName + "]");
      // Only the in-memory set is checked here; a table that exists in the database but is missing
      // from the set is handled by the already-exists branch below.
      if (collectionSet != null && collectionSet.contains(normalizedName)) {
        LOGGER.error(CLASS_NAME, "collection[" + collectionName + "] exists");
        throw new MyDatabaseException("collection["+collectionName+"] exists");
      }            

      // grab a resource like database connection

LOGGER.info(CLASS_NAME, "pop connection");
      // The finally block calls push on every path, including when pop returned null.
      connector = m_driver.pop(m_dataSource.getDatabaseName());
      if (connector == null) {
        LOGGER.error(CLASS_NAME, "connector not available datasource[" + m_dataSource.getDatabaseName() + "]");
        throw new MyDatabaseException("database not available");
      }            
LOGGER.info(CLASS_NAME, "get connection");
      final Connection connection = connector.getConnection();

      // create collection ties to the mysql collection concept which is a table with
      // an index

LOGGER.info(CLASS_NAME, "create statement");
      final Statement statement = connection.createStatement();
LOGGER.info(CLASS_NAME, "create collection[" + m_dataSource.getDatabaseName() + "." + normalizedName + "]");
      try {
        // o_key holds up to 255 characters and o_value is text; the utf8_bin collation compares
        // keys byte by byte, so keys differing only in case are distinct.
        String query = "create table "+ m_dataSource.getDatabaseName() + "." + 
                       normalizedName + " (o_key varchar(255) not null, o_value text not null) character set utf8 collate utf8_bin";
        statement.executeUpdate(query);
        // The unique index, named after the collection with an _idx suffix, allows at most one row
        // per key.
        query = "create unique index " + normalizedName + "_idx on " + 
                 m_dataSource.getDatabaseName() + "." + normalizedName + " (o_key)";
        statement.executeUpdate(query);
      }
      catch (SQLException e) {
        // An error mentioning "already exists" is taken as success, so the table is adopted and
        // its name still goes into the set; if it came from create table, the index statement is
        // skipped. Any other error closes the statement and is rethrown.
        if (!e.getMessage().contains("already exists")) {
          statement.close();
          throw e;
        }
        else {
          LOGGER.info(CLASS_NAME, "collection already exists");
        }
      }
      statement.close();

      // Recorded only after the statements succeeded or the table was found to exist.
      m_dataSource.add(normalizedName);
      collection = new MyCollection(normalizedName, m_dataSource);
    }
    catch (MyDatabaseException mae) { LOGGER.logStackTrace(mae); throw mae; }
    catch (Exception e) { LOGGER.logStackTrace(e); throw new MyDatabaseException(e); }
    finally             { m_driver.push(connector); }
    return collection;
  }

  public MyCollection findCollection(final String collectionName)
      throws MyDatabaseException {
    MyCollection collection = null;
    try {

      // normalize the collection name

      final String normalizedName = normalize(collectionName);

      // check if we already have this collection

      final Set<String> collectionSet = m_dataSource.getCollections();
      // An unknown name, or no set at all, gives null instead of an exception.
      if (collectionSet == null || !collectionSet.contains(normalizedName)) return null;

      collection = new MyCollection(normalizedName, m_dataSource);

    }
    catch (Exception e) {
      throw new MyDatabaseException(e);
    }
    return collection;
  }

  // checks only whether the collection is known, without building a collection object

  public boolean indexCollection(final String collectionName)
      throws MyDatabaseException {
    boolean didFind = false;
    try {

      // normalize the collection name

      final String normalizedName = normalize(collectionName);

      // check if we already have this collection

      final Set<String> collectionSet = m_dataSource.getCollections();
      // No set at all counts as not found.
      if (collectionSet == null) return false;

      didFind = collectionSet.contains(normalizedName);

    }
    catch (Exception e) {
      throw new MyDatabaseException(e);
    }
    return didFind;
  }

  public boolean removeCollection(final String collectionName)
      throws MyDatabaseException {
    MyConnector  connector  = null;
    try {

      // normalize the collection name

      final String normalizedName = normalize(collectionName);

      // check if we already do not have this collection

      final Set<String> collectionSet = m_dataSource.getCollections();
      // With no set at all the drop still runs; only a set that lacks the name returns false.
      if (collectionSet != null && !collectionSet.contains(normalizedName)) return false;

      // grab a resource like database connection

      connector = m_driver.pop(m_dataSource.getDatabaseName());
      if (connector == null) {
        throw new MyDatabaseException("database not available");
      }            
      final Connection connection = connector.getConnection();

      // drop the table backing the collection

      final Statement statement = connection.createStatement();
      // The if exists clause lets the drop succeed when the table is already gone.
      final String query = "drop table if exists "+ m_dataSource.getDatabaseName() + "." + 
                     normalizedName;
      try     { statement.executeUpdate(query); }
      finally { statement.close(); }

      // The name leaves the set only after the drop ran without error.
      m_dataSource.remove(normalizedName);

    }
    catch (MyDatabaseException mae) { throw mae; }
    catch (Throwable t)   { throw new MyDatabaseException(t); }
    finally               { m_driver.push(connector); }
    return true;
  }

  /**
   * Delegates to the driver, so every database sharing that driver reports the same URI.
   */
  public String getJdbcUri() {
    return m_driver.getUri();
  }
}

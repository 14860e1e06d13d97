/*
 * Manages MySQL databases on one server reached through a JDBC URL built from host and port,
 * keeping a cache of per-database data sources and a connection pool for each. The bookkeeping
 * schema DATABASE holds a credential table: createDatabase writes to it, removeDatabase deletes
 * from it, and populateMetadata or updateDatabaseMap read it back to rebuild the data-source
 * cache, while pools are created lazily by findDatabase. pop and push lend and return pooled
 * connections by database name. A second group of methods reads proxy and host tables to place
 * databases on other servers, picking the host with the lowest usage count.
 */
package com.zenlafen.mysql.api;

import com.zenlafen.core.common.interfaces.IDriver;
import com.zenlafen.core.common.service.LOGGER;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The methods that change the two maps are synchronized on this instance; close, populateMetadata
 * and the proxy and host methods are not.
 */
public class MyDriver extends MyObject implements MyLiterals, IDriver    {
    private static final String CLASS_NAME = MyDriver.class.getName();

    private String m_host = null;
    private String m_port = null;
    private String m_uri = null;
    private String m_userName = null;
    private String m_password = null;

    private String m_blobStore = null;
    private String m_blobUri = null;
    private String m_blobCredentials = null;

    /**
     * Pools keyed by the name returned by normalize; entries are added by createDatabase and
     * findDatabase and removed by removeDatabase, while close leaves them in place.
     */
    private Map<String,MyConnectionPool> m_connectionPoolMap = new HashMap<String,MyConnectionPool>();
    /**
     * Cache of data sources keyed by normalized name and filled from the credential table;
     * removeDatabase treats a name absent here as not existing, while findDatabase first tries to
     * reload it from the table.
     */
    private Map<String,MyDataSource> m_databaseMap = new HashMap<String,MyDataSource>();

    /**
     * These defaults survive only if the constructor fails to parse its pool settings; it
     * overwrites them in the order max, min, threshold, doTest, so a bad value keeps the default
     * for that setting and for every setting after it.
     */
    private int m_maxConnections = 10;
    private int m_minConnections = 2;

    /**
     * 3600 * 10 evaluates to 36000; the value is passed unchanged to each MyConnectionPool.
     */
    private long m_threshold = 3600 * 10;
    private boolean m_doTest = true;

    /**
     * Private, so instances come only from the configuring constructor.
     */
    private MyDriver()  {
    }

    /**
     * All settings arrive as strings; numbers go through Integer.parseInt and Long.parseLong, and
     * booleans through Boolean.parseBoolean, which yields false for null or any text other than
     * "true" in any case. Any failure, including one from populateMetadata, is logged and
     * swallowed, so the constructor reports nothing and the driver may be left with default pool
     * settings and an empty cache.
     */
    public MyDriver(    String host,
                        String port,
                        String userName,
                        String password,
                        String blobStore,
                        String blobUri,
                        String blobCredentials,
                        String minConnections,
                        String maxConnections,
                        String threshold,
                        String doTest,
                        String doPopulateMetadata )   {
        super();
        try {
            m_host = host;
            m_port = port;
            m_userName = userName;
            m_password = password;
            
            m_blobStore = blobStore;
            m_blobUri = blobUri;
            m_blobCredentials = blobCredentials;

            m_uri = "jdbc:mysql://" + host + ":" + port;

            m_maxConnections = Integer.parseInt(maxConnections);
            m_minConnections = Integer.parseInt(minConnections);
            m_threshold = Long.parseLong(threshold);
            m_doTest = Boolean.parseBoolean(doTest);

            // Metadata is loaded last so that the credentials and blob settings above are already
            // set when it connects and builds data sources.
            if (Boolean.parseBoolean(doPopulateMetadata) == true)
                this.populateMetadata();
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
        }


    }

    public String getHost() {
        return m_host;
    }
    public String getPort() {
        return m_port;
    }
    public String getUserName() {
        return m_userName;
    }
    public String getPassword() {
        return m_password;
    }
    public String getUri() {
        return m_uri;
    }

    /**
     * Lends a connection from the named pool, wrapped in a MyConnector. The name is looked up
     * exactly as given, not normalized, so callers must pass the form used as the map key. Returns
     * null when no pool exists or when any step throws.
     */
    public synchronized MyConnector pop(String databaseName)   {
        MyConnector connector = null;
        try {
            if (m_connectionPoolMap.containsKey(databaseName) == false) {
                LOGGER.info(CLASS_NAME, "connector not found[" + databaseName + "]");
                return null;
            }

            MyConnectionPool connectionPool = m_connectionPoolMap.get(databaseName);
            connector = new MyConnector(connectionPool.getConnection(),databaseName);
            // isValid waits at most one second. On failure the whole pool is closed and one more
            // connection is taken from it; that replacement is returned without a second check.
            if (connector.getConnection().isValid(1) == false)  {
                LOGGER.forceWarn(CLASS_NAME, "Detected invalid connection - clearing pool for database " + databaseName);
                connectionPool.close();
                connector = new MyConnector(connectionPool.getConnection(),databaseName);
            }
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
            connector = null;
        }
        return connector;
    }

    /**
     * Hands a connector back to the pool it came from, using its wrapped connection. If that pool
     * is gone, for example after removeDatabase, the underlying connection is closed instead.
     * Errors, including a null connector, are logged and not thrown.
     */
    public synchronized void push(MyConnector connector)   {
        try {
            if (m_connectionPoolMap.containsKey(connector.getDatabaseName()) == false)    {
                LOGGER.error(CLASS_NAME, "connector not found[" + connector.getDatabaseName() + "]");
                if (connector.getConnection() != null)   {
                    connector.getConnection().close();
                }
                return;
            }
            MyConnectionPool connectionPool = m_connectionPoolMap.get(connector.getDatabaseName());
            connectionPool.putConnection(connector.getWrappedConnection());
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    /**
     * Closes each pool in turn without removing it from the map and without taking the lock.
     */
    public void close() {
        try {
            Iterator<MyConnectionPool> poolIterator = m_connectionPoolMap.values().iterator();
            while (poolIterator.hasNext()) {
                MyConnectionPool pool = poolIterator.next();
                pool.close();
            }
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
        }
    }

    /**
     * Creates a schema on the server and grants the given user full rights on it from any host and
     * from localhost. It then builds the data source and pool, records the credentials in the
     * bookkeeping table, and only then caches the data source. A name already in the cache raises
     * MyDriverException, and any other failure is wrapped in one.
     */
    public synchronized MyDatabase createDatabase(   String  databaseName,
                                        String  userName,
                                        String  password      ) throws MyDriverException  {
        MyDatabase database = null;

        Connection connection = null;
        Statement statement = null;

        try {
            String normalizedName = normalize(databaseName);

            // Only the cache is checked here; a schema that exists on the server but not in the
            // cache makes the create statement below fail instead.
            if (m_databaseMap.containsKey(normalizedName) == true)    throw new MyDriverException("database [" + databaseName + "] exists");

            LOGGER.info(CLASS_NAME, "connecting to " + m_uri);
            LOGGER.info(CLASS_NAME, "database[" + normalizedName + "] user[" + userName + "]");
            
            connection = DriverManager.getConnection(m_uri, m_userName, m_password);

            String query = "create database " + normalizedName;
            statement = connection.createStatement();
            statement.executeUpdate(query);

            // quoteLiteral escapes the user name and password; the schema name is inserted as
            // returned by normalize.
            query = "GRANT ALL PRIVILEGES ON " + normalizedName + ".* TO " + quoteLiteral(userName) + "@'%' IDENTIFIED BY " + quoteLiteral(password);
            statement.executeUpdate(query);

            query = "GRANT ALL PRIVILEGES ON " + normalizedName + ".* TO " + quoteLiteral(userName) + "@'localhost' IDENTIFIED BY " + quoteLiteral(password);
            statement.executeUpdate(query);

            MyDataSource dataSource = new MyDataSource(normalizedName,userName,password,m_blobStore,m_blobUri,m_blobCredentials,this);
            
            database = new MyDatabase(dataSource);
            
            LOGGER.info(CLASS_NAME, "creating connection pool " + m_uri + "/" + normalizedName);
            MyConnectionPool connectionPool = new MyConnectionPool(dataSource,m_uri + "/" + normalizedName,m_minConnections,m_maxConnections,m_doTest,m_threshold);

            LOGGER.info(CLASS_NAME, "creating connection pool normalized name[" + normalizedName + "]");
            m_connectionPoolMap.put(normalizedName,connectionPool);
            
            // populateMetadata and updateDatabaseMap later read this row to rebuild the data
            // source, so its three values must match those passed to MyDataSource above.
            query = "insert into " + DATABASE + "." + COLLECTION_CREDENTIAL + "(db_name, db_user_name, db_password) values(?,?,?)";
            PreparedStatement insertStatement = connection.prepareStatement(query);
            try {
                insertStatement.setString(1, normalizedName);
                insertStatement.setString(2, userName);
                insertStatement.setString(3, password);
                insertStatement.executeUpdate();
            }
            finally {
                insertStatement.close();
            }
            
            // Cached last, so a failure in any earlier step leaves the name out of the cache, and
            // a later findDatabase goes to the credential table instead.
            m_databaseMap.put(normalizedName,dataSource);

        } catch (MyDriverException mde)  {
            LOGGER.logStackTrace(mde);
            throw mde;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new MyDriverException(e);
        }
        finally {
            // Errors while closing are ignored so that they cannot replace the result or the
            // exception already thrown.
            try {
                if (connection != null) {
                    connection.close();
                }
                if (statement != null)  {
                    statement.close();
                }
            }
            catch (Exception e) {
            }
        }

        return database;
    }

    /**
     * Resolves a database for a caller in four steps. It loads the database from the credential
     * table when it is not cached, and returns null if the table has no row for it. It then checks
     * the user name and password by exact string comparison and creates the pool on first use. A
     * mismatch throws MyAuthException. A null user name, or a null password with a matching user
     * name, causes a NullPointerException, which is wrapped in MyDriverException like any other
     * error, including one from updateDatabaseMap.
     */
    public synchronized MyDatabase findDatabase(   String  databaseName,
                                      String  userName,
                                      String  password      ) throws MyDriverException, MyAuthException  {
        MyDatabase database = null;

        try {
            String normalizedName = normalize(databaseName);

            // presumed missing
            if (m_databaseMap.containsKey(normalizedName) == false) {
                updateDatabaseMap(normalizedName);
                // not present after update
                if (m_databaseMap.containsKey(normalizedName) == false) {
                    LOGGER.info(CLASS_NAME, "map[" + m_databaseMap + "]");
                    return null;
                }
            }

            MyDataSource dataSource = m_databaseMap.get(normalizedName);
            // The current blob store and URI are copied onto the cached data source on every call,
            // so changed driver settings reach data sources loaded earlier; blob credentials are
            // not refreshed here.
            dataSource.setBlobStore(m_blobStore);
            dataSource.setBlobUri(m_blobUri);
            
            if (    userName.equals(dataSource.getUserName()) == false ||
                    password.equals(dataSource.getPassword()) == false     ) {
                throw new MyAuthException("invalid credentials for database[" + databaseName + "]");
            }

            // Pools are created lazily here for databases loaded by populateMetadata or
            // updateDatabaseMap, which build data sources but no pools.
            if (m_connectionPoolMap.containsKey(normalizedName) == false)   {
                MyConnectionPool connectionPool = new MyConnectionPool(dataSource,m_uri + "/" + normalizedName,m_minConnections,m_maxConnections,m_doTest,m_threshold);
                m_connectionPoolMap.put(normalizedName,connectionPool);
            }

            // Each call returns a new MyDatabase over the same cached data source.
            database = new MyDatabase(dataSource);

        } catch (MyAuthException mae)   {
            LOGGER.logStackTrace(mae);
            throw mae;
        } catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new MyDriverException(e);
        }
        return database;
    }

    /**
     * Checks credentials as findDatabase does, then drops the schema, deletes its credential row,
     * removes it from the cache, and closes and removes its pool. Returns false without connecting
     * when the name is not cached; unlike findDatabase, it does not consult the credential table
     * first. Nothing is logged here: MyAuthException passes through and anything else is wrapped
     * in MyDriverException.
     */
    public synchronized boolean removeDatabase(  String  databaseName,
                                    String  userName,
                                    String  password      ) throws MyDriverException, MyAuthException  {
        boolean didRemove = false;

        Connection connection = null;
        Statement statement = null;

        try {
            String normalizedName = normalize(databaseName);

            // return false if not present
            if (m_databaseMap.containsKey(normalizedName) == false)
                return false;
            
            MyDataSource dataSource = m_databaseMap.get(normalizedName);
            
            if (    userName.equals(dataSource.getUserName()) == false ||
                    password.equals(dataSource.getPassword()) == false     ) {
                throw new MyAuthException("invalid credentials for database[" + databaseName + "]");
            }

            connection = DriverManager.getConnection(m_uri, m_userName, m_password);
            statement = connection.createStatement();

            // The drop runs before the row is deleted, so a failed drop leaves both the row and
            // the cache entry in place.
            String query = "drop database " + normalizedName;
            statement.executeUpdate(query);    
            
            query = "delete from " + DATABASE + "." + COLLECTION_CREDENTIAL + " where db_name=?";
            PreparedStatement deleteStatement = connection.prepareStatement(query);
            try {
                deleteStatement.setString(1, normalizedName);
                deleteStatement.executeUpdate();
            }
            finally {
                deleteStatement.close();
            }
            
            m_databaseMap.remove(normalizedName);
            
            // The pool may be absent when the database was loaded but never opened through
            // findDatabase.
            MyConnectionPool connectionPool = m_connectionPoolMap.get(normalizedName);
            if (connectionPool != null) connectionPool.close();
            m_connectionPoolMap.remove(normalizedName);
            
            didRemove = true;
        } catch (MyAuthException cae)   {
            throw cae;
        } catch (Exception e) {
            throw new MyDriverException(e);
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (statement != null)  {
                    statement.close();
                }
            }
            catch (Exception e) {
            }
        }

        return didRemove;
    }

    /**
     * Runs at construction when requested. If the bookkeeping schema exists, every credential row
     * becomes a cached data source and its table names are loaded into it. Otherwise the schema
     * and its credential table are created and the cache stays empty. Errors are logged, then
     * rethrown as MyDriverException.
     */
    public void populateMetadata() throws MyDriverException {
        Connection connection = null;
        ResultSet resultSet = null;
        Statement statement = null;

        try {
            connection = DriverManager.getConnection(m_uri, m_userName, m_password);

            statement = connection.createStatement();
            
            DatabaseMetaData metadata = connection.getMetaData();
            resultSet = metadata.getCatalogs();
            boolean foundSystemDatabase = false;
            // Catalog names are checked one by one until the bookkeeping schema is seen; the scan
            // stops there, so later catalogs are not logged.
            while(resultSet.next()) {
                String databaseName = resultSet.getString(1);
                LOGGER.info(CLASS_NAME, "located database[" + databaseName + "]");
                if (databaseName.equals(DATABASE)) {
                    foundSystemDatabase = true;
                    break;
                }
            }
            resultSet.close();
            resultSet = null;
            
            String query = null;
            
            if (foundSystemDatabase == true) {
                // load the credentials
                query = "select db_name,db_user_name,db_password from " + DATABASE + "." + COLLECTION_CREDENTIAL;
                resultSet = statement.executeQuery(query);
                List<String> databaseNameList = new ArrayList<String>();
                while (resultSet.next()) {
                    MyDataSource dataSource = new MyDataSource( resultSet.getString(1),
                                                                resultSet.getString(2),
                                                                resultSet.getString(3),
                                                                m_blobStore,
                                                                m_blobUri,
                                                                m_blobCredentials,
                                                                this            );
                    LOGGER.info(CLASS_NAME, "added database[" + resultSet.getString(1) + "] userName[" + resultSet.getString(2) + "]");
                    // Keys come from the stored db_name; they match the keys used elsewhere
                    // because createDatabase stores the normalized name.
                    m_databaseMap.put(dataSource.getDatabaseName(),dataSource);
                    databaseNameList.add(dataSource.getDatabaseName());
                }
               resultSet.close();
               
               // collections
               for (String databaseName : databaseNameList) {
                   Set<String> tableSet = new HashSet<String>();
                   // Each schema is passed as the catalog, with a "%" pattern to match all tables;
                   // column 3 of the JDBC getTables result is TABLE_NAME.
                   resultSet = metadata.getTables(databaseName, null, "%", null);
                   while (resultSet.next())  {
                       String tableName = resultSet.getString(3);
                       LOGGER.info(CLASS_NAME, "loading database[" + databaseName + "] collection[" + tableName + "]");
                       tableSet.add(tableName);
                   }
                   
                   MyDataSource dataSource = m_databaseMap.get(databaseName);
                   dataSource.setCollections(tableSet);
                   resultSet.close();
               }
               
               LOGGER.info(CLASS_NAME, "populated database metadata");
            }
            else {
                // create the system database and its credential table
                query = "create database " + DATABASE;
                statement.executeUpdate(query);
                
                // Every credential column is varchar(255) and not null, which limits each stored
                // name, user and password to 255 characters.
                query = "create table " + DATABASE + "." + COLLECTION_CREDENTIAL + " (db_name varchar(255) not null, db_user_name varchar(255) not null, db_password varchar(255) not null)"; 
                statement.executeUpdate(query);
            }
            // Cleared so that the finally block does not close a result set that was already
            // closed above.
            resultSet = null;
               
        } catch (Exception e)    {
            LOGGER.logStackTrace(e);
            throw new MyDriverException(e.getMessage(),e);
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null)  {
                    statement.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Loads one database into the cache from its credential row; findDatabase calls it on a cache
     * miss. When no row matches, the cache is left unchanged and no error is raised, so callers
     * check the map afterwards.
     */
    private void updateDatabaseMap(String normalizedName) throws MyDriverException  {
        Connection connection = null;
        ResultSet resultSet = null;
        Statement statement = null;
        String query = null;
        
        LOGGER.forceInfo(CLASS_NAME, "updateDatabaseMap for normalizedName [" + normalizedName + "]");
        
        try {
            connection = DriverManager.getConnection(m_uri, m_userName, m_password);

            DatabaseMetaData metadata = connection.getMetaData();
            
            query = "select db_name,db_user_name,db_password from " + DATABASE + "." + COLLECTION_CREDENTIAL + " where db_name = ?";
            PreparedStatement preparedStatement = connection.prepareStatement(query);
            // Kept in statement so that the finally block closes the prepared statement.
            statement = preparedStatement;
            preparedStatement.setString(1, normalizedName);
            resultSet = preparedStatement.executeQuery();
            boolean found = false;
            MyDataSource dataSource = null;
            // Only the first matching row is used; any further rows for the same name are ignored.
            while (resultSet.next()) {
                found = true;
                dataSource = new MyDataSource(  resultSet.getString(1),
                                                resultSet.getString(2),
                                                resultSet.getString(3),
                                                m_blobStore,
                                                m_blobUri,
                                                m_blobCredentials,
                                                this);
                LOGGER.info(CLASS_NAME, "added database[" + resultSet.getString(1) + "] userName[" + resultSet.getString(2) + "]");
                break;
            }
            resultSet.close();
            
            // if found
            if (found == true)  {
                // collections
                Set<String> tableSet = new HashSet<String>();
                resultSet = metadata.getTables(normalizedName, null, "%", null);
                while (resultSet.next())  {
                    String tableName = resultSet.getString(3);
                    LOGGER.info(CLASS_NAME, "loading database[" + normalizedName + "] collection[" + tableName + "]");
                    tableSet.add(tableName);
                }

                dataSource.setCollections(tableSet);
                // The cache key is the db_name read back from the row; findDatabase then looks up
                // normalizedName, so the two must be equal for its lookup to succeed.
                m_databaseMap.put(dataSource.getDatabaseName(),dataSource);
                resultSet.close();
            }
            
            resultSet = null;
            
        } catch (Exception e)    {
            LOGGER.logStackTrace(e);
            throw new MyDriverException(e.getMessage(),e);
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null)  {
                    statement.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    
    /**
     * Reads every row of the proxy table into a list, one MyProxyDataSource per row, with the nine
     * columns passed in select order; an empty table gives an empty list. Errors are rethrown as
     * MyDriverException carrying only the message text.
     */
    public List<MyProxyDataSource> getProxyDataSources() throws MyDriverException  {
        Connection connection = null;
        ResultSet resultSet = null;
        Statement statement = null;
        String query = null;
        
        List<MyProxyDataSource> dataSourceList = new ArrayList<MyProxyDataSource>();
        try {
            connection = DriverManager.getConnection(m_uri, m_userName, m_password);

            statement = connection.createStatement();
            
            query = "select db_domain,db_context,db_name,db_user_name,db_password,db_env,db_access,db_host,db_port from " + DATABASE + "." + COLLECTION_PROXY;
            resultSet = statement.executeQuery(query);
            while (resultSet.next()) {
                MyProxyDataSource dataSource = new MyProxyDataSource(resultSet.getString(1),
                                                                     resultSet.getString(2),
                                                                     resultSet.getString(3),
                                                                     resultSet.getString(4),
                                                                     resultSet.getString(5),
                                                                     resultSet.getString(6),
                                                                     resultSet.getString(7),
                                                                     resultSet.getString(8),
                                                                     resultSet.getString(9)  );
                dataSourceList.add(dataSource);
            }
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new MyDriverException(e.getMessage());
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null)  {
                    statement.close();
                }
            }
            catch (Exception e) {
            }
        }
        return dataSourceList;
    }

    /**
     * Looks up the proxy row for a database name as given, without normalize, and returns the
     * first match or null when there is none.
     */
    public MyProxyDataSource getProxyDataSource(String databaseName)  throws MyDriverException  {
        Connection connection = null;
        ResultSet resultSet = null;
        Statement statement = null;
        String query = null;
        
        MyProxyDataSource dataSource = null;
        try {
            connection = DriverManager.getConnection(m_uri, m_userName, m_password);

            query = "select db_domain,db_context,db_name,db_user_name,db_password,db_env,db_access,db_host,db_port from " + DATABASE + "." + COLLECTION_PROXY + " where db_name=?";
            PreparedStatement preparedStatement = connection.prepareStatement(query);
            statement = preparedStatement;
            preparedStatement.setString(1, databaseName);
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                dataSource = new MyProxyDataSource(resultSet.getString(1),
                                                   resultSet.getString(2),
                                                   resultSet.getString(3),
                                                   resultSet.getString(4),
                                                   resultSet.getString(5),
                                                   resultSet.getString(6),
                                                   resultSet.getString(7),
                                                   resultSet.getString(8),
                                                   resultSet.getString(9)  );
                break;
            }
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new MyDriverException(e.getMessage());
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null)  {
                    statement.close();
                }
            }
            catch (Exception e) {
            }
        }
        return dataSource;
    }
    
    /**
     * Chooses the host with the lowest db_count and raises that count by one in the same call, so
     * each call records one more database on the host it returns. Example: rows with counts 3 and
     * 5 return the first host and store 4 for it. Returns null when the host table is empty.
     */
    public MyDatabaseHost getDatabaseHost() throws MyDriverException    {
        Connection connection = null;
        ResultSet resultSet = null;
        Statement statement = null;
        String query = null;
        
        MyDatabaseHost host = null;
        try {
            connection = DriverManager.getConnection(m_uri, m_userName, m_password);

            statement = connection.createStatement();
            
            query = "select db_host,db_port,db_count,db_user_name,db_password from " + DATABASE + "." + COLLECTION_HOST + " order by db_count";
            resultSet = statement.executeQuery(query);
            while (resultSet.next()) {
                host = new MyDatabaseHost(  resultSet.getString(1),
                                             resultSet.getString(2),
                                             resultSet.getInt(3),
                                             resultSet.getString(4),
                                             resultSet.getString(5)  );
                
                // update the database count
                int count = host.getDatabaseCount();
                count++;
                // The row is matched on the host and port read back from the selected row.
                query = "update " + DATABASE + "." + COLLECTION_HOST + " set db_count=? where db_host=? and db_port=?";
                PreparedStatement updateStatement = connection.prepareStatement(query);
                try {
                    updateStatement.setInt(1, count);
                    updateStatement.setString(2, host.getDatabaseHost());
                    updateStatement.setString(3, host.getDatabasePort());
                    updateStatement.executeUpdate();
                }
                finally {
                    updateStatement.close();
                }
                // Only the first, lowest-count row is used.
                break;
            }
        }
        catch (Exception e) {
            LOGGER.logStackTrace(e);
            throw new MyDriverException(e.getMessage());
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (resultSet != null) {
                    resultSet.close();
                }
                if (statement != null)  {
                    statement.close();
                }
            }
            catch (Exception e) {
            }
        }
        return host;
    }
    
    /**
     * Places a proxy database on another server. It connects with that host's own credentials,
     * creates the schema and grants its user full rights from any host. It then reconnects to this
     * driver's server and records the placement in the proxy table. The name is used as given, and
     * neither the cache nor the pools are changed.
     */
    public synchronized void createDatabase( MyProxyDataSource dataSource,
                                             MyDatabaseHost    host        ) throws MyDriverException  {
        Connection connection = null;
        Statement statement = null;

        try {
            String uri = "jdbc:mysql://" + host.getDatabaseHost() + ":" + host.getDatabasePort();
            
            connection = DriverManager.getConnection(uri, host.getDatabaseUserName(), host.getDatabasePassword());

            String query = "create database " + dataSource.getDatabaseName();
            statement = connection.createStatement();
            statement.executeUpdate(query);

            query = "GRANT ALL PRIVILEGES ON " + dataSource.getDatabaseName() + ".* TO " + quoteLiteral(dataSource.getDatabaseUserName()) + "@'%' IDENTIFIED BY " + quoteLiteral(dataSource.getDatabasePassword());
            statement.executeUpdate(query);

            // The remote connection and statement are closed and nulled before reconnecting, so
            // the finally block closes only the second connection and its statement.
            connection.close();
            connection = null;
            statement.close();
            statement = null;
            
            connection = DriverManager.getConnection(m_uri, m_userName, m_password);

            // write proxy info
            query =     "insert into " + DATABASE + "." + COLLECTION_PROXY + "(db_domain,db_context,db_name,db_user_name,db_password,db_env,db_access,db_host,db_port) values(?,?,?,?,?,?,?,?,?)";
            PreparedStatement preparedStatement = connection.prepareStatement(query);
            statement = preparedStatement;
            preparedStatement.setString(1, dataSource.getDomain());
            preparedStatement.setString(2, dataSource.getContext());
            preparedStatement.setString(3, dataSource.getDatabaseName());
            preparedStatement.setString(4, dataSource.getDatabaseUserName());
            preparedStatement.setString(5, dataSource.getDatabasePassword());
            preparedStatement.setString(6, dataSource.getDatabaseEnv());
            preparedStatement.setString(7, dataSource.getDatabaseAccess());
            preparedStatement.setString(8, host.getDatabaseHost());
            preparedStatement.setString(9, host.getDatabasePort());
            preparedStatement.executeUpdate();
        } catch (Exception e)   {
            LOGGER.logStackTrace(e);
            throw new MyDriverException(e);
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
                if (statement != null)  {
                    statement.close();
                }
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Wraps a value in single quotes for SQL text, first doubling each backslash and then each
     * single quote. Example: O'Brien becomes 'O''Brien', and a\b becomes 'a\\b'. A null value
     * becomes the text 'null' because of String.valueOf.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

     
}

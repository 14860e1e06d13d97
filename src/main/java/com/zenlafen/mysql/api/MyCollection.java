/*
 * Stores and queries keyed records in one table, named by the data source's database name and the
 * collection name, whose o_key column holds the key and whose o_value column holds the string form
 * of a MyBasicObject. Each operation pops a connector for that database from the shared driver,
 * and most push it back in a finally block so it returns on success and failure alike. Most
 * lookups read every matching row into a cursor before returning. findKV and dumpCollection
 * instead hand a live result set and its connector to a MyKeyValueObjectCursor, which owns that
 * connector until it closes. Blob records keep only a URI in the row, while the bytes are saved,
 * read and removed through BlobSaver.
 */
package com.zenlafen.mysql.api;

import com.zenlafen.core.common.interfaces.IKeyValueCursor;
import com.zenlafen.core.common.interfaces.IKeyValueCursorHarvester;
import com.zenlafen.core.common.interfaces.IStreamWithLength;
import com.zenlafen.core.common.interfaces.KeyValueObject;
import com.zenlafen.core.common.service.BlobSaver;
import com.zenlafen.core.common.service.LOGGER;

import java.io.InputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class MyCollection extends MyObject implements MyLiterals
    {
	private static final String CLASS_NAME = MyCollection.class.getName();

    /**
     * All three fields are set once by the public constructor, and the driver is taken from the
     * data source there, so every method pops and pushes connectors on that one driver.
     */
    private MyDataSource m_dataSource    = null;
    private String       m_collectionName = null;
    private MyDriver     m_driver         = null;

    /**
     * Private, so outside code can only build a collection through the public constructor, which
     * sets the data source and driver.
     */
    @SuppressWarnings("unused")
	private MyCollection() { }
    
    public MyCollection(String collectionName, MyDataSource dataSource) 
        {
        m_dataSource     = dataSource;
        m_collectionName = collectionName;
        m_driver         = dataSource.getDriver();
        }

    public String getCollectionName() {return m_collectionName;}

    /**
     * Returns each row as a MyBasicObject wrapper, not the stored value itself; callers use
     * toObject or the blob methods on each entry. All rows are read into memory before the
     * connector is pushed back, so an empty table gives an empty cursor.
     */
    public MyObjectCursor find() throws MyCollectionException
        { 
        /**
         * Find all objects in this collection.
         */
        MyObjectCursor   cursor     = new MyObjectCursor();
        MyBasicObject    mbo        = null;
        ResultSet        rs         = null;
        Statement        stmt       = null;
        MyConnector      m          = null;

        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt = c.createStatement();
            // Only values can be bound as JDBC parameters, so the schema and table names are
            // joined into the SQL text as database.collection.
            String query = "select o_value from " + m_dataSource.getDatabaseName() + "." + m_collectionName;
            rs    = stmt.executeQuery(query);

            while (rs.next())
                {
                mbo = (MyBasicObject)toObject(MyBasicObject.class, rs.getString(1));
                cursor.add(mbo);
                }

            rs.close();
            stmt.close();
            }
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            // Any failure, Errors included, is logged and rethrown as MyCollectionException with
            // the original as its cause, and the finally block still pushes the connector.
            throw new MyCollectionException(t);
            }
        finally
            {
            m_driver.push(m);
            }

        return cursor;
        }

    public MyObjectCursor find(String stem, boolean startsWith)
            throws MyCollectionException
        {
        /**
         * "startsWith" is a boolean which indicates whether the match is at the start of
         * the string ("startsWith" == true) or the end ("startsWith" == false).
         */
        MyObjectCursor   cursor     = new MyObjectCursor();
        MyBasicObject    mbo        = null;
        ResultSet        rs         = null;
        PreparedStatement stmt      = null;
        MyConnector m = null;

        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt  = c.prepareStatement("select o_value from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key like ?");

            // With stem "ab", startsWith true binds "ab%" and matches keys such as "abc", while
            // false binds "%ab" and matches "cab"; a % or _ inside stem is not escaped, so it acts
            // as a LIKE wildcard too.
            if (startsWith) stmt.setString(1, stem + "%");
            else            stmt.setString(1, "%"  + stem);

            rs   = stmt.executeQuery();

            while (rs.next())
                {
                mbo = (MyBasicObject)toObject(MyBasicObject.class, rs.getString(1));
                cursor.add(mbo);
                }

            rs.close();
            stmt.close();
            }
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally
            {
            m_driver.push(m);
            }

        return cursor;
        }

	/**
	 * Unlike find, no rows are read here: the result set and the still-popped connector go to a
	 * MyKeyValueObjectCursor, which yields key and value pairs on demand. The caller must close
	 * the cursor, or read it to the end, to return the connector.
	 */
	public MyKeyValueObjectCursor findKV(String stem, boolean startsWith)
			throws MyCollectionException
		{
		/**
		 * "startsWith" is a boolean which indicates whether the match is at the start of
		 * the string ("startsWith" == true) or the end ("startsWith" == false).
		 */
		ResultSet        rs         = null;
		PreparedStatement stmt      = null;
        MyConnector m = null;

		try
			{
			m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
			stmt  = c.prepareStatement("select o_key, o_value from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key like ?");

            if (startsWith) stmt.setString(1, stem + "%");
			else            stmt.setString(1, "%"  + stem);

			rs   = stmt.executeQuery();

			// From here the cursor owns the connector, and there is no finally block, so this
			// method does not push it on success.
			return new MyKeyValueObjectCursor(rs, this, m);
			}
		catch (Throwable t)
			{
			// If rs is set, the failure came from the cursor constructor, which has already closed
			// itself and pushed the connector; the check below keeps it from being pushed a second
			// time.
			LOGGER.logStackTrace(t);
			// Until the query has run, the connector is still ours to hand back.
			if (rs == null) m_driver.push(m);
			throw new MyCollectionException(t);
			}
		}

	public MyObjectCursor contains(String stem) throws MyCollectionException
        {
        /**
         * Find all objects whose key contains "stem", anywhere within
         * the string. 
         */
        MyObjectCursor   cursor     = new MyObjectCursor();
        MyBasicObject    mbo        = null;
        ResultSet        rs         = null;
        PreparedStatement stmt      = null;
        MyConnector m = null;

        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt  = c.prepareStatement("select o_value from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key like ?");

            // For stem "ab" the pattern is "%ab%", matching "ab", "xab" and "abx"; an empty stem
            // gives "%%", which matches every non-null key.
            stmt.setString(1, "%" + stem + "%");
            
            rs   = stmt.executeQuery();

            while (rs.next())
                {
                mbo = (MyBasicObject)toObject(MyBasicObject.class, rs.getString(1));
                cursor.add(mbo);
                }

            rs.close();
            stmt.close();
            }
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally
            {
            m_driver.push(m);
            }

        return cursor;
        }

    /**
     * Unlike the other finds, this returns the stored value itself, rebuilt through
     * MyBasicObject.toObject. It gives null when no row has the key, and also when the row is a
     * blob reference or its class cannot be loaded, since toObject logs those and returns null, so
     * callers cannot tell these cases apart.
     */
    public Object find(String id) throws MyCollectionException
        {
        Object           object     = null;
        MyBasicObject    mbo        = null;
        ResultSet        rs         = null;
        PreparedStatement stmt      = null;
        MyConnector m = null;
        
        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt  = c.prepareStatement("select o_value from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key= ?");
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            if (rs.next() == false)
                {
                rs.close();
                stmt.close();
                // This early return still runs the finally block, so the connector is pushed back.
                return object;
                }
            
            mbo    = (MyBasicObject)toObject(MyBasicObject.class, rs.getString(1));
            object = mbo.toObject();
            rs.close();
            stmt.close();
            }
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally
            {
            m_driver.push(m);
            }

        return object;
        }

    /**
     * Reads the row, then opens the blob in the data source's blob store using the URI kept in
     * that row; null means no row has the key. The result set and statement are closed before the
     * blob is opened, and BlobSaver is not given the connection.
     */
    public InputStream findBlobStream(String id) throws MyCollectionException
        {
        InputStream           inputStream = null;
        MyBasicObject    mbo        = null;
        ResultSet        rs         = null;
        PreparedStatement stmt      = null;
        MyConnector m = null;
        
        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt  = c.prepareStatement("select o_value from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key= ?");
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            if (rs.next() == false)
                {
                rs.close();
                stmt.close();
                return inputStream;
                }
            
            mbo    = (MyBasicObject)toObject(MyBasicObject.class, rs.getString(1));
            rs.close();
            stmt.close();
            inputStream = mbo.blobStream(m_dataSource.getBlobStore()); 
            }
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally
            {
            m_driver.push(m);
            }

        return inputStream;
		}

    /**
     * Same lookup as findBlobStream, but returns the stream together with its length as BlobSaver
     * reports them.
     */
    public IStreamWithLength findStreamWithLength(String id) throws MyCollectionException
        {
        IStreamWithLength     streamWithLength            = null;
        MyBasicObject    mbo        = null;
        ResultSet        rs         = null;
        PreparedStatement stmt      = null;
        MyConnector m = null;
        
        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt  = c.prepareStatement("select o_value from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key= ?");
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            if (rs.next() == false)
                {
                rs.close();
                stmt.close();
                return streamWithLength;
                }
            
            mbo    = (MyBasicObject)toObject(MyBasicObject.class, rs.getString(1));
            rs.close();
            stmt.close();
            streamWithLength = mbo.streamWithLength(m_dataSource.getBlobStore()); 
            }
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally
            {
            m_driver.push(m);
            }

        return streamWithLength;
        }

	/**
	 * Skips the database entirely: the URI is passed as text straight to BlobSaver with the data
	 * source's blob store, so no row for it needs to exist in this collection.
	 */
	public IStreamWithLength findStreamWithLength(URI uriToFind) throws MyCollectionException
		{
			try {
				return BlobSaver.findBlobStreamWithLength(m_dataSource.getBlobStore(), uriToFind.toString());
			} catch (Exception e) {
				throw new MyCollectionException(e);
			}
		}

    /**
     * Removes the blob first and deletes the row only afterwards, so if BlobSaver.removeBlob
     * throws, the row is kept and still names the URI. A missing row or a row with no URI raises
     * MyCollectionException, which the catch below wraps in a second one, so that message is found
     * on the cause.
     */
    public void removeBlob(String id) throws MyCollectionException
        {
        MyBasicObject    mbo        = null;
        ResultSet        rs         = null;
        PreparedStatement stmt      = null;
        MyConnector m = null;
        
        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt  = c.prepareStatement("select o_value from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key= ?");
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            if (rs.next() )
                mbo    = (MyBasicObject)toObject(MyBasicObject.class, rs.getString(1));
            // Closing the statement also closes its result set, as JDBC requires.
            stmt.close();

            if (mbo == null)
                {
                // Failed to find record
                throw new MyCollectionException("Failed to find record for id " + id + " in collection "
                                                              + m_collectionName);
                }
            
            if (mbo.getUri() == null)
                throw new MyCollectionException("Record for id " + id + " in collection "
                                                                 + m_collectionName
                                                                 + " does not contain a BLOB uri");
            
            BlobSaver.removeBlob(m_dataSource.getBlobStore(), mbo.getUri(), m_dataSource.getBlobCredentials());
            
            // Now delete the MyBasicObject row for this object
            c = m.getConnection();
            // The delete goes by key on the same connector; if the row is already gone it simply
            // affects nothing.
            stmt  = c.prepareStatement("delete from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key= ?");
            stmt.setString(1, id);
            stmt.executeUpdate();
            stmt.close();
            }
            
            
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally 
            {
        	m_driver.push(m);
            }
		}

    /**
     * Lists every key in the collection as MyId entries without reading the stored values.
     */
    public MyIdCursor index() throws MyCollectionException
        {
        MyIdCursor       cursor     = new MyIdCursor();
        ResultSet        rs         = null;
        Statement        stmt       = null;
        MyConnector      m          = null;
        
        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt = c.createStatement();
            String query = "select o_key from " + m_dataSource.getDatabaseName() + "." + m_collectionName;
            rs    = stmt.executeQuery(query);

            while (rs.next())
                {
                cursor.add(new MyId(rs.getString(1)));
                }

            rs.close();
            stmt.close();
            }
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally
            {
            m_driver.push(m);
            }

        return cursor;
        }

    /**
     * Same key matching as find(stem, startsWith), including the unescaped wildcards, but returns
     * only the keys.
     */
    public MyIdCursor index(String stem, boolean startsWith)
            throws MyCollectionException
        {
        MyIdCursor       cursor     = new MyIdCursor();
        ResultSet        rs         = null;
        PreparedStatement stmt      = null;
        MyConnector m = null;

        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt  = c.prepareStatement("select o_key from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key like ?");

            if (startsWith) stmt.setString(1, stem + "%");
            else            stmt.setString(1, "%"  + stem);

            rs   = stmt.executeQuery();

            while (rs.next())
                {
                cursor.add(new MyId(rs.getString(1)));
                }

            rs.close();
            stmt.close();
            }
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally
            {
            m_driver.push(m);
            }

        return cursor;
        }

    public boolean index(String id) throws MyCollectionException
        {
        /**
         * Find out if an object with key "id" exists in this collection.
         * Returns true if it exists, false otherwise.
         */
        boolean          exists     = false;
        ResultSet        rs         = null;
        PreparedStatement stmt      = null;
        MyConnector m = null;

        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            stmt  = c.prepareStatement("select o_key from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key= ?");
            stmt.setString(1, id);
            rs     = stmt.executeQuery();
            // True exactly when at least one row has this key.
            exists = rs.next();
            rs.close();
            stmt.close();
            }
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally 
            {
            m_driver.push(m);
            }

        return exists;
        }
    
    /**
     * Inserts a new row, so an existing key makes the insert fail. Returns true once the insert
     * has run; failure shows as the exception.
     */
    public boolean persist(String id, Object object, Class<?> classInstance)
            throws MyCollectionException
        {
        PreparedStatement stmt    = null;
        boolean           didPersist  = false; 
        MyConnector       m = null;
        
        try
            {
            // The row's value column gets the string form of this wrapper, which in turn holds the
            // value's string form and class name.
            MyBasicObject mbo = new MyBasicObject(new MyId(id), object, classInstance);
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            String query = "insert into " + m_dataSource.getDatabaseName() + "." + m_collectionName
                    + "(o_key, o_value) values(?, ?)";
            stmt  = c.prepareStatement(query);
            stmt.setString(1, id);
            stmt.setString(2, toString(mbo));
            stmt.executeUpdate();
            // Set only after executeUpdate returns, so the method either returns true or throws;
            // it never returns false.
            didPersist = true;
            stmt.close();
            }
		catch (SQLException e)
			{
        	// A message such as "Duplicate entry 'k1' for key 'PRIMARY'" matches the pattern and
        	// is logged as a warning without a stack trace, while any other SQL error is logged
        	// with its stack trace; both are rethrown, and the finally block pushes the connector.
        	if ((e.getMessage() != null) && (e.getMessage().matches(".*Duplicate entry .* for key .*")))
				LOGGER.forceWarn(CLASS_NAME, e.getMessage());
        	else
    			LOGGER.logStackTrace(e);
			throw new MyCollectionException(e);
			}
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally 
            {
            m_driver.push(m);
            }

        return didPersist;
        }

    /**
     * Copies the data at blobUri into the blob store first, then inserts a row that records only
     * the stored URI. If the insert fails, the copy already saved stays in the store. Failures are
     * wrapped in MyCollectionException without being logged here.
     */
    public URI persist(String id, URI blobUri)
            throws MyCollectionException
        {
    	MyConnector m = null;
        
        try
            {
	        // The database name must contain an underscore: "acme_sales" gives domain "acme" and
	        // context "sales", "a_b_c" gives "a" and "b" and ignores the rest, and a name without
	        // one makes parts[1] throw, which surfaces as MyCollectionException.
	        String[] parts = m_dataSource.getDatabaseName().split("\\_");
        	String domain = parts[0];
        	String context = parts[1];
        	URI uri = BlobSaver.saveBlobStream(domain, context, m_dataSource.getBlobUri(), 
	        		m_dataSource.getBlobStore(), m_dataSource.getBlobCredentials(), 
	        		blobUri, "application/octet-stream");
            MyBasicObject mbo = new MyBasicObject(new MyId(id), uri, m_dataSource.getBlobStore());
            // The connector is popped only after the blob is saved, so an earlier failure leaves m
            // null, which the finally block checks before pushing.
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            String query = "insert into " + m_dataSource.getDatabaseName() + "." + m_collectionName
                    + "(o_key, o_value) values(?, ?)";
            PreparedStatement stmt = c.prepareStatement(query);
            stmt.setString(1, id);
            stmt.setString(2, toString(mbo));
            stmt.executeUpdate();
            stmt.close();
            // Returns the URI that BlobSaver assigned and that the row records, not the source
            // blobUri.
            return uri;
            }
        catch (Throwable t)
            {
        	throw new MyCollectionException(t);            
            }
        finally 
            {
	    	if (m != null)
	            m_driver.push(m);
            }
        }

    /**
     * Inserts the record when the key is new and returns false; otherwise updates it and returns
     * true, so the result tells an update from an insert. index and persist each pop their own
     * connector, so this call holds two connectors from the driver at once while they run.
     */
    public boolean merge(String id, Object object, Class<?> classInstance)
            throws MyCollectionException
        {
        boolean           didMerge  = false; 
        MyConnector       m = null;

        try
			{
			MyBasicObject mbo = new MyBasicObject(new MyId(id), object, classInstance);
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();

			if (index(id) == false)
				{
				persist(id, object, classInstance);
				didMerge = false; // Not really relevant anyway
				}
			else
				{
				String query = "update " + m_dataSource.getDatabaseName() + "." + m_collectionName + " set o_value=? where o_key=?";
				PreparedStatement ps = c.prepareStatement(query);
				ps.setString(1, toString(mbo));
				ps.setString(2, id);
				int rowCount = ps.executeUpdate();
                ps.close();
				// The update must touch exactly one row; zero or several raise
				// MyCollectionException, which the catch below wraps again.
				if (rowCount != 1)
					throw new MyCollectionException("Update on " + m_dataSource.getDatabaseName() + "." + m_collectionName + " updated " + rowCount + " rows for key " + id);
                didMerge = true;
				}
			}
        catch (Throwable t)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(t);
            throw new MyCollectionException(t);
            }
        finally 
            {
            m_driver.push(m);
            }

        return didMerge;
		}

    /**
     * Returns true whenever the delete runs, even if no row had the key, since the affected-row
     * count is not checked. Only Exception is caught, so an Error passes through unwrapped, though
     * the finally block still pushes the connector.
     */
    public boolean remove(String id) throws MyCollectionException
        {
        MyConnector   m = null;
        boolean       didRemove = false;

        try
            {
            m     = m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            PreparedStatement ps = c.prepareStatement("delete from " + m_dataSource.getDatabaseName() + "." + m_collectionName + " where o_key= ?");
            ps.setString(1, id);
            ps.executeUpdate();
            ps.close();
            didRemove = true;
            }
        catch (Exception e)
            {
            // Not that we could do much about it anyway
            LOGGER.logStackTrace(e);
            throw new MyCollectionException(e);
            }
        finally 
            {
            m_driver.push(m);
            }

        return didRemove;
        }

	/**
	 * Returns an on-demand cursor over every key and value in the collection, like findKV with no
	 * filter; the cursor keeps the connector until it is closed or read to the end.
	 */
	public IKeyValueCursor dumpCollection() throws MyCollectionException
		{
		ResultSet        	rs 				= null;
        MyConnector 		m 				= null;
        Statement			stmt			= null;

		try
			{
			m     	= m_driver.pop(m_dataSource.getDatabaseName());
            Connection c = m.getConnection();
            // The MySQL driver streams rows one at a time only when a forward-only, read-only
            // statement gets a fetch size of Integer.MIN_VALUE; while it streams, that connection
            // can run no other statement until the result set is closed.
            stmt = c.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );
            // The following line is what allows us to stream the resultset one chunk at a time            
            stmt.setFetchSize(Integer.MIN_VALUE);
            String query = "select o_key, o_value from " + m_dataSource.getDatabaseName() + "." + m_collectionName;
            rs    = stmt.executeQuery(query);

			return new MyKeyValueObjectCursor(rs, this, m);
			}
		catch (Throwable t)
			{
			LOGGER.logStackTrace(t);
			// Same rule as in findKV: the connector is pushed here only when no cursor was built
			// to take ownership of it.
			if (rs == null) m_driver.push(m);
			throw new MyCollectionException(t);
			}
		}
    
	/**
	 * Walks a live result set one row ahead: the next row is fetched into thisRow before the
	 * caller asks for it, so hasNext is just a null check. While open, the cursor is registered
	 * with IKeyValueCursorHarvester. Closing it unregisters it, closes the statement and pushes
	 * the connector back. Reading past the last row closes it automatically, but a caller who
	 * stops early must call close.
	 */
	private static class MyKeyValueObjectCursor implements IKeyValueCursor
		{
		private ResultSet rs;
        private MyConnector connector;
        private MyCollection collection = null;
        private KeyValueObject thisRow;
        /**
         * Millisecond time of construction or of the latest hasNext call, which next also makes;
         * lastUsed() reports it.
         */
        private long lastUsed;
        /**
         * Lets close do its work once; later calls return at once.
         */
        private boolean closed = false;
        private String description = null;

		public MyKeyValueObjectCursor(ResultSet rs, MyCollection collection, MyConnector c) throws SQLException
			{
            this.lastUsed = System.currentTimeMillis();
            this.rs = rs;
            this.connector = c;
            this.collection = collection;
        	// Registered before the first fetch, so if that fetch fails the close below
        	// unregisters it again.
        	IKeyValueCursorHarvester.instance().addCursor(this, "MyKeyValueObjectCursor constructor");

			// The first row is fetched now so hasNext works before any next. An empty result, or a
			// first row that cannot be read, closes the cursor and returns the connector at once.
			try
				{
				getNext();
				}
			catch (SQLException | RuntimeException e)
				{
				close();
				throw e;
				}
			}

        /**
         * Turns the next row into a KeyValueObject. A record with no URI yields its rebuilt value,
         * which is null and logged as an error if toObject fails. A blob record yields a map whose
         * single "uri" entry holds the stored location. With no row left, thisRow stays null and
         * the cursor closes itself.
         */
        private synchronized void getNext() throws SQLException
            {
            // Cleared first so that if reading the row throws, hasNext reports false instead of
            // offering the row already returned.
            thisRow = null;

            if (rs.next())
                {
        		String key = rs.getString(1);
                
                MyBasicObject basicObject = (MyBasicObject)collection.toObject(MyBasicObject.class, rs.getString(2));
                if (basicObject.getUri() == null)
	                {
	    			Object deserializedBasicObject = basicObject.toObject();
	    			if (deserializedBasicObject == null)
	    				LOGGER.error(CLASS_NAME, "getNext() : basicObject.toObject() returned null for key " + key + " in collection " + collection.getCollectionName());
	                thisRow = new KeyValueObject(key, deserializedBasicObject, null);

	                }
                else
	                {
                	Map<String,Object> map = new HashMap<String,Object>();
                    map.put("uri", basicObject.getUri());
	                thisRow = new KeyValueObject(key, map, null);
	                }
                }
            else
                {
                // we've run out
                close();
                }
        	}

		public long lastUsed()
			{
			return (lastUsed);
			}

		/**
		 * Unregistering and closing the statement sit in separate try blocks so a failure in the
		 * first still lets the statement close; closing the statement also closes its result set.
		 */
		public synchronized void close()
			{
            if (closed) return;

			try
				{
            	IKeyValueCursorHarvester.instance().removeCursor(this, "MyKeyValueObjectCursor close()");
				}
			catch (Throwable t)
				{
            	LOGGER.error(CLASS_NAME, "Failed to remove cursor from cursor harvester: " + t.toString());
                LOGGER.logStackTrace(t);
				}

			try
				{
                if ((rs != null) && (rs.getStatement() != null))
					rs.getStatement().close();
				}
			catch (Throwable t)
				{
            	LOGGER.error(CLASS_NAME, "Failed to close result set or statement");
                LOGGER.logStackTrace(t);            
                // This return still runs the finally block, so even when the statement cannot be
                // closed the cursor is marked closed and the connector is pushed back.
                return;
				}
            finally
                {
                closed = true;
                // The nested class reads the collection's private driver field directly, returning
                // the connector to the same driver findKV or dumpCollection popped it from.
                collection.m_driver.push(connector);
                }
			}

		public synchronized boolean hasNext()
			{
        	lastUsed = System.currentTimeMillis();
            return (thisRow != null);
			}

		/**
		 * Returns the row already fetched and reads the one after it before returning, so a
		 * database error on that following row is thrown from this call, wrapped in
		 * RuntimeException, in place of the row in hand.
		 */
		public synchronized KeyValueObject next()
			{
            // Calling next after the last row has been returned throws IllegalStateException.
            if (!hasNext())
                throw new IllegalStateException("next() called but hasNext() is false");

            KeyValueObject retVal = thisRow;

			try
				{
                getNext();
				}
			catch (SQLException e)
				{
				throw new RuntimeException(e);
				}

            return (retVal);
			}

        public boolean isClosed()
            {
            return (closed);
            }

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}


		public String toString()
			{
			// Appends the description, when one is set, after the default Object form, separated
			// by a space.
			return super.toString() + (description == null?"":" "+description);
			}

        }

    }

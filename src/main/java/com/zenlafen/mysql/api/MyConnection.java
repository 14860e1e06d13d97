/*
 * Wraps a JDBC connection and records when it was last handed out, so its idle time can be
 * measured in whole seconds.
 */
package com.zenlafen.mysql.api;

import java.sql.Connection;

public class MyConnection 
    {
	private static final String CLASS_NAME = MyConnection.class.getName();

	private Connection m_connection = null;
    private long       m_lastUsed   = -1;

    @SuppressWarnings("unused")
	private MyConnection() { }
    
    protected MyConnection(Connection connection) 
        {
        m_connection = connection;
        m_lastUsed   = System.currentTimeMillis();
        }

    public Connection getConnection() 
        {
        // Each hand-out resets the idle clock.
        m_lastUsed = System.currentTimeMillis();
        return m_connection;
        }
    
    public long getIdleTime() 
        {
        // Integer division truncates, so 2,999 ms idle reports 2 seconds.
        return (System.currentTimeMillis() - m_lastUsed) / 1000;
        }

    public void close()
        {
        // Any error while closing is discarded.
        try { m_connection.close(); } catch (Exception ignore) {}
        }

    }

/*
 * Keeps a bounded queue of idle database connections for one JDBC URI, and hands them out and
 * takes them back. The constructor opens the minimum number of connections with the data source's
 * user name and password. getConnection takes one from the queue, or opens a new one when the
 * queue is empty, as long as the checked-out count is below the maximum. putConnection either
 * returns a connection to the queue or closes it. The checked-out counter is shared by
 * getConnection, putConnection and close.
 */
package com.zenlafen.mysql.api;

import com.zenlafen.core.common.service.LOGGER;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The accessor element in a connection pool system. The idea of this
 * class is to expose just the presence of a connection.
 */
public class MyConnectionPool {

  /**
   * Tag passed with each message written through the logger's info and error calls.
   */
  private static final String CLASS_NAME = MyConnectionPool.class.getName();

  private String m_uri                  = null;
  private int    m_minConnections       = 1;
  private int    m_maxConnections       = 1;
  private boolean m_doTest              = false;
  /**
   * Idle connections ready to hand out; its capacity is the maximum, and add throws
   * IllegalStateException once that many are already queued.
   */
  private ArrayBlockingQueue<MyConnection> m_connectionList = null;
  /**
   * Connections handed out and not yet returned; getConnection compares this with the maximum.
   */
  private AtomicInteger m_checkedOut    = new AtomicInteger(0);
  private MyDataSource m_dataSource     = null;
  /**
   * Limit compared with each taken connection's idle time; a connection idle longer than this is
   * replaced before it is handed out.
   */
  private long         m_threshold      = 0;
  private long         m_lastChecked    = 0;
  /**
   * While this is above zero, putConnection keeps every returned connection instead of trimming
   * the queue to the minimum.
   */
  private AtomicInteger m_awaitingCursor = new AtomicInteger(0);
  private Connection   m_connection     = null;

  private MyConnectionPool() {}

  protected MyConnectionPool(final MyDataSource dataSource,
                             final String uri,
                             final int minConnections,
                             final int maxConnections,
                             final boolean doTest,
                             final long threshold) {
    LOGGER.info(CLASS_NAME, "uri[" + uri + "] min[" + minConnections + "] max[" + maxConnections + "] test[" +
                            doTest + "] threshold[" + threshold+ "]");
    m_uri            = uri;
    m_minConnections = minConnections;
    m_maxConnections = maxConnections;
    m_doTest         = doTest;
    m_dataSource     = dataSource;
    m_threshold      = threshold;
    // Stored in seconds, not milliseconds.
    m_lastChecked    = System.currentTimeMillis() / 1000;
    // Sized to the maximum, so the idle queue holds no more connections than the pool may hand
    // out.
    m_connectionList = new ArrayBlockingQueue<MyConnection>(m_maxConnections);
    // A failure here is only logged, so the pool can start with fewer than the minimum; with min 3
    // and the second open failing, one connection is queued and construction still succeeds.
    try {
      // fill the free connection list
      for (int ix = 0; ix < m_minConnections; ix++) { 
        final Connection connection = DriverManager.getConnection(m_uri, m_dataSource.getUserName(), m_dataSource.getPassword());
        m_connectionList.add(new MyConnection(connection));
      }
    }
    catch (Exception e) {
      LOGGER.logStackTrace(e);
    }
  }

  public synchronized void close() {
    try {
      // An empty queue returns at once and leaves both counters as they are.
      if (m_connectionList.size() <= 0) return;
      // Copies the queue into an array so each queued connection is closed before the queue is
      // cleared.
      final Object[] objects = m_connectionList.toArray();
      for (Object object : objects) ((MyConnection)object).close();
      m_connectionList.clear();
      m_checkedOut.set(0);
      m_awaitingCursor.set(0);
    }
    catch (Exception e) {
      LOGGER.logStackTrace(e);
    }
  }

  /**
   * get a connection; return null if not available
   */
  public synchronized MyConnection getConnection() {
    MyConnection connection = null;
    try {
      // With max 5 and 5 checked out, the caller gets null at once rather than waiting.
      if (m_checkedOut.get() >= m_maxConnections) {
        LOGGER.error(CLASS_NAME, "max connections exceeded returning null connection ...");
        return null;
      }

      // No idle connection but still under the limit, so a fresh one is opened rather than
      // blocking.
      if (m_connectionList.size() <= 0) {
        LOGGER.info(CLASS_NAME, "exhausted connections checkedOut[" + m_checkedOut.get() + "] but under max[" + m_maxConnections + "] creating new connection");
        final Connection c = DriverManager.getConnection(m_uri, m_dataSource.getUserName(), m_dataSource.getPassword());
        connection = new MyConnection(c);
      }
      else {
        // Only synchronized methods remove from the queue, so after the size check above this take
        // finds an element.
        connection = m_connectionList.take();
        // A stale connection is closed and replaced by a new one opened with the same URI and
        // credentials.
        if (connection.getIdleTime() > m_threshold) {
          LOGGER.info(CLASS_NAME, "idle time[" + connection.getIdleTime() + "] exceeds threshold[" + m_threshold + "] forcing close");
          connection.close();
          final Connection c = DriverManager.getConnection(m_uri, m_dataSource.getUserName(), m_dataSource.getPassword());
          connection = new MyConnection(c);
        }
      }
      // Counted only on success; any exception above skips this and the caller gets null.
      m_checkedOut.getAndIncrement();
      return connection;
    }
    catch (Exception e) {
      LOGGER.error(CLASS_NAME, "get connection error[" + e.getMessage() + "]");
      final Throwable t = e.getCause();
      if (t != null) LOGGER.error(CLASS_NAME, "get connection error[" + t.toString() + "]");
      LOGGER.logStackTrace(e);
      return null;
    }
  }

  /**
   * release a connection
   */
  public void putConnection(final MyConnection connection) {
    try {
      // Otherwise the queue is topped up to the minimum and extras are closed; with min 2 and 2
      // already queued, the returned connection is closed.
      if (m_awaitingCursor.get() > 0)
        m_connectionList.add(connection);
      else {
        if (m_connectionList.size() < m_minConnections)
          m_connectionList.add(connection);
        else
          connection.close();
      }
      // A return that would drive the count below zero, such as one after close reset it, is
      // pulled back to zero.
      m_checkedOut.getAndDecrement();
      if (m_checkedOut.get() < 0) m_checkedOut.set(0);
    }
    catch (Exception e) {}
  }

}

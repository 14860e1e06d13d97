/*
 * Checked exception through which the database API reports failures, with an optional message and
 * wrapped cause.
 */
package com.zenlafen.mysql.api;

/**
 * a database exception trapper class.
 */
public class MyDatabaseException extends Exception {
  public MyDatabaseException() {}
  public MyDatabaseException(final String s)            { super(s); }
  public MyDatabaseException(final String s, final Throwable t) { super(s, t); }
  public MyDatabaseException(final Throwable t)         { super(t); }
}

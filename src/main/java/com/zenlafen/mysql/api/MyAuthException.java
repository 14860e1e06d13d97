/*
 * A checked exception that carries an optional message and cause, passing both straight to the
 * matching Exception constructors.
 */
package com.zenlafen.mysql.api;

public class MyAuthException extends Exception
{
   public MyAuthException() {
      super();
   }

   public MyAuthException(String message) {
      super(message);
   }

   public MyAuthException(String message, Throwable cause) {
      super(message, cause);
   }

   public MyAuthException(Throwable cause) {
      super(cause);
   }
}

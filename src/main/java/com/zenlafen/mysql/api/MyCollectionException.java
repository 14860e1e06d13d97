/*
 * A checked exception that MyCollection throws for any failed operation; its constructors pass
 * message and cause straight to Exception.
 */
package com.zenlafen.mysql.api;

public class MyCollectionException extends Exception
{
   public MyCollectionException() {
      super();
   }

   public MyCollectionException(String message) {
      super(message);
   }

   public MyCollectionException(String message, Throwable cause) {
      super(message, cause);
   }

   public MyCollectionException(Throwable cause) {
      super(cause);
   }
}

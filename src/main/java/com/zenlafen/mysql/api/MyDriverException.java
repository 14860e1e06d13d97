/*
 * Checked exception thrown by MyDriver when a database operation fails, with an optional message
 * and cause.
 */
package com.zenlafen.mysql.api;

public class MyDriverException extends Exception    {

    public MyDriverException() {
    }

    public MyDriverException(String message) {
        super(message);
    }

    public MyDriverException(String message, Throwable cause) {
        super(message, cause);
    }

    public MyDriverException(Throwable cause) {
        super(cause);
    }

}

package com.zenlafen.core.common.service;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging front end over java.util.logging, one logger per class name. The force variants
 * print to standard error whatever the configured level.
 */
public final class LOGGER {
    private static final String CLASS_NAME = LOGGER.class.getName();

    private LOGGER() {
    }

    public static void info(String className, String message) {
        Logger.getLogger(className).info(message);
    }

    public static void error(String className, String message) {
        Logger.getLogger(className).severe(message);
    }

    public static void trace(String className, String message) {
        Logger.getLogger(className).finest(message);
    }

    public static void forceInfo(String className, String message) {
        System.err.println("INFO " + className + ": " + message);
    }

    public static void forceWarn(String className, String message) {
        System.err.println("WARNING " + className + ": " + message);
    }

    public static void logStackTrace(Throwable t) {
        Logger.getLogger(CLASS_NAME).log(Level.SEVERE, String.valueOf(t), t);
    }
}

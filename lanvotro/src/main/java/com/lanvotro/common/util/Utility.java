package com.lanvotro.common.util;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Logger;

/**
 * Reflection and logging helpers.
 */
public class Utility {

    private Utility() {
    }

    /**
     * Makes a constructor, field or method accessible, with the library's own
     * privileges.
     */
    public static void setAccessible(final Object member) {
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                ((AccessibleObject) member).setAccessible(true);
                return null;
            }
        });
    }

    /** Logs the innermost cause of a wrapped throwable, when there is one. */
    public static void logRealCause(Throwable t, Logger logger) {
        Throwable cause = t;
        while (cause.getCause() != null || cause instanceof InvocationTargetException
            && ((InvocationTargetException) cause).getTargetException() != null) {
            cause = cause.getCause() != null ? cause.getCause()
                : ((InvocationTargetException) cause).getTargetException();
        }
        if (cause != t) {
            logger.warning("Caused by: " + cause);
        }
    }
}

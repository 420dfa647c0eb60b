package com.lanvotro.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

/**
 * String helpers.
 */
public class StringUtility {

    private StringUtility() {
    }

    /** The collection's strings as an array; null for null. */
    public static String[] strings(Collection collection) {
        return collection == null ? null : (String[]) collection.toArray(new String[collection.size()]);
    }

    public static boolean nullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The throwable's stack trace as printed. */
    public static String trace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** The stack trace without the library's own frames. */
    public static String cleanTrace(Throwable t) {
        StringBuffer buffer = new StringBuffer(t.toString());
        StackTraceElement[] trace = t.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            if (!trace[i].getClassName().startsWith("com.lanvotro.")) {
                buffer.append(System.getProperty("line.separator")).append("\tat ").append(trace[i]);
            }
        }
        return buffer.toString();
    }
}

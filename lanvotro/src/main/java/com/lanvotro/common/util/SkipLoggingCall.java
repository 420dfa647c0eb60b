package com.lanvotro.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The logging methods of a logging library, named by the dotted names of its
 * logger classes, which need not be on the class path.
 */
public class SkipLoggingCall {

    public static final SkipLoggingCall COMMON_LOGGING = new SkipLoggingCall(
        new String[] { "org.apache.commons.logging.Log" },
        new String[] { "trace", "debug", "info", "warn", "error", "fatal" });

    public static final SkipLoggingCall LOG4J = new SkipLoggingCall(
        new String[] { "org.apache.log4j.Category", "org.apache.log4j.Logger" },
        new String[] { "trace", "debug", "info", "warn", "error", "fatal", "log", "l7dlog" });

    public static final SkipLoggingCall[] classes = { COMMON_LOGGING, LOG4J };

    private final Set classNames;

    private final Set methodNames;

    private SkipLoggingCall(String[] classNames, String[] methodNames) {
        this.classNames = new HashSet(Arrays.asList(classNames));
        this.methodNames = new HashSet(Arrays.asList(methodNames));
    }

    public Set getSupportedClassNames() {
        return classNames;
    }

    public Set getSupportedMethodNames() {
        return methodNames;
    }
}

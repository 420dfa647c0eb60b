package com.lanvotro.common.logging;

import java.util.logging.Logger;

/**
 * The library's loggers: the user log, for what a test author should see,
 * and the diagnostic logs, for the library's own troubleshooting.
 */
public class LanvotroLogger {

    private static final String USER = "com.lanvotro.user";

    private static final String DIAGNOSTIC = "com.lanvotro.diagnostic";

    private LanvotroLogger() {
    }

    public static Logger getUserLogger() {
        return Logger.getLogger(USER);
    }

    public static Logger getDiagnosticLogger() {
        return Logger.getLogger(DIAGNOSTIC);
    }

    /** The diagnostic logger of one part of the library. */
    public static Logger getDiagnosticLogger(String name) {
        return Logger.getLogger(DIAGNOSTIC + "." + name);
    }
}

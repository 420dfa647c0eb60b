package com.lanvotro.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Names methods that do nothing a test can see (logging calls), on the
 * classes given, so that their calls may be skipped.
 */
public interface SkipCall {

    /** The logging methods of java.util.logging.Logger. */
    SkipCall LOGGER = new SkipCall() {
        private final Set names = new HashSet(Arrays.asList(new String[] { "severe", "warning", "info",
            "config", "fine", "finer", "finest", "log", "logp", "logrb", "entering", "exiting", "throwing" }));

        public Class[] getSupportedClasses() {
            return new Class[] { java.util.logging.Logger.class };
        }

        public Set getSupportedMethodNames() {
            return names;
        }
    };

    Class[] getSupportedClasses();

    Set getSupportedMethodNames();
}

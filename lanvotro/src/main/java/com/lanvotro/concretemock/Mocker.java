/*
 * Holds the logger and real class name shared by mocking strategies that run as a Runnable.
 * Failures are reported both to the log as a warning and to the "mocks.unused" diagnostic key for
 * that class.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.StringUtility;

import java.util.logging.Logger;

/**
 * Base class for strategy classes.  Strategy classes needs a place to report
 * errors.
 */
public abstract class Mocker implements Runnable {
    private final Logger log;
    private final ClassName realClassName;

    protected Mocker(Logger log, String realClassName) {
        // A null logger is rejected here, so logError can always log.
        if (log == null) {
            throw new NullPointerException();
        }
        this.log = log;
        this.realClassName = ClassName.get(realClassName);
    }

    public abstract void run();

    protected Logger getLog() {
        return log;
    }

    protected ClassName getRealName() {
        return realClassName;
    }

    protected void logError(Throwable e, String msg) {
        // A null or empty message falls back to a fixed default text.
        msg = StringUtility.nullOrEmpty(msg) ? "Mocking error" : msg;
        log.log(LanvotroLevel.WARNING, msg, e);
        Diagnostics.getKey("mocks.unused", realClassName).setError(msg, e);
    }

}

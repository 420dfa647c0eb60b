package com.lanvotro.lib.mockingbird.tape;

/**
 * Where a recording was made: the name of the recording call
 * ("setReturnValue") and the stack trace of the test that made it.
 */
public class RecordStackTrace {

    final String name;

    final StackTraceElement[] trace;

    public RecordStackTrace(String name, StackTraceElement[] trace) {
        this.name = name;
        this.trace = trace;
    }
}

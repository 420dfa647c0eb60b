package com.lanvotro.lib.mockingbird.java.util;

// Exception used only to capture the caller's stack trace.
class ThreadController$Trace extends Exception {

    private ThreadController$Trace() {
    }

    ThreadController$Trace(ThreadController$1 marker) {
        this();
    }
}

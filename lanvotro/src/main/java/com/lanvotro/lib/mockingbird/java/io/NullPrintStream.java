package com.lanvotro.lib.mockingbird.java.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Empty print stream that discards everything written to it.
 */
public class NullPrintStream extends PrintStream {
    public NullPrintStream() {
        // NULL_OUT is static, so it is already set when this constructor runs, even though it is
        // declared below.
        super(NULL_OUT);
    }

    /**
     * One discarding sink is shared by all instances. The inherited bulk writes end up here and
     * are ignored too.
     */
    private static final OutputStream NULL_OUT = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            // do nothing
        }
    };

}

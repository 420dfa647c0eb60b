/*
 * PrintStream over an output stream that discards every byte, so anything printed is dropped.
 */
package com.lanvotro.lib.mockingbird.java.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class NullPrintStream extends PrintStream
{
    public NullPrintStream()
    {
        super(NULL_OUT);
    }

    /**
     * A single shared sink whose write ignores its byte.
     */
    private static final OutputStream NULL_OUT = new OutputStream() {
        public void write(int b) throws IOException
        {
        }
    };
}

/*
 * Lazily builds and hands out one shared OutputStreamWriter over the stream from
 * NullOutputStream.get(), for code that needs a writer.
 */
package com.lanvotro.lib.io;

import java.io.OutputStreamWriter;

public class NullOutputStreamWriter extends OutputStreamWriter {

    private static NullOutputStreamWriter theOne;

    /**
     * Creates a new NullOutputStreamWriter
     */
    private NullOutputStreamWriter() {
        // No charset is passed, so the writer encodes with the platform default charset.
        super(NullOutputStream.get());
    }

    /**
     * Singleton accessor
     *
     * @return the singleton instance
     */
    public static NullOutputStreamWriter get() {
        if (theOne == null) {
            theOne = new NullOutputStreamWriter();
        }
        return theOne;
    }
}

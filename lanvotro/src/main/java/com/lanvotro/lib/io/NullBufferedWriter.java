package com.lanvotro.lib.io;

import java.io.BufferedWriter;

public class NullBufferedWriter extends BufferedWriter {
    private static NullBufferedWriter theOne;

    /**
     * Creates a new NullBufferedWriter
     */
    private NullBufferedWriter() {
        // Buffers into NullPrintWriter.get(), so flushed text goes on to that shared print writer.
        super(NullPrintWriter.get());
    }

    /**
     * Singleton accessor
     *
     * @return the singleton instance
     */
    public static NullBufferedWriter get() {
        if (theOne == null) {
            theOne = new NullBufferedWriter();
        }
        return theOne;

    }
}

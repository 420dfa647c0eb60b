package com.lanvotro.lib.io;

import java.io.PrintWriter;

/**
 * A NullPrintWriter extends an PrintWriter with a single
 * instance.  It allows any write call to succeed as if to a real stream.
 *
 *
 */
public class NullPrintWriter extends PrintWriter {

    private static NullPrintWriter theOne;

    /**
     * Singleton accessor
     *
     * @return the singleton instance
     */
    public static NullPrintWriter get() {

        if (theOne == null) {
            theOne = new NullPrintWriter();
        }
        return theOne;
    }

    /**
     * Creates a new NullPrintWriter
     *
     */
    private NullPrintWriter() {

        // No autoflush; PrintWriter never throws IOException, recording errors for checkError()
        // instead.
        super(NullOutputStream.get());
    }
}

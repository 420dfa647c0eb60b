package com.lanvotro.lib.io;

import java.io.OutputStream;

/**
 * Subclass of OutputStream that discards everything written to it.
 */
public class NullOutputStream extends OutputStream {
    /**
     * The shared instance, null until the first get() call creates it.
     */
    private static NullOutputStream theOne;

    private NullOutputStream() {
    }

    public void write( byte[] buf ) {
    }

    public void write( byte[] buf, int off, int len ) {
    }

    public void write( int b ) {
    }

    /**
     * Creates the instance lazily on the first call; later calls return that same object.
     */
    public static NullOutputStream get() {
        if (theOne == null) {
            theOne = new NullOutputStream();
        }
        return theOne;
    }
}

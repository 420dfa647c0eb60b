/*
 * An input stream with no content: every read variant returns -1 at once, and get() builds a new
 * instance on each call.
 */
package com.lanvotro.lib.io;

import java.io.InputStream;

/**
 * Subclass of InputStream that always returns no data.
 */
public class EmptyInputStream extends InputStream {
    private EmptyInputStream() {
    }

    public int read() {
        return -1;
    }

    public int read( byte[] buf ) {
        return -1;
    }

    public int read( byte[] buf, int off, int len ) {
        return -1;
    }

    public static EmptyInputStream get() {
        return new EmptyInputStream();
    }


}

package com.lanvotro.lib.mockingbird.java.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream implementation that is the source of ... nothing.
 */
public class NullInputStream extends InputStream {
    /**
     * Always returns <code>-1</code>. End of stream is always reached.
     */
    @Override
    public int read() throws IOException {
        // The inherited bulk read methods call this first, so they report end of stream at once
        // for any nonzero length.
        return -1;
    }
}

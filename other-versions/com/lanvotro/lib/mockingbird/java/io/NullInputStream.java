/*
 * Input stream that is always empty: every read() returns -1, the end-of-stream marker.
 */
package com.lanvotro.lib.mockingbird.java.io;

import java.io.IOException;
import java.io.InputStream;

public class NullInputStream extends InputStream
{
    public int read() throws IOException
    {
        return -1;
    }
}

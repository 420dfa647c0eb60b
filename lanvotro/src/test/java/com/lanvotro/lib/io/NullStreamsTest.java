package com.lanvotro.lib.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

/**
 * The null and empty streams a test hands to code under test: writes vanish,
 * reads end at once.
 */
public class NullStreamsTest extends TestCase {

    public void testWritesVanishAndReadsEndAtOnce() throws Exception {
        OutputStream out = NullOutputStream.get();
        out.write(new byte[] { 1, 2, 3 });
        out.write(7);
        out.close();
        PrintStream print = NullPrintStream.get();
        print.println("dropped");
        assertFalse(print.checkError());

        InputStream in = EmptyInputStream.get();
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[4]));
        assertEquals(-1, EmptyDataInputStream.get().read());
        assertNull(EmptyBufferedReader.get().readLine());

        // the shared empty streams stay readable after a caller closes them
        EmptyBufferedInputStream.get().close();
        assertEquals(-1, EmptyBufferedInputStream.get().read());
        EmptyFilterReader.get().close();
        assertEquals(-1, EmptyFilterReader.get().read());
    }
}

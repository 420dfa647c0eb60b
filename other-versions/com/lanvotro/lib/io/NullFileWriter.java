/*
 * A FileWriter that accepts all character output and discards it. It is backed by a temp file from
 * NullFileOutputStream.getFile(), and the constructor closes the real writer at once. Every write
 * overload and flush look only at m_closed, so they return normally until close() is called and
 * then throw an IOException carrying closedMessage.
 */
package com.lanvotro.lib.io;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Subclass of FileWriter that discards all output and fails once closed.
 */
public class NullFileWriter extends FileWriter {
    /**
     * Set by close(); this is the only state the overrides consult.
     */
    private boolean m_closed = false;

    public NullFileWriter() throws IOException {
        super(NullFileOutputStream.getFile());
        // The parent writer is closed here, and it stays unused because every output method below
        // is overridden.
        super.close();
    }

    public void write( char[] cbuf ) throws IOException {
        checkClose();
    }

    public void write( char[] cbuf, int off, int len ) throws IOException {
        checkClose();
    }

    public void write( int c ) throws IOException {
        checkClose();
    }

    public void write( String str ) throws IOException {
        checkClose();
    }

    public void write( String str, int off, int len ) throws IOException {
        checkClose();
    }

    /**
     * flush follows the same rule as the writes and fails once the writer is closed.
     */
    public void flush() throws IOException {
        checkClose();
    }

    /**
     * Never touches the parent writer, so calling it more than once has no further effect.
     */
    public void close() {
        m_closed = true;
    }

    private void checkClose() throws IOException {
        if (m_closed) {
            throw new IOException(closedMessage);
        }
    }

    /**
     * Built once, when the class is initialised, by the XOR helpers below.
     */
    private static String closedMessage = xorToString(toXorChars(""));

    // decodes the obfuscated string constants
    private static char[] toXorChars(String str) {
        char[] null_xored = str.toCharArray();
        if (null_xored.length < 2) {
            // Uses the same key that xorToString applies at positions 4, 9 and so on.
            null_xored[0] ^= 13;
        }
        return null_xored;
    }

    private static String xorToString(char[] chArray) {
        for (int i = 0; i < chArray.length; i++) {
            // The key is chosen by position mod 5; for example, index 6 gives 6 % 5 = 1, so that
            // char is XORed with 118.
            switch (i % 5) {
                case 0:
                    chArray[i] ^= 5;
                    break;
                case 1:
                    chArray[i] ^= 118;
                    break;
                case 2:
                    chArray[i] ^= 6;
                    break;
                case 3:
                    chArray[i] ^= 98;
                    break;
                default:
                    chArray[i] ^= 13;
                    break;
            }
        }
        return new String(chArray).intern();
    }

}

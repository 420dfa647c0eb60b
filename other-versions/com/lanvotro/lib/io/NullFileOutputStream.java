/*
 * A FileOutputStream that writes nothing. The constructor opens a fresh temp file from getFile()
 * and closes the real underlying stream at once, so each write override only checks the local
 * m_closed flag. The writes succeed until close() sets that flag, and after that each one throws
 * an IOException whose message is strings[2]. getFile() is public and also gives NullFileWriter
 * and EmptyFileReader their backing file.
 */
package com.lanvotro.lib.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Subclass of FileOutputStream that discards all output and fails once closed.
 */
public class NullFileOutputStream extends FileOutputStream {
    /**
     * Tracks close() on this object only; the parent stream is already closed by the constructor.
     */
    private boolean m_closed = false;

    public NullFileOutputStream() throws IOException {
        super(getFile());
        // Closing the parent here frees the file handle right after the file is opened. No output
        // reaches it, because all three write overloads are overridden.
        super.close();
    }

    public void write( byte[] b ) throws IOException {
        checkClose();
    }

    public void write( byte[] b, int off, int len ) throws IOException {
        checkClose();
    }

    public void write( int b ) throws IOException {
        checkClose();
    }

    /**
     * Only sets the flag, so repeated calls have no further effect.
     */
    public void close() {
        m_closed = true;
    }

    private void checkClose() throws IOException {
        if (m_closed) {
            throw new IOException(strings[2]);
        }
    }

    /**
     * Entries 0 and 1 are the temp file prefix and suffix, and entry 2 is the message for writes
     * after close.
     */
    private static String[] strings =
            new String[]{xorToString(toXorChars("")), xorToString(toXorChars("")),
                         xorToString(toXorChars(""))};

    public static File getFile() {
        File tempFile = null;
        try {
            tempFile = File.createTempFile(strings[0], strings[1]);
            tempFile.deleteOnExit();
            // Opening and then closing a FileOutputStream leaves the new temp file present and at
            // zero length.
            final FileOutputStream fos = new FileOutputStream(tempFile);
            fos.close();
        }
        catch (IOException ex) {
            // Any IOException makes getFile() return null instead of throwing.
            tempFile = null;
        }
        return tempFile;
    }

    // decodes the obfuscated string constants
    private static char[] toXorChars(String str) {
        char[] null_xored = str.toCharArray();
        if (null_xored.length < 2) {
            // Uses the same key that xorToString applies at positions 4, 9 and so on.
            null_xored[0] ^= 108;
        }
        return null_xored;
    }

    private static String xorToString(char[] chArray) {
        for (int i = 0; i < chArray.length; i++) {
            // The key is chosen by position mod 5; for example, index 8 gives 8 % 5 = 3, so that
            // char is XORed with 30.
            switch (i % 5) {
                case 0:
                    chArray[i] ^= 43;
                    break;
                case 1:
                    chArray[i] ^= 51;
                    break;
                case 2:
                    chArray[i] ^= 112;
                    break;
                case 3:
                    chArray[i] ^= 30;
                    break;
                default:
                    chArray[i] ^= 108;
                    break;
            }
        }
        return new String(chArray).intern();
    }

}

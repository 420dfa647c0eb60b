package com.lanvotro.lib.io;

import java.io.FileReader;
import java.io.IOException;

/**
 * Subclass of FileReader backed by an empty temporary file whose reads always report end of stream.
 */
public class EmptyFileReader extends FileReader {
    private static EmptyFileReader theOne;

    private EmptyFileReader() throws IOException {
        super(NullFileOutputStream.getFile());
    }
    
    public int read() {
        return -1;
    }

    public int read( char cbuf[] ) {
        return -1;
    }

    public int read( char cbuf[], int off, int len ) {
        return -1;
    }

    public static EmptyFileReader get() {
        if (theOne == null) {
            try {
                theOne = new EmptyFileReader();
            }
            catch (IOException ioe) {
                // if it does happen we'll just return null
            }
        }
        return theOne;
    }
}

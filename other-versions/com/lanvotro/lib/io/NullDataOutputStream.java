package com.lanvotro.lib.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Subclass of DataOutputStream that has the same effect in parent data as NullOutputStream.
 */
public class NullDataOutputStream extends DataOutputStream {
    private static NullDataOutputStream theOne;

    private NullDataOutputStream() {
        super(NullOutputStream.get());
    }

    public void write( byte[] buf ) throws IOException {
    }

    public static NullDataOutputStream get() {
        if (theOne == null) {
            theOne = new NullDataOutputStream();
        }
        return theOne;
    }
}

/*
 * An ObjectOutputStream layered over the shared NullOutputStream, so every serialized byte is
 * dropped, including the header that the super constructor writes. get() caches one instance and
 * returns null if construction throws.
 */
package com.lanvotro.lib.io;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Subclass of ObjectOutputStream that has the same effect in parent as NullOutputStream.
 */
public class NullObjectOutputStream extends ObjectOutputStream {
    private static NullObjectOutputStream theOne;

    private NullObjectOutputStream() throws IOException {
        super(NullOutputStream.get());
    }

    public static NullObjectOutputStream get() {
        if (theOne == null) {
            try {
                theOne = new NullObjectOutputStream();
            }
            catch (IOException ioe) {
                // A failed build leaves the cache empty, so the next get() tries again.
                theOne = null;
            }
        }
        return theOne;
    }
}

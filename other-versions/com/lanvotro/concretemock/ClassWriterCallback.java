package com.lanvotro.concretemock;

import java.io.IOException;

import org.objectweb.asm.ClassWriter;

/**
 * A callback interface for accepting classes as they are instrumented.
 */
public interface ClassWriterCallback {
    /**
     * Write the given class with the given byte code.
     *
     * @param classBytes the actual bytes for the class
     */
    void write(String internalClassName,
            ClassWriter classBytes) throws IOException;
}

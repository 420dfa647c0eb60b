package com.lanvotro.concretemock;

import com.lanvotro.org.objectweb.asm.ClassWriter;

import java.io.IOException;

/**
 * Provides logic for writing class files created by ASM.
 */
public interface ClassFileWriter {
   /**
    * Writes the given class out according to the writer's policy.
    * 
    * @param qualifiedName the qualified name of the class in dotted form
    * @param classWriter the class data to persist
    * @throws IOException if an error occurs writing out the class
    */
   public void writeClass(String qualifiedName, ClassWriter classWriter) throws IOException;
}

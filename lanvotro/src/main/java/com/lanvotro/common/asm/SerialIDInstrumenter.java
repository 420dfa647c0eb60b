package com.lanvotro.common.asm;

import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.commons.SerialVersionUIDAdder;

/**
 * Gives a serializable class that has no serialVersionUID the one the JVM
 * computes for it now, so that the class keeps it after it is rewritten.
 * Hand it the next visitor with setNext before it reads a class.
 */
public class SerialIDInstrumenter extends ClassVisitor {

    public SerialIDInstrumenter() {
        super(Opcodes.ASM5);
    }

    public void setNext(ClassVisitor next) {
        this.cv = new SerialVersionUIDAdder(Opcodes.ASM5, next) {
        };
    }
}

package com.lanvotro.concretemock;

import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.commons.ClassRemapper;
import com.lanvotro.org.objectweb.asm.commons.SimpleRemapper;

import java.util.Map;

/**
 * Renames the classes of a class file, inner classes among them, as a map of
 * internal names (old to new) says, on the way to the next visitor.
 */
public class InnerClassVisitor extends ClassRemapper {

    public InnerClassVisitor(ClassVisitor next, Map replacements) {
        super(Opcodes.ASM5, next, new SimpleRemapper(replacements));
    }
}

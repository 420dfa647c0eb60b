/*
 * Classifies the instance methods of a class as plain getters or setters by reading its class file
 * through the context class loader and matching each method body against two short instruction
 * patterns. isGetter and isSetter both go through find, which parses a class once per name and
 * caches its two sets of name-plus-descriptor signatures. The cache is keyed by the name exactly
 * as passed, so the dotted and internal forms of one class are parsed and stored separately.
 */
package com.lanvotro.common.asm;

import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.org.objectweb.asm.ClassReader;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.tree.AbstractInsnNode;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldInsnNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;
import com.lanvotro.org.objectweb.asm.tree.VarInsnNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Finds the plain getters (return a field of this object) and setters (set a
 * field of this object from the one argument) of a class, from its bytecode.
 * Signatures are the method name followed by its descriptor.
 */
public class GettersAndSetters {

    private static final GettersAndSetters instance = new GettersAndSetters();

    /** class name to a Set[] of { getters, setters } */
    private final Map classes = new HashMap();

    private GettersAndSetters() {
    }

    public static GettersAndSetters getInstance() {
        return instance;
    }

    public boolean isGetter(String className, String signature) {
        return find(className)[0].contains(signature);
    }

    public boolean isSetter(String className, String signature) {
        return find(className)[1].contains(signature);
    }

    /**
     * Synchronized so that concurrent misses do not race on the HashMap. A class whose file is
     * missing or unreadable is cached as two empty sets, so later lookups answer false without
     * reading it again.
     */
    private synchronized Set[] find(String className) {
        Set[] sets = (Set[]) classes.get(className);
        if (sets == null) {
            sets = new Set[] { new HashSet(), new HashSet() };
            ClassNode node = read(className);
            for (Iterator i = node == null ? null : node.methods.iterator(); i != null && i.hasNext();) {
                MethodNode method = (MethodNode) i.next();
                // Static methods are skipped because both patterns rely on local 0 being this.
                if ((method.access & Opcodes.ACC_STATIC) == 0) {
                    int kind = kind(node.name, method);
                    if (kind >= 0) {
                        sets[kind].add(method.name + method.desc);
                    }
                }
            }
            classes.put(className, sets);
        }
        return sets;
    }

    private static ClassNode read(String className) {
        InputStream in = ReflectionCacheRegistry.getContextClassLoader().getResourceAsStream(
            className.replace('.', '/') + ".class");
        if (in == null) {
            return null;
        }
        try {
            ClassNode node = new ClassNode(Opcodes.ASM5);
            new ClassReader(in).accept(node, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return node;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** 0 for a getter, 1 for a setter, -1 for any other method. */
    private static int kind(String owner, MethodNode method) {
        // Four slots fit the longest pattern, the setter; a fifth real instruction rules the
        // method out at once.
        AbstractInsnNode[] code = new AbstractInsnNode[4];
        int n = 0;
        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            // Labels and frames have opcode -1 and are not counted.
            if (insn.getOpcode() >= 0) {
                if (n == code.length) {
                    return -1;
                }
                code[n++] = insn;
            }
        }
        if (n < 3 || code[0].getOpcode() != Opcodes.ALOAD || ((VarInsnNode) code[0]).var != 0) {
            return -1;
        }
        // int getX() compiles to ALOAD 0, GETFIELD C.x:I, IRETURN and yields 0; the opcode range
        // from IRETURN up to RETURN covers ARETURN but not void returns.
        if (n == 3 && code[1].getOpcode() == Opcodes.GETFIELD && ((FieldInsnNode) code[1]).owner.equals(owner)
            && code[2].getOpcode() >= Opcodes.IRETURN && code[2].getOpcode() < Opcodes.RETURN) {
            return 0;
        }
        // void setX(int x) compiles to ALOAD 0, ILOAD 1, PUTFIELD C.x:I, RETURN; any load of local
        // 1 is accepted, whatever its type.
        if (n == 4 && code[1] instanceof VarInsnNode && ((VarInsnNode) code[1]).var == 1
            && code[2].getOpcode() == Opcodes.PUTFIELD && ((FieldInsnNode) code[2]).owner.equals(owner)
            && code[3].getOpcode() == Opcodes.RETURN) {
            return 1;
        }
        return -1;
    }
}

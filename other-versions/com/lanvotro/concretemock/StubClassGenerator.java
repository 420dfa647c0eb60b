/*
 * Rewrites a class under its own name, access flags and superclass, adding a sentinel interface to
 * the interfaces it already has. Every method is written through ClassNodes.writeMethod, and every
 * non-private field is declared again with its access, name and descriptor only. The result goes
 * to the output sink with a diagnostic entry, and any exception from writing is logged rather than
 * thrown.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.diagnostics.DiagnosticResources;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.util.StringUtility;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public class StubClassGenerator extends ReportingTask {
    private final ClassWriterCallback outputSink;
    private ClassNode classNode;
    /**
     * Filled lazily from strings[4] on first use and shared by all generators.
     */
    static Class sentinelInterface;

    // string constants, decoded when the class is initialized
    private static String[] strings = {decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};

    public StubClassGenerator(ClassNode origNode, Logger logger, ClassWriterCallback outputSink) {
        // The ternary keeps the super call from reading a null node, so the explicit check below
        // is what throws NullPointerException.
        super(logger, origNode == null ? "" : ClassNodes.toDottedName(origNode.name));
        if (origNode == null || outputSink == null) throw new NullPointerException();

        classNode = origNode;
        this.outputSink = outputSink;
    }

    public void run() {
        ClassWriter writer = new ClassWriter(true, true);

        String typeName = ClassNodes.toInternalName(classNode.name);
        String superName = ClassNodes.toInternalName(classNode.superName);
        String[] interfaces = ClassNodes.toInternalNames(StringUtility.strings(joinWithSentinelInterface(classNode)));

        // construct the class (class file version 48)
        writer.visit(48, classNode.access, typeName, superName,
                interfaces, strings[3]);
        try {
            // Methods are written before fields; both come from the same node and share one
            // writer.
            writeMethods(writer);
            writeFields(writer);

            writer.visitEnd();

            outputSink.write(classNode.name.replace('/','.'), writer);
            Diagnostics.getKey(strings[2], getClassName()).set(strings[0]);
        } catch (Exception e) {
            final String resource = strings[1];
            logError(e, DiagnosticResources.getResource(resource,
                    new Object[]{getClassName(), e.getMessage()}));
        }
    }


    private void writeMethods(ClassWriter writer) throws ClassNotFoundException {
        for (Iterator methodNodeIter = classNode.methods.iterator(); methodNodeIter.hasNext();) {
            MethodNode methodNode = (MethodNode) methodNodeIter.next();
            // Private, static and abstract methods are all passed through here, unlike in
            // MockSubclassGenerator.
            ClassNodes.writeMethod(classNode, methodNode, writer);
        }
    }

    private void writeFields(ClassWriter writer) {
        for (Iterator fieldNodeIter = classNode.fields.iterator(); fieldNodeIter.hasNext();) {
            FieldNode fieldNode = (FieldNode) fieldNodeIter.next();
            // Private fields are left out of the generated class.
            if (Modifier.isPrivate(fieldNode.access)) continue;

            // The last two arguments are null, so no constant value is copied from the node.
            writer.visitField(fieldNode.access, 
                    fieldNode.name, fieldNode.desc, null, null);

        }
    }

    private List joinWithSentinelInterface(ClassNode classNode) {
        List interfaces = (List) new ArrayList(classNode.interfaces);
        // The sentinel's dotted name is added to the node's internal names; all of them pass
        // through toInternalNames in run.
        Class sentinel = sentinelInterface == null ? (sentinelInterface = classForName(strings[4])) : sentinelInterface;
        interfaces.add(sentinel.getName());
        return interfaces;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The failed lookup becomes an unchecked NoClassDefFoundError that keeps the original
            // exception as its cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            // A one-character input gets its only char XORed with 0x23 before decode.
            chars[0] ^= 0x23;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Each char is XORed with a key from a five-entry cycle chosen by index % 5, e.g.
            // index 9 gives 4 and the last key.
            switch (index % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 35;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}

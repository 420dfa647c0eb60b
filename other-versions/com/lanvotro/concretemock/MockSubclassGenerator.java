/*
 * Generates a new public class named after a source class plus the suffix in strings[8]. Its
 * superclass comes from strings[2], and it implements the source's interfaces, the source type
 * itself and a sentinel interface. Only the source's abstract instance methods that are not
 * private are written into it, through ClassNodes.writeMethod. One extra method is added that
 * calls the superclass method of the same name and descriptor. The bytes go to the output sink and
 * a diagnostic entry is recorded; any exception is logged instead of thrown.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.diagnostics.DiagnosticResources;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.StringUtility;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class MockSubclassGenerator extends ReportingTask {
    private final ClassNode classNode;
    private final ClassName className2;
    private final ClassWriterCallback outputSink;
    /**
     * Loaded lazily from strings[7] by joinWithSentinelInterface and kept for every later
     * generator.
     */
    static Class sentinelInterface;

    // string constants, decoded when the class is initialized
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars(""))};

    public MockSubclassGenerator(ClassNode origNode, Logger logger, ClassWriterCallback outputSink) {
        super(logger, ClassNodes.toDottedName(origNode.name));
        // The super call above already reads origNode.name, so this check only adds the sink check
        // for a non-null node.
        if (origNode == null || outputSink == null) throw new NullPointerException();

        classNode = origNode;
        this.outputSink = outputSink;

        ClassName className = ClassName.get(origNode.name);
        // With no package the whole name takes the suffix; otherwise the package and simple name
        // are joined as shown before the suffix is appended.
        if (className.getPackageName().equals("")) {
            className2 = ClassName.get(
                className + strings[8]);
        } else {
            className2 = ClassName.get(
                className.getPackageName() + "" +
                className.getNameWithoutPackage() + strings[8]);
        }
    }

    public ClassName getClassName2() { return className2; }

    public void run() {
        ClassWriter writer = new ClassWriter(true, true);

        String typeName = ClassNodes.toInternalName(className2);
        // The same name is the target of the invokespecial in addSuperForwarder, so the forwarder
        // always calls into this superclass.
        String superName = strings[2];

        String[] interfaces = ClassNodes.toInternalNames(
            StringUtility.strings(joinWithSentinelInterface(classNode)));

        // construct the public class (class file version 48)
        writer.visit(48, 1, typeName, superName,
            interfaces, strings[4]);
        List methodToImplement = classNode.methods;
        try {
        for (Iterator methodNodeIter = methodToImplement.iterator(); methodNodeIter.hasNext();) {
            MethodNode methodNode = (MethodNode) methodNodeIter.next();
            // Private and static methods are skipped; of the rest only abstract ones are written,
            // and concrete inherited methods get no stub.
            if (Modifier.isPrivate(methodNode.access)) continue;
            if (Modifier.isStatic(methodNode.access)) continue;
            if (Modifier.isAbstract(methodNode.access)) {
                ClassNodes.writeMethod(classNode, methodNode, writer);
            }
        }

        addSuperForwarder(writer);

        writer.visitEnd();
            // Writing happens inside the try, so a sink failure is logged along with failures from
            // writeMethod.
            this.outputSink.write(className2.toString(), writer);
            Diagnostics.getKey(strings[6], getClassName()).set(strings[5]);
        } catch (Exception e) {
            final String resource = strings[3];
            logError(e, DiagnosticResources.getResource(resource,
                    new Object[]{getClassName(), e.getMessage()}));
        }
    }

    /**
     * Adds a public method that loads this and invokes the superclass method
     * of the same name and descriptor.
     */
    private static void addSuperForwarder(ClassWriter writer) {
        // The body pushes only this, so the descriptor in strings[1] must take no arguments and
        // return void for the final RETURN to be valid.
        CodeVisitor codeVisitor = writer.visitMethod(1 /* public */, strings[0], strings[1], new String[0], null);
        codeVisitor.visitVarInsn(25 /* ALOAD */, 0);
        codeVisitor.visitMethodInsn(183 /* INVOKESPECIAL */, strings[2], strings[0], strings[1]);
        codeVisitor.visitInsn(177 /* RETURN */);
        codeVisitor.visitMaxs(0, 0);
    }

    private List joinWithSentinelInterface(ClassNode classNode) {
        List interfaces = (List) new ArrayList(classNode.interfaces);
        // The source type is added as an interface next to its own interfaces, so the source must
        // itself be an interface for the generated class to load.
        interfaces.add(classNode.name);
        Class sentinel = sentinelInterface == null ? (sentinelInterface = classForName(strings[7])) : sentinelInterface;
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
            // A one-character input gets an extra XOR with 0x59 on its only char before decoding.
            chars[0] ^= 0x59;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Each char is XORed with a key from a five-entry cycle chosen by index % 5; index 6
            // gives 1, the second key.
            switch (index % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}

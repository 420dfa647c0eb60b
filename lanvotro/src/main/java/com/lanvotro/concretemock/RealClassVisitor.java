/*
 * Filters the events of a real class before passing them to a delegate visitor. The class header,
 * inner-class entries and end event are dropped. Fields the mock also declares are dropped, and
 * the rest are forwarded. A method matched by a non-abstract mock method is captured into a
 * MethodNode kept in realBodies instead of being forwarded. Attributes pass through unchanged.
 */
package com.lanvotro.concretemock;

import com.lanvotro.org.objectweb.asm.Attribute;
import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.FieldVisitor;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Disconnect the real class from the mock
 */
class RealClassVisitor extends ClassVisitor {
    private final ClassVisitor delegate;
    private final ClassNode realClass;
    private final ClassNode mockClass;
    /**
     * The key is the name followed by the descriptor, so "foo" with "(I)V" is stored as "foo(I)V".
     */
    private final Map realBodies = new HashMap(); // name+desc -> MethodNode
    /**
     * Rewrites each mock method's descriptor before it is compared with the real descriptor.
     */
    private final DescriptorAdjuster adjuster;

    public RealClassVisitor(ClassVisitor delegate, ClassNode realClass,
                            ClassNode mockClass, DescriptorAdjuster adjuster) {
        super(Opcodes.ASM5);
        this.delegate = delegate;
        this.realClass = realClass;
        this.mockClass = mockClass;
        this.adjuster = adjuster;
    }

    public Map getRealBodies() {
        return realBodies;
    }

    /**
     * The header is deliberately not passed to the delegate.
     */
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
    }

    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        boolean mocked = false;
        // Matching uses the field name alone, ignoring type, and scans every mock field even after
        // a hit.
        for (Iterator iterator = mockClass.fields.iterator(); iterator.hasNext();) {
            FieldNode field = (FieldNode) iterator.next();
            mocked |= field.name.equals(name);
        }
        if (!mocked) {
            return delegate.visitField(access, name, desc, signature, value);
        }
        else {
            // Returning null makes the reader skip this field, so it never reaches the delegate.
            return null;
        }
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        boolean mocked = false;
        int mockAccess = access;
        for (Iterator iterator = mockClass.methods.iterator(); iterator.hasNext();) {
            MethodNode method = (MethodNode) iterator.next();
            String mockDesc = adjuster.adjust(name, method.desc);
            // An abstract mock method does not count as a replacement, so the real method is
            // forwarded unchanged.
            if (method.name.equals(name) && mockDesc.equals(desc)
                    && !Modifier.isAbstract(method.access)) {
                mocked = true;

                // keep the real method's access flags, but take the native
                // flag from the mock method
                mockAccess = (access & ~Opcodes.ACC_NATIVE) | (method.access & Opcodes.ACC_NATIVE);
            }
        }
        if (mocked) {
            // steal the method body and stow it away for later use
            MethodNode node = new MethodNode(Opcodes.ASM5, mockAccess, name, desc, signature, exceptions);
            realBodies.put(name + desc, node);
            return node;
        }
        else {
            return delegate.visitMethod(access, name, desc, signature, exceptions);
        }
    }

    public void visitAttribute(Attribute attribute) {
        delegate.visitAttribute(attribute);
    }

    /**
     * The end event is not forwarded, so the delegate is never ended through this visitor.
     */
    public void visitEnd() {
    }
}

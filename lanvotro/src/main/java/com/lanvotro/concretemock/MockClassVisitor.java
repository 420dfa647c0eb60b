/*
 * Rewrites a mock class as it is read, passing fields and methods on to a delegate visitor while
 * dropping the class header, inner-class entries, attributes and end event. Field and method
 * descriptors, and the owners and descriptors inside method bodies, go through a
 * DescriptorAdjuster. Field access flags are merged with those of a real class, and method bodies
 * are looked up in a map of real bodies by name plus descriptor. Inside a body, each call to a
 * MockUtils doOriginal method is replaced by the real body's instructions, inlined in place, with
 * its returns turned into jumps past the inlined code.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.util.StringUtility;
import com.lanvotro.org.objectweb.asm.Attribute;
import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.FieldVisitor;
import com.lanvotro.org.objectweb.asm.Label;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.tree.AbstractInsnNode;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;
import com.lanvotro.org.objectweb.asm.tree.InsnList;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;
import com.lanvotro.org.objectweb.asm.tree.TryCatchBlockNode;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MockClassVisitor extends ClassVisitor {

    private final ClassVisitor delegate;
    private final ClassNode realClass;
    /**
     * Real method bodies keyed by name followed by the adjusted descriptor, such as "foo(I)V"; an
     * entry found here becomes the source for doOriginal inlining.
     */
    private final Map realBodies;
    private final DescriptorAdjuster adjuster;

    public MockClassVisitor (ClassVisitor delegate, ClassNode realClass, Map realBodies, DescriptorAdjuster adjuster) {
        super(Opcodes.ASM5);
        this.delegate = delegate;
        this.realClass = realClass;
        this.realBodies = realBodies;
        this.adjuster = adjuster;
    }

    @Override
    public void visit (int version, int access, String name, String signature, String superName, String[] interfaces) {
    }

    @Override
    public void visitInnerClass (String name, String outerName, String innerName, int access) {
    }

    @Override
    public FieldVisitor visitField (int access, String name, String desc, String signature, Object value) {
        FieldNode realField = null;
        // The last field with a matching name wins, and descriptors are not compared.
        for (Iterator it = realClass.fields.iterator(); it.hasNext();) {
            FieldNode field = (FieldNode) it.next();
            if (field.name.equals(name)) {
                realField = field;
            }
        }

        String adjustedDesc = adjuster.adjust(name, desc);

        if (realField == null) return delegate.visitField(access, name, adjustedDesc, signature, value);

        // Visibility, static and the other bits come from the real field, while FINAL and
        // TRANSIENT come from the visited field; & binds tighter than |, so a private static final
        // real field visited as public yields private static.
        int modifiers = realField.access & ~(Opcodes.ACC_FINAL | Opcodes.ACC_TRANSIENT) | access
                & (Opcodes.ACC_FINAL | Opcodes.ACC_TRANSIENT);

        return delegate.visitField(modifiers, name, adjustedDesc, signature, value);
    }

    @Override
    public MethodVisitor visitMethod (int access, String name, String desc, String signature, String[] exceptions) {
        desc = adjuster.adjust(name, desc);
        // An abstract method is emitted only when the real class has no method with the same name
        // and adjusted descriptor; otherwise returning null means its events are ignored and
        // nothing reaches the delegate.
        if ((access & Opcodes.ACC_ABSTRACT) != 0) {
            boolean mocked = false;
            for (Iterator it = realClass.methods.iterator(); it.hasNext();) {
                MethodNode method = (MethodNode) it.next();
                mocked |= method.name.equals(name) && method.desc.equals(desc);
            }
            return mocked ? null : new ReplacingCodeAdapter(realClass, new MethodNode(Opcodes.ASM5, access, name, desc,
                    signature, exceptions), access, false);
        } else {
            MethodNode methodNode = (MethodNode) realBodies.get(name + desc);
            ReplacingCodeAdapter visitor;
            if (methodNode == null) {
                methodNode = new MethodNode(Opcodes.ASM5, access, name, desc, signature, exceptions);
                visitor = new ReplacingCodeAdapter(realClass, methodNode, access, false);
            } else {
                // Methods with a real body are wrapped in a NotifyCodeAdapter, except the static
                // initializer.
                visitor = new ReplacingCodeAdapter(realClass, methodNode, access, !name.equals("<clinit>"));
            }
            // When the adjuster targets an inner class, the constructor begins by storing its
            // first argument into this$0, ahead of everything in the visited body.
            if (adjuster.isToInner() && name.equals("<init>")) {
                visitor.visitVarInsn(Opcodes.ALOAD, 0);
                visitor.visitVarInsn(Opcodes.ALOAD, 1);
                visitor.visitFieldInsn(Opcodes.PUTFIELD, adjuster.getRealNameSlashed(), "this$0", adjuster
                        .getOuterDescriptor());
            }

            return visitor;

        }
    }

    @Override
    public void visitAttribute (Attribute attribute) {
    }

    @Override
    public void visitEnd () {
    }

    /**
     * Runs from the adapter's constructor, so the delegate opens the method as soon as an adapter
     * is created, using the name, descriptor, signature and exceptions of methodNode rather than
     * those that were visited.
     */
    private MethodVisitor createNext (ClassNode cls, MethodNode methodNode, int mockAccess, boolean notify) {
        MethodVisitor nextVisitor = delegate.visitMethod(mockAccess, methodNode.name, methodNode.desc,
                methodNode.signature, StringUtility.strings(methodNode.exceptions));
        if (notify) {
            return new NotifyCodeAdapter(nextVisitor, cls.superName, realClass.name, methodNode.name,
                    methodNode.desc, mockAccess);
        } else {
            return nextVisitor;
        }
    }

    /**
     * Forwards one method's body to the delegate, rewriting owners and descriptors, and splices in
     * the real body wherever doOriginal is called.
     */
    private class ReplacingCodeAdapter extends MethodVisitor {
        private final MethodNode methodNode;
        /**
         * Non-null only while a real body is being inlined; it is the jump target for that body's
         * returns.
         */
        private Label originalEnd;
        /**
         * Set right after inlining so that a POP directly after the replaced call is dropped;
         * every overridden instruction event clears it, while labels and other events not
         * overridden here leave it set.
         */
        private boolean skipPop;

        public ReplacingCodeAdapter (ClassNode cls, MethodNode methodNode, int mockAccess, boolean notify) {
            super(Opcodes.ASM5, createNext(cls, methodNode, mockAccess, notify));
            this.methodNode = methodNode;
        }

        @Override
        public void visitIntInsn (int opcode, int value) {
            super.visitIntInsn(opcode, value);
            skipPop = false;
        }

        @Override
        public void visitVarInsn (int opcode, int index) {
            super.visitVarInsn(opcode, index);
            skipPop = false;
        }

        @Override
        public void visitJumpInsn (int opcode, Label label) {
            super.visitJumpInsn(opcode, label);
            skipPop = false;
        }

        @Override
        public void visitLdcInsn (Object constant) {
            super.visitLdcInsn(constant);
            skipPop = false;
        }

        @Override
        public void visitIincInsn (int opcode, int amount) {
            super.visitIincInsn(opcode, amount);
            skipPop = false;
        }

        @Override
        public void visitTableSwitchInsn (int opcode, int offset, Label defaultLabel, Label... labels) {
            super.visitTableSwitchInsn(opcode, offset, defaultLabel, labels);
            skipPop = false;
        }

        @Override
        public void visitLookupSwitchInsn (Label label, int[] values, Label[] labels) {
            super.visitLookupSwitchInsn(label, values, labels);
            skipPop = false;
        }

        @Override
        public void visitMultiANewArrayInsn (String desc, int dimensions) {
            super.visitMultiANewArrayInsn(desc, dimensions);
            skipPop = false;
        }

        @Override
        public void visitInsn (int opcode) {
            // While inlining, each return (IRETURN through RETURN) becomes a
            // jump to the end of the inlined code, so execution continues in the mock method.
            // ATHROW still leaves the method.
            if (originalEnd != null && opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN) {
                super.visitJumpInsn(Opcodes.GOTO, originalEnd);
            } else if (!skipPop || opcode != Opcodes.POP) {
                super.visitInsn(opcode);
            }
            skipPop = false;
        }

        @Override
        public void visitFieldInsn (int opcode, String owner, String name, String desc) {
            String adjustedDesc = adjuster.adjust(owner, name, desc);
            String adjustedOwner = adjuster.adjust(owner);
            super.visitFieldInsn(opcode, adjustedOwner, name, adjustedDesc);
            skipPop = false;
        }

        @Override
        public void visitMethodInsn (int opcode, String owner, String name, String desc, boolean itf) {
            // The originalEnd check keeps a doOriginal call found inside the real body from being
            // inlined again; such a call is forwarded with its owner and descriptor adjusted.
            if (owner.equals("com/lanvotro/lib/MockUtils") && name.startsWith("doOriginal") && originalEnd == null) {
                doOriginal();
                skipPop = true;
            } else {
                String adjustedDesc = adjuster.adjust(owner, name, desc);
                String adjustedOwner = adjuster.adjust(owner);
                super.visitMethodInsn(opcode, adjustedOwner, name, adjustedDesc, itf);
                skipPop = false;
            }
        }

        @Override
        public void visitTypeInsn (int opcode, String desc) {
            String adjustedDesc = adjuster.adjust(desc);
            super.visitTypeInsn(opcode, adjustedDesc);
            skipPop = false;
        }

        private void doOriginal () {
            boolean superCall = methodNode.name.equals("<init>");
            // The finally block clears originalEnd even if the replay throws, so later return
            // instructions of the mock body are emitted as real returns.
            try {
                originalEnd = new Label();
                doOriginalInstructions(superCall);
                doOriginalTryCatch();
                visitLabel(originalEnd);
            } finally {
                originalEnd = null;
            }
        }

        /**
         * Each try-catch block of the real body is replayed through this adapter after all of its
         * instructions.
         */
        private void doOriginalTryCatch () {
            for (Iterator it = methodNode.tryCatchBlocks.iterator(); it.hasNext();) {
                TryCatchBlockNode tryCatch = (TryCatchBlockNode) it.next();
                tryCatch.accept(this);
            }
        }

        /**
         * For a constructor, instructions up to and including the first INVOKESPECIAL are dropped,
         * except DUP and DUP2; for example, ALOAD 0, INVOKESPECIAL Base.<init>, ALOAD 0, ICONST_1,
         * PUTFIELD x, RETURN is emitted as ALOAD 0, ICONST_1, PUTFIELD x, GOTO to the end label.
         */
        private void doOriginalInstructions (boolean superCall) {
            InsnList instructions = methodNode.instructions;
            for (Iterator it = instructions.iterator(); it.hasNext();) {
                Object node = it.next();
                if (node instanceof Label) {
                    visitLabel((Label) node);
                } else {
                    AbstractInsnNode instruction = (AbstractInsnNode) node;
                    int opcode = instruction.getOpcode();
                    // skip the super call
                    if (superCall && opcode == Opcodes.INVOKESPECIAL) {
                        superCall = false;
                    } else if (!superCall || opcode == Opcodes.DUP || opcode == Opcodes.DUP2) {
                        instruction.accept(this);
                    }
                }
            }
        }
    }

}

/*
 * Defines hooks for rewriting a method's bytecode event by event as ASM streams it, and an adapter
 * that puts such a hook into a CodeVisitor chain. For each instruction or debug event, the adapter
 * first calls the hook with the next visitor and the event's arguments. A true result means the
 * hook has dealt with the event, possibly by writing its own code to that visitor, and the
 * original is dropped. A false result makes the adapter forward the event untouched. The hook also
 * holds the class and method being rewritten, which callers set before events arrive.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm.CodeInstrumenter;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.tree.ClassNode;

public interface ByteCodeSubstitution {
    /**
     * A non-standard attribute attached to the code. Returning true removes it from the output
     * unless the hook passes it to next itself.
     */
    boolean visitAttribute(
        CodeVisitor next,
        Attribute attrib);

    /**
     * Field access: opcode is GETFIELD, PUTFIELD, GETSTATIC or PUTSTATIC, owner is the internal
     * name of the declaring class, and desc is the field's type descriptor.
     */
    boolean visitFieldInsn(
        CodeVisitor next,
        int opcode,
        String owner,
        String name,
        String desc);

    /**
     * Adds the signed constant increment to local slot var, without touching the operand stack.
     */
    boolean visitIincInsn(
        CodeVisitor next,
        int var,
        int increment);

    /**
     * An instruction without operands, such as arithmetic, an array load, RETURN or ATHROW,
     * identified by opcode alone.
     */
    boolean visitInsn(
        CodeVisitor next,
        int opcode);

    /**
     * BIPUSH, SIPUSH or NEWARRAY; operand is the pushed value or, for NEWARRAY, the primitive
     * element type code.
     */
    boolean visitIntInsn(
        CodeVisitor next,
        int opcode,
        int operand);

    /**
     * A conditional or unconditional branch; a replacement must still target a label that is
     * placed somewhere in the method.
     */
    boolean visitJumpInsn(
        CodeVisitor next,
        int opcode,
        Label label);

    /**
     * Marks the current position. Jumps, switches, try-catch ranges and debug entries may refer to
     * the label, so a hook that answers true must still place it on next if anything emitted uses
     * it.
     */
    boolean visitLabel(
        CodeVisitor next,
        Label label);

    /**
     * Pushes a constant-pool value, such as a String or a boxed number.
     */
    boolean visitLdcInsn(
        CodeVisitor next,
        Object cst);

    /**
     * A debug entry tying source line line to the code that begins at start; it does not change
     * behaviour.
     */
    boolean visitLineNumber(
        CodeVisitor next,
        int line,
        Label start);

    /**
     * A debug entry that names local slot index as name, of type desc, over the code from start to
     * end.
     */
    boolean visitLocalVariable(
        CodeVisitor next,
        String name,
        String desc,
        Label start,
        Label end,
        int index);

    /**
     * keys and labels are parallel arrays: labels[i] is taken when the switched value equals
     * keys[i], and dflt otherwise.
     */
    boolean visitLookupSwitchInsn(
        CodeVisitor next,
        Label dflt,
        int[] keys,
        Label[] labels);

    /**
     * Arrives after all instructions. A hook that adds locals or stack use must report sizes large
     * enough to cover them.
     */
    boolean visitMaxs(
        CodeVisitor next,
        int maxStack,
        int maxLocals);

    /**
     * A method invocation, where owner is an internal class name and desc a method descriptor; for
     * example, (I)V takes an int and returns void.
     */
    boolean visitMethodInsn(
        CodeVisitor next,
        int opcode,
        String owner,
        String name,
        String desc);

    boolean visitMultiANewArrayInsn(
        CodeVisitor next,
        String desc,
        int dims);

    /**
     * labels[i] serves value min + i, so labels holds max - min + 1 entries; with min 3 and max 5
     * there are three labels, for 3, 4 and 5.
     */
    boolean visitTableSwitchInsn(
        CodeVisitor next,
        int min,
        int max,
        Label dflt,
        Label[] labels);

    /**
     * The handler at handler covers code from start up to end; type is the caught class's internal
     * name, or null to catch everything.
     */
    boolean visitTryCatchBlock(
        CodeVisitor next,
        Label start,
        Label end,
        Label handler,
        String type);

    /**
     * NEW, ANEWARRAY, CHECKCAST or INSTANCEOF, where desc is an internal class name.
     * ConstructorInstrumenter watches NEW here to pair each creation with its INVOKESPECIAL.
     */
    boolean visitTypeInsn(
        CodeVisitor next,
        int opcode,
        String desc);

    /**
     * A load, a store or RET on local slot var.
     */
    boolean visitVarInsn(
        CodeVisitor next,
        int opcode,
        int var);

    /**
     * The class being rewritten; ConstructorInstrumenter.visit sets it, together with the method
     * name and descriptor, before replaying a method.
     */
    ClassNode getEnclosingClassNode();

    String getEnclosingMethodName();

    String getEnclosingMethodDescriptor();

    /**
     * These setters store the context that hooks read when deciding on each event, so they must
     * run before visiting starts.
     */
    void setEnclosingClassNode(ClassNode enclosingClassNode);

    void setEnclosingMethodName(String enclosingMethodName);

    void setEnclosingMethodDescriptor(String descriptor);

	/**
	 * An adapter that makes a ByteCodeSubstitution into one stage of a CodeVisitor chain, placed
	 * in front of the visitor given to the constructor.
	 */
	public static class DefaultByteCodeSubstitution extends CodeInstrumenter {
		/**
		 * Asked first about every event; it also holds the enclosing-context values.
		 */
		private ByteCodeSubstitution byteCodeSubstitution;

		/**
		 * cv becomes the downstream visitor returned by getNext(), which is also where the
		 * delegate writes its replacement code.
		 */
		public DefaultByteCodeSubstitution(ByteCodeSubstitution delegate, CodeVisitor cv) {
			super(cv);
			this.byteCodeSubstitution = delegate;
		}

		/**
		 * All six context accessors forward to the delegate, so the adapter keeps no copy and
		 * reports whatever the delegate holds.
		 */
		public ClassNode getEnclosingClassNode() {
			return byteCodeSubstitution.getEnclosingClassNode();
		}

		public String getEnclosingMethodDescriptor() {
			return byteCodeSubstitution.getEnclosingMethodDescriptor();
		}

		public String getEnclosingMethodName() {
			return byteCodeSubstitution.getEnclosingMethodName();
		}

		public void setEnclosingClassNode(ClassNode enclosingClassName) {
			byteCodeSubstitution.setEnclosingClassNode(enclosingClassName);
		}

		public void setEnclosingMethodDescriptor(String enclosingMethodDescriptor) {
			byteCodeSubstitution.setEnclosingMethodDescriptor(enclosingMethodDescriptor);
		}

		public void setEnclosingMethodName(String enclosingMethodName) {
			byteCodeSubstitution.setEnclosingMethodName(enclosingMethodName);
		}

		/**
		 * Every visit method follows this pattern: the delegate sees the event together with
		 * getNext(), and the original is forwarded only on false. If the delegate writes code and
		 * still returns false, both its code and the original reach getNext().
		 */
		public void visitAttribute(Attribute attrib) {
			if (!byteCodeSubstitution.visitAttribute(getNext(), attrib)) {
				getNext().visitAttribute(attrib);
			}
		}

		public void visitFieldInsn(
			int opcode,
			String owner,
			String name,
			String desc) {
			if (!byteCodeSubstitution.visitFieldInsn(getNext(), opcode, owner, name, desc)) {
				getNext().visitFieldInsn(opcode, owner, name, desc);
			}
		}

		public void visitIincInsn(int var, int increment) {
			if (!byteCodeSubstitution.visitIincInsn(getNext(), var, increment)) {
				getNext().visitIincInsn(var, increment);
			}
		}

		public void visitInsn(int opcode) {
			if (!byteCodeSubstitution.visitInsn(getNext(), opcode)) {
				getNext().visitInsn(opcode);
			}
		}

		public void visitIntInsn(int opcode, int operand) {
			if (!byteCodeSubstitution.visitIntInsn(getNext(), opcode, operand)) {
				getNext().visitIntInsn(opcode, operand);
			}
		}

		public void visitJumpInsn(int opcode, Label label) {
			if (!byteCodeSubstitution.visitJumpInsn(getNext(), opcode, label)) {
				getNext().visitJumpInsn(opcode, label);
			}
		}

		/**
		 * When the delegate answers true, nothing in the adapter places the label, so it appears
		 * only if the delegate emitted it.
		 */
		public void visitLabel(Label label) {
			if (!byteCodeSubstitution.visitLabel(getNext(), label)) {
				getNext().visitLabel(label);
			}
		}

		public void visitLdcInsn(Object cst) {
			if (!byteCodeSubstitution.visitLdcInsn(getNext(), cst)) {
				getNext().visitLdcInsn(cst);
			}
		}

		public void visitLineNumber(int line, Label start) {
			if (!byteCodeSubstitution.visitLineNumber(getNext(), line, start)) {
				getNext().visitLineNumber(line, start);
			}
		}

		public void visitLocalVariable(
			String name,
			String desc,
			Label start,
			Label end,
			int index) {
			if (!byteCodeSubstitution.visitLocalVariable(getNext(), name, desc, start, end, index)) {
				getNext().visitLocalVariable(name, desc, start, end, index);
			}
		}

		public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
			if (!byteCodeSubstitution.visitLookupSwitchInsn(getNext(), dflt, keys, labels)) {
				getNext().visitLookupSwitchInsn(dflt, keys, labels);
			}
		}

		/**
		 * The sizes reach getNext() unchanged unless the delegate answers true, in which case
		 * whatever it emitted stands instead.
		 */
		public void visitMaxs(int maxStack, int maxLocals) {
			if (!byteCodeSubstitution.visitMaxs(getNext(), maxStack, maxLocals)) {
				getNext().visitMaxs(maxStack, maxLocals);
			}
		}

		public void visitMethodInsn(
			int opcode,
			String owner,
			String name,
			String desc) {
			if (!byteCodeSubstitution.visitMethodInsn(getNext(), opcode, owner, name, desc)) {
				getNext().visitMethodInsn(opcode, owner, name, desc);
			}
		}

		public void visitMultiANewArrayInsn(String desc, int dims) {
			if (!byteCodeSubstitution.visitMultiANewArrayInsn(getNext(), desc, dims)) {
				getNext().visitMultiANewArrayInsn(desc, dims);
			}
		}

		public void visitTableSwitchInsn(
			int min,
			int max,
			Label dflt,
			Label[] labels) {
			if (!byteCodeSubstitution.visitTableSwitchInsn(getNext(), min, max, dflt, labels)) {
				getNext().visitTableSwitchInsn(min, max, dflt, labels);
			}
		}

		public void visitTryCatchBlock(
			Label start,
			Label end,
			Label handler,
			String type) {
			if (!byteCodeSubstitution.visitTryCatchBlock(getNext(), start, end, handler, type)) {
				getNext().visitTryCatchBlock(start, end, handler, type);
			}
		}

		public void visitTypeInsn(int opcode, String desc) {
			if (!byteCodeSubstitution.visitTypeInsn(getNext(), opcode, desc)) {
				getNext().visitTypeInsn(opcode, desc);
			}
		}

		public void visitVarInsn(int opcode, int var) {
			if (!byteCodeSubstitution.visitVarInsn(getNext(), opcode, var)) {
				getNext().visitVarInsn(opcode, var);
			}
		}
	}

    /**
     * A hook that never substitutes: wrapped in DefaultByteCodeSubstitution, it lets every event
     * through unchanged while still holding the enclosing context for any caller that reads it.
     */
    public static class NullByteCodeSubstitution implements ByteCodeSubstitution {
        /**
         * The context fields stay null until their setters run.
         */
        private ClassNode enclosingClassNode;
        private String enclosingMethodName;
        private String enclosingMethodDescriptor;

        public NullByteCodeSubstitution() {
            super();
        }

        public ClassNode getEnclosingClassNode() {
            return enclosingClassNode;
        }

        public String getEnclosingMethodDescriptor() {
            return enclosingMethodDescriptor;
        }

        public String getEnclosingMethodName() {
            return enclosingMethodName;
        }

        public void setEnclosingClassNode(ClassNode enclosingClassNode) {
            this.enclosingClassNode = enclosingClassNode;
        }

        public void setEnclosingMethodDescriptor(String enclosingMethodDescriptor) {
            this.enclosingMethodDescriptor = enclosingMethodDescriptor;
        }

        public void setEnclosingMethodName(String enclosingMethodName) {
            this.enclosingMethodName = enclosingMethodName;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitAttribute(org.objectweb.asm.CodeVisitor, org.objectweb.asm.Attribute)
         */
        public boolean visitAttribute(CodeVisitor next, Attribute attrib) {
            // false returns the attribute to the adapter for unchanged forwarding, and every visit
            // method below answers the same way.
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitFieldInsn(org.objectweb.asm.CodeVisitor, int, java.lang.String, java.lang.String, java.lang.String)
         */
        public boolean visitFieldInsn(
            CodeVisitor next,
            int opcode,
            String owner,
            String name,
            String desc) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitIincInsn(org.objectweb.asm.CodeVisitor, int, int)
         */
        public boolean visitIincInsn(CodeVisitor next, int var, int increment) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitInsn(org.objectweb.asm.CodeVisitor, int)
         */
        public boolean visitInsn(CodeVisitor next, int opcode) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitIntInsn(org.objectweb.asm.CodeVisitor, int, int)
         */
        public boolean visitIntInsn(CodeVisitor next, int opcode, int operand) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitJumpInsn(org.objectweb.asm.CodeVisitor, int, org.objectweb.asm.Label)
         */
        public boolean visitJumpInsn(CodeVisitor next, int opcode, Label label) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitLabel(org.objectweb.asm.CodeVisitor, org.objectweb.asm.Label)
         */
        public boolean visitLabel(CodeVisitor next, Label label) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitLdcInsn(org.objectweb.asm.CodeVisitor, java.lang.Object)
         */
        public boolean visitLdcInsn(CodeVisitor next, Object cst) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitLineNumber(org.objectweb.asm.CodeVisitor, int, org.objectweb.asm.Label)
         */
        public boolean visitLineNumber(CodeVisitor next, int line, Label start) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitLocalVariable(org.objectweb.asm.CodeVisitor, java.lang.String, java.lang.String, org.objectweb.asm.Label, org.objectweb.asm.Label, int)
         */
        public boolean visitLocalVariable(
            CodeVisitor next,
            String name,
            String desc,
            Label start,
            Label end,
            int index) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitLookupSwitchInsn(org.objectweb.asm.CodeVisitor, org.objectweb.asm.Label, int[], org.objectweb.asm.Label[])
         */
        public boolean visitLookupSwitchInsn(
            CodeVisitor next,
            Label dflt,
            int[] keys,
            Label[] labels) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitMaxs(org.objectweb.asm.CodeVisitor, int, int)
         */
        public boolean visitMaxs(CodeVisitor next, int maxStack, int maxLocals) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitMethodInsn(org.objectweb.asm.CodeVisitor, int, java.lang.String, java.lang.String, java.lang.String)
         */
        public boolean visitMethodInsn(
            CodeVisitor next,
            int opcode,
            String owner,
            String name,
            String desc) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitMultiANewArrayInsn(org.objectweb.asm.CodeVisitor, java.lang.String, int)
         */
        public boolean visitMultiANewArrayInsn(
            CodeVisitor next,
            String desc,
            int dims) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitTableSwitchInsn(org.objectweb.asm.CodeVisitor, int, int, org.objectweb.asm.Label, org.objectweb.asm.Label[])
         */
        public boolean visitTableSwitchInsn(
            CodeVisitor next,
            int min,
            int max,
            Label dflt,
            Label[] labels) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitTryCatchBlock(org.objectweb.asm.CodeVisitor, org.objectweb.asm.Label, org.objectweb.asm.Label, org.objectweb.asm.Label, java.lang.String)
         */
        public boolean visitTryCatchBlock(
            CodeVisitor next,
            Label start,
            Label end,
            Label handler,
            String type) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitTypeInsn(org.objectweb.asm.CodeVisitor, int, java.lang.String)
         */
        public boolean visitTypeInsn(CodeVisitor next, int opcode, String desc) {
            return false;
        }

        /* (non-Javadoc)
         * @see com.lanvotro.mockingbird.instrumenter.ByteCodeSubstitution#visitVarInsn(org.objectweb.asm.CodeVisitor, int, int)
         */
        public boolean visitVarInsn(CodeVisitor next, int opcode, int var) {
            return false;
        }

    }
}

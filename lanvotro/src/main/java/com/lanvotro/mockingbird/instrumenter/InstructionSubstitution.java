/*
 * Forms a singly linked chain of ASM method visitors that all write into one shared target
 * visitor. Instruction events enter at the head and move along next until the last link sends them
 * to mv. A subclass intercepts an event by overriding its method and calls super to pass on
 * anything it does not handle. setMethodVisitor and setMethodNodeInfo pass their values down the
 * whole chain, so every link shares the same target and method info. setMethodVisitor must be
 * called before any visit, or the forwarding calls fail on a null mv.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.AnnotationVisitor;
import com.lanvotro.org.objectweb.asm.Attribute;
import com.lanvotro.org.objectweb.asm.Label;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;

public class InstructionSubstitution extends MethodVisitor {
	/**
	 * Null marks the last link of the chain.
	 */
	private final InstructionSubstitution next;
	private MethodNodeInfo info;
	/**
	 * The shared final visitor. Every link holds the same instance once setMethodVisitor has run.
	 */
	private MethodVisitor mv;

	public InstructionSubstitution(InstructionSubstitution next) {
		super(Opcodes.ASM5);
		this.next = next;
	}

	public MethodNodeInfo getMethodNodeInfo() {
		return info;
	}

	public void setMethodNodeInfo(MethodNodeInfo info) {
		this.info = info;
		if (next != null) {
			next.setMethodNodeInfo(info);
		}
	}

	/**
	 * Annotation events skip the chain and go straight to the shared visitor, so no subclass can
	 * intercept them.
	 */
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return mv.visitAnnotation(desc, visible);
	}

	public AnnotationVisitor visitAnnotationDefault() {
		return mv.visitAnnotationDefault();
	}

	/**
	 * visitCode also skips the chain, so subclasses cannot hook the start of a method's code.
	 */
	public void visitCode() {
		mv.visitCode();
	}

	/**
	 * Only the last link calls mv.visitEnd, so the end is signalled once however long the chain
	 * is.
	 */
	public void visitEnd() {
		if (next != null) {
			next.visitEnd();
		} else {
			mv.visitEnd();
		}
	}

	public AnnotationVisitor visitParameterAnnotation(int parameter, String desc,
			boolean visible) {
		return mv.visitParameterAnnotation(parameter, desc, visible);
	}

	public void visitAttribute(Attribute attribute) {
		if (next != null) {
			next.visitAttribute(attribute);
		} else {
			mv.visitAttribute(attribute);
		}
	}

	/**
	 * Like visitEnd, but it ends the visitor the caller passes in rather than the shared mv.
	 */
	public void visitEnd(MethodVisitor visitor) {
		if (next != null) {
			next.visitEnd(visitor);
		} else {
			visitor.visitEnd();
		}
	}

	public void visitFieldInsn(int opcode, String owner, String name,
			String desc) {
		if (next != null) {
			next.visitFieldInsn(opcode, owner, name, desc);
		} else {
			mv.visitFieldInsn(opcode, owner, name, desc);
		}
	}

	public void visitFrame(int type, int numLocal, Object[] local, int numStack,
			Object[] stack) {
		if (next != null) {
			next.visitFrame(type, numLocal, local, numStack, stack);
		} else {
			mv.visitFrame(type, numLocal, local, numStack, stack);
		}
	}

	public void visitIincInsn(int var, int increment) {
		if (next != null) {
			next.visitIincInsn(var, increment);
		} else {
			mv.visitIincInsn(var, increment);
		}
	}

	public void visitInsn(int opcode) {
		if (next != null) {
			next.visitInsn(opcode);
		} else {
			mv.visitInsn(opcode);
		}
	}

	public void visitIntInsn(int opcode, int operand) {
		if (next != null) {
			next.visitIntInsn(opcode, operand);
		} else {
			mv.visitIntInsn(opcode, operand);
		}
	}

	public void visitJumpInsn(int opcode, Label label) {
		if (next != null) {
			next.visitJumpInsn(opcode, label);
		} else {
			mv.visitJumpInsn(opcode, label);
		}
	}

	public void visitLabel(Label label) {
		if (next != null) {
			next.visitLabel(label);
		} else {
			mv.visitLabel(label);
		}
	}

	public void visitLdcInsn(Object cst) {
		if (next != null) {
			next.visitLdcInsn(cst);
		} else {
			mv.visitLdcInsn(cst);
		}
	}

	public void visitLineNumber(int line, Label start) {
		if (next != null) {
			next.visitLineNumber(line, start);
		} else {
			mv.visitLineNumber(line, start);
		}
	}

	public void visitLocalVariable(String name, String desc, String signature,
			Label start, Label end, int index) {
		if (next != null) {
			next.visitLocalVariable(name, desc, signature, start, end, index);
		} else {
			mv.visitLocalVariable(name, desc, signature, start, end, index);
		}
	}

	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		if (next != null) {
			next.visitLookupSwitchInsn(dflt, keys, labels);
		} else {
			mv.visitLookupSwitchInsn(dflt, keys, labels);
		}
	}

	/**
	 * visitMaxs skips the chain and goes straight to mv.
	 */
	public void visitMaxs(int maxStack, int maxLocals) {
		mv.visitMaxs(maxStack, maxLocals);
	}

	public void visitMethodInsn(int opcode, String owner, String name,
			String desc, boolean itf) {
		if (next != null) {
			next.visitMethodInsn(opcode, owner, name, desc, itf);
		} else {
			mv.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}

	public void visitMultiANewArrayInsn(String desc, int dims) {
		if (next != null) {
			next.visitMultiANewArrayInsn(desc, dims);
		} else {
			mv.visitMultiANewArrayInsn(desc, dims);
		}
	}

	public void visitTableSwitchInsn(int min, int max, Label dflt, Label labels[]) {
		if (next != null) {
			next.visitTableSwitchInsn(min, max, dflt, labels);
		} else {
			mv.visitTableSwitchInsn(min, max, dflt, labels);
		}
	}

	public void visitTryCatchBlock(Label start, Label end, Label handler,
			String type) {
		if (next != null) {
			next.visitTryCatchBlock(start, end, handler, type);
		} else {
			mv.visitTryCatchBlock(start, end, handler, type);
		}
	}

	public void visitTypeInsn(int opcode, String desc) {
		if (next != null) {
			next.visitTypeInsn(opcode, desc);
		} else {
			mv.visitTypeInsn(opcode, desc);
		}
	}

	public void visitVarInsn(int opcode, int var) {
		if (next != null) {
			next.visitVarInsn(opcode, var);
		} else {
			mv.visitVarInsn(opcode, var);
		}
	}

	public MethodVisitor getMethodVisitor() {
		return mv;
	}

	public void setMethodVisitor(MethodVisitor mv) {
		this.mv = mv;
		// The ASM base class forwards any method not overridden here to super.mv, so it must point
		// at the same target.
		super.mv = mv; // events this class does not pass on (invokedynamic, ...) go straight to mv
		if (next != null) {
			next.setMethodVisitor(mv);
		}
	}
}

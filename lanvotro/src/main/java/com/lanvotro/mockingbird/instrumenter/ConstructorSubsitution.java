/*
 * Redirects object creation for mapped classes: a NEW and its matching constructor call get the
 * replacement owner from ConstructorSubsitutionMap, and other instructions are left to
 * InstructionSubstitution.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Opcodes;

public class ConstructorSubsitution extends InstructionSubstitution {
	private final ConstructorSubsitutionMap map;

	public ConstructorSubsitution(InstructionSubstitution next, ConstructorSubsitutionMap map) {
		super(next);
		this.map = map;
	}
	
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		// Only a constructor call (INVOKESPECIAL of <init>) gets a new owner, and the name and
		// descriptor are kept.
		String subs = opcode == Opcodes.INVOKESPECIAL && "<init>".equals(name) && !insideConstrcutorOfClassesToAvoid() ? map.replace(owner) : null;
		if (subs != null) {
			// The rewritten call goes straight to getMethodVisitor() instead of through
			// super.visitMethodInsn.
			getMethodVisitor().visitMethodInsn(opcode, subs, name, desc, itf);
		} else {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}

	/**
	 * True inside a constructor of a class that extends a target, where nothing is rewritten, so
	 * its super(...) call still reaches the target. Example: with A mapped to B, new A() inside
	 * the constructor of C extends A stays as it is.
	 */
	private boolean insideConstrcutorOfClassesToAvoid() {
		MethodNodeInfo methodNodeInfo = getMethodNodeInfo();
		return "<init>".equals(methodNodeInfo.name) && map.isTargetClass(methodNodeInfo.declaringClass.superName);
	}
	
	public void visitTypeInsn(int opcode, String desc) {
		String subs = opcode == Opcodes.NEW && !insideConstrcutorOfClassesToAvoid() ? map.replace(desc) : null;
		if (subs != null) {
			getMethodVisitor().visitTypeInsn(opcode, subs);
		} else {
			super.visitTypeInsn(opcode, desc);
		}
	}
}

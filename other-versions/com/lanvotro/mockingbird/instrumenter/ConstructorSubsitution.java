/*
 * Rewrites object creation inside a chain of InstructionSubstitution visitors. A NEW instruction,
 * or an INVOKESPECIAL of the constructor name, whose owner map.replace maps to another class is
 * re-emitted with the new owner directly to getMethodVisitor(). Unmatched instructions go on
 * through the superclass. No rewriting happens inside a constructor whose class extends a target
 * of the map, so such constructors keep the original owners, including their super(...) call.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Opcodes;

/**
 * Replaces one Class constructor with another.
 */
public class ConstructorSubsitution extends InstructionSubstitution {

	private static String constructorName = decodeString(decodeChars(""));

	private final ConstructorSubsitutionMap map;

	public ConstructorSubsitution(InstructionSubstitution next, ConstructorSubsitutionMap m) {
		super(next);
		this.map = m;
	}


	public void visitMethodInsn(int opcode, String owner, String name,
			String descriptor) {
		// Null from map.replace means no substitution. NEW and its constructor call use the same
		// map, so the allocated type and the constructor invoked change together.
		String newOwner = (opcode == Opcodes.INVOKESPECIAL && constructorName.equals(name) && !insideConstrcutorOfClassesToAvoid()) ? map.replace(owner) : null;
		if (newOwner != null) {
			// The rewritten instruction goes to the method visitor here instead of through
			// super.visitMethodInsn, which handles unchanged ones.
			getMethodVisitor().visitMethodInsn(opcode, newOwner, name,
					descriptor);
		} else {
			super.visitMethodInsn(opcode, owner, name, descriptor);
		}
	}

	private boolean insideConstrcutorOfClassesToAvoid() {
		MethodNodeInfo info = getMethodNodeInfo();
		// True only while visiting a constructor whose declaring class's superclass is a target of
		// the map.
		return 
			ConstructorSubsitution.constructorName.equals(info.name)
				&& map.isTargetClass(
				info.declaringClass.superName);
	}
	
	public void visitTypeInsn(int opcode, String owner) {
		String newOwner = (opcode == Opcodes.NEW && !insideConstrcutorOfClassesToAvoid()) ? map.replace(owner) : null;
		if (newOwner != null) {
			getMethodVisitor().visitTypeInsn(opcode, newOwner);
		} else {
			super.visitTypeInsn(opcode, owner);
		}
	}

	// Undoes the XOR obfuscation of string constants.
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 5;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 38;
				break;
			case 1:
				key = 56;
				break;
			case 2:
				key = 64;
				break;
			case 3:
				key = 94;
				break;
			default:
				key = 5;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

}

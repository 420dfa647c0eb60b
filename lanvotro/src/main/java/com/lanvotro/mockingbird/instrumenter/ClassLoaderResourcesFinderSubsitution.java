package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.lib.mockingbird.java.io.ClassLoaderResourcesFinder;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

/**
 * Substitute instructions that lookup resources using ClassLoader to instead
 * delegate to ClassLoaderResourcesFinder.
 */
public class ClassLoaderResourcesFinderSubsitution extends InstructionSubstitution {

	private final static String CLASS_LOADER_RESOURCES_INTERNAL_NAME = Type
			.getInternalName(ClassLoaderResourcesFinder.class);

	private static String classLoaderField = decodeString(decodeChars(""));

	public ClassLoaderResourcesFinderSubsitution(InstructionSubstitution next) {
		super(next);
	}

	public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean itf) {
		ClassLoaderResourcesFinderSubsitution$Info info = ClassLoaderResourcesFinderSubsitution$Info.find(opcode, owner, name);
		if (info == null) {
			super.visitMethodInsn(opcode, owner, name, descriptor, itf);
		} else {
			// push the declaring class's class loader field as the extra argument
			getMethodVisitor().visitFieldInsn(
				Opcodes.GETSTATIC,
				getMethodNodeInfo().declaringClass.name,
				classLoaderField,
				AsmUtil.JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor());
			
			getMethodVisitor().visitMethodInsn(
				Opcodes.INVOKESTATIC, 
				CLASS_LOADER_RESOURCES_INTERNAL_NAME, 
				info.delegateName, 
				info.descriptor);
		}
	}

	// Undoes the XOR obfuscation of string constants.
	private static char[] decodeChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x18;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 22;
				break;
			case 1:
				key = 56;
				break;
			case 2:
				key = 1;
				break;
			case 3:
				key = 77;
				break;
			default:
				key = 24;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;

import java.util.Iterator;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * Maps types from one descriptor to another
 */
@SuppressWarnings("PMD")
class ClassRemapper {
	private final String sourceName;
	private final String targetName;
	private final boolean outerRef;
	private static String[] strings = { xorToString(xorChars("")),
			xorToString(xorChars("")), };

	public ClassRemapper(ClassNode fromClass, ClassNode toClass) {
		// the ASM interface gives us forward-slashed names.
		sourceName = fromClass.name.replace('.', '/');
		targetName = toClass.name.replace('.', '/');
		boolean hasCustomOuter = false;
		// inner classes may declare the field holding the outer instance
		if (ClassName.get(sourceName).isInnerClass()) {
			for (Iterator iterator = fromClass.fields.iterator(); iterator
					.hasNext();) {
				FieldNode field = (FieldNode) iterator.next();
				if (field.name.equals(strings[1])) {
					hasCustomOuter = true;
				}
			}
		}
		outerRef = hasCustomOuter;
	}

	public boolean hasOuterRef() {
		return outerRef;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getOuterClassName() {
		ClassName className = ClassName.get(sourceName);
		ClassName outerClass = className.getContainingClass();
		return outerClass == null ? null : outerClass.getBytecodeName();
	}

	/**
	 * Given a class name (in internal form) replace all references to the
	 * specified targetName with the specified sourceName.
	 * 
	 * @param desc a possibly / separated class name
	 * @return a remapped String descriptor
	 */
	public String remapType(final String desc) {
		if (desc.equals(targetName)) {
			return sourceName;
		} else if (desc.equals("L" + targetName + ";")) {
			return "L" + sourceName + ";";
		} else if (desc.startsWith("")
				&& desc.endsWith("L" + targetName + ";")) {
			int tPos = desc.indexOf('L');
			return desc.substring(0, tPos) + "L" + sourceName + ";";
		} else if (desc.charAt(0) == '(') {
			// method descriptor
			return remapMethodDesc(desc);
		} else {
			return desc;
		}
	}

	/**
	 * @param name the name of the member
	 * @param desc a java type descriptor string
	 * @return a remapped descriptor; for the matching name of a class with
	 *         an outer reference, the outer class is inserted as first
	 *         argument
	 */
	public String remapDescriptor(String name, String desc) {
		if (outerRef && name.equals(strings[0])) {
			StringBuffer sb = new StringBuffer(256);
			int i = desc.indexOf('(');
			sb.append(desc.substring(0, i + 1));
			sb.append(getOuterClassName());
			sb.append(desc.substring(i + 1));
			desc = sb.toString();
		}
		return remapType(desc);
	}

	/**
	 * @param owner a possibly / separated class name
	 * @param name the name of the method
	 * @param desc a java type descriptor string
	 * @return a remapped method descriptor; for the matching name on the
	 *         target class with an outer reference, the outer class is
	 *         inserted as first argument
	 */
	public String remapMethodDescriptor(String owner, String name, String desc) {
		if (outerRef && owner.equals(targetName)
				&& name.equals(strings[0])) {
			StringBuffer sb = new StringBuffer(256);
			int i = desc.indexOf('(');
			sb.append(desc.substring(0, i + 1));
			sb.append(getOuterClassName());
			sb.append(desc.substring(i + 1));
			desc = sb.toString();
		}
		return remapType(desc);
	}

	/**
	 * Remaps each argument type and the return type of a method descriptor.
	 * 
	 * @param desc a non-null String
	 * @return a potentially different descriptor. see remapType(String)
	 */
	private String remapMethodDesc(final String desc) {
		final Type returnType = Type.getReturnType(desc);
		final Type[] argumentTypes = Type.getArgumentTypes(desc);
		final StringBuffer buf = new StringBuffer(256);
		buf.append('(');
		for (int i = 0; i < argumentTypes.length; i++) {
			buf.append(remapType(argumentTypes[i].getDescriptor()));
		}
		buf.append(')');
		buf.append(remapType(returnType.getDescriptor()));
		return buf.toString();
	}

	private static char[] xorChars(final String text) {
		final char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 87;
		}
		return chars;
	}

	private static String xorToString(final char[] input) {
		final int length = input.length;
		char[] chars = input;
		for (int i = 0; length > i; i++) {
			chars[i] ^= i % 5 == 0 ? 12 : i % 5 == 1 ? 52
					: i % 5 == 2 ? 124 : i % 5 == 3 ? 121 : 87;
		}
		return new String(chars).intern();
	}
}

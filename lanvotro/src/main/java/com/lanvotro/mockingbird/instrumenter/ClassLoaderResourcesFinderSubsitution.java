/*
 * Rewrites bytecode calls to ClassLoader's resource lookup methods so that they call same-named
 * static methods on ClassLoaderResourcesFinder instead. visitMethodInsn asks Info.find whether a
 * call's owner, name and opcode match one of the six known lookups. On a match it pushes a static
 * ClassLoader field of the class being instrumented as an extra last argument and emits the static
 * delegate call. Calls that do not match pass on through the InstructionSubstitution chain. The
 * method names come from decodeString when the classes initialize, and the Info table is filled
 * lazily on the first lookup whose owner is ClassLoader.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.lib.mockingbird.java.io.ClassLoaderResourcesFinder;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Substitute instructions that lookup resources using ClassLoader to instead
 * delegate to ClassLoaderResourcesFinder.
 */
public class ClassLoaderResourcesFinderSubsitution extends InstructionSubstitution {

	/**
	 * Internal (slash-separated) name of the delegate class, used as the owner of every emitted
	 * INVOKESTATIC.
	 */
	private final static String CLASS_LOADER_RESOURCES_INTERNAL_NAME = Type
			.getInternalName(ClassLoaderResourcesFinder.class);

	/**
	 * Name of the static field read by GETSTATIC on the declaring class; that class must have a
	 * static field of this name with type ClassLoader, or the rewritten code fails to link.
	 */
	private static String classLoaderField = decodeString(decodeChars(""));

	public ClassLoaderResourcesFinderSubsitution(InstructionSubstitution next) {
		super(next);
	}

	public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean itf) {
		// Matching uses only owner, name and opcode; the incoming descriptor is not checked.
		Info info = Info.find(opcode, owner, name);
		if (info == null) {
			// Unmatched calls go through the base class, which hands them to the next substitution
			// or to the final visitor.
			super.visitMethodInsn(opcode, owner, name, descriptor, itf);
		} else {
			// push the declaring class's class loader field as the extra argument
			getMethodVisitor().visitFieldInsn(
				Opcodes.GETSTATIC,
				getMethodNodeInfo().declaringClass.name,
				classLoaderField,
				AsmUtil.JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor());
			
			// Matched calls go straight to the final visitor, so later substitutions in the chain
			// never see them. Stack example: for an instance call the stack holds [loader,
			// String], and the GETSTATIC makes it [loader, String, fieldLoader], which fits the
			// (ClassLoader, String, ClassLoader) descriptor. A static call fits (String,
			// ClassLoader) in the same way.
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
		// For inputs shorter than two chars, the first char is also XORed with 0x18 before
		// decodeString runs; other inputs come back as plain char arrays.
		if (chars.length < 2) {
			chars[0] ^= 0x18;
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five chars: for example, index 7 gives 7 % 5 = 2 and so key 1.
			// The XOR is applied in place on the given array.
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
		// Interning returns the canonical String instance for the result.
		return new String(chars).intern();
	}

	/**
	 * One rewrite rule: the opcode the original call must use, plus the delegate's method name and
	 * descriptor. Instances are created only by initMap.
	 */
	static class Info {
		private static final String GET_SYSTEM_RESOURCES = decodeString(decodeChars(""));

		private static final String GET_RESOURCE;

		private static final String GET_RESOURCES;

		private static final String GET_RESOURCE_AS_STREAM;

		private static final String GET_SYSTEM_RESOURCE;

		private static final String GET_SYSTEM_RESOURCE_AS_STREAM = decodeString(decodeChars(""));


		private static final String CLASS_LOADER_NAME;

		/**
		 * Parameters for instance-method delegates: the receiver loader, the resource name, then
		 * the pushed field loader.
		 */
		private static final Class[] SIGNATURE_CLASSES;

		/**
		 * Parameters for static-method delegates: the resource name, then the pushed field loader.
		 */
		private static final Class[] SYSTEM_SIGNATURE_CLASSES;

		// Method descriptors
		private static final String GET_RESOURCE_AS_STREAM_DESCRIPTOR;
		private static final String GET_RESOURCE_DESCRIPTOR;
		private static final String GET_RESOURCES_DESCRIPTOR;
		private static final String GET_SYSTEM_RESOURCE_AS_STREAM_DESCRIPTOR;
		private static final String GET_SYSTEM_RESOURCE_DESCRIPTOR;
		private static final String GET_SYSTEM_RESOURCES_DESCRIPTOR;

		/**
		 * Keyed by method name alone. It stays empty until the first find call whose owner is
		 * ClassLoader.
		 */
		private static final Map map;

		public final String delegateName;
		public final String descriptor;
		public final int opcode;

		static {
			GET_RESOURCE = decodeString(decodeChars(""));

			GET_RESOURCES = decodeString(decodeChars(""));		

			GET_SYSTEM_RESOURCE = decodeString(decodeChars("")); 

			GET_RESOURCE_AS_STREAM = decodeString(decodeChars(""));

			CLASS_LOADER_NAME = AsmUtil.JAVA_LANG_CLASS_LOADER_TYPE.getInternalName();

			SIGNATURE_CLASSES = new Class[] {
				ClassLoader.class,
				String.class,
				ClassLoader.class
			};

			SYSTEM_SIGNATURE_CLASSES = new Class[] {
				String.class,
				ClassLoader.class
			};

			GET_RESOURCE_AS_STREAM_DESCRIPTOR = AsmUtil.MethodDescription.getDescriptor(
				SIGNATURE_CLASSES,
				InputStream.class);

			GET_RESOURCE_DESCRIPTOR = AsmUtil.MethodDescription.getDescriptor(
				SIGNATURE_CLASSES,
				URL.class);

			GET_RESOURCES_DESCRIPTOR = AsmUtil.MethodDescription.getDescriptor(
				SIGNATURE_CLASSES,
				Enumeration.class);

			GET_SYSTEM_RESOURCE_AS_STREAM_DESCRIPTOR = AsmUtil.MethodDescription.getDescriptor(
				SYSTEM_SIGNATURE_CLASSES,
				InputStream.class);

			GET_SYSTEM_RESOURCE_DESCRIPTOR = AsmUtil.MethodDescription.getDescriptor(
				SYSTEM_SIGNATURE_CLASSES,
				URL.class);

			GET_SYSTEM_RESOURCES_DESCRIPTOR = AsmUtil.MethodDescription.getDescriptor(
				SYSTEM_SIGNATURE_CLASSES,
				Enumeration.class);

			map = new HashMap();
		}

		/**
		 * The method is synchronized so that the empty check and initMap run as one step, which
		 * stops two threads from filling the map at the same time. It returns null for any other
		 * owner, an unknown name, or a known name called with a different opcode.
		 */
		static synchronized Info find(int opcode, String owner, String name) {
			if (CLASS_LOADER_NAME.equals(owner)) {
				if (map.size() == 0) {
					initMap();
				}
				Info info = (Info) map.get(name);
				if (info != null && opcode == info.opcode) {
					return info;
				}
			}
			return null;
		}

		private static void initMap() {

			// The three instance lookups are rewritten only from INVOKEVIRTUAL, and the three
			// system lookups only from INVOKESTATIC. Each delegate keeps the original method name.
			map.put(GET_RESOURCE, new Info(Opcodes.INVOKEVIRTUAL, GET_RESOURCE, GET_RESOURCE_DESCRIPTOR));
			map.put(GET_RESOURCES, new Info(Opcodes.INVOKEVIRTUAL, GET_RESOURCES, GET_RESOURCES_DESCRIPTOR));
			map.put(GET_RESOURCE_AS_STREAM, new Info(Opcodes.INVOKEVIRTUAL, GET_RESOURCE_AS_STREAM, GET_RESOURCE_AS_STREAM_DESCRIPTOR));
			map.put(GET_SYSTEM_RESOURCE, new Info(Opcodes.INVOKESTATIC, GET_SYSTEM_RESOURCE, GET_SYSTEM_RESOURCE_DESCRIPTOR));
			map.put(GET_SYSTEM_RESOURCES, new Info(Opcodes.INVOKESTATIC, GET_SYSTEM_RESOURCES, GET_SYSTEM_RESOURCES_DESCRIPTOR));
			map.put(GET_SYSTEM_RESOURCE_AS_STREAM, new Info(Opcodes.INVOKESTATIC, GET_SYSTEM_RESOURCE_AS_STREAM, GET_SYSTEM_RESOURCE_AS_STREAM_DESCRIPTOR));
		}

		private Info(int opcode, String delegateName, String descriptor) {
			this.delegateName = delegateName;
			this.descriptor = descriptor;
			this.opcode = opcode;
		}

		// Undoes the XOR obfuscation of string constants.
		private static char[] decodeChars(String s) {
			char[] chars = s.toCharArray();
			// Works like the outer decodeChars, but with 0x6e as the extra key.
			if (chars.length < 2) {
				chars[0] ^= 0x6e;
			}
			return chars;
		}

		private static String decodeString(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				// Uses its own five-key cycle, separate from the outer class's keys.
				switch (i % 5) {
				case 0:
					key = 48;
					break;
				case 1:
					key = 84;
					break;
				case 2:
					key = 47;
					break;
				case 3:
					key = 26;
					break;
				default:
					key = 110;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	}
}

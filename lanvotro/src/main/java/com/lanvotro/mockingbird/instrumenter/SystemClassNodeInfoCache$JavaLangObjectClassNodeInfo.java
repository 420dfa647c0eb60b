package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class node info for java.lang.Object that exposes only a fixed set of its
 * methods.
 */
class SystemClassNodeInfoCache$JavaLangObjectClassNodeInfo extends
		ClassNodeInfo {

	private static final Set instrumentableMethods = new HashSet();

	private static boolean isInstrumentable(final MethodNodeInfo mi) {
		return instrumentableMethods.contains(mi.key);
	}

	static {
		instrumentableMethods.add(xorString(xorChars(""))
				+ Type
						.getDescriptor(SystemClassNodeInfoCache.objectClass == null ? SystemClassNodeInfoCache.objectClass = SystemClassNodeInfoCache
								.loadClass(xorString(xorChars("")))
								: SystemClassNodeInfoCache.objectClass) + ""
				+ Type.getDescriptor(boolean.class));
		instrumentableMethods.add(xorString(xorChars(""))
				+ Type
						.getDescriptor(SystemClassNodeInfoCache.objectClass == null ? SystemClassNodeInfoCache.objectClass = SystemClassNodeInfoCache
								.loadClass(xorString(xorChars("")))
								: SystemClassNodeInfoCache.objectClass));
		instrumentableMethods.add(xorString(xorChars(""))
				+ Type
						.getDescriptor(SystemClassNodeInfoCache.stringClass == null ? SystemClassNodeInfoCache.stringClass = SystemClassNodeInfoCache
								.loadClass(xorString(xorChars("")))
								: SystemClassNodeInfoCache.stringClass));
		instrumentableMethods.add(xorString(xorChars(""))
				+ Type.getDescriptor(int.class));
	}

	private Map myMap;

	private SystemClassNodeInfoCache$JavaLangObjectClassNodeInfo(
			final ClassNode node) {
		super(node, true);
		final MethodNodeInfo[] m = super.getMethods();

		myMap = new HashMap();
		for (int i = 0; i < m.length; ++i) {
			final MethodNodeInfo mi = m[i];
			if (isInstrumentable(mi)) {
				myMap.put(mi.key, mi);
			}
		}
	}

	public MethodNodeInfo[] getMethods() {
		return (MethodNodeInfo[]) myMap.values().toArray(new MethodNodeInfo[0]);
	}

	public MethodNodeInfo getMethodNodeInfo(final String methodName,
			final String methodDesc) {
		return (MethodNodeInfo) myMap.get(methodName + methodDesc);
	}

	SystemClassNodeInfoCache$JavaLangObjectClassNodeInfo(final ClassNode node,
			final SystemClassNodeInfoCache$1 unused) {
		this(node);
	}
	
	// Prepares an encoded string for decoding; a single character is pre-masked.
	private static char[] xorChars(String s) {
		char[] item = s.toCharArray();
		if (item.length < 2) item[0] ^= 2;
		return item;
	}
	
	// Decodes the characters in place with a repeating five-value XOR key.
	private static String  xorString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0?77:(i % 5 == 1?113:(i % 5 == 2?64:(i % 5 == 3?90:2)))));
		}
		return new String(chars).intern();
	}
}

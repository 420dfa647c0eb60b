package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class SystemClassNodeInfoCache {
    private final static Map map = new HashMap();

    static Class objectClass;

    static Class stringClass;

    static synchronized ClassNodeInfo get(final Class c) throws IOException {
        if (!Utils.isSystemClass(c)) {
            return null;
        } else {
            ClassNodeInfo result = (ClassNodeInfo) map.get(c.getName());
            if (result == null) {
                final ClassNode classNode = AsmMockingbirdUtility
                        .getClassNode(c);
                if (objectClass == null) {
                    objectClass = loadClass(placeholder);
                }
                if (objectClass.equals(c)) {
                    result = new SystemClassNodeInfoCache$JavaLangObjectClassNodeInfo(classNode, null);
                } else {
                    result = new ClassNodeInfo(classNode, true);
                }
                map.put(c.getName(), result);
            }
            return result;
        }
    }

    private SystemClassNodeInfoCache() {
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError()
                    .initCause(e);
        }
    }
    private static String placeholder = xorString(xorChars(""));
    // Prepares an encoded string for decoding; a single character is pre-masked.
    private static char[] xorChars(String s) {
	char[] item = s.toCharArray();
	if (item.length < 2) item[0] ^= 118;
	return item;
}

// Decodes the characters in place with a repeating five-value XOR key.
private static String  xorString(char[] chars) {
	for (int i = 0, len = chars.length; i < len; i++) {
		chars[i] = (char) (chars[i] ^ (i % 5 == 0?18:(i % 5 == 1?114:(i % 5 == 2?118:(i % 5 == 3?72:118)))));
	}
	return new String(chars).intern();
}
}

/*
 * Supplies cached ClassNodeInfo objects for system classes and returns null for any class that
 * Utils.isSystemClass rejects. The synchronized get builds each entry from
 * AsmMockingbirdUtility.getClassNode on first request and stores it under the class name, so later
 * calls return the same instance. The class held in objectClass gets a
 * JavaLangObjectClassNodeInfo, which hides every method whose name-plus-descriptor key is missing
 * from a fixed set. objectClass and stringClass are shared with the nested class's static
 * initializer, and whichever code runs first loads them.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class SystemClassNodeInfoCache {
    /**
     * Keys are class names rather than Class objects; every read and write happens inside the
     * synchronized get.
     */
    private final static Map map = new HashMap();

    static Class objectClass;

    static Class stringClass;

    /**
     * A second call with the same class returns the cached entry without reparsing; getClassNode's
     * IOException propagates and leaves nothing cached.
     */
    static synchronized ClassNodeInfo get(final Class c) throws IOException {
        if (!Utils.isSystemClass(c)) {
            return null;
        } else {
            ClassNodeInfo result = (ClassNodeInfo) map.get(c.getName());
            if (result == null) {
                final ClassNode classNode = AsmMockingbirdUtility
                        .getClassNode(c);
                // Loaded lazily on the first cache miss, unless the nested class's static block
                // already set it.
                if (objectClass == null) {
                    objectClass = loadClass(objectClassName);
                }
                // Only the class equal to objectClass gets the filtered subclass; every other
                // system class exposes all its methods.
                if (objectClass.equals(c)) {
                    result = new JavaLangObjectClassNodeInfo(classNode);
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
            // initCause keeps the original ClassNotFoundException reachable from the error.
            throw (NoClassDefFoundError) new NoClassDefFoundError()
                    .initCause(e);
        }
    }
    /**
     * Initialized once, in textual order, during this class's static initialization.
     */
    private static String objectClassName = xorString(xorChars(""));
    // Prepares an encoded string for decoding; a single character is pre-masked.
    private static char[] xorChars(String s) {
	char[] item = s.toCharArray();
	if (item.length < 2) item[0] ^= 118;
	return item;
}

// Decodes the characters in place with a repeating five-value XOR key.
private static String  xorString(char[] chars) {
	for (int i = 0, len = chars.length; i < len; i++) {
		// The key repeats every five positions; for example, index 7 gives 7 % 5 = 2 and is XORed
		// with 118.
		chars[i] = (char) (chars[i] ^ (i % 5 == 0?18:(i % 5 == 1?114:(i % 5 == 2?118:(i % 5 == 3?72:118)))));
	}
	// Interning makes equal decoded strings share one instance.
	return new String(chars).intern();
}

    /**
     * Class node info for java.lang.Object that exposes only a fixed set of its
     * methods.
     */
    static class JavaLangObjectClassNodeInfo extends
            ClassNodeInfo {

        /**
         * Holds method keys formed as a name followed directly by a descriptor, the same format as
         * MethodNodeInfo.key.
         */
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

        private JavaLangObjectClassNodeInfo(
                final ClassNode node) {
            super(node, true);
            // Must call super.getMethods, because this class overrides getMethods with the
            // filtered view.
            final MethodNodeInfo[] m = super.getMethods();

            myMap = new HashMap();
            for (int i = 0; i < m.length; ++i) {
                final MethodNodeInfo mi = m[i];
                if (isInstrumentable(mi)) {
                    // Only methods whose key is in instrumentableMethods are kept; the rest become
                    // invisible through both accessors.
                    myMap.put(mi.key, mi);
                }
            }
        }

        public MethodNodeInfo[] getMethods() {
            // Order follows HashMap iteration, not declaration order.
            return (MethodNodeInfo[]) myMap.values().toArray(new MethodNodeInfo[0]);
        }

        public MethodNodeInfo getMethodNodeInfo(final String methodName,
                final String methodDesc) {
            // Concatenating name and descriptor reproduces the key format, so a filtered-out
            // method returns null.
            return (MethodNodeInfo) myMap.get(methodName + methodDesc);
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
                // Uses different key constants from the outer helpers, so strings encoded for one
                // pair cannot be decoded by the other.
                chars[i] = (char) (chars[i] ^ (i % 5 == 0?77:(i % 5 == 1?113:(i % 5 == 2?64:(i % 5 == 3?90:2)))));
            }
            return new String(chars).intern();
        }
    }
}

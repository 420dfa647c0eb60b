/*
 * Keeps a global set of synthetic constructors keyed by class name followed by bytecode
 * descriptor, e.g. "a.B" and "(I)V" give "a.B(I)V". add fills the set, each isSynthetic overload
 * looks up the same key, and clear empties it.
 */
package com.lanvotro.lib.mockingbird.invocation;

import com.lanvotro.common.types.MethodSignature;

import java.util.HashSet;
import java.util.Set;

public abstract class SyntheticConstructorCache {

    public static void add(String className, String descriptor) {
        assert descriptor.charAt(0) == '(';
        constructors.add(className + descriptor);
    }

    public static boolean isSynthetic(MethodSignature signature) {
        return isSynthetic(signature.getClassName().getName(), signature.getBytecodeForm());
    }

    public static boolean isSynthetic(Class cls, String descriptor) {
        return isSynthetic(cls.getName(), descriptor);
    }

    public static boolean isSynthetic(String className, String descriptor) {
        return constructors.contains(className + descriptor);
    }

    private static Set constructors = new HashSet();

    private SyntheticConstructorCache() {
        // not used
    }

    public static void clear() {
        constructors.clear();
    }

}

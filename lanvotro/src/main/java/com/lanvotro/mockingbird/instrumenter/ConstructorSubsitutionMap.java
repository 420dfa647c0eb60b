/*
 * Holds target-to-replacement pairs as internal class names, such as a/b/C, for
 * ConstructorSubsitution.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Type;

import java.util.HashMap;
import java.util.Map;

public class ConstructorSubsitutionMap {
	private final Map map = new HashMap();

	public ConstructorSubsitutionMap(Class target, Class replacement) {
		add(target, replacement);
	}

	public boolean isTargetClass(String internalClassName) {
		return map.keySet().contains(internalClassName);
	}
	
	public void add(Class target, Class replacement) {
		map.put(Type.getInternalName(target), Type.getInternalName(replacement));
	}

	/**
	 * Returns null for a class that is not a target, which callers treat as no substitution; add
	 * with an existing target overwrites its replacement.
	 */
	public String replace(String owner) {
		return (String) map.get(owner);
	}
}

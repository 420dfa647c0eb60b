/*
 * Maps a class's internal name to the internal name of the class that replaces it. The constructor
 * adds the first pair, and add can register more.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Type;

import java.util.HashMap;
import java.util.Map;

public class ConstructorSubsitutionMap {
	private final Map map = new HashMap();

	public ConstructorSubsitutionMap(Class classA, Class classB) {
		this.add(classA, classB);
	}

	public boolean isTargetClass(String key) {
		return map.keySet().contains(key);
	}

	public void add(Class classA, Class classB) {
		String a = Type.getInternalName(classA);
		String b = Type.getInternalName(classB);
		// Adding a classA that is already present overwrites its earlier replacement.
		map.put(a, b);
	}

	/**
	 * Returns null for an owner that has no registered replacement.
	 */
	public String replace(String owner) {
		String newString = (String) map.get(owner);
		return newString;
	}

}

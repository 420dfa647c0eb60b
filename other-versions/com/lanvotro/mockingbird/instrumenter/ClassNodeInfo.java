/*
 * Builds a read-only snapshot of an ASM ClassNode: its header fields, plus a MethodNodeInfo for
 * each method, indexed by the key that MethodNodeInfo builds. The constructor copies the fields
 * and builds the index once, and each MethodNodeInfo gets this object as its owner. Lookups by
 * name and descriptor only succeed if that key has the form name + descriptor.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.util.StringUtility;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ClassNodeInfo {
	public final boolean isInterface;
	public final boolean isSystemClass;
	/**
	 * Maps each method's key to its MethodNodeInfo. A later method with the same key replaces an
	 * earlier one.
	 */
	private HashMap map;
	public final String name;
	public final String superName;
	public final int access;
	public final int version;
	public final String signature;
	public final String[] interfaces;

	public ClassNodeInfo(ClassNode classNode, boolean isSystemClass) {
		this.isSystemClass = isSystemClass;
		version = classNode.version;
		access = classNode.access;
		name = classNode.name;
		signature = classNode.signature;
		superName = classNode.superName;
		interfaces = toArray(classNode.interfaces);
		isInterface = (Modifier.isInterface(classNode.access));
		map = new HashMap();
		List methods = classNode.methods;
		for (Iterator i = methods.iterator(); i.hasNext();) {
			MethodNodeInfo info = new MethodNodeInfo(this, (MethodNode) i.next());
			map.put(info.key, info);
		}
	}
	
	public ClassNodeInfo(ClassNode classNode) {
		this(classNode, false);
	}

	/**
	 * The order follows the HashMap, not the order in which the class declares its methods.
	 */
	public MethodNodeInfo[] getMethods() {
		return (MethodNodeInfo[]) map.values().toArray(new MethodNodeInfo[0]);
	}

	public MethodNodeInfo getMethodNodeInfo(String name, String descriptor) {
		return (MethodNodeInfo) map.get(name + descriptor);
	}

	/**
	 * A null list gives an empty array.
	 */
	static String[] toArray(List list) {
		if (list == null) {
			return new String[0];
		}

		// This removes the first null element from the list passed in, which changes the
		// ClassNode's own interfaces list.
		list.remove(null);
		return StringUtility.strings(list);
	}

	public String toString() {
		return name;
	}
}

/*
 * Copies an ASM ClassNode into final header fields and a lookup of MethodNodeInfo objects keyed by
 * method name followed by descriptor. Instrumenting code can then ask about a class's shape and
 * each method's details without keeping the tree around. Each MethodNodeInfo it builds points back
 * to this ClassNodeInfo through declaringClass.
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
	public final String name;
	public final int access;
	public final String signature;
	public final int version;
	public final String superName;
	public final String[] interfaces; 
	public final boolean isSystemClass;
	public final boolean isInterface;
	/**
	 * Keys are MethodNodeInfo.key, for example "run()V"; getMethodNodeInfo builds the same string
	 * to look a method up.
	 */
	private HashMap map;
	
	public ClassNodeInfo(ClassNode node, boolean isSystemClass) {
		this.isSystemClass = isSystemClass;
		this.version = node.version;
		this.access = node.access;
		this.name = node.name;
		this.signature = node.signature;
		this.superName = node.superName;
		this.interfaces = toArray(node.interfaces);
		this.isInterface = Modifier.isInterface(node.access);
		map = new HashMap();
		List methods = node.methods;
		for (Iterator iterator = methods.iterator(); iterator.hasNext();) {
			MethodNode method = (MethodNode) iterator.next();
			MethodNodeInfo methodNodeInfo = new MethodNodeInfo(this, method);
			map.put(methodNodeInfo.key, methodNodeInfo);
		}
	}
	
	public ClassNodeInfo(ClassNode node) {
		this (node, false);
	}

	public MethodNodeInfo[] getMethods() {
		return (MethodNodeInfo[]) map.values().toArray(new MethodNodeInfo[0]);
	}

	public MethodNodeInfo getMethodNodeInfo(String methodName, String desc) {
		return (MethodNodeInfo) map.get(methodName + desc);
	}
	
	static String[] toArray(List list) {
		// A null list, meaning no interfaces or exceptions, gives an empty array, so callers can
		// loop over the result without a null check.
		if (list == null) 
			return new String[0];
		// List.remove(Object) takes out the first null entry of the node's own list in place.
		list.remove(null);
		return StringUtility.strings(list);
	}

	public String toString() {
		return name;
	}
}

/*
 * Translates between JVM internal type names, such as "I" or "Ljava/lang/String;", and Class
 * objects, caching both directions. Name-to-class lookups are cached per class loader, while
 * primitives live in a shared table that init fills before each lookup. getInternalName builds
 * descriptors recursively for arrays and records each result in both maps. clear empties
 * everything, and init refills the primitives on next use.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.common.util.ReflectionCacheRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to speed up the creation of signatures for members of classes.
 */
public abstract class ClassCache {
	/**
	 * The per-loader inner maps are emptied before the outer map that holds them is cleared.
	 */
	public static void clear() {
		Map[] maps = (Map[])internalNameToClassMap.values().toArray(new Map[internalNameToClassMap.values().size()]);
		for (int i = 0; i < maps.length; i++) {
			Map map = maps[i];
			map.clear();
		}
		internalNameToClassMap.clear();
		primitiveInternalNameToClassMap.clear();
		classToInternalNameMap.clear();
	}
	
	public static Class getClassFromInternalName(String internalName) {
		return getClassFromInternalName(internalName, null, true);
	}
	/**
	 * A name without a trailing ';' is wrapped as an object descriptor. For example,
	 * "java/lang/String" becomes "Ljava/lang/String;" and "[[a/B" becomes "[[La/B;", while "[I" is
	 * left alone because "I" is a primitive key. A null loader falls back to the context class
	 * loader.
	 */
	public static Class getClassFromInternalName(String internalName, ClassLoader classLoader, boolean maybePrimitive) {
		init();
		Class type = null;
		if (maybePrimitive) {
			type = (Class)primitiveInternalNameToClassMap.get(internalName);
			if (type != null) {
				return type;
			}
		}
		ClassLoader contextClassLoader = classLoader == null ? ReflectionCacheRegistry.getContextClassLoader() : classLoader;
		Map map = (Map)internalNameToClassMap.get(contextClassLoader);
		if (map == null) {
			map = new HashMap();
			internalNameToClassMap.put(contextClassLoader, map);
		}
		if (!internalName.endsWith(";")) {
			int lastBracket = internalName.lastIndexOf('[');
			String className = internalName.substring(lastBracket + 1);
			if (!primitiveInternalNameToClassMap.containsKey(className)) {
				internalName = internalName.substring(0, lastBracket + 1) + 'L' + className + ';';
			}
		}
		type = (Class)map.get(internalName);
		if (type == null) {
			// Slashes become dots and a surrounding L...; is stripped. Array names keep their
			// descriptor form, e.g. "[Ljava.lang.String;", which Class.forName accepts. The class
			// is loaded without being initialized.
			String name = internalName.replace('/', '.');
			if (name.charAt(0) == 'L' && name.charAt(name.length() - 1) == ';') { 
				name = name.substring(1, name.length() - 1);
			}
			try {
				type = Class.forName(name, false, contextClassLoader);
				map.put(internalName, type);
				classToInternalNameMap.put(type, internalName);
			} catch (ClassNotFoundException e) {
				throw new MockingbirdError(
						e.toString()
						+ (
								contextClassLoader == null ? "" : (" using ClassLoader: "	+ contextClassLoader.toString())
						)
						, e);
	        }
		}
		return type;
	}

	/**
	 * Arrays prepend '[' and recurse on the component type, so String[][] yields
	 * "[[Ljava/lang/String;" and int[] yields "[I", since primitives are preloaded. The result is
	 * appended to the caller's buffer and cached under the type's own loader, which is null for
	 * bootstrap classes.
	 */
	public static void getInternalName(Class type, StringBuffer buffer) {
		init();
		String name = (String)classToInternalNameMap.get(type);
		if (name == null) {
			if (type.isArray()) {
				StringBuffer newBuffer = new StringBuffer();
				newBuffer.append('[');
				getInternalName(type.getComponentType(), newBuffer);
				name = newBuffer.toString();
			} else {
				StringBuffer newBuffer = new StringBuffer();
				newBuffer.append('L');
				newBuffer.append(type.getName().replace('.', '/'));
				newBuffer.append(';');
				name = newBuffer.toString();
			}
			classToInternalNameMap.put(type, name);
			ClassLoader classLoader = type.getClassLoader();
			Map map = (Map)internalNameToClassMap.get(classLoader);
			if (map == null) {
				map = new HashMap();
				internalNameToClassMap.put(classLoader, map);
			}
			map.put(name, type);
		}
		buffer.append(name);
	}
	
	/**
	 * Refills whenever either map is empty, such as after clear, so primitive lookups work again.
	 */
	private static void init() {
		if (classToInternalNameMap.size() == 0 || primitiveInternalNameToClassMap.size() == 0) {
			for (int i = 0; i < primitiveTypes.length; i++) {
				primitiveInternalNameToClassMap.put(primitiveTypes[i][0], primitiveTypes[i][1]);
				classToInternalNameMap.put(primitiveTypes[i][1], primitiveTypes[i][0]);
			}
		}
	}
	
	private ClassCache() {}

	private static final Map classToInternalNameMap = new ClassCacheMap(ClassCache.class.getName() + ".classToInternalNameMap");
	private static final Map internalNameToClassMap = new ClassCacheMap(ClassCache.class.getName() + ".internalNameToClassMap");
	private static final Map primitiveInternalNameToClassMap = new ClassCacheMap(ClassCache.class.getName() + ".primitiveInternalNameToClassMap");
	
	private static final Object[][] primitiveTypes = {
    	{"V", void.class},
    	{"Z", boolean.class},
    	{"B", byte.class},
    	{"C", char.class},
    	{"S", short.class},
    	{"I", int.class},
    	{"J", long.class},
    	{"F", float.class},
    	{"D", double.class},
	};
}

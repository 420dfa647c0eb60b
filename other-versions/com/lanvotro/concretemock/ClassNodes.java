/*
 * Static helpers that read class files into ASM tree nodes and write mock method bodies from them.
 * loadClassNode finds a class's bytes through the context class loader and parses them into a
 * ClassNode, and the search helpers scan that node's method list. writeMethod emits a replacement
 * for one MethodNode. Constructors get a super-constructor call, chosen by matching descriptor or
 * else the shortest non-private one of the superclass. Non-void methods return a value from a
 * factory class that is loaded once and kept in cachedClass. The strings table, filled in the
 * static block, supplies the method names and factory details these steps use.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.common.util.StringUtility;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TreeClassAdapter;

public class ClassNodes {
  /**
   * Factory class used by writeMethod, set on the first non-void method and reused afterwards;
   * access is unsynchronized, so concurrent first calls may each look it up.
   */
  static Class cachedClass;
  
	private static String[] strings ;
	
	static {
	  final String[] decoded = new String[5];
	  decoded[0] = xorToString(xorChars(""));
	  decoded[1] = xorToString(xorChars(""));
	  decoded[2] = xorToString(xorChars(""));
	  decoded[3] = xorToString(xorChars(""));
	  decoded[4] = xorToString(xorChars(""));
	  strings = decoded;
	}

	/**
	 * Converts dotted to internal form, e.g. java.lang.String becomes java/lang/String; null stays
	 * null.
	 */
	public static String toInternalName(String str) {
		return str == null ? null : str.replace('.', '/');
	}
	
	public static String toInternalName(ClassName cn) {
		return cn == null ? null : toInternalName(cn.toString());
	}
	
	/**
	 * Converts element by element into a new array of the same length; null entries stay null.
	 */
	public static String[] toInternalNames(String[] names) {
		String[] result = new String[names.length];
		for (int i = 0 ; i < result.length ; i++) {
			result[i] = toInternalName(names[i]);
		}
		return result;
	}
	
	/**
	 * Inverse of toInternalName: java/lang/String becomes java.lang.String.
	 */
	public static String toDottedName(String str) {
		return str == null ? null : str.replace('/', '.');
	}
	
	public static ClassNode loadClassNode(String className) throws ClassNotFoundException {
		// A missing resource becomes ClassNotFoundException, as does an IOException while reading
		// below, so callers handle only one exception type.
		URL resource = findClassResource(className);
		if (resource == null) {
			throw new ClassNotFoundException(className);
		}
		
		try {
			byte[] bytes = IOUtility.loadBytesFromURL(resource.openConnection());
			ClassReader classReader = new ClassReader(bytes);
			TreeClassAdapter classAdapter = new TreeClassAdapter(null);
			// The TreeClassAdapter was given no next visitor, so parsing only builds its
			// classNode, which is returned.
			classReader.accept(classAdapter, AsmUtil.getDefaultAttributes(), false);
			return classAdapter.classNode; 
		} catch (IOException e) {
			throw new ClassNotFoundException(className, e);  
		}
	}

	public static URL findClassResource(String className) {
		// Uses contextClassLoader and lets ClassName derive the class-file resource path;
		// getResource yields null when nothing is found.
		ClassLoader cl = contextClassLoader();
		ClassName name = ClassName.get(className);
		String resourceName = name.getClassFileName();
		return cl.getResource(resourceName);
	}
	
	public static boolean hasStaticInit(ClassNode classNode) {
		// True when at least one method carries the name held in strings[1].
		return !methodsNamed(classNode, strings[1]).isEmpty();
	}
	
	public static List constructorsOf(ClassNode classNode) {
		// strings[0] is the same name that writeMethod routes to writeConstructor and that
		// findSuperConstructor searches for.
		return methodsNamed(classNode, strings[0]);
	}
	
	public static List methodsNamed(ClassNode classNode, String name) {
		// Returns a new list, possibly empty, holding every match in the order of
		// classNode.methods, so all overloads of a name are included.
		List allMethods = classNode.methods;
		List result = new ArrayList();
		for (Iterator iterator = allMethods.iterator(); iterator.hasNext();) {
			MethodNode methodNode = (MethodNode) iterator.next();
			if (methodNode.name.equals(name)) {
				result.add(methodNode);
			}
		}
		return result;
	}

	/**
	 * Matches both name and descriptor, so overloads such as (I)V and (J)V are told apart; the
	 * first match wins, and no match throws NoSuchMethodException, which writeConstructor uses as
	 * its signal to fall back.
	 */
	public static MethodNode findMethod(ClassNode classNode, String name, String desc) throws NoSuchMethodException {
		List allMethods = classNode.methods;
		for (Iterator iterator = allMethods.iterator(); iterator.hasNext();) {
			MethodNode methodNode = (MethodNode) iterator.next();
			if (methodNode.name.equals(name) && methodNode.desc.equals(desc)) {
				return methodNode;
			}
		}
		throw new NoSuchMethodException(classNode.name + "" + name + desc);
	}

	/**
	 * Return the non-synthetic methods in the class whose names don't carry
	 * the special-method prefix.
	 */
	public static List nonConstructorMethods(ClassNode src) {
		List allMethods = src.methods;
		List result = new ArrayList();
		for (Iterator iterator = allMethods.iterator(); iterator.hasNext();) {
			MethodNode methodNode = (MethodNode) iterator.next();
			// 0x1000: synthetic flag
			if (!methodNode.name.startsWith("") && ((methodNode.access & 0x1000) == 0)) {
				result.add(methodNode);
			}
		}
		return result;
	}

	/**
	 * Generates a method body and call super where appropriate.
	 */
	public static void writeMethod(ClassNode classNode, MethodNode methodNode,
			ClassVisitor output) throws ClassNotFoundException {
		String desc = methodNode.desc;
		Type returnType = Type.getReturnType(desc);
		String[] exceptions = StringUtility.strings(methodNode.exceptions);
		// Strip off the abstract (0x400) and native (0x100) access flags.
		int access = methodNode.access & ~0x500;
		
		// The new method is declared on output with abstract and native stripped, and it is
		// wrapped in MockHookAdapter, so every instruction below goes through that adapter.
		MockHookAdapter methodWriter = new MockHookAdapter(
				output.visitMethod(access, methodNode.name, desc, exceptions,	null),
			classNode.superName, classNode.name, methodNode.name, methodNode.desc,
				access);
		// The constructor path writes only the super call, then shares the return written below.
		if (methodNode.name.equals(strings[0])) {
			writeConstructor(classNode, methodNode, methodWriter);
		} else if (returnType.getSort() != Type.VOID) {
			String retboxname = AsmUtil.getWrapperClassName(Type.getReturnType(methodNode.desc));
			// Pushes the wrapper class name for the return type as a string constant, ahead of the
			// static factory call below.
			methodWriter.visitLdcInsn(retboxname);
	    // The factory class is looked up by name once and cached in cachedClass; its dotted name
	    // is converted to internal form for the invokestatic.
	    Class factoryClazz = 
			  cachedClass == null ? 
		      (cachedClass = classForName(strings[2])) : 
		      cachedClass;
			final String factoryname = factoryClazz.getName().replace('.', '/');
			final String factorymethod = strings[3]; 
			final String factorydesc = 
								strings[4];
			// 184: invokestatic
			methodWriter.visitMethodInsn(184, factoryname , factorymethod, factorydesc);
			// Fix up the return type
			AsmUtil.unbox(methodWriter, returnType);
		}
		// 172: ireturn, adjusted to the return type
		methodWriter.visitInsn(returnType.getOpcode(172));
		methodWriter.visitMaxs(0, 0);
	}

	/**
	 * Given a class, finds the shortest, non-private super constructor.
	 */
	public static MethodNode findSuperConstructor(ClassNode classNode) throws ClassNotFoundException {
		// Reads the superclass from its class file, so an unreadable superclass surfaces as
		// ClassNotFoundException.
		ClassNode superNode = loadClassNode(classNode.superName);
		List allMethods = superNode.methods;  
		MethodNode shortestCtor = null;
		for (Iterator iterator = allMethods.iterator(); iterator.hasNext();) {
			MethodNode methodNode = (MethodNode) iterator.next();
			if (methodNode.name.equals(strings[0])) {
				Type[] ctorArgTypes = Type.getArgumentTypes(methodNode.desc);
				int argCount = ctorArgTypes.length;
				if (!Modifier.isPrivate(methodNode.access)) {
					// Keeps the non-private candidate with the fewest parameters, and the strict <
					// keeps the earliest on ties: private (I)V, (Ljava/lang/String;I)V and (J)V
					// give (J)V. The result is null when no non-private candidate exists.
					if (shortestCtor == null || argCount < Type.getArgumentTypes(shortestCtor.desc).length) {
						shortestCtor = methodNode;
					}
				}
			}
		}
		return shortestCtor;
	}

	/**
	 * Write constructor by attempting to call the same super constructor signature,
	 * falling back to the default behavior.
	 */
	private static void writeConstructor(ClassNode classNode,
			MethodNode methodNode, CodeVisitor methodWriter) throws ClassNotFoundException {
		// 25: aload
		methodWriter.visitVarInsn(25, 0);
		// The receiver pushed just above must lie below the arguments pushed by either helper,
		// because invokespecial pops the arguments and then the receiver.
		MethodNode call;
		// The matching super descriptor is tried first; findMethod throws before any argument is
		// loaded, so the fallback starts with only the receiver on the stack.
		try {
			call = writeSuperCallWithArgs(classNode, methodNode, methodWriter);
		} catch (NoSuchMethodException e) {
			call = writeSuperDefaultCall(classNode, methodWriter);
		}
		// 183: invokespecial
		methodWriter.visitMethodInsn(183, classNode.superName, call.name, call.desc);
	}

	/**
	 * Construct a default super() call				
	 */
	private static MethodNode writeSuperDefaultCall(ClassNode classNode, CodeVisitor methodWriter) throws ClassNotFoundException {
		// The choice is left to findSuperConstructor, and a value from AsmUtil.loadZero is pushed
		// for each of its parameter types in order.
		MethodNode superConstructor = findSuperConstructor(classNode);
		Type[] superTypes = Type.getArgumentTypes(superConstructor.desc);
		for (int i = 0; i < superTypes.length; i++) {
			AsmUtil.loadZero(methodWriter, superTypes[i]);
		}
		return superConstructor;
	}

	/**
	 * Attempt to construct a super() call with the same signature as this
	 * constructor.
	 */
	private static MethodNode writeSuperCallWithArgs(ClassNode classNode, MethodNode methodNode, CodeVisitor methodWriter) throws NoSuchMethodException, ClassNotFoundException {
		// Looks for a superclass method with exactly this constructor's name and descriptor; when
		// it is absent, NoSuchMethodException lets the caller fall back.
		ClassNode superNode = loadClassNode(classNode.superName);
		MethodNode superMethod = findMethod(superNode, methodNode.name, methodNode.desc);
		Type[] argTypes = Type.getArgumentTypes(methodNode.desc);
		// Argument slots start at 1 because slot 0 holds this.
		for (int i = 0; i < argTypes.length; i++) {
			Type type = argTypes[i];
			// 21: iload, adjusted to the argument type
			methodWriter.visitVarInsn(type.getOpcode(21), i + 1);
		}			
		return superMethod;
	}

	public static ClassLoader contextClassLoader() {
		// A null context loader falls back to the system class loader, so findClassResource has a
		// loader to query.
		ClassLoader loader = ReflectionCacheRegistry.getContextClassLoader();
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		return loader;
	}

  /**
   * Loads the named class, turning a {@link ClassNotFoundException} into a
   * {@link NoClassDefFoundError}.
   *
   * @param name The String name of the interface or class to search for
   * @return The Class corresponding to the given name
   */
  static Class classForName(String name) {
    // Class.forName here uses the loader that defined ClassNodes; a missing class becomes the
    // unchecked NoClassDefFoundError with the original as cause, so writeMethod need not declare
    // it.
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  
  private static char[] xorChars(final String text) {
	    final char[] chars = text.toCharArray();
	    if (chars.length < 2) {
	      chars[0] ^= 127;
	    }
	    return chars;
	  }

	  private static String xorToString(final char[] input) {
	    final int length = input.length;
	    char[] chars = input;
	    for (int i = 0; length > i; i++) {
	      chars[i] ^= i % 5 == 0 ? 92 : i % 5 == 1 ? 61
	          : i % 5 == 2 ? 47 : i % 5 == 3 ? 76
	              : 127;
	    }
	    return new String(chars).intern();
	  }
}

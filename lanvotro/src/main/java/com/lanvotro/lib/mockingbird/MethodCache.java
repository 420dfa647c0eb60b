package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class that provides support for finding members (Methods and Constructors)
 */
public abstract class MethodCache  {
	/**
	 * Caches the Signature computed for each Method or Constructor, so the signature strings are
	 * built only once per member.
	 */
	private static final Map memberMap = new ClassCacheMap(MethodCache.class.getName() + ".memberMap");

	/**
	 * Stored for lookups that failed, so a repeated failing lookup throws at once without
	 * searching again. A cache miss returns null, so null itself could not record a failure.
	 */
	private static final Object NO_SUCH_METHOD_MARKER = new Object();
	
	/**
	 * Each map is class, then method name, then descriptor, then a Member or the marker. Lookups
	 * with no receiver, and constructors, are kept apart from instance lookups because they are
	 * resolved differently for the same key.
	 */
	private static final Map stringToMethodMap = new ClassCacheMap(MethodCache.class.getName() + ".stringToMethodMap");
	private static final Map stringToStaticMethodMap = new ClassCacheMap(MethodCache.class.getName() + ".stringToStaticMethodMap");
	
	/**
	 * Creates the inner maps on demand. A null member is stored as the marker so that the failure
	 * is cached too.
	 */
	private static void addMemberToMap(Member member, boolean isStaticOrConstrcutor, Class type, String name, String descriptor) {
		Map map = isStaticOrConstrcutor ? stringToStaticMethodMap : stringToMethodMap;
		Map clsMap = (Map) map.get(type);
		if (clsMap == null) {
			clsMap = new HashMap();
			map.put(type, clsMap);
		}
		Map memberMap = (Map) clsMap.get(name);
		if (memberMap == null) {
			memberMap = new HashMap();
			clsMap.put(name, memberMap);
		}
		memberMap.put(descriptor, member == null ? NO_SUCH_METHOD_MARKER : member);
	}

	/**
	 * Empties every cache level, so no Member or Signature found before the call is returned after
	 * it.
	 */
	public static void clear() {
		memberMap.clear();
		clearMap(stringToMethodMap);
		clearMap(stringToStaticMethodMap);
	}

	/**
	 * Each value is a map from name to a map from descriptor. Both nested levels are emptied
	 * before the outer map.
	 */
	private static void clearMap(Map stringMap) {
		for (Iterator iter = stringMap.values().iterator(); iter.hasNext();) {
			Map map = (Map) iter.next();
			for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {
				((Map) iterator.next()).clear();
			}
			map.clear();
		}
		stringMap.clear();
	}


	/**
	 * return the method descriptor, from its parameter types and return type 
	 */
	public static String computeDescriptor(Class[] parameters, Class returnType) {
		StringBuffer buffer = new StringBuffer();
		computeDescriptor(parameters, returnType, buffer);
		return buffer.toString();
	}
	
	/**
	 * return the method descriptor, from its parameter types and return type 
	 */
	public static void computeDescriptor(Class[] parameters, Class returnType, StringBuffer buffer) {
		buffer.append("(");
		for (int i = 0; i < parameters.length; i++) {
			Class type = parameters[i];
			ClassCache.getInternalName(type, buffer);
		}
		buffer.append(")");
		ClassCache.getInternalName(returnType, buffer);
	}

	/**
	 * Builds both forms in one pass. For com.lanvotro.A.readObject(ObjectInputStream) returning
	 * void, the short form is "readObject(Ljava/io/ObjectInputStream;)V" and the full form is
	 * "com/lanvotro/A.readObject(Ljava/io/ObjectInputStream;)V".
	 */
	private static Signature computeSignature(Class type, String methodName, Class[] params, Class returnType) {
		StringBuffer shortBuf = new StringBuffer();
		shortBuf.append(methodName);

		computeDescriptor(params, returnType, shortBuf);
		
		StringBuffer fullBuf = new StringBuffer();
		fullBuf.append(type.getName().replace('.', '/'));
		fullBuf.append(".");
		fullBuf.append(shortBuf.toString());
		
		return new Signature(shortBuf.toString(), fullBuf.toString());
	}

	/**
	 * Walks up the superclass chain. It returns null once getSuperclass runs out, which happens
	 * past Object.
	 */
	private static Method find(Class thisClass,  String methodName, Class[] paramTypes, Class returnType) {
		if (thisClass == null) 
			return null;
		Method declaredMethod = null;
		try {
			Method[] methods = thisClass.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				// The return type is compared as well, so a bridge method that shares the name and
				// parameters but has another return type is not mistaken for the one in the
				// descriptor.
				if (method.getName().equals(methodName)
						&& arrayEquals(method.getParameterTypes(), paramTypes)
						&& method.getReturnType().equals(returnType)) {
					declaredMethod = method;
					break;
				}
			}
			// An abstract match is discarded, so the search goes on in the superclass.
			if (declaredMethod != null && Modifier.isAbstract(declaredMethod.getModifiers())) 
				declaredMethod = null;
		} catch (Exception e) {
		} // continue with the super-class instead of propagating the exception
		if (declaredMethod == null) 
			return find(thisClass.getSuperclass(), methodName, paramTypes, returnType);
		return declaredMethod;
	}

	
	/**
	 * Find a member based on its name and descriptor
	 * 
	 * For constructors and static methods the class named by <i>internalClassName</i> is searched; for static methods
	 * <i>thisObject</i> should be null. Results, including failed lookups, are cached.
	 * 
	 * @param thisObject the object whose method is being looked
	 * @param internalClassName internal name of the class declarating the method
	 * @param methodName name of the method to find
	 * @param methodDescription descriptor method to find
	 * @param classLoader class loader used to resolve the class and the descriptor types
	 * @return the method found
	 * @throws MockingbirdError if the method is not found
	 */
	public static Member find(Object thisObject, String internalClassName, String methodName, String methodDescription, ClassLoader classLoader) {
		// At least one of the receiver and the class name is needed to pick the class to search.
		if (thisObject == null && internalClassName == null) {
			throw new MockingbirdError("Both object and class name are null");
		}
		Class thisClass = findClass(thisObject, internalClassName, classLoader);
		
		/* For constructors */
		boolean isConstructor = methodName.equals("<init>");
		// Any call without a receiver is looked up like a constructor, in the static cache.
		boolean isStaticOrConstructor = thisObject == null || isConstructor;
		
		// On a cache hit this returns at once. A cached marker rethrows the not-found error
		// without a new search.
		Object obj = findMemberFromMap(isStaticOrConstructor, thisClass, methodName, methodDescription);
		
		if (obj != null) {
			if (obj == NO_SUCH_METHOD_MARKER)
				throw new MockingbirdError("Cannot find method: " + getFullSignature(internalClassName, methodName, methodDescription));
			return (Member) obj;
		}
		
		Member method = null;
		if (isStaticOrConstructor) {
			/* If the object is a constructor or a static method, try reflectively find it*/
			method = findConstructorOrStaticMethod(methodName, methodDescription, thisClass);
		} else {
			if (Proxy.class.isInstance(thisObject)) {
				/* If the thisObject is a proxy object, then its declaring class is just a java.lang.reflect.Proxy.
				 *  We need to use the internalClassName to get the method object
				 */
				try {
					// getMethod sees only public methods, inherited or from interfaces, and does
					// not check the return type. Any failure leaves null, which is cached as not
					// found.
					method = thisClass.getMethod(methodName, getParamTypes(methodDescription, classLoader));
				} catch (Exception exc) {
					method = null;
				}
			} else {
				/* otherwise, the class that declares the method should be the same as thisObject's class */
				method = find(thisClass, methodName, getParamTypes(methodDescription, classLoader), getReturntype(methodDescription, classLoader));
			}
		}
		// The result is cached before the null check, so a failed lookup is remembered as the
		// marker.
		addMemberToMap(method, isStaticOrConstructor, thisClass, methodName, methodDescription);
		
		if (method == null) {
			if (thisObject != null) {
				LanvotroLogger.getUserLogger().warning(thisObject.getClass().getName());
			}
			throw new MockingbirdError("Cannot find method: " + getFullSignature(internalClassName, methodName, methodDescription));
		}
				
		return method;
	}

	/**
	 * Return the class with the given <i>internalClassName</i> in the given <i>classLoader</i> in which the methods is
	 * being looked up
	 */
	private static Class findClass(Object thisObject, String className, ClassLoader classLoader) {
		// A proxy's runtime class is a generated Proxy subclass, so its class must come from the
		// name. A non-proxy receiver always uses its runtime class, and the name is then ignored.
		if (thisObject == null && className == null) 
			throw new IllegalArgumentException("Both class and internal name cannot be null");
		boolean isProxyObject = Proxy.class.isInstance(thisObject);
		
		if (isProxyObject && className == null)
			throw new IllegalArgumentException("Class name of proxy object cannot be null");
		
		/* this is not null AND not a proxy object */
		if (thisObject != null && !isProxyObject) 
			return thisObject.getClass();

		/* otherwise look the class up by its internal name */
		return ClassCache.getClassFromInternalName(className, classLoader, false);
	}

	/**
	 * Find a constructor from its descriptor
	 *  
	 * @param type class that declares the constructor
	 * @param descriptor the signature to look for of the constructor
	 * @throws NoSuchMethodException if the constructor does not exist
	 */
	public static Constructor findConstructor(Class type, String descriptor) throws NoSuchMethodException {
		if (type == null || type.isPrimitive() || type.isArray())
			throw new MockingbirdError("Class cannot be null or primitive or array types");
		if (type == null || descriptor == null || descriptor.length() == 0)
			throw new MockingbirdError("Descriptor cannot be null or empty");
			
		int left = descriptor.indexOf('(');
		int right = descriptor.indexOf(')');
		
		if (left < 0 || right < 0 || right < left) 
			throw new MockingbirdError("mal-formed method signature: " + descriptor);
		
		// Only the part from "(" to ")" is kept, so the descriptor's return type is ignored. For
		// example "(I)V" on class a.B gives "a.B.<init>(I)".
		String signature = type.getName() + ".<init>" + descriptor.substring(left, right + 1);
		Class[] params = null;
		try {
			ClassName[] paramTypes = new MethodSignature(signature).getParamTypes();
			params = new Class[paramTypes.length];
			for (int i = 0; i < paramTypes.length; i++) {
				ClassName name = paramTypes[i];
				// Parameter types are resolved in the loader of the constructor's own class.
				params[i] = ClassCache.getClassFromInternalName(name.getBytecodeName(), type.getClassLoader(), true);
			}
		} catch (RuntimeException e) {
			throw new MockingbirdError(e);
		}
		
		Constructor constructor = type.getDeclaredConstructor(params);
		return constructor;
	}
	
	/**
	 * Find the {@link java.lang.reflect.Constructor} that has the given <i>methodDescription<i/> or a 
	 * {@link java.lang.reflect.Method} that has the given <i>methodName</i> and
	 * <i>methodDescription<i/> on the given class
	 */
	private static Member findConstructorOrStaticMethod(String methodName, String methodDescription, Class thisClass) throws MockingbirdError {
		// A null class gives a null loader for resolving the descriptor types.
		ClassLoader classLoader = (thisClass == null ? null : thisClass.getClassLoader());
		Class[] paramTypes = getParamTypes(methodDescription, classLoader);
		
		boolean isConstructor = methodName.equals("<init>");

		if (isConstructor) {
			Constructor declaredConstructor = null;
			try {
				declaredConstructor = thisClass.getDeclaredConstructor(paramTypes);
			} catch (Exception e) {
				// The retry applies only to class names with '$' after the first character. If the
				// retry fails, the error reports the first failure.
				if (paramTypes.length > 0 && thisClass.getName().indexOf('$') > 0) {
					try {
						/* try removing the last param for inner class */
						Class[] newParamTypes = removeLastParam(paramTypes, thisClass);
						return thisClass.getDeclaredConstructor(newParamTypes);
					} catch (Exception exc) {
						throw new MockingbirdError(e);
					}
				}
				throw new MockingbirdError(e);
			}
			return declaredConstructor;
		} 
		
		/* static method */
		try {
			return find(thisClass, methodName, paramTypes, getReturntype(methodDescription, classLoader));
		} catch (Exception e) {
			throw new MockingbirdError(e);
		}
	}


	/**
	 * Drops the last parameter only when innerClass is null, when the parameter is innerClass
	 * itself, or when it is an anonymous class. Otherwise the same array is returned. For example,
	 * [A, Inner] with innerClass Inner gives [A]. An empty array is returned unchanged.
	 */
	public static Class[] removeLastParam(Class[] paramTypes, Class innerClass) {
		if (paramTypes.length > 0) {
			Class lastParamType = paramTypes[paramTypes.length - 1];
			/* the last param is removed if it is the inner class itself or an anonymous class */
			ClassName className = innerClass == null || innerClass.equals(lastParamType) ? null : ClassName.get(lastParamType);
			if (className != null && !className.isAnonymous())
				return paramTypes;
			/* remove the last param */
			Class[] newParamTypes = new Class[paramTypes.length - 1];
			System.arraycopy(paramTypes, 0, newParamTypes, 0, newParamTypes.length);
			return newParamTypes;
		}
		return paramTypes;
	}

	/**
	 * Returns the Member, the marker, or null when the class, name or descriptor has no entry.
	 */
	private static Object findMemberFromMap(boolean isStaticOrConstrcutor, Class type, String name, String descriptor) {
		Map map = isStaticOrConstrcutor ? stringToStaticMethodMap : stringToMethodMap;
		Map clsMap = (Map) map.get(type);
		if (clsMap != null) {
			Map memberMap = (Map) clsMap.get(name);
			if (memberMap != null) {
				return memberMap.get(descriptor);
			}
		}
		return null;
	}
	
	/**
	 * Computed on first request and then reused. A constructor's descriptor always ends in "V".
	 */
	private static Signature findSignature(Constructor constructor) {
		Signature sig = (Signature) memberMap.get(constructor);
		if (sig == null) {
			Class declaringClass = constructor.getDeclaringClass();
			sig = computeSignature(declaringClass, "<init>", constructor.getParameterTypes(), void.class);
			memberMap.put(constructor, sig);
		}
		return sig;
	}
	
	private static Signature findSignature(Method method) {
		Signature sig = (Signature) memberMap.get(method);
		if (sig == null) {
			Class declaringClass = method.getDeclaringClass();
			sig = computeSignature(declaringClass, method.getName(), method.getParameterTypes(), method.getReturnType());
			memberMap.put(method, sig);
		}
		return sig;
	}

	/**
	 * Return the full signature in the form of "class.<init>(parameter types)V", for example,
	 * "com/lanvotro/A.<init>(Ljava/lang/String;)V"
	 * 
	 * @param constructor
	 * @return the full signature of the given <i>constructor</i>
	 */
	public static String getFullSignature(Constructor constructor) {
		return findSignature(constructor).fullSignature;
	}

	/**
	 * Return the full signature in the form of "class.name(parameter types)return type", for example,
	 * "com/lanvotro/A.readObject(Ljava/io/ObjectInputStream;)V"
	 * 
	 * @param method
	 * @return the full signature of the given <i>method</i>
	 */
	public static String getFullSignature(Method method) {
		return findSignature(method).fullSignature;
	}
	
	
	/**
	 * Return the full signature in the form of "className.methodName(parameter types)return type", for example,
	 * "com/lanvotro/A.readObject(Ljava/io/ObjectInputStream;)V".
	 * 
	 * @param internalClassName
	 * @param methodName
	 * @param methodDesciption
	 * 
	 * @return the full signature of the given parameters
	 */
	public static String getFullSignature(String internalClassName, String methodName, String methodDesciption) {
		// Plain concatenation with no checks. "com/lanvotro/A", "<init>" and "()V" give
		// "com/lanvotro/A.<init>()V".
		StringBuffer buffer = new StringBuffer();
		buffer.append(internalClassName);
		buffer.append('.');
		buffer.append(methodName);
		buffer.append(methodDesciption);
		return buffer.toString();
	}
	
	public static String getInternalSignature(Constructor constructor) {
		StringBuffer buf = new StringBuffer();
		buf.append("<init>");
		computeDescriptor(constructor.getParameterTypes(), void.class, buf);
		return buf.toString();
	}
	
	public static String getInternalSignature(Method method) {
		StringBuffer buf = new StringBuffer();
		buf.append(method.getName());
		computeDescriptor(method.getParameterTypes(), method.getReturnType(), buf);
		return buf.toString();
	}
	
	/**
	 * Find the parameter types for a given <i>methodDescription</i> in the given <i>classLoader</i>
	 * 
	 * @param methodDescription
	 * @param classLoader
	 * @return an array of parameter types for the given methodDescription
	 */
	private static Class[] getParamTypes(String methodDescription, ClassLoader classLoader) {
		// "(ILjava/lang/String;)V" yields two entries, with descriptors "I" and
		// "Ljava/lang/String;", each resolved in classLoader.
		Type[] types = Type.getArgumentTypes(methodDescription);
		Class[] params = new Class[types.length];
		for (int i = 0; i < types.length; i++) {
			params[i] = ClassCache.getClassFromInternalName(types[i].getDescriptor(), classLoader, true);
		}
		return params;
	}
	
	/**
	 * Return the short signature of the given constructor in the form of "<init>(parameter types)V",
	 * for example, "<init>(Ljava/lang/String;)V"
	 * 
	 * @param constructor
	 * @return the method name and descriptor of the given <i>constructor</i>
	 */
	public static String getSignature(Constructor constructor) {
		return findSignature(constructor).shortSignature;
	}

	/**
	 * Return the short signature of the given method in the form of "methodname(parameter types)return type",
	 * for example, "readObject(Ljava/io/ObjectInputStream;)V"
	 * 
	 * @param method
	 * @return the method name and descriptor of the given <i>method</i>
	 */
	public static String getSignature(Method method) {
		return findSignature(method).shortSignature;
	}
	
	/**
	 * Return the return type of a given <i>methodDescriptor</i> disregarding its parameter types 
	 */
	private static Class getReturntype(String methodDescriptor, ClassLoader classLoader) {
		Type returnType = Type.getReturnType(methodDescriptor);		
		// Resolved the same way as the parameters, so void comes from "V".
		return ClassCache.getClassFromInternalName(returnType.getDescriptor(), classLoader, true);
	}
	
	private static boolean arrayEquals(Class[] types1, Class[] types2) {
		// The assert runs only with assertions enabled. The types are compared by identity, so
		// same-named classes from different loaders do not match.
		assert types1 != null && types2 != null;
		if (types1.length != types2.length) 
			return false;
		for (int i = 0; i < types2.length; i++) 
			if (types1[i] != types2[i]) 
				return false;
		return true;
	}
	
	/**
	 * Immutable pair of the short and full signature forms of one member.
	 */
	private static class Signature {
		private final String shortSignature;
		private final String fullSignature;

		Signature(String shortSignature, String fullSignature) {
			this.shortSignature = shortSignature;
			this.fullSignature = fullSignature;
		}
	}

	private MethodCache() {
		// no instances
	}

	/**
	 * For a synthetic constructor of an inner class, return the declared constructor whose parameter list lacks the
	 * last parameter of the given constructor; otherwise return the given constructor.
	 */
	public static Constructor removeExtraParamFromSyntheticConstructor(Constructor constructor,
			boolean isSynthetic) throws MockingbirdError {
		Class type = constructor.getDeclaringClass();
		// Applies only to synthetic constructors of inner classes. If removeLastParam keeps the
		// list, the same constructor is looked up again. Any failure is wrapped in
		// MockingbirdError.
		if (isSynthetic && ClassName.get(type).isInnerClass()) {
			try {
				Class[] newParamTypes = removeLastParam(constructor.getParameterTypes(), type);
				constructor = type.getDeclaredConstructor(newParamTypes);
			} catch (Exception exc) {
				throw new MockingbirdError(exc);
			}
		}
		return constructor;
	}
	
}

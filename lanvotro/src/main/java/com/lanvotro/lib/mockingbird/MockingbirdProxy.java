package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.common.util.TimeoutController;
import com.lanvotro.lib.interceptor.Interceptor;
import com.lanvotro.lib.mockingbird.invocation.CallRecord;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;
import com.lanvotro.lib.mockingbird.java.io.File_Mock;
import com.lanvotro.lib.mockingbird.java.io.RandomAccessFile_Mock;
import com.lanvotro.lib.mockingbird.java.util.LanvotroDate;
import com.lanvotro.mockingbird.instrumenter.MockingbirdSubclassCache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;

import sun.reflect.ReflectionFactory;

/**
 * Myriad of methods to manipulate proxies.
 * 
 */
public abstract class MockingbirdProxy extends ClassCacheMap {
	/**
	 * Keep track of which objects are blank.
	 */
	private static final Map blankObjectMap = Collections.synchronizedMap(new IdentityHashMap());

	/**
	 * Keep track of constructors for each class so as to avoid have to continually re-search at runtime.
	 */
	private static final Map currentConstructorMap = Collections.synchronizedMap(new ClassCacheMap());
	private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
	private static final ReflectionFactory reflectionFactory = ReflectionFactory.getReflectionFactory();
	private static final Set PRIMITIVE_CLASSES;
	static {
		PRIMITIVE_CLASSES = new HashSet();
		PRIMITIVE_CLASSES.add(Void.TYPE);
		PRIMITIVE_CLASSES.add(Boolean.TYPE);
		PRIMITIVE_CLASSES.add(Byte.TYPE);
		PRIMITIVE_CLASSES.add(Character.TYPE);
		PRIMITIVE_CLASSES.add(Short.TYPE);
		PRIMITIVE_CLASSES.add(Integer.TYPE);
		PRIMITIVE_CLASSES.add(Long.TYPE);
		PRIMITIVE_CLASSES.add(Float.TYPE);
		PRIMITIVE_CLASSES.add(Double.TYPE);
	}

	/**
	 * These classes use a regular object when generating blank objects rather than a proxy.
	 */
	private static final Set ClassesUsingRegularObject;
	static {
		ClassesUsingRegularObject = new HashSet();
		ClassesUsingRegularObject.add(String.class);
		ClassesUsingRegularObject.add(StringBuffer.class);
		ClassesUsingRegularObject.add(Class.class);
		ClassesUsingRegularObject.add(ClassLoader.class);
		ClassesUsingRegularObject.add(Constructor.class);
		ClassesUsingRegularObject.add(Method.class);
		ClassesUsingRegularObject.add(Field.class);
		ClassesUsingRegularObject.add(Locale.class);
		ClassesUsingRegularObject.add(Currency.class);
		ClassesUsingRegularObject.add(Runtime.class);
		ClassesUsingRegularObject.add(FileHandler.class);
	}

	private static final Set PRIMITIVE_WRAPPERS = new HashSet() {
		{
			add(Boolean.class);
			add(Character.class);
			add(Byte.class);
			add(Short.class);
			add(Integer.class);
			add(Long.class);
			add(Float.class);
			add(Double.class);
		}
	};

	/**
	 * Add the identified object to the blank object directory.
	 * 
	 * @param object
	 *            the object
	 */
	public static void addBlankObject(Object object) {
		// The map compares by identity, so an equals() override on a blank object cannot collide
		// with another. The value only needs to be non-null for isBlankObject.
		blankObjectMap.put(object, "");
	}

	static void clearMap() {
		currentConstructorMap.clear();
		blankObjectMap.clear();
	}

	/**
	 * The constructor is cached per class, so the lookup runs once per type until clearMap()
	 * empties the cache.
	 */
	private static Constructor getBlankConstructor(Class type) throws NoSuchMethodException {
		Constructor constructor = (Constructor) currentConstructorMap.get(type);
		if (constructor == null) {
			Constructor javaLangObjectConstructor = Object.class.getDeclaredConstructor(EMPTY_CLASS_ARRAY);
			// The serialization constructor runs only Object's constructor, so no constructor of
			// the type or its superclasses executes and every field keeps its default value.
			constructor = reflectionFactory.newConstructorForSerialization(type, javaLangObjectConstructor);
			currentConstructorMap.put(type, constructor);
		}
		return constructor;
	}

	private static Object createBlankObject(Class type, boolean asRegularObject) throws InstantiationException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (PRIMITIVE_CLASSES.contains(type)) {
			throw new MockingbirdError("cannot get blank object for primitive type: " + type.getName());
		}

		// In verification mode a Date request yields an LanvotroDate, which is never registered as
		// blank.
		if (Date.class.equals(type) && VerificationMode.isOn()) {
			return new LanvotroDate();
		}
		Object obj = getBlankConstructor(type).newInstance();
		// When asRegularObject is true the instance is returned without being registered, so
		// isBlankObject reports false for it.
		if (!asRegularObject) {
			addBlankObject(obj);
		}
		return obj;
	}

	private static Object getInterfaceObject(final Class type, ClassLoader loader) {
		// The proxy also implements MockingbirdProxyMarker, which is what isMockingbirdProxy
		// tests.
		return Proxy.newProxyInstance(loader, new Class[] {type, MockingbirdProxyMarker.class},
			new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] params) throws Throwable {
					Class returnType = method.getReturnType();
					String signature = MethodCache.getSignature(method);
					Value returnValue = null;
					try {
						// Recorded expectations take precedence over the interceptor, and both
						// take precedence over the built-in fallbacks below.
						returnValue = Caller.checkMockingbird(null, signature, proxy, params, returnType);
					} catch (Throwable e) {
						throw Utils.popStackTrace(e.fillInStackTrace());
					}
					if (returnValue != null)
						return returnValue.getValue();
					returnValue = Interceptor.intercept(method, proxy, params);
					// CALL_ORIGINAL is treated like no interception, because an interface proxy
					// has no original method to call.
					if (returnValue != null && returnValue != Interceptor.CALL_ORIGINAL)
						return returnValue.getValue();
					if (method.getParameterTypes().length == 0) {
						String name = method.getName();
						if (Caller.isToStringMethod(signature))
							return Utils.computeToString("MockingbirdProxyObject", proxy);
						// Identity hash keeps distinct proxies distinct even though they share
						// this handler.
						if ("hashCode".equals(name) && int.class.equals(method.getReturnType()))
							return new Integer(System.identityHashCode(proxy));
						// Object.getClass is final and never reaches a proxy handler, so this
						// matches only a zero-argument getClass declared on the interface.
						if ("getClass".equals(name))
							return type;
					}
					// The call is recorded, and the default for the return type is returned.
					// returnValue here is null or CALL_ORIGINAL.
					Object defaultValue = DefaultValueMap.getDefaultValue(returnType);
					Mockingbird.getInvocationHandler().recordCall(new CallRecord(method, proxy, params, returnValue),
						true);
					return defaultValue;
				}
			});
	}

	/**
	 * Create a regular object for the type if there is one, otherwise a blank object.
	 * 
	 * @param type
	 *            class
	 * @return an object
	 */
	public static Object createNewInstance(Class type) throws IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		if (PRIMITIVE_CLASSES.contains(type)) {
			throw new MockingbirdError("cannot get blank object for primitive type: " + type.getName());
		}

		// Types with no regular object get a serialization-built instance that is registered as
		// blank.
		Object obj = createRegularObject(type);
		if (obj != null) {
			return obj;
		}
		return createBlankObject(type, false);
	}

	public static Object getObject(Class type, boolean asRegularObject) throws IllegalArgumentException,
			InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException,
			IOException, ClassNotFoundException {
		// now this is responsible for making all the blank objects, it makes
		// them differently under different modes
		if (PRIMITIVE_CLASSES.contains(type)) {
			throw new MockingbirdError("cannot get blank object for primitive type: " + type.getName());
		}

		String reason = isBlankObjectAllowed(type);
		if (reason != null) {
			throw new MockingbirdError("cannot get blank object for " + reason);
		}
		// Arrays are checked before createRegularObject, which would build a one-dimensional empty
		// array instead.
		if (type.isArray()) {
			return createArrayObject(type);
		}
		Object obj = createRegularObject(type);
		if (obj != null) {
			return obj;
		}

		//we might have a special class, check for that here
		obj = getSpecialClassObject(type);
		if (obj != null) {
			return obj;
		}

		int modifiers = type.getModifiers();
		Class classToGenerate = type;
		boolean isAbstract = Modifier.isAbstract(modifiers);

		// The timeout clock is paused while a subclass may be generated. The finally block resumes
		// it even when generation throws.
		int token = TimeoutController.stopTime("mockingbird-proxy");
		try {
			// Proxy classes and already generated subclasses are instantiated as they are.
			if (Proxy.isProxyClass(type) || MockingbirdSubclassProxyMarker.class.isAssignableFrom(type)) {
				classToGenerate = type;
			} else {
				// A subclass is generated for abstract types and for non-final types not yet
				// marked with LanvotroProxyMarker. Final concrete types are instantiated directly.
				if (isAbstract || ((!Modifier.isFinal(modifiers) && !LanvotroProxyMarker.class.isAssignableFrom(type)))) {
					reason = Utils.canBeInherited(type);
					if (reason != null) {
						throw new MockingbirdError(reason + ": " + type.getName());
					}
					// only generate to subclass regular types, skip anon synthetics
					if (isAbstract || !isSynthetic(type))
						classToGenerate = MockingbirdSubclassCache.generate(type);
				}
			}
			return createBlankObject(classToGenerate, asRegularObject);
		} finally {
			TimeoutController.resumeTime(token);
		}
	}

	public static Object createArrayObject(Class type) {
		// Every dimension gets length 0. For int[][], dim is 2 and the result is an empty int[][].
		int dim = 1;
		Class componentType = type.getComponentType();
		while (componentType.isArray()) {
			dim++;
			componentType = componentType.getComponentType();
		}
		return Array.newInstance(componentType, new int[dim]);
	}

	private static Object createRegularObject(Class type) {
		if (type.isArray()) {
			// This always builds a one-dimensional, zero-length array of the component type.
			return Array.newInstance(type.getComponentType(), 0);
		}
		if (type.isInterface()) {
			try {
				// A JDK interface has a null loader, from which MockingbirdProxyMarker is not
				// visible. Proxy then throws IllegalArgumentException, so the context loader is
				// tried.
				return getInterfaceObject(type, type.getClassLoader());
			} catch (IllegalArgumentException exception) {
				return getInterfaceObject(type, ReflectionCacheRegistry.getContextClassLoader());
			}
		}
		if (ClassesUsingRegularObject.contains(type)) {
			Object defaultValue = DefaultValueMap.getDefaultValue(type);
			// With no default value this falls through to null, and the caller builds a blank
			// object.
			if (defaultValue != null) {
				return defaultValue;
			}
		} else {
			// StringBuilder is matched by name rather than kept in the set above
			if ("java.lang.StringBuilder".equals(type.getName())) {
				Object DEFAULT_VALUE = DefaultValueMap.getDefaultValue(type);
				if (DEFAULT_VALUE != null) {
					return DEFAULT_VALUE;
				}
			}
		}
		return null;
	}

	/**
	 * Create a mock object for classes that need special handling.
	 * 
	 * @param type the class to create the object for
	 * @return new instance of class type or null if there's no special handling for that class
	 */
	private static Object getSpecialClassObject(Class type) {
		Object obj = null;

		if (File.class.equals(type)) {
			obj = new File_Mock();
		} else if (RandomAccessFile.class.equals(type)) {
			//need to construct a random access file and to do that
			//we need a file to open, so create a temp file
			try {
				// RandomAccessFile needs an existing file to open. The temporary file is removed
				// when the JVM exits.
				File file = File.createTempFile("lanvotro", "xyz");
				file.deleteOnExit();
				obj = new RandomAccessFile_Mock(file);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}

		if (obj != null) {
			addBlankObject(obj);
		}
		return obj;
	}

	/**
	 * Return if the given object is an instance of MockingbirdSubclassProxyMarker
	 * @param object The object that is going to be checked
	 * @return true if the object is an instance of MockingbirdSubclassProxyMarker
	 */
	public static boolean isLanvotroSubclassProxy(Object object) {
		return (object instanceof MockingbirdSubclassProxyMarker);
	}

	/**
	 * Return whether the object is a "blank" object.
	 * 
	 * @param object
	 *            the object
	 * @return true if blank
	 */
	public static boolean isBlankObject(Object object) {
		return blankObjectMap.get(object) != null;
	}

	/**
	 * @param type
	 *            class
	 * @return String with reason
	 */
	public static String isBlankObjectAllowed(Class type) {
		// A non-null result is a phrase that getObject appends to "cannot get blank object for ".
		if (type.isPrimitive())
			return "primitive types";
		return null;
	}

	/**
	 * Return whether the object is a blank object, a mockingbird type or has a recording.
	 * 
	 * @param object
	 *            the object
	 * @return true if a mockingbird object
	 */
	public static boolean isMockingbirdObject(Object object) {
		// Boxed values are never treated as mock objects, even if they carry a recording.
		if (object == null || PRIMITIVE_CLASSES.contains(object.getClass())
				|| PRIMITIVE_WRAPPERS.contains(object.getClass())) {
			return false;
		}
		return isBlankObject(object) || isMockingbirdType(object.getClass()) || Mockingbird.objectHasRecording(object);
	}

	/**
	 * Return whether the object is an interface proxy.
	 * 
	 * @param object
	 *            the object
	 * @return true if the object implements MockingbirdProxyMarker
	 */
	public static boolean isMockingbirdProxy(Object object) {
		return (object != null && object instanceof MockingbirdProxyMarker);
	}

	/**
	 * Return whether the class is a proxy class or a generated subclass proxy.
	 * 
	 * @param type
	 *            class
	 * @return true when the type is a proxy class or subclass proxy
	 */
	public static boolean isMockingbirdType(Class type) {
		return type != null && (Proxy.isProxyClass(type) || MockingbirdSubclassProxyMarker.class.isAssignableFrom(type));
	}
	
	private static boolean isSynthetic(Class type) {
		ClassName cn = ClassName.get(type);
		// True only for an anonymous class that reports no declared constructors. Such types are
		// not subclassed.
		if (cn.isAnonymous()) {
			return type.getDeclaredConstructors().length == 0;
		}
		return false;
	}

	private MockingbirdProxy() {
	}

	/**
	 * This clears the shared static maps, not entries held by this instance.
	 */
	@Override
	public void clear() {
		clearMap();
	}
}

/*
 * Keeps a static registry of MethodInterceptors keyed by internal class name, then method name,
 * then argument descriptor without return type, and dispatches intercepted calls to them. add
 * fills the three-level map, and findInterceptor walks it using a full descriptor that
 * DescriptorMap trims at the last ')' before lookup. intercept runs the interceptor, converts its
 * result to the method's return type, passes thrown exceptions to Utils.handleExceptions and
 * reports the call to an optional Listener. Classes listed in noMethodInterceptorSet are skipped
 * by every lookup.
 */
package com.lanvotro.lib.interceptor;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.ClassCache;
import com.lanvotro.lib.mockingbird.MethodCache;
import com.lanvotro.lib.mockingbird.TypeMismatchedError;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.Value;
import com.lanvotro.lib.mockingbird.tape.ExceptionHolder;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.objectweb.asm.Type;

public abstract class Interceptor {

	/**
	 * Sentinel an interceptor returns to let the original method run; intercept compares it by
	 * reference and answers null.
	 */
	public final static Object CALL_ORIGINAL = Value.DO_ORIGINAL;

	private static String[] messages = {
			decrypt(toChars("")),
			decrypt(toChars("")),
			decrypt(toChars("")),
			decrypt(toChars("")),
			decrypt(toChars("")),
			decrypt(toChars(""))
	};

	/**
	 * Top level of the registry: slash-form class name to a HashMap of method name to
	 * DescriptorMap. interceptorClass is loaded here if still null, because static initializers
	 * may reach it before any other code sets it.
	 */
	private static Map map = new ClassCacheMap((Interceptor.interceptorClass == null
			? Interceptor.interceptorClass = loadClass(decrypt(toChars("")))
			: Interceptor.interceptorClass).getName() + decrypt(toChars("")));
	/**
	 * ClassNames whose new registrations skip the informational log in add.
	 */
	private static Set noWaringClasses = new HashSet();
	/**
	 * Single optional listener; null means intercepted calls are not reported.
	 */
	private static Listener listener = null;

	/**
	 * Slash-form class names for which findInterceptor returns null.
	 */
	private static final Set noMethodInterceptorSet = new HashSet();

	private Interceptor() {
	}

	public static void addToNoWarningClasses(ClassName className) {
		noWaringClasses.add(className);
	}

	/**
	 * Signatures starting with messages[5] are dropped silently; a null or empty class name or
	 * signature is logged as severe and the interceptor is not registered.
	 */
	public static void add(MethodInterceptor interceptor) {
		if (interceptor.getSignature() != null && interceptor.getSignature().startsWith(messages[5])) {
			return;
		}

		String classNameWithDot = interceptor.getDeclaringClass();
		if (classNameWithDot == null || classNameWithDot.length() == 0) {
			LanvotroLogger.getUserLogger().severe(messages[2]);
			return;
		}
		// The trimmed name feeds both ClassName.get and the slash key, so both refer to the same
		// class.
		classNameWithDot = classNameWithDot.trim();
		String signature = interceptor.getSignature();
		if (signature == null || signature.length() == 0) {
			LanvotroLogger.getUserLogger().severe(messages[4]);
			return;
		}
		ClassName className = ClassName.get(classNameWithDot);
		// Slash form matches Type.getInternalName, which intercept uses for lookup.
		String classNameWithSlash = classNameWithDot.replace('.', '/');
		Map methodsMap = (Map) map.get(classNameWithSlash);
		if (methodsMap == null) {
			methodsMap = new HashMap();
			map.put(classNameWithSlash, methodsMap);
		}

		// strip non-descriptor part
		MethodSignature methodSignature = null;
		// Text after ')' is cut: if ')' sits at index 8 of a longer signature, only the first 9
		// characters are kept. A ')' that is last or absent leaves the signature unchanged. Both
		// branches use VOID because the return type is not part of the key.
		int rightParenIndex = signature.indexOf(')');
		if (rightParenIndex > 0 && rightParenIndex != signature.length() - 1) {
			signature = signature.substring(0, rightParenIndex + 1);
			methodSignature = new MethodSignature(className, signature, ClassName.VOID);
		}else {
			methodSignature = new MethodSignature(className, signature, ClassName.VOID);
		}
		String methodName = methodSignature.getName();
		DescriptorMap descriptorMap = (DescriptorMap) methodsMap.get(methodName);
		if (descriptorMap == null) {
			descriptorMap = new DescriptorMap();
			methodsMap.put(methodName, descriptorMap);
		}
		// Cut after ')' so the key holds argument types only, the same form DescriptorMap.get
		// derives from a full descriptor.
		int parenthesesIndex = methodSignature.getBytecodeForm().indexOf(')');
		String descWithNoReturn = methodSignature.getBytecodeForm().substring(0, parenthesesIndex + 1);
		// Logs only for a descriptor not yet registered under this method name, and only for
		// classes not marked no-warning; a duplicate replaces the earlier Container silently.
		if (!descriptorMap.contains(descWithNoReturn) && !noWaringClasses.contains(className)) {
			LanvotroLogger.getUserLogger().info(messages[3] + methodSignature.getLongFormNoNames());
		}
		descriptorMap.add(descWithNoReturn, new Container(interceptor));
	}

	/**
	 * Leaves noMethodInterceptorSet and the listener unchanged.
	 */
	public static void clear() {
		map.clear();
		noWaringClasses.clear();
	}

	/**
	 * Method name directly followed by its bytecode descriptor, such as a name then (I)V.
	 */
	public static String convertSignature(Method method) {
		String rawMethodDesc = MethodSignature.fromMethod(method).getBytecodeForm();
		return method.getName() + rawMethodDesc;
	}

	/**
	 * declaringClassName must be in slash form to match the keys. Returns null once the class is
	 * disallowed or any map level misses; otherwise returns the Container. desc may include the
	 * return type.
	 */
	public static Object findInterceptor(String declaringClassName, String name, String desc) {
		if (!isMethodInterceptorsAllowed(declaringClassName)) { return null; }
		Object object = map.get(declaringClassName);
		if (object != null) {
			object = ((Map) object).get(name);
			if (object != null) {
				object = ((DescriptorMap) object).get(desc);
			}
		}
		return object;
	}

	/**
	 * Disable all method interceptors for the class specified.
	 *
	 * @param className name of the class. Class name may contain '.' or '/'
	 */
	public static void methodInterceptorNotAllowed(String className) {
		noMethodInterceptorSet.add(className.replace('.', '/'));
	}

	public static void allowMethodInterceptors() {
		noMethodInterceptorSet.clear();
	}


    /**
     * Is method interceptors are allowed for the class specified.
     *
     * @param className name of the class, maybe separated with '.' or '/'.
     * @return true if interceptors are allowed for the class, otherwise false
     */
	public static boolean isMethodInterceptorsAllowed(String className) {
		return !noMethodInterceptorSet.contains(className.replace('.', '/'));
	}

	/**
	 * Returns null when no interceptor is registered for the method.
	 */
	public static Value intercept(Method method, Object thiz, Object[] args) throws Throwable {
		// Builds the slash class name and full descriptor that the registry lookup expects.
		String className = Type.getInternalName(method.getDeclaringClass());
		String name = method.getName();
		String desc = Type.getMethodDescriptor(method);
		Object container = findInterceptor(className, name, desc);
		if (container != null) {
			// The declaring class's loader is passed so that return and exception types resolve in
			// that loader.
			return intercept(container, thiz, className, name, desc, args, method.getDeclaringClass().getClassLoader());
		}
		return null;
	}

	public static Value intercept(
			Object container,
			Object thiz,
			String classNameWithSlash,
			String name,
			String desc, Object[] args,
			ClassLoader getClassContext) throws Throwable {
		if (container == null) {
			return null;
		}
		Container testContainer = (Container) container;
		// Runs on every call because getReturnType, the exception path and the listener all read
		// the signature stored in the shared Container.
		testContainer.setSignature(name, desc);
		Object result = null;
		Throwable throwable = null;
		try {
			result = testContainer.interceptor.invoke(thiz, args);
			// Either sentinel makes the caller run the original method, signalled by returning
			// null.
			if (result == CALL_ORIGINAL || result == Value.DO_NOTHING) { return null; }
			// Caller.convertValue adapts the raw result to the resolved return type; the wrapping
			// Value is non-null even when the result is null.
			return new Value(Caller.convertValue(testContainer.getReturnType(getClassContext), result));
		} catch (TypeMismatchedError e) {
			// messageSet lets each distinct mismatch text be logged only once per Container; the
			// original error is rethrown in either case.
			if (testContainer.messageSet.add(e.toString())) { // there is a different one
				TypeMismatchedError e1 = new TypeMismatchedError(messages[1] +
						testContainer.interceptor.getClass().getName() + messages[0] + e.getMessage());
				// The copied trace makes the log point where the mismatch arose, not at this line.
				e1.setStackTrace(e.getStackTrace());
				LanvotroLogger.getUserLogger().warning(StringUtility.cleanTrace(e1));
			}
			throw e;
		} catch (Throwable t) {
			// Kept so the finally block can pass it to the listener.
			throwable = t;
			// The method's declared exception types come through MethodCache. If handleExceptions
			// returns instead of throwing, intercept falls through to return null.
			Utils.handleExceptions(new ExceptionHolder(t), testContainer.getExceptionTypes(
					thiz,
					classNameWithSlash,
					name,
					desc,
					getClassContext),
					testContainer.getSignature().getLongFormNoNames());
		} finally {
			// Skipped only when the interceptor asked for the original; after a
			// TypeMismatchedError, result is still null, so the listener is notified with a null
			// throwable.
			if (listener != null && result != CALL_ORIGINAL && result != Value.DO_NOTHING) {
				listener.notify(
						testContainer.getSignature(),
						thiz, args, result,
						throwable
				);
			}
		}
		return null;
	}

	public static void setListener(Listener listener) {
		Interceptor.listener = listener;
	}

	/**
	 * Shared Class filled through loadClass by whichever static initializer first finds it null.
	 */
	static  Class interceptorClass;


	/**
	 * ClassNotFoundException becomes an unchecked NoClassDefFoundError with the cause attached, so
	 * static initializers can throw it.
	 */
	static  Class loadClass(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	private static char [] toChars(String s) {
		char [] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char)(chars[0] ^ 0xa);
		}
		return chars;
	}

	// Decodes a string obfuscated with a repeating five-key XOR.
	private static String decrypt(char [] chars) {
		for (int i = 0, n = chars.length; i < n; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 66;
					break;
				case 2:
					key = 56;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 10;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public interface Listener
	{

		public abstract void notify(com.lanvotro.common.types.MethodSignature signature, java.lang.Object thiz, java.lang.Object args[], java.lang.Object returnValue, java.lang.Throwable throwable);
	}

	/**
	 * Holds a registered interceptor for Interceptor.
	 */
	static class Container {
		final MethodInterceptor interceptor;
		/**
		 * Texts of TypeMismatchedErrors already logged for this interceptor.
		 */
		final Set messageSet;
		/**
		 * Null until setSignature first runs; replaced on each intercepted call.
		 */
		private MethodSignature signature;

		private Container(MethodInterceptor methodInterceptor) {
			messageSet = new HashSet();
			interceptor = methodInterceptor;
		}

		/**
		 * Any lookup failure yields an empty array, so handleExceptions receives no declared types
		 * instead of an error.
		 */
		Class[] getExceptionTypes(Object thiz, String classNameWithSlash, String name, String desc, ClassLoader classloader) {
			try {
				return ((Method) MethodCache.find(thiz, classNameWithSlash, name, desc, classloader)).getExceptionTypes();
			} catch (Throwable ignore) { }
			return new Class[0];
		}

		/**
		 * Requires setSignature to have run, because the return type comes from the last stored
		 * signature.
		 */
		Class getReturnType(ClassLoader classloader) {
			return ClassCache.getClassFromInternalName(signature.getReturnType().getBytecodeName(), classloader, true);
		}

		public void setSignature(String name, String desc) {
			// Combines the interceptor's declaring class with the name and descriptor of the
			// current call.
			this.signature = MethodSignature.fromRawForm(this.interceptor.getDeclaringClass(), name, desc);
		}

		public MethodSignature getSignature() {
			return signature;
		}
	}

	/**
	 * Maps argument-only descriptors to Containers and caches each full descriptor's trimmed form
	 * in descriptorWithReturnMap, so repeated lookups skip the substring.
	 */
	static class DescriptorMap
	{

		boolean contains(java.lang.String desc)
		{
			return map.keySet().contains(desc);
		}

		void add(java.lang.String desc, Container container)
		{
			// The check runs only when assertionsDisabled is false, which follows the desired
			// assertion status of interceptorClass.
			if(!assertionsDisabled && !desc.endsWith("")) {
				throw new AssertionError();
			} else {
				map.put(desc, container);
				return;
			}
		}

		java.lang.Object get(java.lang.String fullDescriptor)
		{
			java.lang.String descriptorWithoutReturnType = descriptorWithReturnMap.getProperty(fullDescriptor);
			if(descriptorWithoutReturnType == null)
			{
				// For example, (ILjava/lang/String;)V is cut after its last ')' to
				// (ILjava/lang/String;), the form add stores under.
				descriptorWithoutReturnType = fullDescriptor.substring(0, fullDescriptor.lastIndexOf(')') + 1);
				descriptorWithReturnMap.put(fullDescriptor, descriptorWithoutReturnType);
			}
			return map.get(descriptorWithoutReturnType);
		}

		private DescriptorMap()
		{
			descriptorWithReturnMap = new Properties();
			map = new ClassCacheMap((Interceptor.interceptorClass == null ? Interceptor.interceptorClass = com.lanvotro.lib.interceptor.Interceptor.loadClass(className): Interceptor.interceptorClass).getName());
		}

		private static java.lang.String className = decrypt(toChars(""));
		/**
		 * Computed once at class initialization, loading interceptorClass if it is still null.
		 */
		static final boolean assertionsDisabled = !(Interceptor.interceptorClass == null ? Interceptor.interceptorClass = com.lanvotro.lib.interceptor.Interceptor.loadClass(className) : Interceptor.interceptorClass).desiredAssertionStatus();
		private java.util.Properties descriptorWithReturnMap;
		private java.util.Map map;

		private static char[] toChars(java.lang.String s)
		{
			char[] chars = s.toCharArray();
			if(chars.length < 2) {
				chars[0] = (char)(chars[0] ^ 0x20);
			}
			return chars;
		}

		// Decodes a string obfuscated with a repeating five-key XOR.
		private static java.lang.String decrypt(char[] chars)
		{
			// Same per-index XOR cycle as the outer class, with its own five keys.
			for(int i = 0, n = chars.length; i < n; i++)
			{
				int key;
				switch(i % 5)
				{
					case 0:
						key = 53;
						break;
					case 1:
						key = 36;
						break;
					case 2:
						key = 75;
						break;
					case 3:
						key = 124;
						break;
					default:
						key = 32;
						break;
				}
				chars[i] = (char)(chars[i] ^ key);
			}
			return new java.lang.String(chars).intern();
		}
	}
}

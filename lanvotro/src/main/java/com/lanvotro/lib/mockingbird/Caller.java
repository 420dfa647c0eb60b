/*
 * Routes intercepted method and constructor calls through Mockingbird's record and playback state
 * before, or instead of, running the real member. The static check entry points resolve classes
 * from JVM internal names and hand off to checkMockingbird. In recording mode, checkMockingbird
 * stores the call and answers with the return type's default. In playback mode, it returns the
 * recorded value, converted to the return type, or raises the recorded exception. The instance
 * invoke method may swap the member, dub constructors, let subclasses supply a value through
 * intercept, or consult checkMockingbird for system, proxy and native methods before running the
 * member for real. A registered ThreadKiller, lazily cached reflective lookups and the
 * verification member map are static state shared by every caller.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.asm.GettersAndSetters;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.Utility;
import com.lanvotro.lib.interceptor.Interceptor;
import com.lanvotro.lib.mockingbird.invocation.CallRecord;
import com.lanvotro.lib.mockingbird.invocation.InvocationHandler;
import com.lanvotro.lib.mockingbird.invocation.Invoke;
import com.lanvotro.lib.mockingbird.invocation.SkipNoOpCall;
import com.lanvotro.lib.mockingbird.invocation.SyntheticConstructorCache;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;
import com.lanvotro.lib.mockingbird.java.util.ThreadController;
import com.lanvotro.lib.mockingbird.tape.ExceptionHolder;
import com.lanvotro.lib.mockingbird.tape.MockingbirdRecorder;
import com.lanvotro.org.objectweb.asm.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is an agent used to invoke methods/call constructors and return values back as requested. It is also used for Mockingbird.
 */

public class Caller implements InvocationHandler {
	/**
	 * Callback registered with setThreadKiller; it is run on each entry point unless a class
	 * initializer is in progress.
	 */
	public interface ThreadKiller {
		void kill();
	}

	/**
	 * Call this to intercept a method call.
	 * @param internalClassName is the internal name of the class that the method is called on. See {@link com.lanvotro.common.types.ClassName}.
	 * @param thisObjectOrClass is the object that the method is called on or the class if the method call is a static method.
	 * @param signature is a method signature
	 * @param parameters is the array of parameters passed to the method.
	 * @return normal return
	 * @throws Throwable exception that should be thrown.
	 */
	public static Value check(String internalClassName, Object thisObjectOrClass, String signature, Object[] parameters) throws Throwable {
		return check(internalClassName, thisObjectOrClass, signature, parameters, null);
	}
	/**
	 * Returns null at once for threads whose group has no parent, and also whenever Mockingbird is
	 * in normal mode.
	 */
	public static Value check(String internalClassName, Object thisObjectOrClass, String signature, Object[] parameters, ClassLoader classloader) throws Throwable {
		// Do not intercept calls made from threads of the system thread group
		if (Thread.currentThread().getThreadGroup().getParent() == null) {
			return null;
		}
		kill();
		if (!Mockingbird.isInNormalMode()) {
			// A null internalClassName marks an instance call; any non-null class is taken as the
			// static marker by checkMockingbird.
			Class declaringClass = internalClassName == null ? null : ClassCache.getClassFromInternalName(internalClassName, classloader, false);
			// The return descriptor is the text after the last ')', e.g.
			// "getName()Ljava/lang/String;" gives "Ljava/lang/String;" and "size()I" gives "I",
			// resolved with primitives allowed.
			String descriptor = signature.substring(signature.lastIndexOf(')') + 1);
			Class returnType = ClassCache.getClassFromInternalName(descriptor, classloader, true);
			Value returnValue = checkMockingbird(declaringClass, signature, thisObjectOrClass, parameters, returnType);
	        if (returnValue != null) {
	        	return returnValue;
	        }
		}
		return null;
	}	

	/**
	 * If the killer throws ThreadDeath, the recorder is cleared before the error is rethrown, so
	 * the recording state is reset on the way out.
	 */
	private static void kill() {
		// Read once, so that a killer cleared meanwhile by another thread is not called as null.
		ThreadKiller threadKiller = killer;
		if (threadKiller != null && !Mockingbird.isInClinit()) {
	        try {
	        	threadKiller.kill();
	        } catch (ThreadDeath td) {
				Mockingbird.clearRecorder();
				throw td;
	        }
		}
	}

	public static Value checkMockingbird(Class declaringClass, String signature, Object thisObject, Object[] parameters, Class returnType) throws Throwable {
		return checkMockingbird(declaringClass, signature, thisObject, parameters, returnType, false);
	}

	/**
	 * Callers must pass a null declaringClass for instance calls, since a non-null one is what
	 * marks the call as static.
	 */
	private static Value checkMockingbird(Class declaringClass, String signature, Object thisObject, Object[] parameters, Class returnType, boolean isNative) throws Throwable {
		// Do not intercept calls made from threads of the system thread group
		if (Thread.currentThread().getThreadGroup().getParent() == null) {
			return null;
		}
		kill();
		boolean isStatic = declaringClass != null;
		if (Mockingbird.isInRecordingMode()) {
			Mockingbird.setRecordForSetReturnValue(isStatic, isStatic ? declaringClass : thisObject, signature, parameters);
			// While recording, the real code does not run; the caller gets the default value of
			// the return type, such as zero for int.
			return new Value(DefaultValueMap.getDefaultValue(returnType));
		} else if (Mockingbird.isInPlaybackMode()) {
			Value returnValue = playback(declaringClass, signature, thisObject, parameters, returnType);
	        // DO_ORIGINAL is passed on as null so the real code runs.
	        if (Value.DO_ORIGINAL == returnValue) {
	        	return null;
	        } else if (returnValue != Value.PARAMETERS_MISMATCHED) {
				if (returnValue != null) {
					return returnValue;
				} else if (isNative) {
	        		return null;	// return null for real
				}
	        }
	        boolean isMockObject = MockingbirdProxy.isBlankObject(thisObject) || MockingbirdProxy.isMockingbirdProxy(thisObject);
	        if (thisObject != null && (isMockObject || Mockingbird.objectHasRecording(thisObject))) {
	        	Class thisObjectClass = thisObject.getClass();
	    		// A call judged a no-op answers Value.NULL for void signatures (ending in ")V")
	    		// and null for others.
	    		if (SkipNoOpCall.skipCheck(thisObject, signature)) {
	    			return signature.endsWith(")V")? Value.NULL : null;
	    		}
				// Subclass proxies are named by their superclass, and Java proxies by the
				// interface findTrueInterface returns, so the toString text and the no-recording
				// error use that type rather than the proxy class.
				boolean isMockingbirdSubclass = MockingbirdSubclassProxyMarker.class.isAssignableFrom(thisObjectClass);
	    		if (isMockingbirdSubclass) {
	    			thisObjectClass = thisObjectClass.getSuperclass();
	    		} else if (Proxy.isProxyClass(thisObjectClass)) {
					thisObjectClass = MockingbirdRecorder.findTrueInterface(thisObjectClass);
		        }
	    		if (isMockingbirdSubclass && isToStringMethod(signature)) {
		        	return new Value(Utils.computeToString(thisObjectClass.getName(), thisObject));
	    		}
		        // After reporting the missing recording, control still continues to the thread
		        // check below and then returns null.
		        if (Interceptor.isMethodInterceptorsAllowed(thisObjectClass.getName())) {	// not a filtered out class
		        	Mockingbird.setNoRecordingInTapeError(thisObjectClass.getName() + "." + Utils.getPrettySignature(signature), isMockObject);
		        }

	        }
		}
		// Thread.start under thread control is handed to ThreadController and reported as handled,
		// whatever the mode.
		if (ThreadController.CONTROL_ON && thisObject instanceof Thread && "start()V".equals(signature)) {
			ThreadController.start((Thread)thisObject);
			return Value.NULL;
		}
		return null;
	}
	
	/**
	 * Void always gives null. A null value for a primitive type is an error. Primitives go through
	 * Utils.convertPrimitive, and references pass only if they are instances of the type. For
	 * example, type String with an Integer value throws TypeMismatchedError naming both classes.
	 */
	public static Object convertValue(Class type, Object value) throws TypeMismatchedError {
	    // Convert to right return value type (primitive types, etc...)
        if (void.class.equals(type)) {
            return null;
        } else if (Utils.isNull(value)) {							// null
        	if (type.isPrimitive()) {	// is it a primitive type
        		throw new TypeMismatchedError("cannot use null for primitive type '" + ClassName.get(type).getName() + "'");
        	}
        	return null;
        } else if (type.isPrimitive()) {							// a primitive
        	return Utils.convertPrimitive(type, value);
        } else if (type.isInstance(value)) {						// type is assignable
        	return value;
        } 
    	throw new TypeMismatchedError(type, value.getClass());
	}

	/**
	 * Check and see if the object's method is a JDK implementation method
	 */
	private static boolean isSystemCall(Object thisObject, Method method) {
		// Throwable's setStackTrace and getStackTrace always count as system calls. Otherwise the
		// class checked is the declaring class for static or final methods, and the runtime class
		// of thisObject in other cases. It counts when loaded by the bootstrap loader (null) or
		// the system class loader.
		Class type = null;
		if (!method.equals(getSetStackTraceMethod()) && !method.equals(getGetStackTraceMethod())) {
			if (thisObject == null || Modifier.isFinal(method.getModifiers())) {	// static or final
				type = method.getDeclaringClass();
			} else {
				type = thisObject.getClass();
			}
			ClassLoader cl = type.getClassLoader();
			return cl == null || cl == ClassLoader.getSystemClassLoader();
		} 
		return true;
	}
	
	/**
	 * The lookup is lazy. If it fails, the field stays null and the lookup is retried on the next
	 * call, while method.equals(null) simply reports false.
	 */
	private static Object getSetStackTraceMethod() {
		if (SET_STACK_TRACE == null) {
			try {
				SET_STACK_TRACE = Throwable.class.getDeclaredMethod(
						"setStackTrace", new Class[] { StackTraceElement[].class });
			} catch (Exception exc) {
			}
		} 
		return SET_STACK_TRACE;
	}
	
	/**
	 * If the lookup fails, a fresh Object is cached that no Method can equal, so the failure is
	 * not retried.
	 */
	private static Object getGetStackTraceMethod() {
		if (GET_STACK_TRACE == null) {
			try {
				GET_STACK_TRACE = Throwable.class.getDeclaredMethod(
						"getStackTrace", new Class[] { });
			} catch (Exception exc) {
				GET_STACK_TRACE = new Object();
			}
		} 
		return GET_STACK_TRACE;
	}
	
	/**
	 * Is this a toString method?
	 * @param signature is a method signature string.
	 * @return true if the signature matches Object's toString
	 */
	public static boolean isToStringMethod(String signature) {
		// The signature is computed once through MethodCache and kept in a static field. A failed
		// lookup stores a fallback so it is not repeated.
		if (TO_STRING_SIGNATURE == null) {
			try {
				TO_STRING_SIGNATURE = MethodCache.getSignature(Object.class.getMethod("toString", new Class[0]));
			} catch (Throwable exc) {
				TO_STRING_SIGNATURE = "";
			}
		} 
		return TO_STRING_SIGNATURE.equals(signature);
	}
	/**
	 * Recordings are found by declaring class for static calls and by the object for instance
	 * calls. An ExceptionHolder is handed to Utils.handleExceptions with the target's declared
	 * exceptions. Any other non-null result is converted to returnType. A getter or setter on a
	 * blank object with no usable value returns DO_ORIGINAL, so the real accessor runs. Otherwise
	 * the raw null or PARAMETERS_MISMATCHED goes back for checkMockingbird to examine.
	 */
	private static Value playback(Class declaringClass, String signature, Object thisObject, Object[] params, Class returnType) throws Throwable {
		boolean isStatic = declaringClass != null;
		Object target = isStatic ? declaringClass : thisObject;
        Object value = Mockingbird.playback(isStatic, target, signature, params);
        if (Value.DO_ORIGINAL == value) {
        	return Value.DO_ORIGINAL;
        } else if (value != null && value != Value.PARAMETERS_MISMATCHED) {
        	if (value instanceof ExceptionHolder) {
        		Utils.handleExceptions(value, Utils.getExceptions(isStatic, target, signature), signature);
        	} else {
        		return new Value(convertValue(returnType, value));
        	}
        }
		if (!isStatic && thisObject != null && MockingbirdProxy.isBlankObject(thisObject) && isGetterOrSetter(thisObject.getClass(), signature)) {
			return Value.DO_ORIGINAL;
		}
        return (Value)value;
	}
	
	private static final GettersAndSetters gettersAndSetters = GettersAndSetters.getInstance();

	/**
	 * Walks up the superclasses until a match or until the next superclass is Object. For Foo
	 * extends Bar, it checks Foo, then Bar, then stops. A subclass proxy starts at the class it
	 * extends. A null class, reached when starting from Object, gives false.
	 */
	private static boolean isGetterOrSetter(Class cls, String signature) {
    	if (cls == null) {
    		return false;
    	}
    	if (MockingbirdSubclassProxyMarker.class.isAssignableFrom(cls)) {
    		cls = cls.getSuperclass();
    	}
		String className = cls.getName();
		boolean res = gettersAndSetters.isGetter(className, signature) || gettersAndSetters.isSetter(className, signature);
		Class superclass = cls.getSuperclass();
		if (res) {
			return true;
		} else if (!Object.class.equals(superclass)) {
		    return isGetterOrSetter(superclass, signature);
		}
		return false;
	}

	/**
	 * Unwraps InvocationTargetException, so the caller sees the constructor's own exception rather
	 * than the reflection wrapper. Subclasses may override this to change how objects are built.
	 */
	protected Object callConstructor(Constructor constructor, Object[] parameters, String internalClassName,
			String methodName, String methodDesciption) throws Throwable {
		try {
			Utility.setAccessible(constructor);
			return constructor.newInstance(parameters);
		} catch(InvocationTargetException throwable) {
			throw throwable.getTargetException();
		} catch(Throwable throwable) {
			throw throwable;
		}
	}

	/**
	 * Hook for subclasses to supply a value instead of invoking the method.
	 * @return the value to use, or null to invoke the method normally
	 */
	protected Value intercept(Method member, Object thisObject, Object[] parameters, String internalClassName, String methodName, String methodDesciption) throws Throwable {
		return null;
	}

	/**
	 * A null member is rejected first. The member may then be swapped for a registered
	 * verification member before constructors and methods take separate paths.
	 */
	@Override
	public Object invoke(Member member, Object thisObject, Object[] parameters, String internalClassName, String methodName, String methodDesciption) throws Throwable {
		if (member == null) {
			throw new MockingbirdError("member is null");
		}
		stopThread();
		member = switchMember(internalClassName, member);
		if (member instanceof Constructor) {
			return invokeConstructor(member, parameters, internalClassName, methodName, methodDesciption);
		} else {
			Method method = (Method)member;
			boolean isStatic = Modifier.isStatic(method.getModifiers());
			// An instance method with no receiver throws NullPointerException before any
			// interception, as a direct call would.
			checkNPE(thisObject, isStatic);
			method.setAccessible(true);
			Value returnValue = null;
			// During class initialization, all interception is skipped and the method is executed
			// directly.
			if (!Mockingbird.isInClinit()) {
				boolean isMockingbirdProxy = MockingbirdProxy.isMockingbirdProxy(thisObject);
				if (!isMockingbirdProxy && Mockingbird.isInNormalMode()) {	// don't intercept methods when in Mockingbird mode
					if (turnOnThreadControl(thisObject, method)) {
						//here we don't do anything
					} else {
						returnValue = intercept(method, thisObject, parameters, internalClassName, methodName, methodDesciption);
					}
				}
				if (returnValue == null) {
					boolean isNative = Modifier.isNative(method.getModifiers());
					// Only methods of JDK-loaded classes, Mockingbird proxies and native methods
					// are checked against recordings here. Other methods with no intercepted value
					// go straight to checkThreadStart.
					if (isSystemCall(thisObject, method) || isMockingbirdProxy || isNative) {
						// An empty array replaces null, so recordings are matched against zero
						// arguments.
						if (parameters == null) {
							parameters = DefaultValueMap.EMPTY_OBJECT_ARRAY;
						}
						String signature = MethodCache.getSignature(method);
						returnValue = checkMockingbird(isStatic ? method.getDeclaringClass() : null, signature, thisObject, parameters, method.getReturnType(), isNative);
					}
				}
			} 
			if (returnValue != null) {
				return returnValue.getValue();
			} else {
		        return checkThreadStart(thisObject,
						parameters,
						methodName,
						methodDesciption,
						method
				);
			}
		}
	}

	/**
	 * Either starts the thread under ThreadController, answering Value.NULL, or runs the method
	 * through Invoke.execute.
	 */
	private Object checkThreadStart(Object thisObject, Object[] parameters, String methodName, String methodDesciption, Method method) throws Throwable {
		if (turnOnThreadControl(thisObject, method)) {
			ThreadController.start((Thread)thisObject);
			return Value.NULL;
		} else {
			return Invoke.execute(method, thisObject, parameters);
		}
	}

	/**
	 * Matches only the no-argument void start() on a Thread instance, with control on and outside
	 * class initialization. An overload such as start(int) would not match.
	 */
	public static boolean turnOnThreadControl(Object thisObject, Method method) {
		return
				ThreadController.CONTROL_ON
				&&
				!Mockingbird.isInClinit()
				&&
				(thisObject instanceof Thread) 
				&&
				"start".equals(method.getName()) 
				&&    
				method.getParameterTypes().length == 0
				&&
				void.class.equals(method.getReturnType())
				;
	}

	private void checkNPE(Object thisObject, boolean isStatic) {
		if ((thisObject == null) && !isStatic) {
			throw new NullPointerException();	// get one of these just by calling with a null object.
		} 
	}
	/**
	 * Outside class initialization, Mockingbird.dub may supply a ready object. Synthetic
	 * constructors are dubbed with their extra parameter removed. A null from dub means the
	 * constructor is really called.
	 */
	private Object invokeConstructor(Member member, Object[] parameters, String internalClassName, String methodName, String methodDesciption) throws Throwable, MockingbirdError {
		Constructor constructor = (Constructor)member;
		Utility.setAccessible(constructor);
		if (!Mockingbird.isInClinit()) { 
			Object dubbedObject = Mockingbird.dub(
				// synthetic constructors are dubbed without their extra parameter
				MethodCache.removeExtraParamFromSyntheticConstructor(
					constructor,
					SyntheticConstructorCache.isSynthetic(constructor.getDeclaringClass(), methodDesciption)
				)
			);
			if (dubbedObject != null) {
				return dubbedObject;
			}
		}
		return callConstructor(constructor, parameters, internalClassName, methodName, methodDesciption);
	}
	/**
	 * The swap happens only in verification mode, when a member is registered for the internal
	 * class name; a null from switchMember keeps the original member.
	 */
	private Member switchMember(String internalClassName, Member member) {
		if (VerificationMode.isOn()) { 
			VerificationMode.VerificationMember vm = 
								(VerificationMode.VerificationMember)verificationMemberMap.get(internalClassName);
			if (vm != null) {
				Member switchMember = vm.switchMember(member);
				if (switchMember != null) {
					return switchMember;
				}
			}
		}
		return member;
	}

	/**
	 * No-op
	 * @see com.lanvotro.lib.mockingbird.invocation.InvocationHandler#recordCall(com.lanvotro.lib.mockingbird.invocation.CallRecord, boolean)
	 */
	@Override
	public void recordCall(CallRecord callRecord, boolean setExpectation) {		
	}

	/**
	 * Delegates to the registered ThreadKiller, if any.
	 * @see com.lanvotro.lib.mockingbird.invocation.InvocationHandler#stopThread()
	 */
	@Override
	public void stopThread() {		
		kill();
	}

	public void recordGetProxyObject(Class type, Object returnValue) {
	}
	
	/**
	 * Holds a single static slot: a later call replaces the earlier killer, and null turns killing
	 * off.
	 */
	public static void setThreadKiller(ThreadKiller killer) {
		Caller.killer = killer;
	}

	public boolean trace() {
		return true;
	}

	/**
	 * Keyed by the target's internal name, e.g. "java/util/List", so a second registration for the
	 * same class replaces the first.
	 */
	public static void registerVerificationMember(VerificationMode.VerificationMember vm) {
		verificationMemberMap.put(Type.getInternalName(vm.getTargetClass()), vm);
	}
	private static final Map verificationMemberMap = new HashMap();
	
	private static String TO_STRING_SIGNATURE;
	private static Object SET_STACK_TRACE;
	private static Object GET_STACK_TRACE;
	
	private static ThreadKiller killer;
}

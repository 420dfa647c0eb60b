package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.common.util.Utility;
import com.lanvotro.lib.TestException;
import com.lanvotro.lib.interceptor.Interceptor;
import com.lanvotro.lib.interceptor.InterceptorWithDefaultValue;
import com.lanvotro.lib.mockingbird.invocation.InvocationHandler;
import com.lanvotro.lib.mockingbird.invocation.InvocationRecordList;
import com.lanvotro.lib.mockingbird.invocation.InvocationTraceMap.InvocationCount;
import com.lanvotro.lib.mockingbird.invocation.SyntheticConstructorCache;
import com.lanvotro.lib.mockingbird.tape.MockingbirdRecorder;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Class for setting up object playback during test case setup. The
 * recorded actions then get played back during the test case execution.
 */
public abstract class Mockingbird {
    public static final ClinitState CLINIT_ALWAYS_THROWS;
    public static final ClinitState CLINIT_THROWS_SUPPRESSED;
    public static final ClinitState CLINIT_THROWS_SUPPRESSED_AND_INTERCEPT;

    private static final Set clinitCanThrowSet;
    private static ClinitState clinitState;
    private static InvocationHandler invocationHandler;
    private static boolean topLevel;
    private static Member lastCall;
    private static Set cutClinitException;
    private static final Object[] EMPTY_OBJECT_ARRAY;
    private static ThreadLocal threadLocal;

    static Class objectClass;
    /**
     * Get the number of times this method has been invoked when it is
     * recording.
     *
     * @param object the owner of the method.
     * @param signature the method signature.
     */
    public static int countInvocationRecord(final Object object, final String signature) {
        return getRecorder().countInvocation(object, signature);
    }

    /**
     * Get the number of times this method has been invoked when it is
     * recording.
     *
     * @param object the owner of the method.
     * @param signature the method signature.
     * @param parameters the method parameters.
     */
    public static int countInvocationRecord(final Object object, final String signature, final Object[] parameters) {
        return getRecorder().countInvocation(object, signature, parameters);
    }

    /**
     * Return true if this method is in the record.
     *
     * @param object the owner of the method.
     * @param signature the method signature.
     */
    public static boolean checkInvocationRecord(final Object object, final String signature) {
        return checkInvocationRecord(object, signature, 1);
    }

    /**
     * Return true if this method is in the record.
     *
     * @param object the owner of the method.
     * @param signature the method signature.
     * @param count
     */
    public static boolean checkInvocationRecord(final Object object, final String signature, final int count) {
        return getRecorder().findInvocation(object, signature, count);
    }

    /**
     * Return true if this method is in the record.
     *
     * @param object the owner of the method.
     * @param signature the method signature.
     * @param parameters the method parameters.
     */
    public static boolean checkInvocationRecord(final Object object, 
                                                final String signature,
                                                final Object[] parameters) {
        return checkInvocationRecord(object, signature, parameters, 1);
    }

    /**
     * Return true if this method is in the record.
     *
     * @param object the owner of the method.
     * @param signature the method signature.
     * @param parameters the method parameters.
     * @param count
     */
    public static 
    boolean checkInvocationRecord(final Object object, 
                                  final String signature,
                                  final Object[] parameters, 
                                  final int count) {
        return getRecorder().find(object, signature, parameters, count);
    }

    /**
     * Clear the recordings and the static initializer exception state.
     */
    public static void clear() {
        clearRecorder();
        clinitCanThrowSet.clear();
        cutClinitException.clear();
        MockingbirdProxy.clearMap();
    }

    /**
     * Let exceptions thrown from the static initializer of this class be thrown.
     *
     * @param exceptionName name of the class whose static initializer may throw
     */
    public static void clinitExceptionsNotIgnored(final String exceptionName) {
        clinitCanThrowSet.add(exceptionName.replace('.', '/'));
    }

    /**
     * Check to see if this Exception should be thrown.
     *
     * @param className name of class being initialized.
     * @param t Throwable thrown from the static initializer.
     * @exception Throwable Exception thrown when exiting static init
     */
    public static void clinitShouldThrow(final String className, final Throwable t) throws Throwable {
        assert className != null && className.length() > 0;
        assert t != null;

        final String internalName = className.replace('.', '/');
        if (clinitState == CLINIT_ALWAYS_THROWS || 
            clinitCanThrowSet.contains(internalName)) {
            getRecorder().exitClinit(internalName);
            throw t;
        }

        final ClassName name = ClassName.get(className);
        final boolean isInterceptSet = Interceptor.isMethodInterceptorsAllowed(internalName) && 
            (clinitState == CLINIT_THROWS_SUPPRESSED_AND_INTERCEPT);

        if (isInterceptSet) {
            InterceptorWithDefaultValue.addInterceptor(ClassCache.getClassFromInternalName(name.getBytecodeName()));
        } else {
            cutClinitException.add(name);
        }
        
        final LanvotroLogger logger = LanvotroLogger.getUserLogger();
        logger.warning(encodedStrings[11] + (isInterceptSet
                                             ? encodedStrings[5]
                                             : "") + encodedStrings[10] + className + encodedStrings[7] + t);
        Utility.logRealCause(t, logger);
        LanvotroLogger.getDiagnosticLogger().warning(StringUtility.trace(t));

        Diagnostics.getKey(isInterceptSet ? encodedStrings[8] : encodedStrings[9], name).setError(encodedStrings[6], t);
    }

    /**
     * Ignore the exceptions thrown from the constructors of this class and of its superclasses.
     *
     * @param type - class to recurse on
     */
    public static void ignoreConstructorExceptions(final Class type) {
        Class cursor = type;
        
        ignoreAllConstructors(cursor);
        for (cursor = cursor.getSuperclass(); 
            (!((objectClass == null ? 
                  (objectClass = classForName(encodedStrings[4])) : objectClass).equals(cursor))) && 
            (cursor.getClassLoader() != null); cursor = cursor.getSuperclass()) {
            ignoreAllConstructors(cursor);
        }
    }

    // ignore constructors for type
    private static void ignoreAllConstructors(Class type) {
        final Constructor[] constructors = type.getDeclaredConstructors();

        for (int i = 0; i < constructors.length; i++) {
            ignoreConstructorExceptions(constructors[i]);
        }
    }

    /**
     * Ignore the exceptions thrown from this constructor.
     *
     * @param type - class the constructor is a part of
     * @param sig - signature of the constructor
     * @throws NoSuchMethodException indicates sig is not a valid constructor signature.
     */
    public static void ignoreConstructorExceptions(final Class type, final String sig) throws NoSuchMethodException {
        final Constructor constructor = MethodCache.findConstructor(type, sig);
        ignoreConstructorExceptions(constructor);
    }

    /**
     * Ignore the exceptions thrown from this constructor.
     *
     * @param ctor - constructor that will be called
     */
    public static void ignoreConstructorExceptions(final Constructor ctor) {
        getRecorder().ignoreConstructorExceptions(MethodCache.getFullSignature(ctor));
    }

    /**
     * Throw the Throwable when the recorder says the constructor should throw.
     */
    public static void constructorShouldThrowException(final String type, final String sig, final Throwable throwable) throws Throwable {
        final String key = type + encodedStrings[0] + sig;
        if (getRecorder().constructorShouldThrowException(key)) {
            throw throwable;
        }
    }

    public static Object dub(final Constructor constructor) throws Throwable {
        if (isInPlaybackMode()) {
            return getRecorder().playback(constructor);
        } else {
            return null;
        }
    }

    /**
     * Enters the Mockingbird normal mode.
     */
    public static void enterNormalMode() {
        getRecorder().enterNormalMode();
    }

    /**
     * Enters the Mockingbird playback mode.
     */
    public static void enterPlaybackMode() {
        getRecorder().enterPlaybackMode();
    }

    /**
     * Enters the Mockingbird recording mode.
     */
    public static void enterRecordingMode() {
        getRecorder().enterRecordingMode();
    }

    /**
     * Enters the Mockingbird test mode.
     */
    public static void enterTestMode() {
        enterTestMode(null);
    }

    /**
     * Enters the Mockingbird test mode.
     * @param objectType type passed to the recorder; must not be an interface.
     */
    public static void enterTestMode(final Class objectType) {
        if (objectType != null && Modifier.isInterface(objectType.getModifiers())) {
            throw new MockingbirdError(encodedStrings[1]);
        }
        getRecorder().enterTestMode(objectType);
    }

    /**
     * Finds the invocation counts recorded for the specified object instance.
     *
     * @param target
     *            instance whose invocations are being looked for
     * @param isStrict
     *            whether matching is strict
     * @return The invocation counts for the specified search arguments.
     */
    public static InvocationCount[] findInvocationCount(final Object target, 
                                                        final boolean isStrict) {
        return getRecorder().findInvocationCount(target, isStrict);
    }

    /**
     * Finds the invocations recorded for the specified object instance.
     *
     * @param target
     *            instance, the invocations of which are being looked for.
     * @return The list of matching InvocationRecords.
     */
    public static InvocationRecordList findInvocationTrace(final Object target) {
        return getRecorder().findTrace(target);
    }

    /**
     * Get the InvocationHandler used by all execution.
     */
    public static InvocationHandler getInvocationHandler() {
        return invocationHandler;
    }

    /**
     * Get a proxy object for the constructor of the given type and signature
     * and use it for recording.
     *
     * @param type
     *            Type of class to build
     * @param sig
     *            signature of the constructor
     * @return proxy object
     * @throws Exception Throws exception if anything goes wrong.
     */
    public static Object getNewObjectForRecording(Class type, String sig) throws Exception {
        return replaceObjectForRecording(type, sig, getProxyObject(type));
    }

    /**
     * Get a proxy object for the Constructor passed in and use it for recording.
     *
     * @param constructor
     *            Constructor to be called to the return the object for
     * @return proxy object
     * @throws Exception Throws exception if anything goes wrong.
     */
    public static Object getNewObjectForRecording(final Constructor constructor) 
        throws Exception {
        return replaceObjectForRecording(
            constructor, getProxyObject(constructor.getDeclaringClass()));
    }

    /**
     * Return the proxy object for the type passed in, without calling the constructor.
     *
     * @see #getProxyObject(Class, boolean)
     * @see #getProxyObject(String)
     * @param className
     *            type of proxy object to return.
     * @return The proxy object
     */
    public static Object getProxyObject(final Class className)
            throws IllegalArgumentException, InstantiationException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException, IOException,
            ClassNotFoundException {
        return getProxyObject(className, false);
    }

    /**
     * Return the proxy object for the type class passed in.
     *
     * @param type type of proxy object to return.
     * @param isConstructorCalled Is true then the constructor is going to be called.
     */
    public static Object getProxyObject(final Class type, final boolean isConstructorCalled)
        throws IllegalArgumentException, InstantiationException, IllegalAccessException, 
               InvocationTargetException, NoSuchMethodException, IOException, 
               ClassNotFoundException {
                   return MockingbirdProxy.getObject(type, isConstructorCalled);
    }

    /**
     * Return the proxy object for the named class.
     *
     * @see #getProxyObject(Class)
     * @param className className proxy object to return.
     * @return The proxy object
     * @throws ClassNotFoundException could not find class by name
     */
    public static Object getProxyObject(final String className)
        throws IllegalArgumentException, InstantiationException, IllegalAccessException, 
               InvocationTargetException, NoSuchMethodException, ClassNotFoundException, 
               IOException {
        return getProxyObject(Class.forName(className));
    }

    public static Object invoke(final String ownerClassName, 
                                final String methodName, final String methodSig,
                                final boolean isStatic, final Object callingInstance, 
                                final Object[] parameters, final ClassLoader clsLoader)
            throws Throwable {
        
        if (callingInstance == null && !isStatic) {
            final Throwable throwable = Utils.popStackTrace(new NullPointerException().fillInStackTrace());
            throw throwable;
        } 
        
        final boolean wasTopLevel = topLevel;
        final Member member = MethodCache.find(
            callingInstance, ownerClassName, methodName, methodSig, clsLoader);
        final Object recordingObject = isStatic ? member.getDeclaringClass() : callingInstance; 
        final MockingbirdRecorder recorder = getRecorder();
        recorder.addInvocation(recordingObject, member.getName(), methodSig, parameters);
        if (recorder.isTestMode() && topLevel) {
            lastCall = member;
            topLevel = false;
        }
        if (member instanceof AccessibleObject) {
            Utility.setAccessible(member);
        }

        Object[] params = parameters != null ? parameters : EMPTY_OBJECT_ARRAY;
        try {
            return invocationHandler.invoke(
                member, callingInstance, params, ownerClassName, 
                methodName, methodSig);
        } finally {
            if (recorder.isTestMode()) {
                topLevel = wasTopLevel;
            }
        }
    }

    /**
     * Get the last call made in test mode.
     *
     * @return the Method
     */
    public final static Member getLastCall() {
        return lastCall;
    }

    /**
     * Resets the 'last call' to null
     */
    public static void resetLastCall() {
        lastCall = null;
    }

    /**
     * Stops the invocation handler's thread and returns the normal mode value.
     *
     * @return true if Mockingbird is in normal mode.
     * @see #enterNormalMode
     */
    public static boolean isInNormalMode() {
        invocationHandler.stopThread();
        return getRecorder().isNormalMode();
    }

    /**
     * Returns the playback mode value.
     *
     * @return true if Mockingbird is in playback mode.
     * @see #enterPlaybackMode
     */
    public static boolean isInPlaybackMode() {
        return getRecorder().isPlaybackMode();
    }

    /**
     * Returns the recording mode value.
     *
     * @return true if Mockingbird is in record mode.
     * @see #enterRecordingMode
     */
    public static boolean isInRecordingMode() {
        return getRecorder().isRecordingMode();
    }

    /**
     * Returns the test mode value.
     *
     * @return true if Mockingbird is in test mode.
     * @see #enterTestMode
     */
    public static boolean isInTestMode() {
        return getRecorder().isTestMode();
    }

    /**
     * Check to see if the object is in the recording or playback collections.
     *
     * @param object object.
     * @return boolean true, if object has a recording.
     */
    public static boolean objectHasRecording(final Object object) {
        return getRecorder().objectHasRecording(object);
    }

    /**
     * Replace the object so that it is used when replaying the recording of the
     * tape.
     *
     * @param type type that was created
     * @param signature the signature of the constructor
     * @param object
     *            object that should be used in tape.
     * @see #getNewObjectForRecording(java.lang.reflect.Constructor)
     */
    public static Object replaceObjectForRecording(Class type, String signature, Object object) 
        throws NoSuchMethodException {
        final Constructor ctor = MethodCache.findConstructor(type, signature);
        return replaceObjectForRecording(
            MethodCache.removeExtraParamFromSyntheticConstructor(
                ctor,
                SyntheticConstructorCache.isSynthetic(
                    type, signature.substring(signature.indexOf('(')))),
            object);
    }

    /**
     * Replace the object so that it is used when replaying the recording of the
     * tape.
     *
     * @param constructor constructor whose recording uses the object
     * @param object
     *            object that should be used in tape. It must be an instance
     *            of the constructor's declaring class.
     * @see #getNewObjectForRecording(java.lang.reflect.Constructor)
     */
    public static Object replaceObjectForRecording(final Constructor constructor, final Object object) {
        if (object == null) {
            throw new MockingbirdError(encodedStrings[2]);
        }
        if (!constructor.getDeclaringClass().isInstance(object)) {
            throw new MockingbirdError(encodedStrings[3] + object.getClass().getName() + "");
        }
        getRecorder().replaceObjectForRecording(constructor, object, createStackTrace());

        return object;
    }

    /**
     * Sets how an exception thrown by <tt>&lt;clinit&gt;</tt> is handled.
     *
     * @param state
     */
    public static void setClinitThrowState(final ClinitState state) {
        clinitState = state;
    }

    /**
     * Set a constructor to throw an exception.
     *
     * @param className
     *            class to be constructed
     * @param signature
     *            describes the exact constructor that should throw the
     *            exception
     * @throws NoSuchMethodException The signature passed in does not match any existing constructors
     */
    public static void setConstructorForException(final Class className, final String signature, final Throwable exception)
            throws SecurityException, NoSuchMethodException {
        setConstructorForException(MethodCache.findConstructor(className, signature), exception);
    }

    /**
     * @see #setConstructorForException(Class, String, Throwable)
     */
    public static void setConstructorForException(final Constructor constructor, final Throwable exception) {
        getRecorder().setConstructorForException(constructor, exception, createStackTrace());
    }

    /**
     * Set an Exception for a boolean return value.
     */
    public static void setException(boolean lastMethod, boolean result, Throwable exception) {
        setExceptionWithTrace(lastMethod, exception, 1);
    }

    /**
     * Set an Exception for a boolean return value.
     */
    public static void setException(boolean lastMethod, boolean result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(lastMethod, exception, recordingSize);
    }

    /**
     * Set an Exception for a byte return value.
     */
    public static void setException(boolean lastMethod, byte result, Throwable exception) {
        setExceptionWithTrace(lastMethod, exception, 1);
    }

    /**
     * Set an Exception for a byte return value.
     */
    public static void setException(boolean lastMethod, byte result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(lastMethod, exception, recordingSize);
    }

    /**
     * Set an Exception for a char return value.
     */
    public static void setException(boolean lastMethod, char result, Throwable exception) {
        setExceptionWithTrace(lastMethod, exception, 1);
    }

    /**
     * Set an Exception for a char return value.
     */
    public static void setException(boolean lastMethod, char result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(lastMethod, exception, recordingSize);
    }

    /**
     * Set an Exception for a double return value.
     */
    public static void setException(boolean lastMethod, double result, Throwable exception) {
        setExceptionWithTrace(lastMethod, exception, 1);
    }

    /**
     * Set an Exception for a double return value.
     */
    public static void setException(boolean lastMethod, double result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(lastMethod, exception, recordingSize);
    }

    /**
     * Set an Exception for a float return value.
     */
    public static void setException(boolean lastMethod, float result, Throwable exception) {
        setExceptionWithTrace(lastMethod, exception, 1);
    }

    /**
     * Set an Exception for a float return value.
     */
    public static void setException(boolean lastMethod, float result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(lastMethod, exception, recordingSize);
    }

    /**
     * Set an Exception for an int return value.
     */
    public static void setException(boolean lastMethod, int result, Throwable exception) {
        setExceptionWithTrace(lastMethod, exception, 1);
    }

    /**
     * Set an Exception for an int return value.
     */
    public static void setException(boolean lastMethod, int result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(lastMethod, exception, recordingSize);
    }

    /**
     * Set an Exception for a long return value.
     */
    public static void setException(boolean lastMethod, long result, Throwable exception) {
        setExceptionWithTrace(lastMethod, exception, 1);
    }

    /**
     * Set an Exception for a long return value.
     */
    public static void setException(boolean lastMethod, long result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(lastMethod, exception, recordingSize);
    }

    /**
     * Set an Exception for an Object return value.
     */
    public static void setException(boolean lastMethod, Object result, Throwable exception) {
        setExceptionWithTrace(lastMethod, exception, 1);
    }

    /**
     * Set an Exception for an Object return value.
     */
    public static void setException(boolean lastMethod, Object result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(lastMethod, exception, recordingSize);
    }

    /**
     * Set an Exception for a short return value.
     */
    public static void setException(boolean lastMethod, short result, Throwable exception) {
        setExceptionWithTrace(lastMethod, exception, 1);
    }

    /**
     * Set an Exception for a short return value.
     */
    public static void setException(boolean lastMethod, short result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(lastMethod, exception, recordingSize);
    }

    /**
     * Set an Exception for a boolean return value.
     */
    public static void setException(boolean lastMethod, Throwable exception) {
        setExceptionWithTrace(false, exception, 1);
    }

    /**
     * Set an Exception for a boolean return value.
     */
    public static void setException(boolean lastMethod, Throwable exception, int recordingSize) {
        setExceptionWithTrace(false, exception, recordingSize);
    }

    /**
     * Set an Exception for a byte return value.
     */
    public static void setException(byte result, Throwable exception) {
        setExceptionWithTrace(false, exception, 1);
    }

    /**
     * Set an Exception for a byte return value.
     */
    public static void setException(byte result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(false, exception, recordingSize);
    }

    /**
     * Set an Exception for a char return value.
     */
    public static void setException(char result, Throwable exception) {
        setExceptionWithTrace(false, exception, 1);
    }

    /**
     * Set an Exception for a char return value.
     */
    public static void setException(char result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(false, exception, recordingSize);
    }

    /**
     * Set an Exception for a double return value.
     */
    public static void setException(double result, Throwable exception) {
        setExceptionWithTrace(false, exception, 1);
    }

    /**
     * Set an Exception for a double return value.
     */
    public static void setException(double result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(false, exception, recordingSize);
    }

    /**
     * Set an Exception for a float return value.
     */
    public static void setException(float result, Throwable exception) {
        setExceptionWithTrace(false, exception, 1);
    }

    /**
     * Set an Exception for a float return value.
     */
    public static void setException(float result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(false, exception, recordingSize);
    }

    /**
     * Set an Exception for an int return value.
     */
    public static void setException(int result, Throwable exception) {
        setExceptionWithTrace(false, exception, 1);
    }

    /**
     * Set an Exception for an int return value.
     */
    public static void setException(int result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(false, exception, recordingSize);
    }

    /**
     * Set an Exception for a long return value.
     */
    public static void setException(long result, Throwable exception) {
        setExceptionWithTrace(false, exception, 1);
    }

    /**
     * Set an Exception for a long return value.
     */
    public static void setException(long result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(false, exception, recordingSize);
    }

    /**
     * Set an Exception for an Object return value.
     */
    public static void setException(Object result, Throwable exception) {
        setExceptionWithTrace(false, exception, 1);
    }

    /**
     * Set an Exception for an Object return value.
     */
    public static void setException(Object result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(false, exception, recordingSize);
    }

    /**
     * Set an Exception for a short return value.
     */
    public static void setException(short result, Throwable exception) {
        setExceptionWithTrace(false, exception, 1);
    }

    /**
     * Set an Exception for a short return value.
     */
    public static void setException(short result, Throwable exception, int recordingSize) {
        setExceptionWithTrace(false, exception, recordingSize);
    }

    /**
     * Set an Exception for a void return value.
     */
    public static void setExceptionForVoid(final boolean runSegmentSeparator, final Throwable exception) {
        setExceptionForVoid(runSegmentSeparator, exception, 1);
    }

    /**
     * Set an Exception for a void return value; a null exception makes the
     * method do nothing.
     */
    public static void setExceptionForVoid(final boolean runSegmentSeparator, final Throwable exception, 
                                           final int recordingSize) {
        if (exception == null) {
            setReturnValueWithTrace(runSegmentSeparator, Value.DO_NOTHING, recordingSize);
        } else {
            setExceptionWithTrace(runSegmentSeparator, exception, recordingSize);
        }
    }

    /**
     * Set an Exception for a void return value.
     */
    public static void setExceptionForVoid(final Throwable exception) {
        setExceptionForVoid(false, exception, 1);
    } 

    /**
     * Set an Exception for a void return value.
     */
    public static void setExceptionForVoid(final Throwable exception, final int recordingSize) {
        setExceptionForVoid(false, exception, recordingSize);
    }

    /**
     * Set the InvocationHandler used by all execution.
     */
    public static void setInvocationHandler(final InvocationHandler handler) {
        assert handler != null;
        invocationHandler = handler;
    }

    /**
     * Set the return value to normal for void.
     */
    public static void setNormalReturnForVoid() {
        setNormalReturnForVoidWithTrace(false, null, 1);
    }

    /**
     * Set the return value to normal for void.
     */
    public static void setNormalReturnForVoid(final boolean runSegmentSeparator) {
        setNormalReturnForVoidWithTrace(runSegmentSeparator, null, 1);
    }

    /**
     * Set record for playback.
     * @param isMethodInstance
     * @param instance
     * @param signature
     * @param params
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean isMethodInstance, final Object instance, 
                                      final String signature, final Object[] params, 
                                      final Object result, final int recordingSize) {
        getRecorder().setRecordForSetReturnValue(isMethodInstance, instance, signature, params);
        setReturnValueWithTrace(false, result, recordingSize);
    }

    /**
     * Set record for playback.
     * @param isMethodInstance
     * @param instance
     * @param signature
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean isMethodInstance, final Object instance, 
                                      final String signature, final Object result, final int recordingSize) {
        getRecorder().setRecordForSetReturnValue(isMethodInstance, instance, signature, new Object[0]);
        setReturnValueWithTrace(true, result, recordingSize);
    }

    /**
     * Set record for playback.
     * @param type
     * @param signature
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final Class type, final String signature, final Object result, 
                                      final int recordingSize) {

        getRecorder().setRecordForSetReturnValue(true, type, signature, new Object[0]);
        setReturnValueWithTrace(true, result, recordingSize);
    }

    /**
     * Set record for playback.
     * @param isMethodInstance
     * @param instance
     * @param name
     * @param descriptor
     * @param params
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean isMethodInstance, final Object instance, 
                                      final String name, final String descriptor, final Object[] params, 
                                      final Object result, final int recordingSize) {

        getRecorder().setRecordForSetReturnValue(
            isMethodInstance, instance, Utils.convertToMethodDescriptor(name, descriptor), params);
        setReturnValueWithTrace(false, result, recordingSize);
    }

    /**
     * Set record for playback.
     * @param isMethodInstance
     * @param instance
     * @param name
     * @param descriptor
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean isMethodInstance, final Object instance, 
                                      final String name, final String descriptor,
                                      final Object result, final int recordingSize) {
        getRecorder().setRecordForSetReturnValue(
            isMethodInstance, instance, Utils.convertToMethodDescriptor(name, descriptor), new Object[0]);
        setReturnValueWithTrace(true, result, recordingSize);
    }

    /**
     * Set record for playback.
     * @param type
     * @param name
     * @param descriptor
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final Class type, final String name, final String descriptor, 
                                      final Object result, final int recordingSize) {

        getRecorder().setRecordForSetReturnValue(
            true, type, Utils.convertToMethodDescriptor(name, descriptor), new Object[0]);
        setReturnValueWithTrace(true, result, recordingSize);
    }

    /**
     * Set record for playback.
     * @param isMethodInstance
     * @param instance
     * @param signature
     * @param params
     * @param throwable
     * @param recordingSize
     */
    public static void setException(final boolean isMethodInstance, final Object instance, 
                                    final String signature, final Object[] params, 
                                    final Throwable throwable, final int recordingSize) {

        getRecorder().setRecordForSetReturnValue(isMethodInstance, instance, signature, params);
        setExceptionWithTrace(false, throwable, recordingSize);
    }

    /**
     * @param isMethodInstance
     * @param instance
     * @param signature
     * @param throwable
     * @param recordingSize
     */
    public static void setException(final boolean isMethodInstance, final Object instance, 
                                    final String signature, final Throwable throwable, final int recordingSize) {
        getRecorder().setRecordForSetReturnValue(isMethodInstance, instance, signature, new Object[0]);
        setExceptionWithTrace(true, throwable, recordingSize);
    }

    /**
     * @param type
     * @param signature
     * @param throwable
     * @param recordingSize
     */
    public static void setException(final Class type, final String signature, 
                                    final Throwable throwable, final int recordingSize) {
        getRecorder().setRecordForSetReturnValue(true, type, signature, new Object[0]);
        setExceptionWithTrace(true, throwable, recordingSize);
    }

    /**
     * @param isMethodInstance
     * @param instance
     * @param name
     * @param descriptor
     * @param params
     * @param throwable
     * @param recordingSize
     */
    public static void setException(final boolean isMethodInstance, final Object instance, 
                                    final String name, final String descriptor, final Object[] params, 
                                    final Throwable throwable, final int recordingSize) {
        getRecorder().setRecordForSetReturnValue(
            isMethodInstance, instance, Utils.convertToMethodDescriptor(name, descriptor), params);
        setExceptionWithTrace(false, throwable, recordingSize);
    }

    /**
     * @param isMethodInstance
     * @param instance
     * @param name
     * @param descriptor
     * @param throwable
     * @param recordingSize
     */
    public static void setException(final boolean isMethodInstance, final Object instance, 
                                    final String name, final String descriptor, 
                                    final Throwable throwable, final int recordingSize) {

        getRecorder().setRecordForSetReturnValue(
            isMethodInstance, instance, Utils.convertToMethodDescriptor(name, descriptor), new Object[0]);
        setExceptionWithTrace(true, throwable, recordingSize);
    }

    /**
     * @param type
     * @param name
     * @param descriptor
     * @param throwable
     * @param recordingSize
     */
    public static void setException(final Class type, final String name, final String descriptor, 
                                    final Throwable throwable, final int recordingSize) {
        getRecorder().setRecordForSetReturnValue(
            true, type, Utils.convertToMethodDescriptor(name, descriptor), new Object[0]);
        setExceptionWithTrace(true, throwable, recordingSize);
    }

    /**
     * Set a boolean value to be returned by a method.
     * @param runSegmentSeparator
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final boolean result) {
        setReturnValueWithTrace(false, 
           result ? Boolean.TRUE : Boolean.FALSE, 1);
    }

    /**
     * Set a boolean value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final boolean lastMethod, 
                                      final boolean result) {
        setReturnValueWithTrace(runSegmentSeparator, result
              ? Boolean.TRUE : Boolean.FALSE, 1);
    }

    /**
     * Set a boolean value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final boolean lastMethod, 
                                      final boolean result, final int recordingSize) {
        setReturnValueWithTrace(runSegmentSeparator, result
                                ? Boolean.TRUE : Boolean.FALSE, recordingSize);
    }

    /**
     * Set a boolean value to be returned by a method.
     * @param runSegmentSeparator
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final boolean result, final int recordingSize) {
        setReturnValueWithTrace(false, 
                                result ? Boolean.TRUE : Boolean.FALSE, recordingSize);
    }

    /**
     * Set a byte value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final byte lastMethod, 
                                      final byte result) {
        setReturnValueWithTrace(runSegmentSeparator, new Byte(result), 1);
    }

    /**
     * Set a byte value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final byte lastMethod, 
                                      final byte result, final int recordingSize) {
        setReturnValueWithTrace(runSegmentSeparator, new Byte(result), recordingSize);
    }

    /**
     * Set a char value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final char lastMethod, 
                                      final char result) {
        setReturnValueWithTrace(runSegmentSeparator, new Character(result), 1);
    }

    /**
     * Set a char value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final char lastMethod, 
                                      final char result, final int recordingSize) {
        setReturnValueWithTrace(runSegmentSeparator, new Character(result), recordingSize);
    }

    /**
     * Set a double value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final double lastMethod, 
                                      final double result) {
        setReturnValueWithTrace(runSegmentSeparator, new Double(result), 1);
    }

    /**
     * Set a double value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final double lastMethod, 
                                      final double result, final int recordingSize) {
        setReturnValueWithTrace(runSegmentSeparator, new Double(result), recordingSize);
    }

    /**
     * Set a float value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final float lastMethod, 
                                      final float result) {
        setReturnValueWithTrace(runSegmentSeparator, new Float(result), 1);
    }

    /**
     * Set a float value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final float lastMethod, 
                                      final float result, final int recordingSize) {
        setReturnValueWithTrace(runSegmentSeparator, new Float(result), recordingSize);
    }

    /**
     * Set a int value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final int lastMethod, 
                                      final int result) {
        setReturnValueWithTrace(runSegmentSeparator, new Integer(result), 1);
    }

    /**
     * Set a int value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final int lastMethod, 
                                      final int result, final int recordingSize) {
        setReturnValueWithTrace(runSegmentSeparator, new Integer(result), recordingSize);
    }

    /**
     * Set a long value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final long lastMethod, 
                                      final long result) {
        setReturnValueWithTrace(runSegmentSeparator, new Long(result), 1);
    }

    /**
     * Set a long value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final long lastMethod, 
                                      final long result, final int recordingSize) {
        setReturnValueWithTrace(runSegmentSeparator, new Long(result), recordingSize);
    }

    /**
     * Set an object to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final Object lastMethod, 
                                      final Object result) {
        setReturnValueWithTrace(runSegmentSeparator, result, 1);
    }

    /**
     * Set an object to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final Object lastMethod, 
                                      final Object result, final int recordingSize) {
        setReturnValueWithTrace(runSegmentSeparator, result, recordingSize);
    }

    /**
     * Set a short value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final short lastMethod, 
                                      final short result) {
        setReturnValueWithTrace(runSegmentSeparator, new Short(result), 1);
    }

    /**
     * Set a short value to be returned by a method.
     * @param runSegmentSeparator
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final boolean runSegmentSeparator, final short lastMethod, 
                                      final short result, final int recordingSize) {
        setReturnValueWithTrace(runSegmentSeparator, new Short(result), recordingSize);
    }

    /**
     * Set a byte value to be returned by a method.
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final byte lastMethod, final byte result) {
        setReturnValueWithTrace(false, new Byte(result), 1);
    }

    /**
     * Set a byte value to be returned by a method.
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final byte lastMethod, final byte result, final int recordingSize) {
        setReturnValueWithTrace(false, new Byte(result), recordingSize);
    }

    /**
     * Set a char value to be returned by a method.
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final char lastMethod, final char result) {
        setReturnValueWithTrace(false, new Character(result), 1);
    }

    /**
     * Set a char value to be returned by a method.
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final char lastMethod, final char result, final int recordingSize) {
        setReturnValueWithTrace(false, new Character(result), recordingSize);
    }

    /**
     * Set a double value to be returned by a method.
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final double lastMethod, final double result) {
        setReturnValueWithTrace(false, new Double(result), 1);
    }

    /**
     * Set a double value to be returned by a method.
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final double lastMethod, final double result, final int recordingSize) {
        setReturnValueWithTrace(false, new Double(result), recordingSize);
    }

    /**
     * Set a float value to be returned by a method.
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final float lastMethod, final float result) {
        setReturnValueWithTrace(false, new Float(result), 1);
    }

    /**
     * Set a float value to be returned by a method.
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final float lastMethod, final float result, final int recordingSize) {
        setReturnValueWithTrace(false, new Float(result), recordingSize);
    }

    /**
     * Set a int value to be returned by a method.
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final int lastMethod, final int result) {
        setReturnValueWithTrace(false, new Integer(result), 1);
    }

    /**
     * Set a int value to be returned by a method.
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final int lastMethod, final int result, final int recordingSize) {
        setReturnValueWithTrace(false, new Integer(result), recordingSize);
    }

    /**
     * Set a long value to be returned by a method.
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final long lastMethod, final long result) {
        setReturnValueWithTrace(false, new Long(result), 1);
    }

    /**
     * Set a long value to be returned by a method.
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final long lastMethod, final long result, final int recordingSize) {
        setReturnValueWithTrace(false, new Long(result), recordingSize);
    }

    /**
     * Set an object to be returned by a method.
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final Object lastMethod, final Object result) {
        setReturnValueWithTrace(false, result, 1);
    }

    /**
     * Set an object to be returned by a method.
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final Object lastMethod, final Object result, final int recordingSize) {
        setReturnValueWithTrace(false, result, recordingSize);
    }

    /**
     * Set a short value to be returned by a method.
     * @param lastMethod
     * @param result
     */
    public static void setReturnValue(final short lastMethod, final short result) {
        setReturnValueWithTrace(false, new Short(result), 1);
    }

    /**
     * Set a short value to be returned by a method.
     * @param lastMethod
     * @param result
     * @param recordingSize
     */
    public static void setReturnValue(final short lastMethod, final short result, final int recordingSize) {
        setReturnValueWithTrace(false, new Short(result), recordingSize);
    }

    /**
     * Was an Exception thrown in &lt;clinit&gt; and suppressed without interception?
     */
    public static boolean isCutClinitExceptionThrown() {
        return cutClinitException.size() > 0;
    }

    /**
     * Clinit has been entered.
     * @param className
     */
    public static void enterClinit(final String className) {
        getRecorder().enterClinit(className);
    }

    /**
     * Clinit has been exited.
     * @param className
     */
    public static void exitClinit(final String className) {
        getRecorder().exitClinit(className);
    }

    /**
     * @return true if a static initializer is being run
     */
    public static boolean isInClinit() {
        return getRecorder().isInClinit();
    }

    public static TestException checkStatusOfTapes(final boolean isAlteredReason) {
        return getRecorder().checkStatusOfTapes(isAlteredReason);
    }

    public static void setNoRecordingInTapeError(final String key, final boolean isMethodRecording) {
        getRecorder().setNoRecordingInTapeError(key, isMethodRecording);
    }

    /**
     * Hidden constructor for non-instantiable class.
     */
    private Mockingbird() {
        // Prevent instantiation and subclassing
    }

    /**
     * Return the current MockingbirdRecorder
     * @return the current MockingbirdRecorder.
     */
    private static MockingbirdRecorder getRecorder() {
        MockingbirdRecorder recorder = (MockingbirdRecorder) threadLocal.get();
        
        if (recorder == null) {
            recorder = new MockingbirdRecorder();
            threadLocal.set(recorder);
        }
        
        return recorder;
    }

    public static void clearRecorder() {
        MockingbirdRecorder recorder = (MockingbirdRecorder) threadLocal.get();
        if (recorder != null) {
            recorder.clear();
        }
    }

    static void setRecordForSetReturnValue(final boolean isMethodInstance, 
                                           final Object object, final String signature, 
                                           final Object[] parameters) {
        getRecorder().setRecordForSetReturnValue(isMethodInstance, object, signature, parameters);
    }

    static Object playback(final boolean isCallToSuper, 
                           final Object object, final String methodSig, 
                           final Object[] parameters) {
        return getRecorder().playback(isCallToSuper, object, methodSig, parameters);
    }

    /**
     * @exclude
     */
    public static Set getObject2MethodRecordedMap(final Object object) {
        return getRecorder().getObject2MethodRecordedMap(object);
    }

    private static void setExceptionWithTrace(final boolean runSegmentSeparator, 
                                              final Throwable throwable, final int recordingSize) {
        getRecorder().setException(
            runSegmentSeparator, throwable, recordingSize, Mockingbird.createStackTrace());
    }

    private static void setNormalReturnForVoidWithTrace(final boolean isAlteredReason, 
                                                        final Object param1, final int param2) {
        getRecorder().setNormalReturnForVoid(isAlteredReason, param1, param2, createStackTrace());
    }

    private static void setReturnValueWithTrace(final boolean runSegmentSeparator, 
                                                final Object result, final int recordingSize) {
        getRecorder().setReturnValue(runSegmentSeparator, result, recordingSize, createStackTrace());
    }

    private static StackTraceElement[] createStackTrace() {
        return new TestException("").fillInStackTrace().getStackTrace();
    }

    /**
     * @exclude
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException t) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(t);
        }
    }

    static {
        CLINIT_ALWAYS_THROWS = new ClinitState(
              unscrambleToString(toXorChars("")));
        CLINIT_THROWS_SUPPRESSED = new ClinitState(
              unscrambleToString(toXorChars("")));
        CLINIT_THROWS_SUPPRESSED_AND_INTERCEPT = new ClinitState(
              unscrambleToString(toXorChars("")));
        clinitCanThrowSet = new HashSet();
        clinitState = CLINIT_THROWS_SUPPRESSED_AND_INTERCEPT;
        invocationHandler = new Caller();
        topLevel = true;
        lastCall = null;
        cutClinitException = new HashSet();

        EMPTY_OBJECT_ARRAY = new Object[0];
        threadLocal = new ThreadLocal();
    }

    // First step of decoding the obfuscated string constants.
    private static char [] toXorChars(String toXor) {
        char [] chars = toXor.toCharArray();
        if (chars.length < 2) {
            chars [0] = (char) (chars [0] ^ (8 * 2 + 1));
        }
        return chars;
    }

    // Second step: XOR each char with a key cycling over five values.
    private static String unscrambleToString(char [] input) {
        char [] result = input;
        for (int i = 0, len = input.length; i < len; ++i) {
            int toXor = 0;
            switch (i % 5) {
            case 0:
                toXor = '1';
                break;
            case 1:
                toXor = '{';
                break;
            case 2:
                toXor = 0x5;
                break;
            case 3:
                toXor = '6';
                break;
            default:
                toXor = 0x11;
                break;
            }
            
            result [i] = (char) (input [i] ^ toXor);
        }
        
        return new String(result).intern();
    }

    /**
     * Array of strings that are encoded to ensure that they are not in plaintext.
     */
    private static String [] encodedStrings = new String [] {
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),
unscrambleToString(toXorChars("")),};

    /**
     * How an exception thrown from a static initializer is handled.
     */
    static class ClinitState {
        private String name;
        /**
         * Create an instance with <code>name</code> as a name.
         *
         * @param name
         */
        private ClinitState(String name) {
            super();
            this.name = name;
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return name;
        }
    }
}

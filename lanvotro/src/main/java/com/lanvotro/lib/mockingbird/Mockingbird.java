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
import com.lanvotro.lib.mockingbird.invocation.InvocationTraceMap;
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
 * <p>
 * This is the public facing API of Mockingbird. Unit tests use this class to stub, record and check invocations.
 * </p>
 * 
 */
public abstract class Mockingbird {

   //--------------------------------------------------------
   // these constants are used to hold the current mode of
   // handling exceptions thrown by static initializers.
   // the states are:
   // CLINIT_ALWAYS_THROWS - the error is not suppressed
   // CLINIT_THROWS_SUPPRESSED - the error is suppressed
   // CLINIT_THROWS_SUPPRESSED_AND_INTERCEPT -
   //                     the error is suppressed and, where
   //                     allowed, the methods of the class are
   //                     intercepted with their default value.
   //--------------------------------------------------------
   private static class ClinitState {
      /**
       * Label used only by toString. Identity, not the name, is what distinguishes the states.
       */
      private String name;

      private ClinitState(String name) {
         this.name = name;
      }

      public String toString() {
         return name;
      }
   }

   /**
    * One of the only three instances, since the constructor is private.
    */
   public static final ClinitState CLINIT_ALWAYS_THROWS = new ClinitState("Clinit always throws");
   public static final ClinitState CLINIT_THROWS_SUPPRESSED = new ClinitState("Clinit suppressed");
   public static final ClinitState CLINIT_THROWS_SUPPRESSED_AND_INTERCEPT = new ClinitState("Clinit suppressed and the class is replaced with an interceptor");

   /**
    * Counts the number of invocations to a given method
    * 
    * @see #checkInvocationRecord(Object, String)
    * @see #countInvocationRecord(Object, String, Object[])
    * @see #findInvocationCount(Object, boolean)
    * @see #findInvocationTrace(Object)
    * 
    * @param object the object that has the method
    * @param methodSignature
    * @return Number of invocations to this method.
    */
   public static int countInvocationRecord(Object object, String methodSignature) {
      // The count covers calls with any parameters. The overload that takes params matches on
      // them.
      return getRecorder().countInvocation(object, methodSignature);
   }

   /**
    * Counts the number of invocations to an overloaded method
    * 
    * @see #checkInvocationRecord(Object, String, Object[])
    * @see #checkInvocationRecord(Object, String, Object[], int)
    * @see #countInvocationRecord(Object, String)
    * @see #findInvocationCount(Object, boolean)
    * @see #findInvocationTrace(Object)
    * 
    * @param object the object that has the method
    * @param methodSignature
    * @param params the parameters
    * @return Number of invocations to this method.
    */
   public static int countInvocationRecord(Object object, String methodSignature, Object[] params) {
      return getRecorder().countInvocation(object, methodSignature, params);
   }


   /**
    * checks to see if the method has been recorded. Equivalent to checkInvocationRecord(object, methodSignature, 1)
    * 
    * @see #checkInvocationRecord(Object, String, int)
    * @see #checkInvocationRecord(Object, String, Object[])
    * @see #checkInvocationRecord(Object, String, Object[], int)
    * @see #countInvocationRecord(Object, String)
    * @see #countInvocationRecord(Object, String, Object[])
    * @see #findInvocationCount(Object, boolean)
    * @see #findInvocationTrace(Object)
    * 
    * @param object the object
    * @param methodSignature the method signature
    * @return true if the method has been invoked on the object one time.
    */
   public static boolean checkInvocationRecord(Object object, String methodSignature) {
      // Asks for a count of 1.
      return checkInvocationRecord(object, methodSignature, 1);
   }

   /**
    * checks to see how many times the method has been recorded.
    * 
    * @see #checkInvocationRecord(Object, String)
    * @see #checkInvocationRecord(Object, String, Object[])
    * @see #checkInvocationRecord(Object, String, Object[], int)
    * @see #countInvocationRecord(Object, String)
    * @see #countInvocationRecord(Object, String, Object[])
    * @see #findInvocationCount(Object, boolean)
    * @see #findInvocationTrace(Object)
    * 
    * @param object the object
    * @param methodSignature the method signature
    * @param count the expected number of invocations
    * @return true if the method has been invoked on the object count times.
    */
   public static boolean checkInvocationRecord(Object object, String methodSignature, int count) {
      return getRecorder().findInvocation(object, methodSignature, count);
   }

   /**
    * checks to see if an overloaded method has been recorded. Equivalent to checkInvocationRecord(object, methodSignature, params, 1)
    * 
    * @see #checkInvocationRecord(Object, String)
    * @see #checkInvocationRecord(Object, String, int)
    * @see #checkInvocationRecord(Object, String, Object[], int)
    * @see #countInvocationRecord(Object, String)
    * @see #countInvocationRecord(Object, String, Object[])
    * @see #findInvocationCount(Object, boolean)
    * @see #findInvocationTrace(Object)
    * 
    * @param object the object
    * @param methodSignature the method signature
    * @param params the parameters to the method
    * @return true if the method has been invoked on the object with the given params one time.
    */
   public static boolean checkInvocationRecord(Object object, String methodSignature, Object[] params) {
      // Asks for a count of 1 with the given parameters.
      return checkInvocationRecord(object, methodSignature, params, 1);
   }

   /**
    * checks to see if an overloaded method has been recorded.
    * 
    * @see #checkInvocationRecord(Object, String)
    * @see #checkInvocationRecord(Object, String, int)
    * @see #checkInvocationRecord(Object, String, Object[])
    * @see #countInvocationRecord(Object, String)
    * @see #countInvocationRecord(Object, String, Object[])
    * @see #findInvocationCount(Object, boolean)
    * @see #findInvocationTrace(Object)
    * 
    * @param object the object
    * @param methodSignature the method signature
    * @param params the parameters to the method
    * @param count the expected number of invocations
    * @return true if the method has been invoked on the object with the given params count times.
    */
   public static boolean checkInvocationRecord(Object object, String methodSignature, Object[] params, int count) {
      return getRecorder().find(object, methodSignature, params, count);
   }

   /**
    * Clears the recorded information for all objects.
    */
   public static void clear() {
      // Only the current thread's recorder is cleared. The two static sets and the proxy map are
      // cleared for every thread. clinitState and invocationHandler are left as they are.
      clearRecorder();
      clinitCanThrowSet.clear();
      cutClinitException.clear();
      MockingbirdProxy.clearMap();
   }

   /**
    * Indicates that the exceptions of the static initiators of the class must be thrown. This is used in cases where the exception of
    * the class' static initiator are of concern to the test case.
    * 
    * @see #clinitShouldThrow(String, Throwable)
    * @see #setClinitThrowState(ClinitState)
    * @param className the dot separated class name.
    */
   public static void clinitExceptionsNotIgnored(String className) {
      // The name is stored in slash form to match the conversion in clinitShouldThrow. A
      // registered class throws even when the state is CLINIT_THROWS_SUPPRESSED_AND_INTERCEPT.
      clinitCanThrowSet.add(className.replace('.', '/'));
   }

   /**
    * Indication from the VM that the static initiator of the class threw an exception. The exception is thrown here if the clinit state
    * is CLINIT_ALWAYS_THROWS or if the class was registered through clinitExceptionsNotIgnored; otherwise it is suppressed and logged.
    * <p>
    * Programmer should use
    * <p>
    * Mockingbird.clinitExceptionsNotIgnored(className)
    * <p>
    * to indicate that the exception should be thrown at this point.
    * 
    * @see #clinitExceptionsNotIgnored(String)
    * @see #setClinitThrowState(ClinitState)
    * @param externalClassName the dot separated name of the class with the static initiator
    * @param e the exception that was thrown by the static initiator
    * @throws Throwable if the exception is not to be suppressed
    */
   public static void clinitShouldThrow(String externalClassName, Throwable e) throws Throwable {
      // These checks run only when assertions are enabled.
      assert (externalClassName != null && externalClassName.length() > 0);
      assert (e != null);
      // clinitCanThrowSet stores slash-separated names, so the dot-separated name is converted
      // before the lookup. For example, "a.b.C" becomes "a/b/C".
      String internalClassName = externalClassName.replace('.', '/');

      // throw at this point if one of the following
      // conditions is true:
      // 1. the clinit state is CLINIT_ALWAYS_THROWS
      // 2. the user has indicated (thru clinitExceptionsNotIgnored) that
      //       this class's clinit must throw.

      if ((clinitState == CLINIT_ALWAYS_THROWS) || clinitCanThrowSet.contains(internalClassName)) {
         // The exception leaves the static initializer, so the recorder is told the class has
         // exited its clinit before rethrowing. Otherwise isInClinit could keep reporting true.
         getRecorder().exitClinit(internalClassName);
         throw e;
      }
      else {
         // ClassName is built from the dot-separated name. Its bytecode name is used to load the
         // class for interception.
         ClassName className = ClassName.get(externalClassName);
         // Interception needs both conditions. Under CLINIT_THROWS_SUPPRESSED, or when Interceptor
         // does not allow method interceptors for the class, the class is only noted in
         // cutClinitException.
         boolean doInterception = Interceptor.isMethodInterceptorsAllowed(internalClassName) && (clinitState == CLINIT_THROWS_SUPPRESSED_AND_INTERCEPT);
         if (doInterception) {
            // Registers an interceptor for the class that failed to initialize, so its methods
            // return their default values from here on.
            InterceptorWithDefaultValue.addInterceptor(ClassCache.getClassFromInternalName(className.getBytecodeName()));
         }
         else {
            // Any entry here makes isCutClinitExceptionThrown return true until clear() empties
            // the set. Intercepted classes are not added.
            cutClinitException.add(className);
         }
         // Suppressed failures are logged to the user log with the real cause, and to the
         // diagnostic log with the full trace.
         LanvotroLogger.getUserLogger().warning("Exception suppressed" + (doInterception ? " and intercepted" : "" ) + " in static initializer of " + externalClassName + ": " + e);
         Utility.logRealCause(e, LanvotroLogger.getUserLogger());
         LanvotroLogger.getDiagnosticLogger().warning(StringUtility.trace(e));
         // The diagnostics key tells the two suppressed outcomes apart: "clinit.error" means the
         // class was intercepted, and "cut.clinit.error" means it was only suppressed.
         Diagnostics.getKey(doInterception ? "clinit.error" : "cut.clinit.error", className).setError("suppressed exception in static initializer", e);
      }
   }

   /**
    * Registers all declared constructors of the class and of its superclasses (up to, but not including, Object or a class loaded by
    * the bootstrap class loader) with ignoreConstructorExceptions(Constructor).
    * 
    * @param cutClass
    * @see #ignoreConstructorExceptions(Class cutClass, String methodSignature)
    * @see #ignoreConstructorExceptions(Constructor )
    */
   public static void ignoreConstructorExceptions(Class cutClass) {
      ignoreAllConstructors(cutClass);

      // get all super classes and loop.
      Class nextClass = cutClass.getSuperclass();
      // The walk stops at Object or at the first class whose getClassLoader() is null, meaning a
      // class loaded by the bootstrap loader. Constructors of JDK superclasses are therefore never
      // registered.
      while (!Object.class.equals(nextClass) && (nextClass.getClassLoader() != null)) {
         ignoreAllConstructors(nextClass);
         nextClass = nextClass.getSuperclass();
      }
   }

   private static void ignoreAllConstructors(Class cutClass) {
      // getDeclaredConstructors includes private constructors, and every one of them is
      // registered.
      Constructor[] constructors = cutClass.getDeclaredConstructors();
      for (int i = 0; i < constructors.length; i++) {
         ignoreConstructorExceptions(constructors[i]);
      }
   }

   /**
    * Registers the constructor of the class, defined by the method signature, with ignoreConstructorExceptions(Constructor).
    * 
    * @param cutClass
    * @param methodSignature
    * @throws NoSuchMethodException
    * @see #ignoreConstructorExceptions(Constructor )
    * @see #ignoreConstructorExceptions(Class cutClass)
    */
   public static void ignoreConstructorExceptions(Class cutClass, String methodSignature) throws NoSuchMethodException {
      // Throws NoSuchMethodException when the signature does not match a constructor of cutClass.
      ignoreConstructorExceptions(MethodCache.findConstructor(cutClass, methodSignature));
   }

   /**
    * Registers the full signature of the constructor with the recorder's constructor exception handling.
    * 
    * @param constructor
    * @see #ignoreConstructorExceptions(Class cutClass)
    * @see #ignoreConstructorExceptions(Class cutClass, String methodSignature)
    */
   public static void ignoreConstructorExceptions(Constructor constructor) {
      // Registration is keyed by the constructor's full signature.
      getRecorder().ignoreConstructorExceptions(MethodCache.getFullSignature(constructor));
   }

   /**
    * Indication from the VM that a constructor wants to throw exception. The exception is thrown here if the recorder says that the
    * constructor should throw.
    * 
    * @see #ignoreConstructorExceptions(Class cutClass)
    * @see #ignoreConstructorExceptions(Constructor )
    * @see #setConstructorForException
    * @param className the internal name of the class of the constructor
    * @param methodSignature the method descriptor of the constructor
    * @param e the exception that was thrown by the constructor
    * @throws Throwable if the exception is not to be suppressed
    */
   public static void constructorShouldThrowException(String className, String methodSignature, Throwable e) throws Throwable {
      // Builds the key the recorder looks up, in the form internal class name + ".<init>" +
      // descriptor. For example, "a/B" with "(I)V" gives "a/B.<init>(I)V".
      String fqMethodSignature = className + ".<init>" + methodSignature;
      // The exception is rethrown only when the recorder says this constructor must throw.
      // Otherwise this returns normally and the exception is not propagated from here.
      if (getRecorder().constructorShouldThrowException(fqMethodSignature)) {
         throw e;
      }
   }

   /**
    * Notification by CUT that a dub call has been made.
    * 
    * @param constructor
    * @return the playback result in playback mode, otherwise null
    * @throws Throwable
    */
   public static Object dub(Constructor constructor) throws Throwable {
      // Outside playback mode this always returns null and the recorder is not consulted.
      if (isInPlaybackMode()) {
         return getRecorder().playback(constructor);
      }
      return null;
   }

   // /////////////////////////////////////////
   // METHODS
   // this sections contains public methods that may be called by clients.

   /**
    * Set normal mode.
    * 
    * @see {@link #enterRecordingMode()}
    * @see {@link #enterTestMode()}
    */
   public static void enterNormalMode() {
      getRecorder().enterNormalMode();
   }

   /**
    * Set playback mode.
    */
   public static void enterPlaybackMode() {
      getRecorder().enterPlaybackMode();
   }

   /**
    * Set recording mode.
    */
   public static void enterRecordingMode() {
      getRecorder().enterRecordingMode();
   }

   /**
    * Set test mode without a class under test.
    */
   public static void enterTestMode() {
      enterTestMode(null);
   }

   /**
    * Set test mode for the given class under test.
    * 
    * @param clazz the class under test; must not be an interface
    */
   public static void enterTestMode(Class clazz) {
      // A null class is accepted and means test mode without a class under test. Only interfaces
      // are rejected.
      if (clazz != null && (Modifier.isInterface(clazz.getModifiers()))) {
         throw new MockingbirdError("Class under test cannot be an interfcae.");
      }

      getRecorder().enterTestMode(clazz);
   }

   /**
    * Retrieves a list of all invocations along with the counts on an object
    * 
    * @see #checkInvocationRecord(Object, String)
    * @see #checkInvocationRecord(Object, String, Object[])
    * @see #countInvocationRecord(Object, String)
    * @see #countInvocationRecord(Object, String, Object[])
    * @see #findInvocationTrace(Object)
    * @see {@link com.lanvotro.lib.mockingbird.invocation.InvocationTraceMap.InvocationCount}
    * 
    * @param object the object.
    * @param forceIgnoreParams if true only the method name is used.
    * @return an array of the invocation count elements.
    */
   public static InvocationTraceMap.InvocationCount[] findInvocationCount(Object object, boolean forceIgnoreParams) {
      return getRecorder().findInvocationCount(object, forceIgnoreParams);
   }

   /**
    * Retrieves a list of all invocations (in order) on an object.
    * 
    * @see #checkInvocationRecord(Object, String)
    * @see #checkInvocationRecord(Object, String, Object[])
    * @see #countInvocationRecord(Object, String)
    * @see #countInvocationRecord(Object, String, Object[])
    * @see #findInvocationCount(Object, boolean)
    * 
    * @param object the object.
    * @return the invocation trace.
    */
   public static InvocationRecordList findInvocationTrace(Object object) {
      return getRecorder().findTrace(object);
   }

   /**
    * Returns the current invocation handler.
    * 
    * @return the invocation handler
    */
   public static InvocationHandler getInvocationHandler() {
      return invocationHandler;
   }

   /**
    * Creates a proxy object of the class and registers it as the replacement for the constructor defined by the method signature.
    * 
    * @param clazz
    * @param methodSignature
    * @return the new object
    * @throws Exception if creating the proxy or finding the constructor fails.
    */
   public static Object getNewObjectForRecording(Class clazz, String methodSignature) throws Exception {
      // The proxy is created first and then registered as the replacement for the named
      // constructor. A failed lookup therefore happens after the proxy already exists.
      Object newObject = getProxyObject(clazz);
      return replaceObjectForRecording(clazz, methodSignature, newObject);
   }

   /**
    * Creates a proxy object of the declaring class of the constructor and registers it as the replacement for that constructor.
    * 
    * @param constructor
    * @return the new object
    * @throws Exception if creating the proxy fails.
    */
   public static Object getNewObjectForRecording(Constructor constructor) throws Exception {
      // The proxy is built from the constructor's declaring class, so the instance check in
      // replaceObjectForRecording passes for it.
      Object newObject = getProxyObject(constructor.getDeclaringClass());
      return replaceObjectForRecording(constructor, newObject);
   }

   /**
    * Returns a proxy object of a given class.
    * 
    * @param cls The class for which to return the object.
    * @return the proxy object
    */
   public static Object getProxyObject(Class cls) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, IOException, ClassNotFoundException {
      // Equivalent to getProxyObject(cls, false).
      return getProxyObject(cls, false);
   }

   /**
    * Returns a proxy object of a given class.
    * 
    * @param cls The class for which to return the object.
    * @param asRegularObject passed on to MockingbirdProxy.getObject
    * @return the proxy object
    */
   public static Object getProxyObject(Class cls, boolean asRegularObject) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, IOException, ClassNotFoundException {
      return MockingbirdProxy.getObject(cls, asRegularObject);
   }

   /**
    * Returns a proxy object of a given class.
    * 
    * @param className The name of the class for which to return the object.
    * @return the proxy object
    */
   public static Object getProxyObject(String className) throws IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException, IOException {
      // Class.forName uses this class's loader and initializes the class, so its static
      // initializer may run here.
      return getProxyObject(Class.forName(className));
   }

   /**
    * Handles the invocation of the method. The invocation is recorded and then passed on to the invocation handler.
    * 
    * @param classInternalName in internal class form
    * @param methodName
    * @param methodSignature
    * @param staticInvocation true for static methods and constructors
    * @param targetObject the target object
    * @param parameters
    * @param callerClassLoader the class loader used to find the method
    */
   public static Object invoke(String classInternalName, String methodName, String methodSignature, boolean staticInvocation, Object targetObject, Object[] parameters, ClassLoader callerClassLoader) throws Throwable {

      // null pointer check for a non-static method invocation
      if ((targetObject == null) && !staticInvocation) {
         NullPointerException e = new NullPointerException();
         throw Utils.popStackTrace(e.fillInStackTrace());
      }

      // loopInvoke saves the caller's topLevel flag so it can be restored in the finally block. In
      // test mode, invocations nested inside this one then see topLevel false, so lastCall keeps
      // the outermost intercepted call and not the inner calls it triggers.
      boolean loopInvoke = topLevel;
      Member m = MethodCache.find(targetObject, classInternalName, methodName, methodSignature, callerClassLoader);

      // if invocation is static or Constructor
      Object invokeObject = (staticInvocation) ? m.getDeclaringClass() : targetObject;

      MockingbirdRecorder recorder = getRecorder();
      // The invocation is recorded before the handler runs, so it is counted even if the handler
      // throws. Here parameters may still be null; only the handler gets the empty-array
      // substitute.
      recorder.addInvocation(invokeObject, m.getName(), methodSignature, parameters);

      // Only the outermost call in test mode updates lastCall. A call made while the handler is
      // running finds topLevel already false and leaves lastCall alone.
      if ((recorder.isTestMode()) && topLevel) {
         lastCall = m;
         topLevel = false;
      }

      // Lets the handler invoke private or package members reflectively. Members that are not an
      // AccessibleObject are passed through unchanged.
      if (m instanceof AccessibleObject) {
         Utility.setAccessible(m);
      }
      try {
         // The handler never receives null parameters. A null array becomes the shared
         // EMPTY_OBJECT_ARRAY, which has length zero, so sharing it has no effect.
         return invocationHandler.invoke(m, targetObject, (parameters == null ? EMPTY_OBJECT_ARRAY : parameters), classInternalName, methodName, methodSignature);
      }
      finally {
         // The flag is restored even when the handler throws, so a failed call leaves the next
         // top-level invocation able to set lastCall. It is restored only in test mode, which
         // matches the only branch that clears it.
         if (recorder.isTestMode()) {
            topLevel = loopInvoke;
         }
      }
   }

   /**
    * Returns null before any top-level call in test mode and after resetLastCall.
    */
   public static final Member getLastCall() {
      return lastCall;
   }

   public static void resetLastCall() {
      lastCall = null;
   }

   private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

   /**
    * Also stops the invocation handler's thread.
    * 
    * @return true if and only if we are in NORMAL mode
    */
   public static boolean isInNormalMode() {
      // This query has a side effect: it always stops the invocation handler's thread before
      // reporting the mode.
      invocationHandler.stopThread();
      return getRecorder().isNormalMode();
   }

   /**
    * @return true if and only if we are in PLAYBACK mode
    */
   public static boolean isInPlaybackMode() {
      return getRecorder().isPlaybackMode();
   }

   /**
    * @return true if and only if we are in RECORDING mode
    */
   public static boolean isInRecordingMode() {
      return getRecorder().isRecordingMode();
   }

   /**
    * @return true if and only if we are in TEST mode
    */
   public static boolean isInTestMode() {
      return getRecorder().isTestMode();
   }

   /**
    * Checks to see if the recorder has a recording for an object.
    * 
    * @param targetObject Object
    * @return true if a recording exists, false otherwise
    */
   public static boolean objectHasRecording(Object targetObject) {
      return getRecorder().objectHasRecording(targetObject);
   }

   /**
    * Tell Mockingbird that object when created by the constructor of the class with the given signature should be the object provided.
    * 
    * @param targetClass the class of the constructor.
    * @param methodSignature the method signature of the constructor.
    * @param replaceObject the object to be associated with the constructor.
    */
   public static Object replaceObjectForRecording(Class targetClass, String methodSignature, Object replaceObject) throws NoSuchMethodException {
      Constructor constructor = MethodCache.findConstructor(targetClass, methodSignature);

      // The recorder needs the constructor without the extra parameter that a synthetic
      // constructor carries. The descriptor is cut from the first '(' onward, so "<init>(I)V"
      // becomes "(I)V". A signature with no '(' gives substring(-1), which throws
      // StringIndexOutOfBoundsException.
      constructor = MethodCache.removeExtraParamFromSyntheticConstructor(constructor, SyntheticConstructorCache.isSynthetic(targetClass, methodSignature.substring(methodSignature.indexOf('(' ))));

      return replaceObjectForRecording(constructor, replaceObject);
   }

   /**
    * Tell Mockingbird that object when created by the given constructor should be the object provided.
    * 
    * @param constructor the constructor creating the object.
    * @param replaceObject the object to be associated with the constructor; must be an instance of its declaring class.
    */
   public static Object replaceObjectForRecording(Constructor constructor, Object replaceObject) {
      // These checks reject a replacement before it reaches the recorder. The object must be
      // non-null and an instance of the constructor's declaring class, because it stands in for
      // what that constructor creates.
      if (replaceObject == null) {
         throw new MockingbirdError("cannot replace object with null");
      }
      if (!constructor.getDeclaringClass().isInstance(replaceObject)) {
         throw new MockingbirdError("cannot replace with object of type '" + replaceObject.getClass().getName() + "'");
      }
      // The stack trace of the test line is stored with the replacement. The same object is
      // returned so the caller can keep configuring it.
      getRecorder().replaceObjectForRecording(constructor, replaceObject, createStackTrace());
      return replaceObject;
   }

   /**
    * Sets how exceptions thrown by static initializers are handled.
    * 
    * @param value
    */
   public static void setClinitThrowState(ClinitState value) {
      clinitState = value;
   }

   /**
    * Indicates that the constructor of the given class, defined by the method signature should throw. Use getFullSignature(Constructor) to
    * obtain the method signature.
    * 
    * @param cutClass
    * @param methodSignature
    * @param exception
    * @throws SecurityException
    * @throws NoSuchMethodException
    */
   public static void setConstructorForException(Class cutClass, String methodSignature, Throwable exception) throws SecurityException, NoSuchMethodException {
      // Throws NoSuchMethodException when the signature does not match a constructor of cutClass.
      Constructor constructor = MethodCache.findConstructor(cutClass, methodSignature);
      setConstructorForException(constructor, exception);
   }

   /**
    * Indicates that the given constructor should throw.
    * 
    * @param constructor
    * @param exception
    */
   public static void setConstructorForException(Constructor constructor, Throwable exception) {
      // The exception is stored with the stack trace of the test line that set it.
      getRecorder().setConstructorForException(constructor, exception, createStackTrace());
   }

   public static void setException(boolean ignoreParameters, boolean returnValue, Throwable throwable) {
      // returnValue is never read. It only lets this overload be called with an expression of the
      // stubbed call's type. The stub throws once.
      setExceptionWithTrace(ignoreParameters, throwable, 1);
   }

   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean ignoreParameters, boolean returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
   }


   /**
    * Set the exception that a method call wants to throw.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    */
   public static void setException(boolean ignoreParameters, byte returnValue, Throwable throwable) {
      setExceptionWithTrace(ignoreParameters, throwable, 1);
   }

   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean ignoreParameters, byte returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
   }


   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    */
   public static void setException(boolean ignoreParameters, char returnValue, Throwable throwable) {
      setExceptionWithTrace(ignoreParameters, throwable, 1);
   }

   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean ignoreParameters, char returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
   }


   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    */
   public static void setException(boolean ignoreParameters, double returnValue, Throwable throwable) {
      setExceptionWithTrace(ignoreParameters, throwable, 1);
   }

   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean ignoreParameters, double returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
   }


   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    */
   public static void setException(boolean ignoreParameters, float returnValue, Throwable throwable) {
      setExceptionWithTrace(ignoreParameters, throwable, 1);
   }

   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean ignoreParameters, float returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
   }


   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    */
   public static void setException(boolean ignoreParameters, int returnValue, Throwable throwable) {
      setExceptionWithTrace(ignoreParameters, throwable, 1);
   }

   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean ignoreParameters, int returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
   }


   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    */
   public static void setException(boolean ignoreParameters, long returnValue, Throwable throwable) {
      setExceptionWithTrace(ignoreParameters, throwable, 1);
   }

   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean ignoreParameters, long returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
   }


   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    */
   public static void setException(boolean ignoreParameters, Object returnValue, Throwable throwable) {
      setExceptionWithTrace(ignoreParameters, throwable, 1);
   }

   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean ignoreParameters, Object returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
   }


   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    */
   public static void setException(boolean ignoreParameters, short returnValue, Throwable throwable) {
      setExceptionWithTrace(ignoreParameters, throwable, 1);
   }

   /**
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean ignoreParameters, short returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
   }


   /**
    * Set the exception that a method call wants to throw.
    * 
    * @param returnValue
    * @param throwable
    */
   public static void setException(boolean returnValue, Throwable throwable) {
      // Overloads without ignoreParameters always pass false, so the call's parameters take part
      // in matching.
      setExceptionWithTrace(false, throwable, 1);
   }

   /**
    * 
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }


   /**
    * 
    * @param returnValue
    * @param throwable
    */
   public static void setException(byte returnValue, Throwable throwable) {
      setExceptionWithTrace(false, throwable, 1);
   }

   /**
    * 
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(byte returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }


   /**
    * 
    * @param returnValue
    * @param throwable
    */
   public static void setException(char returnValue, Throwable throwable) {
      setExceptionWithTrace(false, throwable, 1);
   }

   /**
    * 
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(char returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }


   /**
    * 
    * @param returnValue
    * @param throwable
    */
   public static void setException(double returnValue, Throwable throwable) {
      setExceptionWithTrace(false, throwable, 1);
   }

   /**
    * 
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(double returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }


   /**
    * 
    * @param returnValue
    * @param throwable
    */
   public static void setException(float returnValue, Throwable throwable) {
      setExceptionWithTrace(false, throwable, 1);
   }

   /**
    * 
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(float returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }


   /**
    * 
    * @param returnValue
    * @param throwable
    */
   public static void setException(int returnValue, Throwable throwable) {
      setExceptionWithTrace(false, throwable, 1);
   }

   /**
    * 
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(int returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }


   /**
    * 
    * @param returnValue
    * @param throwable
    */
   public static void setException(long returnValue, Throwable throwable) {
      setExceptionWithTrace(false, throwable, 1);
   }

   /**
    * 
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(long returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }


   /**
    * 
    * @param returnValue
    * @param throwable
    */
   public static void setException(Object returnValue, Throwable throwable) {
      setExceptionWithTrace(false, throwable, 1);
   }

   /**
    * 
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(Object returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }


   /**
    * 
    * @param returnValue
    * @param throwable
    */
   public static void setException(short returnValue, Throwable throwable) {
      setExceptionWithTrace(false, throwable, 1);
   }

   /**
    * 
    * @param returnValue
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(short returnValue, Throwable throwable, int numberOfTimes) {
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }


   /**
    * Set the exception that a method call wants to throw.
    * 
    * @param ignoreParameters
    * @param throwable
    */
   public static void setExceptionForVoid(boolean ignoreParameters, Throwable throwable) {
      setExceptionForVoid(ignoreParameters, throwable, 1);
   }

   /**
    * Set the exception that a method call wants to throw. If throwable is null, the call returns normally (Value.DO_NOTHING) instead.
    * 
    * @param ignoreParameters
    * @param throwable
    * @param numberOfTimes
    */
   public static void setExceptionForVoid(boolean ignoreParameters, Throwable throwable, int numberOfTimes) {
      // A null throwable does not mean "throw null". The void call is stubbed to return normally
      // with Value.DO_NOTHING.
      if (throwable == null) {
         setReturnValueWithTrace(ignoreParameters, Value.DO_NOTHING, numberOfTimes);
      }
      else {
         setExceptionWithTrace(ignoreParameters, throwable, numberOfTimes);
      }
   }

   /**
    * Set the exception that a method call wants to throw.
    * 
    * @param throwable
    */
   public static void setExceptionForVoid(Throwable throwable) {
      setExceptionForVoid(false, throwable, 1);
   }

   /**
    * Set the exception that a method call wants to throw.
    * 
    * @param throwable
    * @param numberOfTimes
    */
   public static void setExceptionForVoid(Throwable throwable, int numberOfTimes) {
      // As in setExceptionForVoid(Throwable), a null throwable makes the call return normally.
      setExceptionForVoid(false, throwable, numberOfTimes);
   }

   /**
    * Tells Mockingbird to use this invocation handler instead of the current one.
    * 
    * @param handler the new InvocationHandler to use
    */
   public static void setInvocationHandler(InvocationHandler handler) {
      // This assert runs only when assertions are enabled.
      assert (handler != null);
      // Later invoke calls on every thread use this handler.
      invocationHandler = handler;
   }

   /**
    * Set the return value of a method call to normal return.
    *  
    */
   public static void setNormalReturnForVoid() {
      // Parameters take part in matching, and the stub applies to one call.
      setNormalReturnForVoidWithTrace(false, null, 1);
   }

   /**
    * Set the return value of a method call to normal return.
    *  
    */
   public static void setNormalReturnForVoid(boolean ignoreParameters) {
      setNormalReturnForVoidWithTrace(ignoreParameters, null, 1);
   }

   /**
    * Sets the return value for a call to the method with the given signature and parameters on the target.
    * 
    * @param isStatic
    * @param targetObject
    * @param methodSignature
    * @param parameters
    * @param returnValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean isStatic, Object targetObject, String methodSignature, Object[] parameters, Object returnValue, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      // The call record is set up first, and the value set next is stored against it. This
      // overload passes the given parameters and ignoreParameters false, so they take part in
      // matching.
      recorder.setRecordForSetReturnValue(isStatic, targetObject, methodSignature, parameters);
      setReturnValueWithTrace(false, returnValue, numberOfTimes);
   }

   /**
    * Sets the return value for a call to the method with the given signature on the target, ignoring the parameters.
    * 
    * @param isStatic
    * @param targetObject
    * @param methodSignature
    * @param returnValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean isStatic, Object targetObject, String methodSignature, Object returnValue, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      // An empty parameter array combined with ignoreParameters true makes the value apply
      // whatever arguments the call receives.
      recorder.setRecordForSetReturnValue(isStatic, targetObject, methodSignature, new Object[0]);
      setReturnValueWithTrace(true, returnValue, numberOfTimes);
   }

   /**
    * Sets the return value for a call to the static method with the given signature, ignoring the parameters.
    * 
    * @param targetClass
    * @param methodSignature
    * @param returnValue
    * @param numberOfTimes
    */
   public static void setReturnValue(Class targetClass, String methodSignature, Object returnValue, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      // Static targets are identified by their Class object with isStatic true, matching how
      // invoke records static calls.
      recorder.setRecordForSetReturnValue(true, targetClass, methodSignature, new Object[0]);
      setReturnValueWithTrace(true, returnValue, numberOfTimes);
   }

   /**
    * Sets the return value for a call to the method (name, signature) with the given parameters on the target.
    * 
    * @param isStatic
    * @param targetObject
    * @param methodName
    * @param methodSignature
    * @param parameters
    * @param returnValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean isStatic, Object targetObject, String methodName, String methodSignature, Object[] parameters, Object returnValue, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      // The name and signature are combined into one descriptor before recording. The overloads
      // that take methodSignature alone expect it to be combined already.
      recorder.setRecordForSetReturnValue(isStatic, targetObject, Utils.convertToMethodDescriptor(methodName, methodSignature), parameters);
      setReturnValueWithTrace(false, returnValue, numberOfTimes);
   }

   /**
    * Sets the return value for a call to the method (name, signature) on the target, ignoring the parameters.
    * 
    * @param isStatic
    * @param targetObject
    * @param methodName
    * @param methodSignature
    * @param returnValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean isStatic, Object targetObject, String methodName, String methodSignature, Object returnValue, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      recorder.setRecordForSetReturnValue(isStatic, targetObject, Utils.convertToMethodDescriptor(methodName, methodSignature), new Object[0]);
      setReturnValueWithTrace(true, returnValue, numberOfTimes);
   }

   /**
    * Sets the return value for a call to the static method (name, signature), ignoring the parameters.
    * 
    * @param targetClass
    * @param methodName
    * @param methodSignature
    * @param returnValue
    * @param numberOfTimes
    */
   public static void setReturnValue(Class targetClass, String methodName, String methodSignature, Object returnValue, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      recorder.setRecordForSetReturnValue(true, targetClass, Utils.convertToMethodDescriptor(methodName, methodSignature), new Object[0]);
      setReturnValueWithTrace(true, returnValue, numberOfTimes);
   }


   /**
    * Sets an exception to be thrown on a call to the method with the given signature and parameters on the target.
    * 
    * @param isStatic
    * @param targetObject
    * @param methodSignature
    * @param parameters
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean isStatic, Object targetObject, String methodSignature, Object[] parameters, Throwable throwable, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      // The record is set up the same way as for setReturnValue. Only the stored outcome differs:
      // it throws instead of returning.
      recorder.setRecordForSetReturnValue(isStatic, targetObject, methodSignature, parameters);
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }

   /**
    * Sets an exception to be thrown on a call to the method with the given signature on the target, ignoring the parameters.
    * 
    * @param isStatic
    * @param targetObject
    * @param methodSignature
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean isStatic, Object targetObject, String methodSignature, Throwable throwable, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      // An empty parameter array with ignoreParameters true makes the exception apply to any
      // arguments.
      recorder.setRecordForSetReturnValue(isStatic, targetObject, methodSignature, new Object[0]);
      setExceptionWithTrace(true, throwable, numberOfTimes);
   }

   /**
    * Sets an exception to be thrown on a call to the static method with the given signature, ignoring the parameters.
    * 
    * @param targetClass
    * @param methodSignature
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(Class targetClass, String methodSignature, Throwable throwable, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      recorder.setRecordForSetReturnValue(true, targetClass, methodSignature, new Object[0]);
      setExceptionWithTrace(true, throwable, numberOfTimes);
   }

   /**
    * Sets an exception to be thrown on a call to the method (name, signature) with the given parameters on the target.
    * 
    * @param isStatic
    * @param targetObject
    * @param methodName
    * @param methodSignature
    * @param parameters
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean isStatic, Object targetObject, String methodName, String methodSignature, Object[] parameters, Throwable throwable, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      recorder.setRecordForSetReturnValue(isStatic, targetObject, Utils.convertToMethodDescriptor(methodName, methodSignature), parameters);
      setExceptionWithTrace(false, throwable, numberOfTimes);
   }

   /**
    * Sets an exception to be thrown on a call to the method (name, signature) on the target, ignoring the parameters.
    * 
    * @param isStatic
    * @param targetObject
    * @param methodName
    * @param methodSignature
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(boolean isStatic, Object targetObject, String methodName, String methodSignature, Throwable throwable, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      recorder.setRecordForSetReturnValue(isStatic, targetObject, Utils.convertToMethodDescriptor(methodName, methodSignature), new Object[0]);
      setExceptionWithTrace(true, throwable, numberOfTimes);
   }

   /**
    * Sets an exception to be thrown on a call to the static method (name, signature), ignoring the parameters.
    * 
    * @param targetClass
    * @param methodName
    * @param methodSignature
    * @param throwable
    * @param numberOfTimes
    */
   public static void setException(Class targetClass, String methodName, String methodSignature, Throwable throwable, int numberOfTimes) {
      MockingbirdRecorder recorder = getRecorder();
      recorder.setRecordForSetReturnValue(true, targetClass, Utils.convertToMethodDescriptor(methodName, methodSignature), new Object[0]);
      setExceptionWithTrace(true, throwable, numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean returnValue, boolean newValue) {
      // The first argument is never read. Its static type only picks the overload, and its
      // expression is evaluated before this method runs. Only newValue is stored, boxed, for one
      // call.
      setReturnValueWithTrace(false, newValue ? Boolean.TRUE : Boolean.FALSE, 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean ignoreParameters, boolean returnValue, boolean newValue) {
      setReturnValueWithTrace(ignoreParameters, newValue ? Boolean.TRUE : Boolean.FALSE, 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean ignoreParameters, boolean returnValue, boolean newValue, int numberOfTimes) {
      setReturnValueWithTrace(ignoreParameters, newValue ? Boolean.TRUE : Boolean.FALSE, numberOfTimes);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean returnValue, boolean newValue, int numberOfTimes) {
      setReturnValueWithTrace(false, newValue ? Boolean.TRUE : Boolean.FALSE, numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean ignoreParameters, byte returnValue, byte newValue) {
      // Each call boxes newValue into a new wrapper instance. ignoreParameters and the count go to
      // the recorder unchanged.
      setReturnValueWithTrace(ignoreParameters, new Byte(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean ignoreParameters, byte returnValue, byte newValue, int numberOfTimes) {
      setReturnValueWithTrace(ignoreParameters, new Byte(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean ignoreParameters, char returnValue, char newValue) {
      setReturnValueWithTrace(ignoreParameters, new Character(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean ignoreParameters, char returnValue, char newValue, int numberOfTimes) {
      setReturnValueWithTrace(ignoreParameters, new Character(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean ignoreParameters, double returnValue, double newValue) {
      setReturnValueWithTrace(ignoreParameters, new Double(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean ignoreParameters, double returnValue, double newValue, int numberOfTimes) {
      setReturnValueWithTrace(ignoreParameters, new Double(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean ignoreParameters, float returnValue, float newValue) {
      setReturnValueWithTrace(ignoreParameters, new Float(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean ignoreParameters, float returnValue, float newValue, int numberOfTimes) {
      setReturnValueWithTrace(ignoreParameters, new Float(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean ignoreParameters, int returnValue, int newValue) {
      setReturnValueWithTrace(ignoreParameters, new Integer(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean ignoreParameters, int returnValue, int newValue, int numberOfTimes) {
      setReturnValueWithTrace(ignoreParameters, new Integer(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean ignoreParameters, long returnValue, long newValue) {
      setReturnValueWithTrace(ignoreParameters, new Long(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean ignoreParameters, long returnValue, long newValue, int numberOfTimes) {
      setReturnValueWithTrace(ignoreParameters, new Long(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean ignoreParameters, Object returnValue, Object newValue) {
      // An Object value is stored as given, with no boxing, so null is passed through to the
      // recorder.
      setReturnValueWithTrace(ignoreParameters, newValue, 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean ignoreParameters, Object returnValue, Object newValue, int numberOfTimes) {
      setReturnValueWithTrace(ignoreParameters, newValue, numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(boolean ignoreParameters, short returnValue, short newValue) {
      setReturnValueWithTrace(ignoreParameters, new Short(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param ignoreParameters
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(boolean ignoreParameters, short returnValue, short newValue, int numberOfTimes) {
      setReturnValueWithTrace(ignoreParameters, new Short(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(byte returnValue, byte newValue) {
      setReturnValueWithTrace(false, new Byte(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(byte returnValue, byte newValue, int numberOfTimes) {
      setReturnValueWithTrace(false, new Byte(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(char returnValue, char newValue) {
      setReturnValueWithTrace(false, new Character(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(char returnValue, char newValue, int numberOfTimes) {
      setReturnValueWithTrace(false, new Character(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(double returnValue, double newValue) {
      setReturnValueWithTrace(false, new Double(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(double returnValue, double newValue, int numberOfTimes) {
      setReturnValueWithTrace(false, new Double(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(float returnValue, float newValue) {
      setReturnValueWithTrace(false, new Float(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(float returnValue, float newValue, int numberOfTimes) {
      setReturnValueWithTrace(false, new Float(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(int returnValue, int newValue) {
      setReturnValueWithTrace(false, new Integer(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(int returnValue, int newValue, int numberOfTimes) {
      setReturnValueWithTrace(false, new Integer(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(long returnValue, long newValue) {
      setReturnValueWithTrace(false, new Long(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(long returnValue, long newValue, int numberOfTimes) {
      setReturnValueWithTrace(false, new Long(newValue), numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(Object returnValue, Object newValue) {
      setReturnValueWithTrace(false, newValue, 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(Object returnValue, Object newValue, int numberOfTimes) {
      setReturnValueWithTrace(false, newValue, numberOfTimes);
   }


   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    */
   public static void setReturnValue(short returnValue, short newValue) {
      setReturnValueWithTrace(false, new Short(newValue), 1);
   }

   /**
    * Indicates to method that the invocation of the method should return the given value.
    * 
    * @param returnValue
    * @param newValue
    * @param numberOfTimes
    */
   public static void setReturnValue(short returnValue, short newValue, int numberOfTimes) {
      setReturnValueWithTrace(false, new Short(newValue), numberOfTimes);
   }


   public static boolean isCutClinitExceptionThrown() {
      // True as soon as any static initializer failure was suppressed without interception, until
      // clear().
      if ((cutClinitException.size() > 0)) {
         return true;
      }
      return false;
   }


   /**
    * Notifies that the static initializer of the class has been entered.
    */
   public static void enterClinit(String className) {
      getRecorder().enterClinit(className);
   }

   /**
    * Notifies that the static initializer of the class has been left.
    */
   public static void exitClinit(String className) {
      getRecorder().exitClinit(className);
   }

   /**
    * @return true if any class is currently within their clinit call.
    */
   public static boolean isInClinit() {
      return getRecorder().isInClinit();
   }

   /**
    * Used on the exit of the unit test to check that all the right collaboration took place. If not, this method returns an exception.
    */
   public static TestException checkStatusOfTapes(boolean shouldThrowIfNoSuccesfulRecordings) {
      // The result is returned, not thrown. The caller decides whether to throw it.
      return getRecorder().checkStatusOfTapes(shouldThrowIfNoSuccesfulRecordings);
   }

   /**
    * Sets an error to report when checkStatusOfTapes comes around
    */
   public static void setNoRecordingInTapeError(String methodSignature, boolean isBankObject) {
      getRecorder().setNoRecordingInTapeError(methodSignature, isBankObject);
   }




   //////////////////////////////////////////
   // CONSTRUCTORS

   private Mockingbird() {
      // nothing to do
   }


   //////////////////////////////////////////
   // PRIVATE IMPLEMENTATION

   // /////////////////////////////////////////
   // FIELDS

   private static ThreadLocal threadLocal = new ThreadLocal();

   /**
    * Holds slash-separated internal class names. clinitExceptionsNotIgnored adds them after
    * converting dots.
    */
   private static final Set clinitCanThrowSet = new HashSet();

   /**
    * By default a suppressed static-initializer failure is also intercepted, where Interceptor
    * allows it.
    */
   private static ClinitState clinitState = CLINIT_THROWS_SUPPRESSED_AND_INTERCEPT;

   /**
    * Handler used until setInvocationHandler replaces it. It is shared by all threads.
    */
   private static InvocationHandler invocationHandler = new Caller();
   /**
    * True whenever no intercepted call is in progress in test mode. invoke clears it while a
    * top-level call runs and restores it afterwards.
    */
   private static boolean topLevel = true;
   /**
    * Holds the outermost call made in test mode until resetLastCall or the next top-level call
    * replaces it.
    */
   private static Member lastCall = null;

   /**
    * Holds ClassName values, not strings. Only its size is read, by isCutClinitExceptionThrown.
    */
   private static Set cutClinitException = new HashSet();

   // /////////////////////////////////////////
   // METHODS

   private static MockingbirdRecorder getRecorder() {
      // Each thread lazily gets its own recorder, created on first use. Modes, stubs and recorded
      // invocations are therefore per thread. clinitState, clinitCanThrowSet, cutClinitException,
      // invocationHandler, topLevel and lastCall are static and are shared by all threads.
      MockingbirdRecorder recorder = (MockingbirdRecorder) threadLocal.get();
      if (recorder == null) {
         recorder = new MockingbirdRecorder();
         threadLocal.set(recorder);
      }
      return recorder;
   }

   public static void clearRecorder(){
      // Unlike getRecorder, this never creates a recorder. Clearing a thread that has none is a
      // no-op.
      MockingbirdRecorder recorder = (MockingbirdRecorder) threadLocal.get();
      if (recorder != null) {
        recorder.clear();
      }
   }
   static void setRecordForSetReturnValue(boolean isStatic, Object targetObject, String methodSignature, Object[] parameters) {
      getRecorder().setRecordForSetReturnValue(isStatic, targetObject, methodSignature, parameters);
   }

   static Object playback(boolean isStatic, Object targetObject, String methodSignature, Object[] parameters) {
      return getRecorder().playback(isStatic, targetObject, methodSignature, parameters);
   }
   
   public static Set getObject2MethodRecordedMap(Object obj){
      return getRecorder().getObject2MethodRecordedMap(obj);
   }

   private static void setExceptionWithTrace(boolean ignoreParameters, Throwable exception, int numberOfTimes) {
      // All exception stubs pass through here, so each one carries the stack trace of the test
      // line that set it.
      getRecorder().setException(ignoreParameters, exception, numberOfTimes, createStackTrace());
   }

   private static void setNormalReturnForVoidWithTrace(boolean ignoreParameters, Object value, int times) {
      // The void normal-return stubs pass a null value.
      getRecorder().setNormalReturnForVoid(ignoreParameters, value, times, createStackTrace());
   }

   private static void setReturnValueWithTrace(boolean ignoreParameters, Object value, int times) {
      // All return-value stubs pass through here, with the same stack trace capture.
      getRecorder().setReturnValue(ignoreParameters, value, times, createStackTrace());
   }
   
   private static StackTraceElement[] createStackTrace() {
      // The trace captured here starts inside this helper. The frames that follow lead back to the
      // public Mockingbird call and then to the test line that set up the stub, which the recorder
      // keeps with the setting.
      return new TestException("").fillInStackTrace().getStackTrace();
   }
   
}

package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.asm.GettersAndSetters;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.Utility;
import com.lanvotro.lib.interceptor.Interceptor;
import com.lanvotro.lib.mockingbird.invocation.CallRecord;
import com.lanvotro.lib.mockingbird.invocation.InvocationHandler;
import com.lanvotro.lib.mockingbird.invocation.Invoke;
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

public class Caller implements InvocationHandler {

  private static String TO_STRING_SIGNATURE;

  private static Object SET_STACK_TRACE;

  private static Object GET_STACK_TRACE;

  private static ThreadKiller killer = null;

  private static final GettersAndSetters gettersAndSetters = GettersAndSetters.getInstance();

  private static final Map verificationMemberMap = new HashMap();

  public static Value check(String ownerInternalClassName,
                            Object classOrInstance,
                            String methodName,
                            Object[] parameters) throws Throwable {
    return check(ownerInternalClassName, classOrInstance, methodName, parameters, null);
  }


  public static Value check(String ownerInternalClassName,
                            Object classOrInstance,
                            String methodSignature,
                            Object[] parameters,
                            ClassLoader enclosingClassLoader) throws Throwable {
    // might be calling from outside our group hierarchy
    if (Thread.currentThread().getThreadGroup().getParent() == null) {
      return null;
    }

    kill();

    // check in the mockingbird state to see if this method should be used
    // as a value or not
    if (!Mockingbird.isInNormalMode()) {
      Value value = checkMockingbird(ownerInternalClassName == null ? null :
          ClassCache.getClassFromInternalName(
              ownerInternalClassName, enclosingClassLoader, false),
          methodSignature, classOrInstance, parameters, ClassCache.getClassFromInternalName(
          methodSignature.substring(methodSignature.lastIndexOf(')') + 1), enclosingClassLoader, true));
      if (value != null) {
        // found a mocked value to use
        return value;
      }
    }
    // got no value to return, so continue on with normal method execution
    return null;
  }


  private static void kill() {
    ThreadKiller threadKiller = killer;
    if (threadKiller != null && !Mockingbird.isInClinit()) {
      // kill the thread (if necessary)
      try {
        threadKiller.kill();
      } catch (ThreadDeath e) {
        Mockingbird.clearRecorder();
        throw e;
      }
    }
  }


  public static Value checkMockingbird(Class ownerClass, String methodSignature, Object target, Object[] parameters,
                                       Class returnType) throws Throwable {
    return checkMockingbird(ownerClass, methodSignature, target, parameters, returnType, false);
  }


  private static Value checkMockingbird(Class ownerClass, String methodSignature, Object target, Object[] parameters,
                                        Class returnType, boolean forceResult) throws Throwable {
    if (Thread.currentThread().getThreadGroup().getParent() == null) {
      // this might be calling from outside our group hierarchy
      return null;
    }
    kill();

    boolean forClassCallback = ownerClass != null;
    if (Mockingbird.isInRecordingMode()) {
      Mockingbird.setRecordForSetReturnValue(forClassCallback, forClassCallback ? ownerClass : target,
          methodSignature, parameters);
      return new Value(DefaultValueMap.getDefaultValue(returnType));
    } else if (Mockingbird.isInPlaybackMode()) {
      Value value = playback(ownerClass, methodSignature, target,
          parameters, returnType);
      if (Value.DO_ORIGINAL == value) {
        return null;
      }
      if (value == Value.PARAMETERS_MISMATCHED || (value == null && !forceResult)) {
        // see if we saw any recording for this method, even though we didn't see
        // a recording for these parameters
        boolean blankObjectOrProxy = MockingbirdProxy.isBlankObject(target) ||
            MockingbirdProxy.isMockingbirdProxy(target);
        if (target != null && (blankObjectOrProxy ||
            Mockingbird.objectHasRecording(target))) {
          Class cls = target.getClass();

          boolean subclass = (subclassProxyMarkerClass == null
              ? (subclassProxyMarkerClass = loadClass(encodedStrings[7]))
              : subclassProxyMarkerClass).isAssignableFrom(cls);

          // if the target object is a proxy, use the class it stands for
          if (subclass) {
            cls = cls.getSuperclass();
          } else if (Proxy.isProxyClass(cls)) {
            cls = MockingbirdRecorder.findTrueInterface(cls);
          }
          if (!subclass || !isToStringMethod(methodSignature)) {
            // report the missing recording, except for toString on a subclass proxy
            if (Interceptor.isMethodInterceptorsAllowed(
                cls.getName())) {
              Mockingbird.setNoRecordingInTapeError
                  (cls.getName() + "" +
                      Utils.getPrettySignature(methodSignature),
                      blankObjectOrProxy);
            }
          } else {
            // send the generated toString result for the proxy
            return new Value(Utils.computeToString(cls.getName(), target));
          }
        }
      } else {
        return value;
      }
    }

    if (ThreadController.CONTROL_ON && target instanceof Thread &&
        Caller.encodedStrings[8].equals(methodSignature)) {
      ThreadController.start((Thread) target);
      return Value.NULL;
    }

    return null;
  }


  public static Object convertValue(Class returnType, Object value)
      throws TypeMismatchedError {
    if (void.class.equals(returnType)) {
      return null;
    }

    if (Utils.isNull(value)) {
      if (returnType.isPrimitive()) {
        throw new TypeMismatchedError(Caller.encodedStrings[5] + ClassName.get(returnType).getName() + "");
      }
      return null;
    }

    if (returnType.isPrimitive()) {
      return Utils.convertPrimitive(returnType, value);
    } else if (returnType.isInstance(value)) {
      return value;
    } else {
      throw new TypeMismatchedError(returnType, value.getClass());
    }
  }


  private static boolean isSystemCall(Object target, Method theMethod) {
    // always let setStackTrace() and getStackTrace() through
    ClassLoader cl = null;
    if (theMethod.equals(getSetStackTraceMethod())
        || theMethod.equals(getGetStackTraceMethod())) {
      return true;
    } else {
      if (target == null || Modifier.isFinal(theMethod.getModifiers())) {
        // If this is a call to a static method or a final method,
        // attempt to get the class and cl from the method,
        // which should be of the same package as the class itself.
        cl = theMethod.getDeclaringClass().getClassLoader();
      } else {
        // If the target is not null and the method is not final,
        // attempt to get the class and cl from the target,
        // which should be the actual implementation at runtime.
        cl = target.getClass().getClassLoader();
      }
      return cl == null || cl == ClassLoader.getSystemClassLoader();
    }
  }


  private static Object getSetStackTraceMethod() {
    if (SET_STACK_TRACE == null) {
      try {
        SET_STACK_TRACE = (throwableClass == null ? (throwableClass = loadClass(encodedStrings[2])) : throwableClass)
            .getDeclaredMethod(encodedStrings[0], new Class[]{stackTraceElementArrayClass == null
                ? (stackTraceElementArrayClass = loadClass(encodedStrings[1])) : stackTraceElementArrayClass});
      } catch (Exception e) {
        // leave it unset so the lookup is tried again next time
      }
    }
    return SET_STACK_TRACE;
  }


  private static Object getGetStackTraceMethod() {
    if (GET_STACK_TRACE == null) {
      try {
        GET_STACK_TRACE =
            (throwableClass == null ? (throwableClass = loadClass(encodedStrings[2])) : throwableClass)
                .getDeclaredMethod(encodedStrings[10], null);
      } catch (Exception e) {
        GET_STACK_TRACE = new Object();
      }
    }
    return GET_STACK_TRACE;
  }


  public static boolean isToStringMethod(String signature) {
    if (TO_STRING_SIGNATURE == null) {
      try {
        TO_STRING_SIGNATURE =
            MethodCache.getSignature((objectClass == null ? (objectClass = loadClass(encodedStrings[4])) : objectClass)
                .getMethod(encodedStrings[3], null));
      } catch (Throwable e) {
        TO_STRING_SIGNATURE = "";
      }
    }
    return TO_STRING_SIGNATURE.equals(signature);
  }


  private static Value playback(Class ownerClass, String methodSignature,
                                Object target, Object[] parameters, Class returnType)
      throws Throwable {
    boolean classRecording = ownerClass != null;
    Object classOrInstance = classRecording ? ownerClass : target;

    Object result = Mockingbird.playback(classRecording, classOrInstance, methodSignature,
        parameters);
    if (Value.DO_ORIGINAL == result) {
      return Value.DO_ORIGINAL;
    }

    if (result == null || result == Value.PARAMETERS_MISMATCHED) {
      // don't handle any exceptions or convert them
    } else if (!(result instanceof ExceptionHolder)) {
      return new Value(convertValue(returnType, result));
    } else {
      // note this call will likely throw an exception!
      Utils.handleExceptions(result, Utils.getExceptions(classRecording,
          classOrInstance, methodSignature), methodSignature);
    }

    if (!classRecording && target != null && MockingbirdProxy.isBlankObject(target) &&
        isGetterOrSetter(target.getClass(), methodSignature)) {
      // the target object is a blank version of the object,
      // which was being kept around for mocking or calling
      // getters or setters, and there was either no recording,
      // or the recording didn't match our parameters
      // so let the method call through to the original method
      return Value.DO_ORIGINAL;
    }
    return (Value) result;
  }


  private static boolean isGetterOrSetter(Class cls, String method) {
    if (cls == null) {
      return false;
    }

    boolean subclass = (subclassProxyMarkerClass == null
        ? (subclassProxyMarkerClass = loadClass(encodedStrings[7]))
        : subclassProxyMarkerClass).isAssignableFrom(cls);

    cls = subclass ? cls.getSuperclass() : cls;
    String className = cls.getName();

    boolean isGetterOrSetter = gettersAndSetters.isGetter(className, method) ||
        gettersAndSetters.isSetter(className, method);
    Class superClass = cls.getSuperclass();

    if (isGetterOrSetter) {
      return true;
    }

    if (!(objectClass == null ? (objectClass = loadClass(encodedStrings[4])) : objectClass).equals(superClass)) {
      return isGetterOrSetter(superClass, method);
    }

    return false;
  }


  protected Object callConstructor(Constructor constructor, Object[] parameters,
                                   String constructorDotName, String signature,
                                   String enclosingClassLoaderName) throws Throwable {
    try {
      Utility.setAccessible(constructor);
      return constructor.newInstance(parameters);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    } catch (Throwable t) {
      throw t;
    }
  }


  protected Value intercept(Method method, Object instance, Object[] parameters,
                            String ownerDotName, String methodSignature,
                            String enclosingClassLoaderName) throws Throwable {
    // No interception here; subclasses may override.
    return null;
  }


  public Object invoke(Member member, Object instance, Object[] parameters,
                       String methodClassDotName, String methodSignature,
                       String enclosingClassLoaderName) throws Throwable {
    if (member == null) {
      throw new MockingbirdError(encodedStrings[9]);
    }

    stopThread();

    // in verification mode, use the registered verification member's replacement
    member = switchMember(methodClassDotName, member);

    if (member instanceof Constructor) {
      return invokeConstructor((Constructor) member, parameters, methodClassDotName,
          methodSignature, enclosingClassLoaderName);
    } else {
      Method method = (Method) member;
      boolean isStatic = Modifier.isStatic(method.getModifiers());
      checkNPE(instance, isStatic);

      method.setAccessible(true);
      Value v = null;

      // don't check mockingbird if we're doing a clinit
      if (!Mockingbird.isInClinit()) {
        boolean isProxy = MockingbirdProxy.isMockingbirdProxy(instance);

        // in normal mode, let ordinary calls on non-proxy objects be intercepted
        if (!isProxy && Mockingbird.isInNormalMode() && !turnOnThreadControl(instance, method)) {
          v = intercept(method, instance, parameters, methodClassDotName, methodSignature,
              enclosingClassLoaderName);
        }
        if (v == null) {
          // native calls are always checked
          boolean isNative = Modifier.isNative(method.getModifiers());

          // if it's a system method, proxy or a native method, check mockingbird's return value
          if (isSystemCall(instance, method) || isProxy || isNative) {
            if (parameters == null) {
              parameters = DefaultValueMap.EMPTY_OBJECT_ARRAY;
            }
            String sig = MethodCache.getSignature(method);
            Class returnType = method.getReturnType();
            Class cls = null;
            if (isStatic) {
              cls = method.getDeclaringClass();
            }
            v = checkMockingbird(cls, sig, instance, parameters,
                returnType, isNative);
          }
        }
      }
      if (v != null) {
        return v.getValue();
      } else {
        return checkThreadStart(instance, parameters, methodSignature, enclosingClassLoaderName, method);
      }
    }
  }


  private Object checkThreadStart(Object instance, Object[] parameters,
                                  String methodSignature, String enclosingClassLoaderName,
                                  Method method) throws Throwable {
    if (turnOnThreadControl(instance, method)) {
      ThreadController.start((Thread) instance);
      return Value.NULL;
    } else {
      return Invoke.execute(method, instance, parameters);
    }
  }


  public static boolean turnOnThreadControl(Object instance, Method method) {
    return ThreadController.CONTROL_ON && !Mockingbird.isInClinit() && instance instanceof Thread &&
        Caller.encodedStrings[6].equals(method.getName()) && method.getParameterTypes().length == 0 &&
        void.class.equals(method.getReturnType());
  }


  private void checkNPE(Object instance, boolean isStatic) {
    if (instance == null && !isStatic) {
      throw new NullPointerException();
    }
  }


  private Object invokeConstructor(Member member, Object[] parameters,
                                   String methodClassDotName, String methodSignature,
                                   String enclosingClassLoaderName)
      throws Throwable, MockingbirdError {
    Constructor constructor = (Constructor) member;
    Utility.setAccessible(constructor);
    // inside a clinit, just call the constructor
    if (!Mockingbird.isInClinit()) {
      Object instance = Mockingbird.dub(MethodCache.removeExtraParamFromSyntheticConstructor(
          constructor, SyntheticConstructorCache.isSynthetic(constructor.getDeclaringClass(), enclosingClassLoaderName)));
      if (instance != null) {
        return instance;
      }
    }
    return callConstructor(constructor, parameters, methodClassDotName, methodSignature,
        enclosingClassLoaderName);
  }


  private Member switchMember(String methodClassDotName, Member member) {
    if (VerificationMode.isOn()) {
      VerificationMode.VerificationMember vMember = (VerificationMode.VerificationMember)
          verificationMemberMap.get(methodClassDotName);
      if (vMember != null) {
        Member member2 = vMember.switchMember(member);
        if (member2 != null) {
          return member2;
        }
      }
    }
    return member;
  }


  public void recordCall(CallRecord callRecord, boolean setBreakPoint) {
    // Does nothing here; subclasses may override.
  }


  public void stopThread() {
    kill();
  }


  public void recordGetProxyObject(Class cls, Object objectInstance) {
    // Does nothing here; subclasses may override.
  }


  public static void setThreadKiller(ThreadKiller killer) {
    Caller.killer = killer;
  }


  public boolean trace() {
    return true;
  }

  public static void registerVerificationMember(VerificationMode.VerificationMember vMember) {
    verificationMemberMap.put(Type.getInternalName(vMember.getTargetClass()), vMember);
  }

  public interface ThreadKiller {
    void kill();
  }

  private static String[] encodedStrings = {
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars("")),
      decodeString(xorChars(""))};

  private static Class subclassProxyMarkerClass;

  private static Class stackTraceElementArrayClass;

  private static Class throwableClass;

  private static Class objectClass;


  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
    }
  }

  private static char[] xorChars(String s) {
    char[] cc = s.toCharArray();
    if (cc.length < 2) {
      cc[0] = (char) (cc[0] ^ 'V');
    }
    return cc;
  }

  private static String decodeString(char[] cc) {
    for (int i = 0, n = cc.length; i < n; i++) {
      char c = cc[i];
      switch (i % 5) {
        case 0:
          c = (char) (c ^ '^');
          break;
        case 1:
          c = (char) (c ^ '\u0005');
          break;
        case 2:
          c = (char) (c ^ 'g');
          break;
        case 3:
          c = (char) (c ^ '\u0014');
          break;
        default:
          c = (char) (c ^ 'V');
      }
      cc[i] = c;
    }
    return new String(cc).intern();
  }

}

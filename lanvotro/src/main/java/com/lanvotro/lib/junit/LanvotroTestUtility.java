package com.lanvotro.lib.junit;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.LanvotroProperties;
import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.common.util.Utility;
import com.lanvotro.lib.TestException;
import com.lanvotro.lib.mockingbird.FileNameMap;
import com.lanvotro.lib.mockingbird.Mockingbird;
import com.lanvotro.lib.mockingbird.MockingbirdSystem;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.preferences.LanvotroTestPreferences;
import com.lanvotro.security.AgPolicy;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * Agitator utility functions to simplify creating test cases.
 * 
 */
public class LanvotroTestUtility {

  public static double EPSILON = 0.000001d;

  private static Object[] NO_PARMS = new Object[0];

  /**
   * Maps each Field to the value it held before the test changed it. The value may be null. It is
   * filled by storeStaticField and emptied by restoreStaticState.
   */
  private static final Map staticFields = new HashMap();

  private static final String DEFAULT_MESSAGE =
    "expected: <current date> but was: <{0}>";

  /** preserve current default */
  private static final TimeZone originalTimeZone = TimeZone.getDefault();

  /**
   * set up generated test case for execution outside of the Lanvotro unit test
   * framework. Sets the default time zone to GMT and enables the test case
   * security policy.
   */
  public static void setUp() {
    try {
      // The test-case policy is enabled before the other steps, and tearDown disables it again.
      AgPolicy.setEnableTestCasePolicy(true);
      // When running Agitator test cases by themselves, we can be
      // dependent on a time zone, as long as it is GMT. This forces
      // a consistent baseline for formatting dates in tests.
      TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
      Mockingbird.clear();
      resetNamingContext();
      MockingbirdSystem.setToNulllStream();
    } catch (Throwable t) {
      // Any failure in the steps above, including class-loading errors from a missing runtime, is
      // reported as this one runtime exception, with the failure as its cause.
      throw (RuntimeException) SimpleStackTraceFilter.filter(
        new RuntimeException("Please use Lanvotro Unit Test Runner to run "
          + "the test.", t));
    }
  }

  private static void resetNamingContext() {
    ClassLoader loader;
    // try to clear mock instance of the naming context if present on classpath
    try {
      loader = Thread.currentThread().getContextClassLoader();
      // A thread may have no context class loader, so this falls back to the loader of
      // LanvotroTestCase.
      if (loader == null)
        loader = LanvotroTestCase.class.getClassLoader();
      // Loading with initialize set to true runs the class's static initializer. If the class is
      // not on the classpath, the failure is ignored.
      Class.forName("org.lanvotro.mock.naming.MockContext", true, loader);
    } catch (Throwable x) {
      // ignore
    }

    // try to clear the naming context, if set
    try {
      // Only the environment key carries meaning here; the value is an arbitrary placeholder
      // object. Any naming failure is ignored, so this works when no naming provider is
      // configured.
      new InitialContext().addToEnvironment("lanvotro$clear$context",
        new Object());
    } catch (Throwable x) {
      // ignore
    }
  }

  /**
   * tear down generated test case when executed outside of the Lanvotro unit test
   * framework. Restores the default time zone and disables the test case
   * security policy.
   */
  public static void tearDown() {
    AgPolicy.setEnableTestCasePolicy(false);
    // This restores the default captured when the class was initialized, not the default that was
    // in effect just before setUp.
    TimeZone.setDefault(originalTimeZone);
    restoreStaticState();
    MockingbirdSystem.restoreSystemInOutErr();
    Mockingbird.clear();
  }

  /**
   * Allows LanvotroTestCase to store the state of a static field if it has not
   * already been done. The stored value of that static field can later be
   * retrieved by restoreStaticState.
   */
  public static void storeStaticField(Class cls, String fieldName)
    throws NoSuchFieldException {
    // We will ignore changes to MockingbirdSystem.
    if (MockingbirdSystem.class.equals(cls))
      return;
    Field field = findField(cls, fieldName);
    // Only the first store of a field is kept, so repeated calls during one test keep the value
    // from before the test. Final fields are skipped because they are not written back.
    // containsKey is used so that a stored null value still counts as stored.
    if (!staticFields.containsKey(field) &&
      ! Modifier.isFinal(field.getModifiers())) {
      try {
        Utility.setAccessible(field);
        Object value = field.get(null);
        staticFields.put(field, value);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private static void restoreStaticState() {
    Map.Entry entry;
    Iterator iter = staticFields.entrySet().iterator();
    Field field;
    Object value;
    while (iter.hasNext()) {
      entry = (Map.Entry) iter.next();
      field = (Field) entry.getKey();
      value = entry.getValue();
      try {
        field.setAccessible(true);
        field.set(null, value);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
    // The map is cleared only after every entry has been written back. If one write throws, the
    // rest are not restored and the entries stay in the map.
    staticFields.clear();
  }

  /**
   * Retrieve value of the specified field in this object identified by its name
   * or in class identified by its name if field is static.
   * 
   * @param thisOrClass
   *          this object or name of class.
   * @param fieldName
   *          name of the field to retrieve.
   * @return value of the field found, otherwise null.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static Object field(Object thisOrClass, String fieldName)
    throws NoSuchFieldException {
    return getPrivateField(thisOrClass, fieldName);
  }

  /**
   * Retrieve value of the specified field in this object identified by its name
   * or in class identified by its name if field is static.
   * 
   * @param thisOrClass
   *          this object or name of class.
   * @param fieldName
   *          name of the field to retrieve.
   * @return value of the field found, otherwise null.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static Object getPrivateField(Object thisOrClass, String fieldName)
    throws NoSuchFieldException {
    Class clazz;
    // A String argument is always taken as a class name. The fields of a String instance itself
    // therefore cannot be read through this method.
    if (thisOrClass instanceof Class) {
      clazz = (Class) thisOrClass;
    } else if (thisOrClass instanceof String) {
      try {
        clazz = Class.forName((String) thisOrClass);
      } catch (ClassNotFoundException e) {
        throw new NoSuchFieldException(thisOrClass + "." + fieldName);
      }
    } else {
      // A null thisOrClass throws NullPointerException here.
      clazz = thisOrClass.getClass();
    }
    Field field = findField(clazz, fieldName);
    field.setAccessible(true);
    try {
      // For a Class or class-name argument, only static fields can be read. An instance field
      // would be read against the Class or String object and rejected by Field.get.
      Object value = field.get(thisOrClass); // the object is ignored for static fields
      return value;
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Initialize the specified field in this object identified by its name with
   * newValue.
   * 
   * @param thisOrClass
   *          this object or name of class.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setField(Object thisOrClass, String fieldName,
    Object newValue) throws NoSuchFieldException {
    setPrivateField(thisOrClass, fieldName, newValue);
  }

  /**
   * Initialize the specified field in this object identified by its name with
   * newValue.
   * 
   * @param thisOrClass
   *          this object or name of class.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setPrivateField(Object thisOrClass, String fieldName,
    Object newValue) throws NoSuchFieldException {
    Assert.assertNotNull(thisOrClass);
    Class clazz = (Class) ((thisOrClass instanceof Class)
      ? thisOrClass
      : thisOrClass.getClass());
    Field field = findField(clazz, fieldName);
    Class fieldType = field.getType();
    // A null value for a primitive field is rejected here with a message that names the field,
    // before the generic assignability check runs.
    if (fieldType.isPrimitive() && newValue == null) {
      String fieldDescription = getFieldDescription(field);
      throw new IllegalArgumentException(
        fieldDescription + " cannot be set to null");
    }
    try {
      // A TestException can only come from a non-null value here: a null primitive was rejected
      // above, and null never fails the reference check. That makes newValue.getClass() in the
      // handler safe to call.
      checkIsAssignable(fieldType, newValue);
    } catch (TestException e) {
      throw new IllegalArgumentException(getFieldDescription(field) +
        " cannot be set to value of type \"" +
        ClassName.get(newValue.getClass()).getName() + "\"");
    }
    field.setAccessible(true);
    try {
      field.set(thisOrClass, newValue);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private static String getFieldDescription(Field field) {
    return "Field " + field.getName() + " of type \"" +
      ClassName.get(field.getType()).getName() + "\" in class " +
      field.getDeclaringClass().getName();
  }

  /**
   * Initialize the specified int field in this object identified by its name.
   * 
   * @param thisOrClass
   *          this object or name of class in which field is to be found.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setField(Object thisOrClass,
                              String fieldName,
                              int    newValue)
    throws Exception
  {
    setPrivateField(thisOrClass, fieldName, newValue);
  }



  public static void setPrivateField(Object thisOrClass, String fieldName,
    int newValue) throws Exception {
    // Each primitive overload boxes its value and goes through the same checks as the Object
    // version.
    setPrivateField(thisOrClass, fieldName, new Integer(newValue));
  }

  /**
   * Initialize the specified boolean field in this object identified by its
   * name.
   * 
   * @param thisOrClass
   *          this object or name of class in which field is to be found.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setField(Object thisOrClass,
                              String fieldName,
                              boolean newValue)
    throws Exception
  {
    setPrivateField(thisOrClass, fieldName, newValue);
  }



  public static void setPrivateField(Object thisOrClass, String fieldName,
    boolean newValue) throws Exception {
    setPrivateField(thisOrClass, fieldName, Boolean.valueOf(newValue));
  }

  /**
   * Initialize the specified byte field in this object identified by its name.
   * 
   * @param thisOrClass
   *          this object or name of class in which field is to be found.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setField(Object thisOrClass,
                              String fieldName,
                              byte   newValue)
    throws Exception
  {
    setPrivateField(thisOrClass, fieldName, newValue);
  }



  public static void setPrivateField(Object thisOrClass, String fieldName,
    byte newValue) throws Exception {
    setPrivateField(thisOrClass, fieldName, new Byte(newValue));
  }

  /**
   * Initialize the specified char field in this object identified by its name.
   * 
   * @param thisOrClass
   *          this object or name of class in which field is to be found.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setField(Object thisOrClass,
                              String fieldName,
                              char   newValue)
    throws Exception
  {
    setPrivateField(thisOrClass, fieldName, newValue);
  }



  public static void setPrivateField(Object thisOrClass, String fieldName,
    char newValue) throws Exception {
    setPrivateField(thisOrClass, fieldName, new Character(newValue));
  }

  /**
   * Initialize the specified double field in this object identified by its
   * name.
   * 
   * @param thisOrClass
   *          this object or name of class in which field is to be found.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setField(Object thisOrClass,
                              String fieldName,
                              double newValue)
    throws Exception
  {
    setPrivateField(thisOrClass, fieldName, newValue);
  }


  public static void setPrivateField(Object thisOrClass, String fieldName,
    double newValue) throws Exception {
    setPrivateField(thisOrClass, fieldName, new Double(newValue));
  }

  /**
   * Initialize the specified float field in this object identified by its name.
   * 
   * @param thisOrClass
   *          this object or name of class in which field is to be found.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setField(Object thisOrClass,
                              String fieldName,
                              float  newValue)
    throws Exception
  {
    setPrivateField(thisOrClass, fieldName, newValue);
  }


  public static void setPrivateField(Object thisOrClass, String fieldName,
    float newValue) throws Exception {
    setPrivateField(thisOrClass, fieldName, new Float(newValue));
  }

  /**
   * Initialize the specified long field in this object identified by its name.
   * 
   * @param thisOrClass
   *          this object or name of class in which field is to be found.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setField(Object thisOrClass,
                              String fieldName,
                              long   newValue)
    throws Exception
  {
    setPrivateField(thisOrClass, fieldName, newValue);
  }



  public static void setPrivateField(Object thisOrClass, String fieldName,
    long newValue) throws Exception {
    setPrivateField(thisOrClass, fieldName, new Long(newValue));
  }

  /**
   * Initialize the specified short field in this object identified by its name.
   * 
   * @param thisOrClass
   *          this object or name of class in which field is to be found.
   * @param fieldName
   *          name of the field to initialize.
   * @param newValue
   *          the value to set the field to.
   * @throws NoSuchFieldException
   *           if field cannot be found.
   */
  public static void setField(Object thisOrClass,
                              String fieldName,
                              short  newValue)
    throws Exception
  {
    setPrivateField(thisOrClass, fieldName, newValue);
  }


  public static void setPrivateField(Object thisOrClass, String fieldName,
    short newValue) throws Exception {
    setPrivateField(thisOrClass, fieldName, new Short(newValue));
  }

  /**
   * find the specified field in a class. Searches class and its superclasses
   * for fields (includes private fields).
   * 
   * @param clazz
   *          The class to search.
   * @param target
   *          THe field name.
   * @return Field found field.
   */
  private static Field findField(Class clazz, String target)
    throws NoSuchFieldException {

    Field[] fields;

    // search the current class and its superclasses for the field
    while (clazz != null) {

      // The first declared field with a matching name wins, so a subclass field hides a superclass
      // field of the same name. Interface constants are not searched because only the superclass
      // chain is followed.
      fields = clazz.getDeclaredFields();

      // if we found it return it, otherwise search superclass
      for (int i = 0; i < fields.length; i++) {
        if (fields[i].getName().equals(target)) {
          return fields[i];
        }
      }
      clazz = clazz.getSuperclass();
    }

    throw new NoSuchFieldException(target);
  }

  /**
   * Construct a class using the default constructor.
   * 
   * @param className
   *          name of class.
   * @return instance of the class.
   * @throws Exception
   *           on errors.
   */
  public static Object construct(String className) throws Exception {
    return method(className, "<init>", new Class[0], null, new Object[0]);
  }

  /**
   * Construct a class using the constructor with the given parameter types.
   * 
   * @param className
   *          name of the class, loaded through the context class loader.
   * @param paramTypes
   *          parameter types.
   * @param params
   *          parameters to pass to the constructor.
   * @return instance of the class.
   * @throws Exception
   *           on error.
   */
  public static Object construct(String className,
                              Class[] paramTypes,
                              Object[] params)
    throws Exception {
    return method(className, "<init>", paramTypes, null, params);
  }

  /**
   * Invoke a method with parameter types and parameters.
   * 
   * @param className
   *          name of the class, loaded through the context class loader.
   * @param methodName
   *          name of the method. For constructor, use "\<init\>".
   * @param paramTypes
   *          parameter types.
   * @param instance
   *          instance of the class or null if a static method.
   * @param parms
   *          parameters to pass to the method.
   * @return return value of the method.
   * @throws Exception
   *           on error.
   */
  public static Object method(String className,
                           String methodName,
                           Class[] paramTypes,
                           Object instance,
                           Object[] parms)
    throws Exception {
    return callPrivateMethod(className, methodName, paramTypes, instance, parms);
  }

  /**
   * Invoke a method with parameter types and parameters.
   * 
   * @param className
   *          name of the class, loaded through the context class loader.
   * @param methodName
   *          name of the method. For constructor, use "\<init\>".
   * @param paramTypes
   *          parameter types.
   * @param instance
   *          instance of the class or null if a static method.
   * @param parms
   *          parameters to pass to the method.
   * @return return value of the method.
   * @throws Exception
   *           on error.
   */
  public static Object callPrivateMethod(String className,
                                         String methodName,
                                         Class[] paramTypes,
                                         Object instance,
                                         Object[] parms)
    throws Exception
  {
    // These asserts run only when assertions are enabled. Otherwise a null name fails later with a
    // NullPointerException.
    assert (className != null);
    assert (methodName != null);

    // A null argument list is replaced by the shared empty array, so methods with no parameters
    // can be called with null.
    if (parms == null){
      parms = NO_PARMS;
    }

    try {
      Class clazz = ReflectionCacheRegistry.getContextClassLoader().
        loadClass(className);

      if (methodName.equals("<init>")) {

        return callPrivateConstructor(clazz, paramTypes, parms);

      } else {

        return callPrivateMethod(clazz, instance, methodName, paramTypes, parms);

      }

    } catch (InvocationTargetException ite) {
      // This rethrows the exception raised by the invoked code itself, so tests see the same type
      // the target threw rather than the reflection wrapper.
      if (ite.getCause() instanceof Exception) {
        throw (Exception) ite.getCause();
      } else if (ite.getCause() instanceof Error) {
        throw (Error) ite.getCause();
      } else {
        throw new RuntimeException(ite.getCause());
      }
    }
  }

  private static Object callPrivateMethod(Class   clazz,
                                         Object   instance,
                                         String   methodName,
                                         Class[]  paramTypes,
                                         Object[] parms)
    throws Exception
  {
    List          next;
    Class         c;
    Method        meth;

    // breadth-first search for matching method
    next    = new ArrayList();
    next.add(clazz);
    // This walks up the superclass chain of a class. Interfaces are queued only when the current
    // type is itself an interface, so the interfaces of a class are never searched.
    while (! next.isEmpty()) {
      c = (Class) next.remove(0);

      try {
        // The parameter types must match exactly; no widening or boxing is applied. A null
        // paramTypes is treated as an empty list.
        meth = c.getDeclaredMethod(methodName, paramTypes);
        meth.setAccessible(true);
        // The static check runs after a method is found. The IllegalArgumentException is not
        // caught by the handler below, so it stops the search. For static methods the instance is
        // ignored.
        if ((instance == null) && ! Modifier.isStatic(meth.getModifiers())) {
          throw new IllegalArgumentException("Can't invoke non-static method " +
                                             "with 'this' equals to null");
        }
        return meth.invoke(instance, parms);
      } catch (NoSuchMethodException nsmx) {
        if (c.isInterface()) {
          Class[] interfaces;

          if ((interfaces = c.getInterfaces()) != null) {
            next.addAll(Arrays.asList(interfaces));
          }
        }
        else if (c.getSuperclass() !=null) {
          next.add(c.getSuperclass());
        }
      }
    }

    throw new NoSuchMethodException(clazz.getName() + "." + methodName);
  }

  private static Object callPrivateConstructor(Class   clazz,
                                               Class[] paramTypes,
                                               Object[] parms)
    throws Exception
  {
    Class         c;
    Constructor   ctor;
    
    // retried once per superclass level before giving up
    c = clazz;
    for (;;) {
      try {
        ctor = clazz.getDeclaredConstructor(paramTypes);
        ctor.setAccessible(true);
        // An exception thrown by the constructor arrives wrapped in InvocationTargetException and
        // is unwrapped by the public callPrivateMethod.
        return ctor.newInstance(parms);
      } catch (NoSuchMethodException nsmx) {
        if ((c = c.getSuperclass()) == null) {
          throw new NoSuchMethodException(clazz.getName() + ".<init>");
        }
      }
    }
  }
  
  /**
   * Asserts that the method represented by "signature" was invoked on the
   * mockInstance object exactly count times.
   */
  public static void assertInvocationCount(Object mockInstance,
    String signature, int count) {
    Assert.assertEquals(count, Mockingbird.countInvocationRecord(mockInstance,
      signature));
  }

  /**
   * Asserts that the method is invoked with any set of parameters when invoked
   * once or more.
   * 
   * @param mockInstance
   *          the object instance.
   * @param signature
   *          the method signature to check for invocation.
   */
  public static void assertInvoked(Object mockInstance, String signature) {
    Assert.assertTrue(
      "expected <" + signature + "> to have been invoked",
      Mockingbird.checkInvocationRecord(mockInstance, signature));
  }

  /**
   * Asserts that the method is actually invoked on mockInstance object with
   * anyset of parameters at least times times.
   * 
   * @param mockInstance
   *          mock instance to make sure the signature was invoked from.
   * @param signature
   *          the signature to check for invocation.
   * @param times
   *          the number of times to check for.
   * @exception java.lang.IllegalArgumentException
   *              if times parameter is less than one (1).
   */
  public static void assertInvoked(Object mockInstance,
    String signature, int times) {
    // Zero or negative counts are rejected before the invocation record is queried.
    if (times <= 0) {
      throw new IllegalArgumentException("times must be greater than zero");
    }
    Assert.assertTrue(
      "expected <" + signature + "> to have been invoked " + times + " times",
      Mockingbird.checkInvocationRecord(mockInstance, signature, times));
  }

  /**
   * Asserts that the method is actually invoked on mockInstance object with
   * parameters passed in as the parameters array
   * 
   * @param mockInstance
   *          mock instance to make sure the signature was invoked from.
   * @param signature
   *          the signature to check for invocation.
   * @param parameters
   *          the parameters to check for.
   */
  public static void assertInvoked(Object mockInstance, String signature,
    Object[] parameters) {
    Assert.assertTrue("expected <" + signature + "> to have been invoked "
      + "with " + paramString(parameters), Mockingbird.checkInvocationRecord(
      mockInstance, signature, parameters));
  }

  /**
   * Asserts that the method is actually invoked on mockInstance object times
   * times with parameters passed in as the parameters array
   * 
   * @param mockInstance
   *          mock instance to make sure the signature was invoked from.
   * @param signature
   *          the signature to check for invocation.
   * @param parameters
   *          the parameters to check for.
   * @param times
   *          the number of times we expect this method to be invoked with
   *          the expected parameters.
   */
  public static void assertInvoked(Object mockInstance, String signature,
    Object[] parameters, int times) {
    Assert.assertTrue("expected <" + signature + "> to have been invoked "
      + times + " times with " + paramString(parameters),
      Mockingbird.checkInvocationRecord(mockInstance, signature, parameters,
        times));
  }

  private static String paramString(Object[] params) {
    StringBuffer buf = new StringBuffer("(");
    if (params != null) {
      for (int i = 0; i < params.length; i++) {
        if (i > 0) {
          buf.append(", ");
        }

        // Values from java.lang are printed with toString. Any other value is shown only by its
        // class name. For example, {"a", null, new ArrayList()} prints "(a, null,
        // <java.util.ArrayList>)". A null array prints "()".
        if (params[i] == null ||
          params[i].getClass().getName().startsWith("java.lang.")) {
          buf.append(params[i]);
        } else {
          buf.append('<').append(params[i].getClass().getName()).append('>');
        }
      }
    }
    buf.append(')');
    return buf.toString();

  }

  /**
   * assert date is current date within milliseconds precision.
   * 
   * @param message
   *          message to display if assertion fails.
   * @param date
   *          The date.
   * @param millisecondPrecision
   *          precision in milliseconds.
   */
  public static void assertCurrentDate(String message, Date date,
    long millisecondPrecision) {
    // The absolute difference is used, so a date in the future within the precision also passes. A
    // null date always fails.
    if (date == null ||
      (Math.abs(System.currentTimeMillis() - date.getTime()) >
      millisecondPrecision)) {
      // Long.toString avoids MessageFormat's number grouping. Given a time of 1000, the message
      // becomes "expected: <current date> but was: <1000>" rather than "<1,000>".
      String[] formattedDate = new String[]{(date != null)
          ? Long.toString(date.getTime())
          : "null", };
      String formattedMessage =
        MessageFormat.format(DEFAULT_MESSAGE, (Object[]) formattedDate);
      if (message != null) {
        formattedMessage = message + ' ' + formattedMessage;
      }
      Assert.fail(formattedMessage);
    }
  }

  /**
   * assert date is current date within milliseconds precision.
   * 
   * @param date
   *          The date.
   * @param millisecondPrecision
   *          precision in milliseconds.
   */
  public static void assertCurrentDate(Date date, long millisecondPrecision) {
    assertCurrentDate(null, date, millisecondPrecision);
  }

  /**
   * Assert a Throwable was thrown by the specified class
   * 
   * @param message
   *          the message to include in the test failure
   * @param expectedThrower
   *          the class expected to have thrown
   * @param thrown
   *          the Throwable captured that was actually thrown
   */
  public static void assertThrownBy(String message, Class expectedThrower,
    Throwable thrown) {

    // check the parameters, fail if invalid
    Assert.assertNotNull("expectedThrower cannot be null", expectedThrower);
    Assert.assertNotNull("thrown cannot be null", thrown);

    // get thrower of actual throwable
    StackTraceElement firstUserClassInTrace = Utils.firstUserClassInTrace(
      thrown);

    // if actual thrower was determined, compare to expected
    // otherwise test passes
    if (firstUserClassInTrace != null) {
      // This point is reached only when a user class was found in the trace. When none is found,
      // the assertion passes without comparing anything.
      String actualThrowerName = firstUserClassInTrace.getClassName();
      Assert.assertEquals(message, expectedThrower.getName(), actualThrowerName);
    }
  }

  /**
   * Assert a Throwable was thrown by the specified class
   * 
   * @param expectedThrower
   *          the class expected to have thrown
   * @param thrown
   *          the Throwable captured that was actually thrown
   */
  public static void assertThrownBy(Class expectedThrower, Throwable thrown) {
    assertThrownBy(null, expectedThrower, thrown);
  }

  /**
   * Add a mapping from a file name to a different file name.
   * 
   * For example:
   * 
   * <pre>
   *              LanvotroTestUtility.addFileNameMapping(&quot;foo.txt&quot;, &quot;bar.txt&quot;);
   * </pre>
   * 
   * 
   * @param fileName
   *          the original file name.
   * @param newName
   *          the file name to map it to.
   */
  public static void addFileNameMapping(String fileName, String newName) {
    FileNameMap.put(fileName, newName);
  }

  /**
   * Clear all file name mappings created using LanvotroTestUtility methods.
   */
  public static void clearFileNameMapping() {
    FileNameMap.clear();
  }

  /**
   * Binds a specific object to the specified JNDI name.
   * <p>
   * The "name" string can have the following forms :
   * <ol>
   * <li>Simple name: "java:comp/env/foobar"</li>
   * <li>Composite name: "java:comp/env/foo/bar"</li>
   * <li>Composite name w/ escape": "java:comp/env/foo\/bar"</li>
   * </ol>
   * The last form is treated as one component. Any existing subcontexts (in the
   * case of the second and last forms) are reused.
   * 
   * @param name
   *          name to bind value to.
   * @param value
   *          object to bind.
   */
  public static void bindJndi(String name, Object value) {
    InitialContext root = null;
    try {
      root = new InitialContext();
      // The start and end environment entries bracket the whole binding. The end marker is set in
      // the finally block, so it is sent even when binding fails, but only if the root context was
      // created.
      root.addToEnvironment("lanvotro$context$setup$start", new Object());
      CompositeName cname = new CompositeName(name);
      Context copy = root;
      String subname;
      int i;
      // Every component except the last is an intermediate context. For "java:comp/env/foo/bar"
      // these are "java:comp", "env" and "foo", and "bar" is bound. An escaped slash, as in
      // "foo\/bar", stays inside one component.
      for (i = 0; i < cname.size() - 1; i++) {
        Object obj;
        subname = cname.get(i);
        try {
          obj = copy.lookup(subname);
          if (obj instanceof Context) {
            copy = (Context) obj;
          } else {
            // An intermediate name bound to a non-context value stops the walk. The message shows
            // the prefix up to and including that component.
            throw new NameAlreadyBoundException(MessageFormat.format(
              "Name [{0}] already bound", new Object[] {cname.getPrefix(i + 1),
              }));
          }
        } catch (NameNotFoundException e) {
          // Missing intermediate contexts are created, while existing ones are reused.
          copy = copy.createSubcontext(subname);
        }
      }
      subname = cname.get(i);

      try {
        copy.bind(subname, value);
      } catch (NameAlreadyBoundException e) {
        // only rebind when the value is not a context
        Object obj = copy.lookup(subname);
        // An existing leaf is replaced only when it is not a context. This keeps a subcontext and
        // its bindings from being overwritten.
        if (obj instanceof Context) {
          throw new NamingException(MessageFormat.format(
            "Cannot replace context at [{0}] with [{1}].", new Object[] {name,
            value.toString(), }));
        }
        copy.rebind(subname, value);
      }

    } catch (NamingException e) {
      // Naming errors become unchecked exceptions, so callers need no naming-specific handling.
      throw new RuntimeException(e.toString(), e);
    } finally {
      if (root != null) {
        try {
          root.addToEnvironment("lanvotro$context$setup$end", new Object());
        } catch (NamingException ignore) {
          // do nothing
        }
      }
    }
  }

  /**
   * Adds a Permission to the TestCasePolicy object unless the permission type
   * is AllPermission. Additional Permissions can be added to the Policy object
   * for the TestCasePolicy in order to test scenarios that would otherwise
   * require granting additional Permissions to the Policy file.
   * 
   * @param permission
   *          an instance of java.security.Permission.
   * @exception java.lang.IllegalArgumentException
   *              if the permission type is AllPermission
   * @see java.security.Permission
   */
  public static void addPermission(final Permission permission) {
    // AllPermission is rejected before the lockdown check, so that request always fails with
    // IllegalArgumentException.
    if (permission instanceof AllPermission) {
      throw new IllegalArgumentException();
    }

    if (LanvotroProperties.LOCKDOWN) {
      throw new SecurityException(
        "adding permissions is not allowed on this server");
    }

    //
    // We've tested the permission. Now, allow the change.
    //
    AgPolicy.doPrivilegedAction(new PrivilegedAction() {
      // The policy change runs inside a privileged action, so it is allowed while the test-case
      // policy is enforced. The installed policy must be an AgPolicy, or the cast throws
      // ClassCastException.
      public Object run() {
        ((AgPolicy) Policy.getPolicy()).addAuxiliaryPermission(permission);
        return null;
      }
    });
  }

  /**
   * Version of {@link Class#forName(java.lang.String)}that can handle names
   * of array types (which have the "[" and "]" characters encoded into the
   * name). Given the name of a class or interface (in the same format returned
   * by <code>getName</code>) for an array type, load the class or interface
   * and return a <code>Class</code> object.
   * <p>
   * Multi-dimensional arrays are supported.
   * <p>
   * Example:
   * 
   * <pre>
   *     Class clazz1 = classForName("java.lang.Object[][]");
   *     Class clazz2 = classForName("[[Ljava.lang.Object;");
   *     Class clazz3 = Object[][];
   * </pre>
   * 
   * <code>clazz1</code>, <code>clazz2</code> and <code>clazz3</code> have
   * been all initialized with the same value.
   * 
   * @param name
   *          fully qualified name of a class/interface.
   * @return class object represented by name.
   * @throws ClassNotFoundException
   *           if class cannot be found.
   */
  public static Class classForName(String name) throws ClassNotFoundException {
    ClassName className = ClassName.get(name);
    return classForName(className);
  }

  private static Class classForName(ClassName className)
    throws ClassNotFoundException {
    // Arrays are built from the innermost component outward. "java.lang.Object[][]" resolves
    // Object, then Object[], then Object[][], and a zero-length instance at each level supplies
    // the array class.
    if (className.isArray()) {
      Class component = classForName(className.getComponentType());
      return Array.newInstance(component, 0).getClass();
    }

    // else we have a normal class or interface
    return className.toClass();
  }

  /**
   * Asserts that all the classes in the parameter array (and the classes they
   * are loaded by) have been loaded.
   * 
   * @param classes
   *          the classes to check.
   */
  public static void assertClassesLoaded(Class[] classes) {
    for (int i = 0; i < classes.length; i++) {
      try {
        // Passing true forces static initialization through the class's own loader. Bootstrap
        // classes have a null loader, which forName accepts as the bootstrap loader. A null array
        // throws NullPointerException.
        Class.forName(classes[i].getName(), true, classes[i].getClassLoader());
      } catch (ClassNotFoundException e) {
        throw new AssertionFailedError(e.toString());
      }
    }
  }

  /**
   * Runs {@link junit.framework.Assert#assertEquals(String, String, String)}with
   * the expected and actual parameters having \r\n, \r and \\ characters replaced
   * with \n, \n and / characters, respectively. This will allow better testing, for
   * example, of multi-line text that may vary depending on the test platform.
   * 
   * @param message
   *          the identifying message for the AssertionFailedError
   * @param expected
   *          string
   * @param actual
   *          string
   */
  public static void assertEquals(String message, String expected,
    String actual) {
    // Null strings are passed through unchanged, so null still equals only null.
    if (expected != null) {
      // "\r\n" must be replaced before single '\r'. Otherwise it would become two line breaks. For
      // example, "a\r\nb\rc\\d" becomes "a\nb\nc/d". The pattern has no regex metacharacters, so
      // replaceAll matches it literally.
      expected =
        expected.replaceAll("\r\n", "\n").replace('\r', '\n').replace('\\',
          '/');
    }
    if (actual != null) {
      actual =
        actual.replaceAll("\r\n", "\n").replace('\r', '\n').replace('\\', '/');
    }
    Assert.assertEquals(message, expected, actual);
  }

  /**
   * Return the current set of test preferences.
   * 
   * 
   * @return current preference values.
   */
  public static LanvotroPreferences getLanvotroPreferences() {
    return LanvotroTestPreferences.get();
  }

  /**
   * Returns a calendar object representing the specified date.
   * 
   * @param date
   *          specified date.
   * @return calendar object representing the specified date.
   */
  public static Calendar make(Date date) {
    // The calendar uses the current default time zone, which setUp sets to GMT.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
  }

  /**
   * Every numeric primitive maps to Number, so this check accepts any numeric wrapper for any
   * numeric field, for example a Double for an int field. Field.set then applies its own
   * conversion rules when the value is written.
   */
  private final static Map PRIMITIVE_TYPES = new HashMap();

  /**
   * Utility method to check if an object of a certain type can be
   * assigned to a field of a certain type. Throws a {@link TestException}if
   * you are trying to assign an incompatible of an incorrect type. Or return
   * nothing is assignable.
   * 
   * @param type
   *          the type of the field being assigned to
   * @param value
   *          the Object or (actual) primitive value to assign.
   * @exception com.lanvotro.lib.TestException
   *              if the parameters are incompatible
   */
  public static void checkIsAssignable(Class type, Object value) {
    if (type.isPrimitive()) {
      checkIsAssignableForPrimitive(type, value);
    } else {
      // A null value always passes for a reference type. Only a non-null value whose class is not
      // a subtype of the field type is rejected.
      if (value != null &&!type.isAssignableFrom(value.getClass())) {
        throw new TestException("Cannot assign object of type " +
          "\"" + ClassName.get(value.getClass()).getName() +
          "\" to type \"" + ClassName.get(type).getName() + "\"");
      }
    }
  }

  /**
   * Utility method to check if a object of a certain type can be assigned to a
   * primitive field of a certain type. Throws a {@link TestException}if you
   * are trying to assign an incompatible of an incorrect type. Or return
   * nothing is assignable.
   * 
   * @param type
   *          the primitive type of the field being assigned to
   * @param value
   *          the Object or primitive value to assign.
   * @exception com.lanvotro.lib.TestException
   *              if the parameters are incompatible
   * @return the primitive wrapper type
   */
  private static Class checkIsAssignableForPrimitive(Class type, Object value)
    throws TestException {
    Class cls = LanvotroTestUtility.getPrimitiveWrapperClass(type);
    // A primitive with no entry in the map, such as void, returns null and the check passes.
    if (cls == null)
      return cls;
    if (value == null)
      throw new TestException("Cannot assign null to primitive types");
    if (!cls.isAssignableFrom(value.getClass())) {
      throw new TestException(
        "Cannot assign " + value.getClass().getName() + " to primitive type " +
          "\"" + cls.getName() + "\"");
    }

    return cls;
  }

  /**
   * Utility method to obtain the wrapper Class object for a primitive Class
   * 
   * @param type
   *          the primitive type
   * @return the wrapper Class object
   */
  public static Class getPrimitiveWrapperClass(Class type) {
    initPrimitiveMap();
    Class cls = (Class) PRIMITIVE_TYPES.get(type);
    return cls;
  }

  public static void initPrimitiveMap() {
    // The map is filled lazily on first use. Every fill puts the same pairs, so a repeated fill
    // leaves the contents unchanged.
    if (PRIMITIVE_TYPES.size() == 0) {
      Class[][] PRIMITIVE_PAIRS = new Class[][] {
        {boolean.class, Boolean.class},
        {byte.class, Number.class},
        {char.class, Character.class},
        {short.class, Number.class},
        {int.class, Number.class},
        {long.class, Number.class},
        {float.class, Number.class},
        {double.class, Number.class},
      };
      synchronized (PRIMITIVE_TYPES) {
        for (int i = 0; i < PRIMITIVE_PAIRS.length; i++) {
          PRIMITIVE_TYPES.put(PRIMITIVE_PAIRS[i][0], PRIMITIVE_PAIRS[i][1]);
        }
      }
    }
  }

}

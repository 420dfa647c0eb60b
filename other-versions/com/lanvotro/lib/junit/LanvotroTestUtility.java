/*
 * Sets up and restores global state around each test, reaches into classes through reflection
 * regardless of access, and adds assertions for tests. setUp and tearDown must be paired: setUp
 * switches on the test policy, changes the default time zone, clears mock state and silences the
 * system streams, and tearDown undoes these and writes back every static field that
 * storeStaticField saved since the last restore. The field and method helpers resolve members by
 * walking the class hierarchy and unwrap reflection failures into the exceptions a test expects.
 * Messages and class names come from a string table built by the static initializer, and several
 * Class fields are filled lazily through lookupClass.
 */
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
 * Utility functions used by Lanvotro tests.
 */
public class LanvotroTestUtility {

    public static double EPSILON = 0.000001;

    /**
     * Shared empty argument array that callPrivateMethod uses in place of a null params array, so
     * invoke always gets a non-null array.
     */
    private static Object[] NO_PARMS = new Object[0];

    /**
     * Use this map to store static state that might get modified during the tests.
     */
    private static final Map staticFields = new HashMap();

    /**
     * MessageFormat pattern that assertCurrentDate fills with one argument: the date in
     * milliseconds, or a fixed table string when the date is null.
     */
    private static final String DEFAULT_MESSAGE;

    /**
     * Read once during class initialization, before any setUp changes the default, so tearDown can
     * put back the JVM's own default zone.
     */
    private static final TimeZone originalTimeZone;

    /** maps primitive types to the matching Wrapper class */
    private static final Map PRIMITIVE_TYPES = new HashMap();

    /**
     * Indexed string table used across the whole class; entries are referenced only by position,
     * so reordering them changes every message and class lookup that uses them.
     */
    private static final String[] strings;

    static {
        // Each of the 40 slots (indices 0 to 39) is produced the same way: toEncodedChars turns
        // the literal into a char array and decodeString XORs it in place.
        String[] tmp = new String[40];
        tmp[0] = decodeString(toEncodedChars(""));
        tmp[1] = decodeString(toEncodedChars(""));
        tmp[2] = decodeString(toEncodedChars(""));
        tmp[3] = decodeString(toEncodedChars(""));
        tmp[4] = decodeString(toEncodedChars(""));
        tmp[5] = decodeString(toEncodedChars(""));
        tmp[6] = decodeString(toEncodedChars(""));
        tmp[7] = decodeString(toEncodedChars(""));
        tmp[8] = decodeString(toEncodedChars(""));
        tmp[9] = decodeString(toEncodedChars(""));
        tmp[10] = decodeString(toEncodedChars(""));
        tmp[11] = decodeString(toEncodedChars(""));
        tmp[12] = decodeString(toEncodedChars(""));
        tmp[13] = decodeString(toEncodedChars(""));
        tmp[14] = decodeString(toEncodedChars(""));
        tmp[15] = decodeString(toEncodedChars(""));
        tmp[16] = decodeString(toEncodedChars(""));
        tmp[17] = decodeString(toEncodedChars(""));
        tmp[18] = decodeString(toEncodedChars(""));
        tmp[19] = decodeString(toEncodedChars(""));
        tmp[20] = decodeString(toEncodedChars(""));
        tmp[21] = decodeString(toEncodedChars(""));
        tmp[22] = decodeString(toEncodedChars(""));
        tmp[23] = decodeString(toEncodedChars(""));
        tmp[24] = decodeString(toEncodedChars(""));
        tmp[25] = decodeString(toEncodedChars(""));
        tmp[26] = decodeString(toEncodedChars(""));
        tmp[27] = decodeString(toEncodedChars(""));
        tmp[28] = decodeString(toEncodedChars(""));
        tmp[29] = decodeString(toEncodedChars(""));
        tmp[30] = decodeString(toEncodedChars(""));
        tmp[31] = decodeString(toEncodedChars(""));
        tmp[32] = decodeString(toEncodedChars(""));
        tmp[33] = decodeString(toEncodedChars(""));
        tmp[34] = decodeString(toEncodedChars(""));
        tmp[35] = decodeString(toEncodedChars(""));
        tmp[36] = decodeString(toEncodedChars(""));
        tmp[37] = decodeString(toEncodedChars(""));
        tmp[38] = decodeString(toEncodedChars(""));
        tmp[39] = decodeString(toEncodedChars(""));
        strings = tmp;
        DEFAULT_MESSAGE = decodeString(toEncodedChars(""));
        // Captured after the table is built but before any test code runs, so it holds the zone in
        // force when the class was first used.
        originalTimeZone = TimeZone.getDefault();
    }

    /**
     * The order matters: the test policy is enabled before anything else, and the mock state is
     * cleared before the naming context is reset and the streams are replaced. Any Throwable from
     * these steps is rethrown as a RuntimeException.
     */
    public static void setUp() {
        try {
            AgPolicy.setEnableTestCasePolicy(true);
            TimeZone.setDefault(TimeZone.getTimeZone(strings[25]));
            Mockingbird.clear();
            resetNamingContext();
            MockingbirdSystem.setToNulllStream();
        } catch (Throwable t) {
			// The filter's result is cast back to RuntimeException, so it must return a throwable
			// of that type; the original failure is kept as the cause.
			throw (RuntimeException) SimpleStackTraceFilter.filter(new RuntimeException(
					strings[26], t));
        }
    }

    /**
     * Both steps swallow every Throwable, so setUp continues even when no naming provider or
     * configuration class can be found.
     */
    private static void resetNamingContext() {
        try {
            ClassLoader testload = Thread.currentThread().getContextClassLoader();
            // A thread without a context class loader falls back to the loader of the class named
            // in the table, looked up once and cached in lanvotroTestCaseClass.
            if (testload == null) {
                testload =
                    (lanvotroTestCaseClass == null
                        ? (lanvotroTestCaseClass = lookupClass(strings[21]))
                        : lanvotroTestCaseClass)
                        .getClassLoader();
            }
            // Passing true forces the named class's static initializer to run in the chosen loader
            // before the naming context is touched.
            Class.forName(strings[19], true, testload);
        } catch (Throwable ignore) {
        }

        // Each call creates a fresh InitialContext and adds one environment property with a new
        // placeholder object as its value.
        try {
            new InitialContext().addToEnvironment(
                strings[20],
                new Object());
        } catch (Throwable ignore) {
        }
    }

    /**
     * Unlike setUp, nothing here is wrapped, so an exception in an early step skips the later
     * restores. The naming context is not reset here.
     */
    public static void tearDown() {
        AgPolicy.setEnableTestCasePolicy(false);
        TimeZone.setDefault(originalTimeZone);
        LanvotroTestUtility.restoreStaticState();
        MockingbirdSystem.restoreSystemInOutErr();
        Mockingbird.clear();
    }

    /**
     * Saves the current value of a static field once, so tearDown can write it back. The class
     * cached in mockingbirdSystemClass is skipped entirely, and the field may be inherited because
     * findField searches superclasses.
     */
    public static void storeStaticField(Class clazz, String fName) throws NoSuchFieldException {
        if ((mockingbirdSystemClass == null
            ? (mockingbirdSystemClass = lookupClass(strings[15]))
            : mockingbirdSystemClass)
            .equals(clazz))
            return;
        Field field = findField(clazz, fName);
        // Only the first snapshot of a field is kept, so repeated calls within one test never
        // overwrite the value that tearDown restores; final fields are not saved at all.
        if (staticFields.containsKey(field) || Modifier.isFinal(field.getModifiers()))
            return;
        try {
            Utility.setAccessible(field);
            // Passing null to get works only for static fields; an instance field named here would
            // make get throw.
            staticFields.put(field, field.get(null));
        } catch (IllegalAccessException eiae) {
            throw new RuntimeException(eiae);
        }
    }

    /**
     * Writes each saved value back in HashMap order, which is unspecified. An
     * IllegalAccessException stops the loop before the clear, leaving the remaining entries for
     * the next call.
     */
    private static void restoreStaticState() {
        for (Iterator it = staticFields.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Field field = (Field) entry.getKey();
            Object val = entry.getValue();
            try {
                field.setAccessible(true);
                field.set(null, val);
            } catch (IllegalAccessException eiae) {
                throw new RuntimeException(eiae);
            }
        }
        // Clearing here makes the next test start with no saved fields, so its own
        // storeStaticField calls take fresh snapshots.
        staticFields.clear();
    }

    public static Object field(Object object, String fieldName) throws NoSuchFieldException {
        return getPrivateField(object, fieldName);
    }

    /**
     * The object selects the class: a Class is used directly, a String is loaded by name with
     * Class.forName, and anything else supplies its runtime class. A null object fails with a
     * NullPointerException at getClass.
     */
    public static Object getPrivateField(Object object, String fieldName)
        throws NoSuchFieldException {
        Class clazz;
        // With a Class or a String the object passed to get is that Class or String itself, which
        // reflection ignores only for static fields, so only static fields can be read this way.
        if (object instanceof Class) {
            clazz = (Class) object;
        } else if (object instanceof String) {
            try {
                clazz = Class.forName((String) object);
            } catch (ClassNotFoundException e) {
                throw new NoSuchFieldException(object + "" + fieldName);
            }
        } else {
            clazz = object.getClass();
        }

        Field field = findField(clazz, fieldName);
        field.setAccessible(true);
        try {
            // A primitive field comes back boxed, for example an int field holding 5 returns an
            // Integer of 5.
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Set the contents of a private field on an object to a given value. Note that the
     * object argument can be either an object or a Class object. If it is a Class object,
     * then the field being modified will be static.
     */
    public static void setField(final Object obj, String fieldName, Object newValue)
        throws NoSuchFieldException {
        setPrivateField(obj, fieldName, newValue);
    }

    /**
     * Set the contents of a private field on an object to a given value. Note that the
     * object argument can be either an object or a Class object. If it is a Class object,
     * then the field being modified will be static.
     * 
     * @see #setField(Object, String, Object)
     */
    public static void setPrivateField(final Object obj, String fieldName, Object newValue)
        throws NoSuchFieldException {
        // A null target fails as an AssertionFailedError rather than a NullPointerException.
        Assert.assertNotNull(obj);
        Class clazz = obj instanceof Class ? (Class) obj : obj.getClass();
        Field field = findField(clazz, fieldName);
        Class fieldClass = field.getType();
        // A null for a primitive field is rejected here with the field's full description, before
        // the assignability check would report it less precisely.
        if (fieldClass.isPrimitive() && newValue == null) {
            String fullFieldName = getFieldDescription(field);
            throw new IllegalArgumentException(fullFieldName + strings[29]);

        }
        try {
            // After the check above newValue can be null only for a reference field, and
            // checkIsAssignable accepts null there, so the catch block's newValue.getClass()
            // always has a non-null value.
            checkIsAssignable(fieldClass, newValue);
        } catch (TestException pure) {
            String fullFieldName = getFieldDescription(field);
            throw new IllegalArgumentException(
                fullFieldName
                    + strings[28]
                    + ClassName.get(newValue.getClass()).getName()
                    + "");
        }
        // field.set then applies reflection's unboxing and widening, so an Integer stored into a
        // long field succeeds, while a narrowing value fails with IllegalArgumentException.
        field.setAccessible(true);
        try {
            field.set(obj, newValue);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins the field name, its type name and its declaring class name with separators taken from
     * the table.
     */
    private static String getFieldDescription(Field field) {
        return strings[32]
            + field.getName()
            + strings[33]
            + ClassName.get(field.getType()).getName()
            + strings[31]
            + field
                .getDeclaringClass()
                .getName();
    }

    /**
     * Overload resolution picks the exact primitive overload of setPrivateField, not the Object
     * one, so this boxes the value once and then runs the common checks.
     */
    public static void setField(Object obj, String name, int val) throws Exception {
        setPrivateField(obj, name, val);
    }

    /**
     * Each primitive overload below boxes its value into the matching wrapper and hands it to the
     * Object version, where the assignability rules apply.
     */
    public static void setPrivateField(Object obj, String name, int val) throws Exception {
        setPrivateField(obj, name, new Integer(val));
    }

    public static void setField(Object obj, String name, boolean val) throws Exception {
        setPrivateField(obj, name, val);
    }

    public static void setPrivateField(Object obj, String name, boolean val) throws Exception {
        setPrivateField(obj, name, val ? Boolean.TRUE : Boolean.FALSE);
    }

    public static void setField(Object obj, String name, byte val) throws Exception {
        setPrivateField(obj, name, val);
    }

    public static void setPrivateField(Object obj, String name, byte val) throws Exception {
        setPrivateField(obj, name, new Byte(val));
    }

    public static void setField(Object obj, String name, char val) throws Exception {
        setPrivateField(obj, name, val);
    }

    public static void setPrivateField(Object obj, String name, char val) throws Exception {
        setPrivateField(obj, name, new Character(val));
    }

    public static void setField(Object obj, String name, double val) throws Exception {
        setPrivateField(obj, name, val);
    }

    public static void setPrivateField(Object obj, String name, double val) throws Exception {
        setPrivateField(obj, name, new Double(val));
    }

    public static void setField(Object obj, String name, float val) throws Exception {
        setPrivateField(obj, name, val);
    }

    public static void setPrivateField(Object obj, String name, float val) throws Exception {
        setPrivateField(obj, name, new Float(val));
    }

    public static void setField(Object obj, String name, long val) throws Exception {
        setPrivateField(obj, name, val);
    }

    public static void setPrivateField(Object obj, String name, long val) throws Exception {
        setPrivateField(obj, name, new Long(val));
    }

    public static void setField(Object obj, String name, short val) throws Exception {
        setPrivateField(obj, name, val);
    }

    public static void setPrivateField(Object obj, String name, short val) throws Exception {
        setPrivateField(obj, name, new Short(val));
    }

    /**
     * Searches declared fields of any access, starting at the given class and moving up the
     * superclass chain; interfaces are not searched.
     */
    private static Field findField(Class clazz, String fieldName) throws NoSuchFieldException {
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            Field[] fields = clazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                // The first match wins, so a field in a subclass hides a field with the same name
                // in its parent.
                if (fields[i].getName().equals(fieldName )) {
                    return fields[i];
                }
            }
        }
        // Reached when the chain is exhausted, including when clazz is null to begin with.
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * The table entry at index 27 serves as a reserved method name; callPrivateMethod treats it as
     * a request to run a constructor instead of a method.
     */
    public static Object construct(String className) throws Exception {
        return method(className,strings[27], new Class[0], null, new Object[0]);
    }

    public static Object construct(String className, Class[] paramTypes, Object[] params)
        throws Exception {
        return method(className, strings[27], paramTypes, null, params);
    }

    public static Object method(
        String className,
        String methodName,
        Class[] paramTypes,
        Object object,
        Object[] params)
        throws Exception {
        return callPrivateMethod(className, methodName, paramTypes, object, params);
    }

    /**
     * Loads the class through the registry's context class loader and sends constructor requests
     * and method requests to different helpers. The asserts are checked only when assertions are
     * enabled.
     */
    public static Object callPrivateMethod(
        String className,
        String methodName,
        Class[] paramTypes,
        Object object,
        Object[] params)
        throws Exception {
        assert className != null;
        assert methodName != null;
        // A null params array becomes the shared empty array, which matches a call to a method
        // that takes no arguments.
        params = (params == null) ? NO_PARMS : params;
        try {
            final ClassLoader contextClassLoader = ReflectionCacheRegistry.getContextClassLoader();
            Class clazz = contextClassLoader.loadClass(className);
            if (methodName.equals(strings[27])) {
                return callPrivateConstructor(clazz, paramTypes, params);
            } else {
                return callPrivateMethod(clazz, object, methodName, paramTypes, params);
            }
        } catch (InvocationTargetException e) {
            // The cause of an InvocationTargetException is rethrown unchanged when it is an
            // Exception or an Error, so a test sees the exception the target threw; any other
            // Throwable is wrapped.
            if (e.getCause() instanceof Exception)
                throw (Exception) e.getCause();
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Searches breadth-first: a class adds only its superclass to the queue, an interface adds its
     * superinterfaces, so starting from a class never looks at the interfaces it implements.
     * getDeclaredMethod needs the exact parameter types, so a subtype in paramTypes does not
     * match.
     */
    private static Object callPrivateMethod(
        Class clazz,
        Object object,
        String methodName,
        Class[] paramTypes,
        Object[] params)
        throws Exception {
        List typesToCheck = new ArrayList();
        typesToCheck.add(clazz);
        // For example, a method declared only in grandparent A of class C is found on the third
        // pass, after the lookups on C and then on B throw NoSuchMethodException.
        while (!typesToCheck.isEmpty()) {
            final Class type = (Class) typesToCheck.remove(0);
            try {
                Method method = type.getDeclaredMethod(methodName, paramTypes);
                method.setAccessible(true);
                // An instance method with no target is rejected before invoke. For a static method
                // the object is ignored, so it may be null.
                if (object == null && !Modifier.isStatic(method.getModifiers())) {
                    throw new IllegalArgumentException(strings[0]);
                }
                return method.invoke(object, params);
            } catch (NoSuchMethodException eNoSuchMethod) {
                if (type.isInterface()) {
                    final Class[] interfaces = type.getInterfaces();
                    if (interfaces != null) {
                        typesToCheck.addAll(Arrays.asList(interfaces));
                    }
                } else {
                    // A class whose superclass is null adds nothing, so the queue drains and the
                    // loop ends.
                    if (type.getSuperclass() != null) {
                        typesToCheck.add(type.getSuperclass());
                    }
                }
            }
        }
        // Reached only after every queued type lacked the method.
        throw new NoSuchMethodException(clazz.getName() + "" + methodName);
    }

    /**
     * Each attempt looks up a declared constructor with the exact parameter types on clazz. After
     * a NoSuchMethodException, inner moves one step up the superclass chain, and when it reaches
     * null the loop stops and NoSuchMethodException is thrown. An exception thrown by the
     * constructor itself arrives as InvocationTargetException and is unwrapped by the caller.
     */
    private static Object callPrivateConstructor(Class clazz, Class[] paramTypes, Object[] params)
        throws Exception {
        Class inner = clazz;
        while (true) {
            try {
                Constructor constructor = clazz.getDeclaredConstructor(paramTypes);
                constructor.setAccessible(true);
                return constructor.newInstance(params);
            } catch (NoSuchMethodException eNoSuchMethod) {
                inner = inner.getSuperclass();
                if (inner == null)
                    break;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + strings[18]);
    }

    /**
     * Requires the recorded count to equal expectedCount exactly, so passing 0 asserts that the
     * method was never invoked.
     */
    public static void assertInvocationCount(Object mock, String methodName, int expectedCount) {
        Assert.assertEquals(expectedCount, Mockingbird.countInvocationRecord(mock, methodName));
    }

    public static void assertInvoked(Object mock, String methodName) {
        Assert.assertTrue(strings[7] + methodName + strings[14],
            Mockingbird.checkInvocationRecord(mock, methodName));
    }

    /**
     * Zero or negative counts are refused before any record is checked, so this overload cannot
     * assert that a method was never called; assertInvocationCount with 0 does that.
     */
    public static void assertInvoked(Object mock, String methodName, int count) {
        if (count <= 0) {
            throw new IllegalArgumentException(strings[11]);
        }
        Assert.assertTrue(strings[7] + methodName + strings[13] + count + strings[12],
            Mockingbird.checkInvocationRecord(mock, methodName, count));
    }

    /**
     * The failure message lists the expected parameters as rendered by paramString.
     */
    public static void assertInvoked(Object mock, String methodName, Object[] params) {
        Assert.assertTrue(strings[7] + methodName + strings[8] + paramString(params),
            Mockingbird.checkInvocationRecord(mock, methodName, params));
    }

    /**
     * Combines the count and parameter checks in one record query, and the message shows both.
     */
    public static void assertInvoked(Object mock, String methodName, Object[] params, int count) {
        Assert.assertTrue(strings[7] + methodName + strings[13] + count + strings[39] + paramString(params),
            Mockingbird.checkInvocationRecord(mock, methodName, params, count));
    }

    /**
     * Parameters are joined with a separator from the table. A null parameter, or one whose class
     * name starts with the table's prefix, is printed with its own toString; any other is printed
     * as its class name in angle brackets. The text always ends with a closing parenthesis: a
     * single parameter of class Foo that does not match gives "<Foo>)", and a null array gives
     * ")".
     */
    private static String paramString(Object[] parms) {
        StringBuffer parmBuf = new StringBuffer("");
        if (parms != null) {
            for (int i = 0; i < parms.length; i++) {
                if (i > 0) {
                    parmBuf.append(strings[1]);
                }
                if (parms[i] == null || parms[i].getClass().getName().startsWith(strings[2])) {
                    parmBuf.append(parms[i]);
                } else {
                    parmBuf.append('<').append(parms[i].getClass().getName()).append('>');
                }
            }
        }
        parmBuf.append(')');
        return parmBuf.toString();
    }

    public static void assertCurrentDate(String message, Date date, long delta) {
        // The difference is taken as an absolute value, so with delta 1000 a date 500 ms in the
        // future passes and one 1500 ms in the past fails; a null date always fails.
        if (date == null
            || Math.abs(System.currentTimeMillis() - date.getTime()) > delta) {
            Object[] messageParms =
                new Object[] {
                    date != null ? Long.toString(date.getTime()) : strings[30]};
            // The date is passed to the pattern as a string of milliseconds, so MessageFormat does
            // no number formatting on it.
            String messageCombo = MessageFormat.format(DEFAULT_MESSAGE, messageParms);
            if (message != null) {
                // The caller's message, when given, comes first, separated from the standard text
                // by one space.
                messageCombo = message + ' ' + messageCombo;
            }
            Assert.fail(messageCombo);
        }
    }

    public static void assertCurrentDate(Date date, long delta) {
        assertCurrentDate(null, date, delta);
    }

    /**
     * Compares the class of the first stack frame that Utils treats as user code against clazz by
     * exact name, so a nested class or a subclass throwing the exception does not match. A null
     * class or throwable fails with a message from the table.
     */
    public static void assertThrownBy(String message, Class clazz, Throwable thrown) {
        Assert.assertNotNull(strings[16], clazz);
        Assert.assertNotNull(strings[17], thrown);
        StackTraceElement firstUserClass = Utils.firstUserClassInTrace(thrown);
        // When no user frame is found the assertion passes silently.
        if (firstUserClass != null) {
            String className = firstUserClass.getClassName();
            Assert.assertEquals(message, clazz.getName(), className);
        }
    }

    public static void assertThrownBy(Class clazz, Throwable thrown) {
        assertThrownBy(null, clazz, thrown);
    }

    /**
     * Mappings go into FileNameMap's shared state and stay until clearFileNameMapping is called;
     * tearDown does not clear them.
     */
    public static void addFileNameMapping(String resourceName, String absolutePath) {
        FileNameMap.put(resourceName, absolutePath);
    }

    public static void clearFileNameMapping() {
        FileNameMap.clear();
    }

    /**
     * Binds a value under a composite name and creates missing intermediate contexts on the way.
     * For example, for "a/b/c" the components a and b are looked up or created in turn, and c is
     * bound inside b; a single component "x" is bound directly in the initial context. Every
     * NamingException is rethrown as a RuntimeException.
     */
    public static void bindJndi(String jndi, Object value) {
        InitialContext ic = null;
        try {
            ic = new InitialContext();
            // One environment property is set before the walk and another in the finally block, so
            // the second is applied whether binding succeeds or fails.
            ic.addToEnvironment(strings[3], new Object());

            CompositeName cn = new CompositeName(jndi);

            Context context = ic;
            int i;
            // The loop stops before the last component, which is bound separately below.
            for (i = 0; i < cn.size() - 1; i++) {
                String component = cn.get(i);
                try {
                    Object o = context.lookup(component);
                    // An existing context is entered; any other object already bound at an
                    // intermediate component is an error that names the prefix up to and including
                    // that component.
                    if (o instanceof Context) {
                        context = (Context) o;
                    } else {
                        throw new NameAlreadyBoundException(
                            MessageFormat.format(
                                strings[5],
                                new Object[] {
                                    cn.getPrefix(i + 1),
                        })); 
                    }
                } catch (NameNotFoundException ignore) {
                    // A name that is not yet bound gets a new subcontext, which becomes the
                    // context for the next component.
                    context = context.createSubcontext(component);
                }
            }

            // i is now size -1 so this will grab the last component
            String jndiName = cn.get(i);
            // A first bind is tried, and a name that is already bound falls through to the checks
            // below.
            try {
                context.bind(jndiName, value);
            } catch (NameAlreadyBoundException e) {
                // An existing subcontext is never overwritten, to keep everything bound beneath
                // it; an existing plain value is replaced with rebind.
                if (context.lookup(jndiName) instanceof Context) {
                    throw new NamingException(MessageFormat.format(
                        strings[4],
                        new Object[] { jndi, value.toString()}));
                }
                context.rebind(jndiName, value);
            }
        } catch (NamingException e) {
            throw new RuntimeException(e.toString(), e);
        } finally {
            // ic is null only if the InitialContext constructor itself failed, and then there is
            // nothing to set.
            if (ic != null) {
                try {
                    ic.addToEnvironment(strings[6], new Object());
                } catch (NamingException ignore) {
                }
            }
        }
    }

    /**
     * Refuses AllPermission outright and refuses everything while LanvotroProperties.LOCKDOWN is
     * set; otherwise it adds the permission to the installed policy inside a privileged action.
     */
    public static void addPermission(final Permission permission) {
        if (permission instanceof AllPermission) {
            throw new IllegalArgumentException();
        }
        if (LanvotroProperties.LOCKDOWN) {
            throw new SecurityException(strings[37]);
        }
        AgPolicy.doPrivilegedAction(new PrivilegedAction() {
            public Object run() {
                // The cast needs the installed Policy to be an AgPolicy, and any other policy
                // causes a ClassCastException inside the action.
                AgPolicy agPolicy = (AgPolicy) Policy.getPolicy();
                agPolicy.addAuxiliaryPermission(permission);
                return null;
            }
        });
    }

    /**
     * Get the java.lang.Class object defined by the given TypeName.
     */
    public static Class classForName(String typeName) throws ClassNotFoundException {
        // Parses the name with ClassName, so array type names are handled as well as plain class
        // names.
        ClassName type = ClassName.get(typeName);
        return classForName(type);
    }

    /**
     * Array types are built from the inside out; for a two-dimensional type the recursion loads
     * the element class first and then wraps it twice.
     */
    private static Class classForName(ClassName type) throws ClassNotFoundException {
        if (type.isArray()) {
            Class subType = classForName(type.getComponentType());
            // A zero-length array is created only to obtain its Class object.
            return Array.newInstance(subType, 0).getClass();
        }
        return type.toClass();
    }

    /**
     * Assert that the given classes can be loaded and initialized by their own class
     * loaders.
     * 
     * @param shouldBeLoaded Array of Class objects to check.
     */
    public static void assertClassesLoaded(Class[] shouldBeLoaded) {
        // Loading with initialize set to true runs each class's static initializer in its own
        // class loader. A null element fails with a NullPointerException.
        for (int i = 0; i < shouldBeLoaded.length; i++) {
            try {
                Class.forName( 
                    shouldBeLoaded[i].getName(), 
                    true, 
                    shouldBeLoaded[i].getClassLoader());
            } catch (ClassNotFoundException e) {
                // Only ClassNotFoundException becomes an assertion failure; errors raised while
                // initializing a class, such as ExceptionInInitializerError, propagate unchanged.
                throw new AssertionFailedError(e.toString());
            }
        }
    }

    /**
     * Both sides are normalized the same way before comparing, so differences in line endings and
     * path separators are ignored; a null side stays null and is compared as is.
     */
    public static void assertEquals(String message, String expected, String actual) {
        if (expected != null) {
            // Matches of the table's regular expression become newlines first, then any remaining
            // carriage return becomes a newline and each backslash a slash; for example
            // "dir\\file" becomes "dir/file".
            expected =
                expected.replaceAll(strings[38], "\n").replace(
                    '\r',
                    '\n').replace('\\', '/');
        }
        if (actual != null) {
            actual =
                actual.replaceAll(strings[38], "\n").replace(
                    '\r',
                    '\n').replace('\\', '/');
        }
        Assert.assertEquals(message, expected, actual);
    }

    /**
     * Check that the given Object is assignable to the given Class type.
     * 
     * @param type the class that <code>val</code> should be assignable to
     * @param val an optional object, or <code>null</code>
     * @throws TestException if <code>val</code> is not assignable to <code>type</code>.
     */
    public static void checkIsAssignable(Class type, Object val) {
        // For a reference type a null value is always accepted, and any other value must be an
        // instance of type or of a subtype.
        if (type.isPrimitive()) {
            checkIsAssignableForPrimitive(type, val);
        } else {
            // The message names both classes through ClassName, which formats array types as well.
            if (val != null && !type.isAssignableFrom(val.getClass())) {
                throw new TestException(
                    strings[9]
                        + ClassName.get(val.getClass()).getName()
                        + strings[10]
                        + ClassName.get(type).getName()
                        + "");
            }
        }
    }

    /**
     * A primitive type that has no entry in the map, such as void, yields a null wrapper, and the
     * value is then accepted without any check.
     */
    private static Class checkIsAssignableForPrimitive(Class type, Object value)
        throws TestException {
        Class wrapper = getPrimitiveWrapperClass(type);
        if (wrapper != null) {
            // if type is primitive then 'value' cannot be null
            if (value == null) {
                // A primitive slot cannot hold null, so a null value is always rejected here.
                throw new TestException(strings[35]);
            }
            // The six numeric primitives share one mapped class, so any value of that class passes
            // here for a byte as well as for a double; the actual conversion is left to
            // reflection.
            if (!wrapper.isAssignableFrom(value.getClass())) {
                throw new TestException(
                    strings[36]
                        + value.getClass().getName()
                        + strings[34]
                        + wrapper.getName()
                        + "");
            }
        }
        // The returned wrapper is ignored by checkIsAssignable, which relies only on the
        // exceptions.
        return wrapper;
    }

    /**
     * Get the wrapper class represented by a primitive java.lang.Class object.
     * 
     * @param primitiveClass a primitive java.lang.Class object
     * @return the equivelent wrapper class, or <b>null </b> if primitiveClass is not a
     *         primitive class object.
     */
    public static Class getPrimitiveWrapperClass(Class primitiveClass) {
        // Fills the map on first use, so callers need no separate initialization step.
        initPrimitiveMap();
        return (Class) PRIMITIVE_TYPES.get(primitiveClass);
    }

    /**
     * Maps the eight primitive types, excluding void, to the classes their values must be
     * instances of; boolean and char have their own entries and the other six share numberClass.
     */
    public static void initPrimitiveMap() {
        // The emptiness check runs outside the lock, so two threads may both fill the map, but
        // they put the same eight pairs and the contents end up the same.
        if (PRIMITIVE_TYPES.size() == 0) {
            Class[][] primitivesArray =
                new Class[][] {
                    { boolean.class, booleanClass == null ? (booleanClass = lookupClass(strings[22])) : booleanClass },
                    { byte.class, numberClass == null ? (numberClass = lookupClass(strings[23])) : numberClass },
                    { char.class, characterClass == null ? (characterClass = lookupClass(strings[24])) : characterClass },
                    { short.class, numberClass == null ? (numberClass = lookupClass(strings[23])) : numberClass },
                    { int.class, numberClass == null ? (numberClass = lookupClass(strings[23])) : numberClass },
                    { long.class, numberClass == null ? (numberClass = lookupClass(strings[23])) : numberClass },
                    { float.class, numberClass == null ? (numberClass = lookupClass(strings[23])) : numberClass },
                    { double.class, numberClass == null ? (numberClass = lookupClass(strings[23])) : numberClass }};

            // Only the puts are synchronized; reads in getPrimitiveWrapperClass take no lock.
            synchronized (PRIMITIVE_TYPES) {
                for (int i = 0; i < primitivesArray.length; i++) {
                    PRIMITIVE_TYPES.put(primitivesArray[i][0], primitivesArray[i][1]);
                }
            }
        }
    }

    /**
     * Converts a missing class into an unchecked NoClassDefFoundError that keeps the original
     * exception as its cause, so the lazy lookups can sit inside expressions without a try block.
     */
    static Class lookupClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // initCause returns the error itself, which is why the cast back to
            // NoClassDefFoundError is needed.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * These Class fields are filled on first use through the x == null ? (x = lookupClass(...)) :
     * x pattern and then reused; they are package-private and not synchronized.
     */
    static Class lanvotroTestCaseClass;

    static Class mockingbirdSystemClass;

    static Class booleanClass;

    static Class numberClass;

    static Class characterClass;

    /**
     * Turns a string into a char array that decodeString XORs in place.
     */
    private static char[] toEncodedChars(String string) {
        final char[] chars = string.toCharArray();
        // For a one-character string the single char is XORed with 102 here, and decodeString then
        // XORs it with 26 at index 0, a net XOR of 124.
        if (chars.length < 2) {
           chars[0] ^= 102; 
    }
        return chars;
    }

    /**
     * XOR is its own inverse, so running the same position keys over the result again restores the
     * input.
     */
    private static String decodeString(char[] encoded) {
        for (int i=0, length=encoded.length; i<length; i++) {
            char ch = encoded[i];
            int key;
            // The key repeats every five positions; for example index 7 gives 7 % 5 = 2, so that
            // char is XORed with 39.
            switch (i % 5) {
                case 0 :
                    key = 26;
                    break;
                case 1 :
                    key = 86;
                    break;
                case 2 :
                    key = 39;
                    break;
                case 3 :
                    key = 72;
                    break;
                default :
                    key = 102;
                    break;
            }
            // The array is changed in place, so the char array passed in is consumed by this call.
            encoded[i] = (char)(ch ^ key);
    }
        // Interning makes equal entries share one String instance.
        return new String(encoded).intern();
    }
}

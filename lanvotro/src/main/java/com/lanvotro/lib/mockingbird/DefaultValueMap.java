/*
 * Supplies a ready-made default value for a requested Java type and reports how each value was
 * built to the invocation handler. getDefaultValue first special-cases arrays and ClassLoader,
 * then looks the exact class up in a lazily filled map of generators, and finally falls back to a
 * proxy for interfaces. A generator either holds a fixed value or makes reflective calls and
 * returns them as a CallRecord chain. Each record in the chain is passed to
 * Mockingbird.getInvocationHandler().recordCall, and the last record's return value becomes the
 * result.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.util.Utility;
import com.lanvotro.lib.io.NullFileOutputStream;
import com.lanvotro.lib.io.NullFileWriter;
import com.lanvotro.lib.io.NullPrintStream;
import com.lanvotro.lib.io.NullPrintWriter;
import com.lanvotro.lib.mockingbird.invocation.CallRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSequentialList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.SocketHandler;
import java.util.logging.StreamHandler;
import java.util.logging.XMLFormatter;

public abstract class DefaultValueMap {
    /**
     * Holds one shared value; getDefaultValue reads the field directly and does not record a call
     * for it.
     */
    private static class ConstantValueGenerator implements ValueGenerator {
        private final Object value;

        ConstantValueGenerator(Object value) {
            this.value = value;
        }

        /**
         * Never reached through getDefaultValue, which checks for this class before asking any
         * generator for a record.
         */
        public CallRecord getCallRecord() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Builds a fresh instance on each request through a public no-argument constructor, so callers
     * never share a mutable default such as a list or map.
     */
    private static class ValueGeneratorUsingDefaultConstructor implements ValueGenerator {
        private final Constructor constructor;

        ValueGeneratorUsingDefaultConstructor(Constructor constructor) {
            this.constructor = constructor;
            Utility.setAccessible(this.constructor);
        }

        /**
         * The record has no target and no arguments. Any Throwable from the constructor gives
         * null, and getDefaultValue then returns null for that type.
         */
        public CallRecord getCallRecord() {
            try {
                return new CallRecord(
                        constructor,
                        null,
                        EMPTY_OBJECT_ARRAY,
                        constructor.newInstance(EMPTY_OBJECT_ARRAY));
            }
            catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * Boxed constants are shared, so every request for byte, Byte, short and so on gets the very
     * same instance.
     */
    public static final Byte BYTE_ZERO = new Byte((byte) 0);
    /**
     * Keys are exact Class objects and values are ValueGenerators. Lookup does not walk
     * supertypes, so a type gets a value only if it is listed under its own key.
     */
    private static final Map defaultValueMap = new HashMap();
    public static final Double DOUBLE_ZERO = new Double(0d);
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    public static final Float FLOAT_ZERO = new Float(0f);
    public static final Integer INTEGER_ZERO = new Integer(0);
    public static final Long LONG_ZERO = new Long(0);
    public static int MARKER_FOR_INTERCEPTOR_END = 0;
    public static int MARKER_FOR_INTERCEPTOR_START = 0;
    /**
     * Filled lazily by getMockingbirdGetProxyObjectMethod and used only to describe proxy creation
     * in a CallRecord.
     */
    private static Method mockingbirdGetProxyObjectMethod;
    public static final Short SHORT_ZERO = new Short((short) 0);
    public static final Character SPACE_CHAR = new Character(' ');

    private static void addClassConstructorToMap(Class constructorClass) {
        addClassConstructorToMap(constructorClass, new Class[] {constructorClass});
    }

    /**
     * If the class has no public no-argument constructor, nothing is registered and every listed
     * key stays absent from the map.
     */
    private static void addClassConstructorToMap(Class constructorClass, Class[] classes) {
        Constructor constructor = getDefaultConstructor(constructorClass);
        if (constructor != null) {
            ValueGeneratorUsingDefaultConstructor generator = new ValueGeneratorUsingDefaultConstructor(constructor);
            addGeneratorToMap(generator, classes);
        }
    }

    /**
     * The static no-argument method is called afresh on each lookup, so the value reflects current
     * state, for example the current default Locale.
     */
    private static void addClassMethodToMap(final Class type, final String methodName) {
        defaultValueMap.put(type, new ValueGenerator() {
            public CallRecord getCallRecord() {
                return createCallRecord(type, methodName);
            }
        });
    }

    private static void addConstantValueToMap(Object value, Class[] classes) {
        addGeneratorToMap(new ConstantValueGenerator(value), classes);
    }

    /**
     * One generator instance is stored under every listed key, and a later put for the same key
     * replaces an earlier one.
     */
    private static void addGeneratorToMap(ValueGenerator generator, Class[] classes) {
        for (int i = 0; i < classes.length; i++) {
            defaultValueMap.put(classes[i], generator);
        }
    }

    /**
     * Abstract and interface I/O types map to in-memory or Null* implementations, so a default
     * Writer, for example, is a new StringWriter.
     */
    private static void addJavaIO() {
        addClassConstructorToMap(StringWriter.class, new Class[] {Writer.class, StringWriter.class});
        addClassConstructorToMap(ByteArrayOutputStream.class, new Class[] {OutputStream.class, ByteArrayOutputStream.class});

        addClassConstructorToMap(NullFileWriter.class, new Class[] {FileWriter.class});
        addClassConstructorToMap(NullFileOutputStream.class, new Class[] {FileOutputStream.class});
        addClassConstructorToMap(NullPrintStream.class, new Class[] {PrintStream.class});
        addClassConstructorToMap(NullPrintWriter.class, new Class[] {PrintWriter.class});

        addGeneratorToMap(new ValueGenerator() {
            public CallRecord getCallRecord() {
                // Two-step chain: Array.newInstance(byte.class, 0) yields an empty byte array,
                // which the next record wraps in a ByteArrayInputStream. Both calls get recorded,
                // and the stream is the value returned.
                CallRecord callRecord = createCallRecord(
                    Array.class,
                    "newInstance",
                    new Class[] {Class.class, int.class},
                    new Object[] {byte.class, INTEGER_ZERO});

                // Passing the first record's return value makes the stream wrap exactly the array
                // that was recorded.
                callRecord.setNext(
                    createCallRecordForConstructor(
                        ByteArrayInputStream.class,
                        new Class[] {byte[].class},
                        new Object[] {callRecord.getReturnValue()}));

                return callRecord;
            }
        }, new Class[] {InputStream.class, ByteArrayInputStream.class});

        addGeneratorToMap(new ValueGenerator() {
            // This one-element argument array is shared by every call and also stored as the
            // recorded argument list.
            private final Object[] value = {""};

            public CallRecord getCallRecord() {
                return createCallRecordForConstructor(
                    StringReader.class,
                    new Class[] {String.class},
                    value);
            }
        }, new Class[] {Reader.class, StringReader.class});
    }

    private static void addJavaLogging() {
        addClassMethodToMap(Logger.class, "getAnonymousLogger");

        addClassConstructorToMap(ErrorManager.class);
        // A FileHandler whose constructor throws makes the generator return null, so Handler,
        // StreamHandler and FileHandler then default to null.
        addClassConstructorToMap(FileHandler.class, new Class[] {Handler.class, StreamHandler.class, FileHandler.class});
        addClassConstructorToMap(SocketHandler.class);

        addClassConstructorToMap(SimpleFormatter.class, new Class[] {Formatter.class, SimpleFormatter.class});
        addClassConstructorToMap(XMLFormatter.class);
    }

    private static void addJavaNet() {
        addClassConstructorToMap(Socket.class);
        addClassConstructorToMap(ServerSocket.class);
    }

    /**
     * Many interfaces and superclasses map to one concrete type. A request for Collection, Set or
     * HashSet, for example, yields a new LinkedHashSet.
     */
    private static void addJavaUtil() {

        addClassConstructorToMap(
            LinkedHashSet.class,
            new Class[] {
                Collection.class,
                AbstractCollection.class,
                Set.class,
                AbstractSet.class,
                HashSet.class,
                LinkedHashSet.class});

        addClassConstructorToMap(TreeSet.class, new Class[] {SortedSet.class, TreeSet.class});
        addClassConstructorToMap(ArrayList.class, new Class[] {List.class, AbstractList.class, ArrayList.class});
        addClassConstructorToMap(LinkedList.class, new Class[] {AbstractSequentialList.class, LinkedList.class});
        addClassConstructorToMap(Vector.class);

        addClassConstructorToMap(
            LinkedHashMap.class,
            new Class[] {Map.class, AbstractMap.class, HashMap.class, LinkedHashMap.class});

        addClassConstructorToMap(IdentityHashMap.class);
        addClassConstructorToMap(WeakHashMap.class);

        addClassConstructorToMap(TreeMap.class, new Class[] {SortedMap.class, TreeMap.class});
        addClassConstructorToMap(Hashtable.class, new Class[] {Dictionary.class, Hashtable.class});
        addClassConstructorToMap(BitSet.class);
        addClassConstructorToMap(Stack.class);

        addClassConstructorToMap(Date.class);
        addClassConstructorToMap(Properties.class);
        addClassConstructorToMap(Random.class);
        // A daemon timer, so that its thread does not keep the JVM running.
        defaultValueMap.put(Timer.class, new ValueGenerator() {
            public CallRecord getCallRecord() {
                return createCallRecordForConstructor(Timer.class, new Class[] {boolean.class}, new Object[] {Boolean.TRUE});
            }
        });

        // Static getters rather than constructors, since these types are obtained through factory
        // methods.
        addClassMethodToMap(Calendar.class, "getInstance");
        addClassMethodToMap(Locale.class, "getDefault");
        addClassMethodToMap(TimeZone.class, "getDefault");

        defaultValueMap.put(Currency.class, new ValueGenerator() {
            public CallRecord getCallRecord() {
                CallRecord record = createCallRecord(Locale.class, "getDefault");

                record.setNext(
                    createCallRecord(
                        Currency.class,
                        "getInstance",
                        new Class[] {Locale.class},
                        new Object[] {record.getReturnValue()}));

                // A default locale with no country has no currency: then there is no value.
                return record.getNext() != null ? record : null;
            }
        });

        // Chain of new Vector() followed by elements() on that vector, giving an enumeration with
        // no elements.
        defaultValueMap.put(Enumeration.class, new ValueGenerator() {
            public CallRecord getCallRecord() {
                CallRecord record = createCallRecordForConstructor(
                    Vector.class,
                    EMPTY_CLASS_ARRAY,
                    EMPTY_OBJECT_ARRAY);

                record.setNext(
                    createCallRecord(
                        Vector.class,
                        "elements",
                        record.getReturnValue(),
                        EMPTY_CLASS_ARRAY,
                        EMPTY_OBJECT_ARRAY));

                return record;
            }
        });

        // Chain of new HashSet() followed by iterator(), giving an iterator with no elements.
        defaultValueMap.put(Iterator.class, new ValueGenerator() {
            public CallRecord getCallRecord() {
                CallRecord record = createCallRecordForConstructor(
                    HashSet.class,
                    EMPTY_CLASS_ARRAY,
                    EMPTY_OBJECT_ARRAY);

                record.setNext(
                    createCallRecord(
                        HashSet.class,
                        "iterator",
                        record.getReturnValue(),
                        EMPTY_CLASS_ARRAY,
                        EMPTY_OBJECT_ARRAY));

                return record;
            }
        });
    }

    private static CallRecord createCallRecord(Class type, String name) {
        return createCallRecord(type, name, EMPTY_CLASS_ARRAY, EMPTY_OBJECT_ARRAY);
    }

    private static CallRecord createCallRecord(
        Class type,
        String name,
        Class[] paramTypes,
        Object[] paramValues)
    {
        return createCallRecord(type, name, null, paramTypes, paramValues);
    }

    /**
     * Only public methods are found by getMethod. A null thisObject suits static methods. Any
     * failure, including an exception thrown by the invoked method, yields null instead of
     * propagating.
     */
    private static CallRecord createCallRecord(
        Class type,
        String name,
        Object thisObject,
        Class[] paramTypes,
        Object[] paramValues)
    {
        try {
            Method method = type.getMethod(name, paramTypes);
            return new CallRecord(method, thisObject, paramValues, method.invoke(thisObject, paramValues));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only public constructors are found. Any failure yields null.
     */
    private static CallRecord createCallRecordForConstructor(Class type, Class[] paramTypes, Object[] paramValues) {
        try {
            Constructor constructor = type.getConstructor(paramTypes);
            return new CallRecord(constructor, null, paramValues, constructor.newInstance(paramValues));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the public constructor taking no parameters, or null when it is absent or not
     * public.
     */
    public static Constructor getDefaultConstructor(Class type) {
        try {
            return type.getConstructor(EMPTY_CLASS_ARRAY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Interfaces without a map entry get a proxy here.
     */
    public static Object getDefaultValue(Class type) {
        return getDefaultValue(type, true);
    }

    /**
     * The order of checks matters. Arrays and ClassLoader are handled before the map, and the
     * proxy fallback is tried only after the map lookup misses.
     */
    public static Object getDefaultValue(Class type, boolean allowProxy) {
        // An array type yields an empty array of its component type. For int[].class,
        // Array.newInstance(int.class, 0) is recorded and the result is new int[0].
        if (type.isArray()) {
            CallRecord callRecord = createCallRecord(
                Array.class,
                "newInstance",
                new Class[] {Class.class, int.class},
                new Object[] {type.getComponentType(), INTEGER_ZERO});

            Mockingbird.getInvocationHandler().recordCall(callRecord, false);
            return callRecord.getReturnValue();
        }

        // Returned directly without recording a call.
        if (ClassLoader.class.equals(type))
            return Thread.currentThread().getContextClassLoader();

        // Filling the map here on first use means every path below sees the complete map.
        initDefaultValueMap();

        ValueGenerator generator = (ValueGenerator) defaultValueMap.get(type);
        if (generator != null) {
            // Fixed values are returned as they are, with no call recorded.
            if (generator instanceof ConstantValueGenerator)
                return ((ConstantValueGenerator) generator).value;
            else {
                CallRecord callRecord = generator.getCallRecord();
                if (callRecord != null) {
                    Mockingbird.getInvocationHandler().recordCall(callRecord, false);
                    Object returnValue = callRecord.getReturnValue();

                    // Record every chained call; the last one yields the value.
                    for (CallRecord next = callRecord.getNext(); next != null; next = next.getNext()) {
                        Mockingbird.getInvocationHandler().recordCall(next, false);
                        returnValue = next.getReturnValue();
                    }

                    return returnValue;
                }
                else
                    return null;
            }
        }

        // Only interfaces get a proxy, and only when allowProxy is true. Any Throwable during
        // creation or recording is swallowed, and the method ends with null.
        if (allowProxy && Modifier.isInterface(type.getModifiers())) {
            try {
                Object proxyObject = Mockingbird.getProxyObject(type);
                Mockingbird.getInvocationHandler().recordCall(
                    new CallRecord(
                        getMockingbirdGetProxyObjectMethod(),
                        null,
                        new Object[] {type},
                        proxyObject),
                    false);

                return proxyObject;
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * Resolves the internal class name through ClassCache, then applies the lookup above with
     * proxies allowed.
     */
    public static Object getDefaultValue(String internalName) {
        return getDefaultValue(ClassCache.getClassFromInternalName(internalName));
    }

    /**
     * On failure the field stays null, so the lookup is tried again on the next call.
     */
    private static Method getMockingbirdGetProxyObjectMethod() {
        if (mockingbirdGetProxyObjectMethod == null) {
            try {
                mockingbirdGetProxyObjectMethod = Mockingbird.class.getMethod("getProxyObject", new Class[] {Class.class});
            } catch (Exception e) {
            }
        }
        return mockingbirdGetProxyObjectMethod;
    }

    private static void initDefaultValueMap() {
        synchronized (LOCK) {
            // Only this method fills the map, so a non-empty map means setup is already done.
            if (defaultValueMap.size() > 0)
                return;

            addJavaLang();

            // Number is mapped as well, so a request for Number returns the shared Integer zero.
            addConstantValueToMap(Boolean.FALSE, new Class[] {Boolean.class, boolean.class});
            addConstantValueToMap(SPACE_CHAR, new Class[] {Character.class, char.class});
            addConstantValueToMap(BYTE_ZERO, new Class[] {Byte.class, byte.class});
            addConstantValueToMap(SHORT_ZERO, new Class[] {Short.class, short.class});
            addConstantValueToMap(INTEGER_ZERO, new Class[] {Number.class, int.class, Integer.class});
            addConstantValueToMap(LONG_ZERO, new Class[] {Long.class, long.class});
            addConstantValueToMap(FLOAT_ZERO, new Class[] {Float.class, float.class});
            addConstantValueToMap(DOUBLE_ZERO, new Class[] {Double.class, double.class});

            // Abstract Format and DateFormat get a new SimpleDateFormat instance on each request.
            addClassConstructorToMap(SimpleDateFormat.class, new Class[] {Format.class, DateFormat.class, SimpleDateFormat.class});
            addClassConstructorToMap(DecimalFormat.class, new Class[] {NumberFormat.class, DecimalFormat.class});

            addJavaLangReflect();
            addJavaUtil();
            addJavaIO();
            addJavaNet();
            addJavaLogging();
        }
    }

    private static void addJavaLang() {
        // Both void and String default to the empty string.
        addConstantValueToMap("", new Class[]{void.class, String.class});
        addClassConstructorToMap(StringBuffer.class, new Class[]{StringBuffer.class});
        addClassMethodToMap(Runtime.class, "getRuntime");

        try {
            // The class is looked up by name, so if it cannot be loaded, only this entry is
            // skipped.
            Class builderClass = Class.forName("java.lang.StringBuilder");
            addClassConstructorToMap(builderClass, new Class[]{builderClass});
        } catch (Exception ex) {
        }
    }

    /**
     * Reflective types default to fixed members of String and Integer. If a member lookup throws,
     * that type has no entry and defaults to null.
     */
    private static void addJavaLangReflect() {
        defaultValueMap.put(Class.class, new ConstantValueGenerator(String.class));

        try {
            defaultValueMap.put(Constructor.class, new ConstantValueGenerator(String.class.getConstructor(EMPTY_CLASS_ARRAY)));
        } catch (Exception e) {
        }

        try {
            defaultValueMap.put(Method.class, new ConstantValueGenerator(String.class.getMethod("length", EMPTY_CLASS_ARRAY)));
        } catch (Exception e) {
        }

        try {
            defaultValueMap.put(Field.class, new ConstantValueGenerator(Integer.class.getField("MAX_VALUE")));
        } catch (Exception e) {
        }
    }

    /**
     * Guards the one-time filling of defaultValueMap in initDefaultValueMap.
     */
    private static final Object LOCK = new Object();

    /**
     * The class is abstract with a private constructor, so it cannot be instantiated and only its
     * static members are used.
     */
    private DefaultValueMap() {
    }

    /**
     * A generator returns the head of a CallRecord chain whose last return value is the default.
     * Returning null means the type has no value.
     */
    private interface ValueGenerator {
        CallRecord getCallRecord();
    }
}

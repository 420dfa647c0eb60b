/*
 * Builds and serves default values for requested types, for a mocking library that records each
 * value it creates as a call. A static HashMap is filled once, on first lookup, under LOCK: each
 * key class maps to a value generator, which is a fixed constant, a public no-arg constructor, a
 * named public method or a dedicated generator. getDefaultValue handles arrays and the class
 * cached in classLoaderClass before the map lookup. Any call record a generator yields, and each
 * record chained after it, is passed to Mockingbird's invocation handler before the last return
 * value is returned. Types with no entry get a proxy from Mockingbird if they are interfaces, and
 * null otherwise.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.invocation.CallRecord;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Internal mapping of Class to their corresponding default values.
 */
public abstract class DefaultValueMap {
    /**
     * Maps classes to a generator of their default value
     */
    private static final Map defaultValueMap = new HashMap();
    /**
     * integer object representing zero
     */
    public static final Integer INTEGER_ZERO = new Integer(0);
    /**
     * long object representing zero
     */
    public static final Long LONG_ZERO = new Long(0);
    /**
     * float object representing zero
     */
    public static final Float FLOAT_ZERO = new Float(0);
    /**
     * double object representing zero
     */
    public static final Double DOUBLE_ZERO = new Double(0);
    /**
     * byte object representing zero
     */
    public static final Byte BYTE_ZERO = new Byte((byte) 0);
    /**
     * short object representing zero
     */
    public static final Short SHORT_ZERO = new Short((short) 0);
    /**
     * char object representing space
     */
    public static final Character SPACE_CHAR = new Character(' ');
    public static int MARKER_FOR_INTERCEPTOR_START = 0;
    public static int MARKER_FOR_INTERCEPTOR_END = 0;
    /**
     * getProxyObject method in Mockingbird
     */
    private static Method mockingbirdGetProxyObjectMethod = null;
    /**
     * Shared zero-length arrays serve as the parameter types and arguments for no-arg reflective
     * lookups and calls; a zero-length array has no elements to change, so one instance can be
     * reused everywhere.
     */
    public static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    /**
     * Guards the one-time filling of defaultValueMap in initDefaultValueMap.
     */
    private static final Object LOCK = new Object();
    /**
     * Class fields below are filled lazily by the pattern "field == null ? (field =
     * loadClass(name)) : field", so each class is loaded by name on first use and the cached
     * object is reused after that; a name that cannot be loaded raises NoClassDefFoundError at
     * that point.
     */
    static Class stringWriterClass;
    static Class writerClass;
    static Class byteArrayOutputStreamClass;
    static Class outputStreamClass;
    static Class arrayClass;
    static Class classClass;
    static Class byteArrayInputStreamClass;
    static Class byteArrayClass;
    static Class inputStreamClass;
    static Class stringReaderClass;
    static Class stringClass;
    static Class readerClass;
    static Class loggerClass;
    static Class errorManagerClass;
    static Class fileHandlerClass;
    static Class handlerClass;
    static Class streamHandlerClass;
    static Class socketHandlerClass;
    static Class simpleFormatterClass;
    static Class formatterClass;
    static Class xmlFormatterClass;
    static Class socketClass;
    static Class serverSocketClass;
    static Class linkedHashSetClass;
    static Class collectionClass;
    static Class abstractCollectionClass;
    static Class setClass;
    static Class abstractSetClass;
    static Class hashSetClass;
    static Class treeSetClass;
    static Class sortedSetClass;
    static Class arrayListClass;
    static Class listClass;
    static Class abstractListClass;
    static Class linkedListClass;
    static Class abstractSequentialListClass;
    static Class vectorClass;
    static Class linkedHashMapClass;
    static Class mapClass;
    static Class abstractMapClass;
    static Class hashMapClass;
    static Class identityHashMapClass;
    static Class weakHashMapClass;
    static Class treeMapClass;
    static Class sortedMapClass;
    static Class hashtableClass;
    static Class dictionaryClass;
    static Class bitSetClass;
    static Class stackClass;
    static Class dateClass;
    static Class propertiesClass;
    static Class randomClass;
    static Class timerClass;
    static Class calendarClass;
    static Class localeClass;
    static Class timeZoneClass;
    static Class currencyClass;
    static Class enumerationClass;
    static Class iteratorClass;
    static Class classLoaderClass;
    static Class mockingbirdClass;
    static Class booleanClass;
    static Class characterClass;
    static Class byteClass;
    static Class shortClass;
    static Class numberClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class simpleDateFormatClass;
    static Class formatClass;
    static Class dateFormatClass;
    static Class decimalFormatClass;
    static Class numberFormatClass;
    static Class stringBufferClass;
    static Class runtimeClass;
    static Class constructorClass;
    static Class methodClass;
    static Class fieldClass;
    /**
     * Name table read only by index, for class names passed to loadClass and for member names
     * passed to reflective lookups; every entry is built during static initialization, and the
     * highest index used anywhere below is 87.
     */
    private static String[] encodedStrings = new String[]{decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")), decodeXor(toXorChars(""))};

    /**
     * Together with the abstract modifier this blocks instances; every member is static.
     */
    private DefaultValueMap() {
    }

    /**
     * Registers the class only under itself; for example, a class C gets a map entry for key C
     * alone.
     */
    private static void addClassConstructorToMap(final Class clazz) {
        addClassConstructorToMap(clazz, new Class[]{clazz});
    }

    /**
     * Registers one constructor-based generator for clazz under every class in classes, so a
     * request for a supertype or interface in that array yields a new instance of clazz.
     */
    private static void addClassConstructorToMap(final Class clazz, final Class[] classes) {
        final Constructor defaultConstructor = getDefaultConstructor(clazz);
        // When clazz has no public no-arg constructor, nothing is registered, and a later request
        // for those keys falls through to the proxy path, or to null for non-interfaces.
        if (defaultConstructor != null) {
            addGeneratorToMap(new ValueGeneratorUsingDefaultConstructor(defaultConstructor), classes);
        }
    }

    /**
     * Unlike the constructor helpers, this registers the method-based generator only under clazz
     * itself; the method is named by methodName and resolved by MethodCallGenerator.
     */
    private static void addClassMethodToMap(final Class clazz, final String methodName) {
        DefaultValueMap.defaultValueMap.put(clazz, new MethodCallGenerator(clazz, methodName));
    }

    /**
     * Every class in the array maps to the same constant, which getDefaultValue returns as is
     * without recording a call.
     */
    private static void addConstantValueToMap(final Object object, final Class[] classes) {
        addGeneratorToMap(new ConstantValueGenerator(object), classes);
    }

    /**
     * One generator instance is shared by all keys; HashMap.put replaces any generator already
     * stored for the same class, so a later registration wins.
     */
    private static void addGeneratorToMap(final ValueGenerator generator, final Class[] classes) {
        for (int i = 0; i < classes.length; i++) {
            DefaultValueMap.defaultValueMap.put(classes[i], generator);
        }
    }

    /**
     * Writer types map to the no-arg constructor of the class in stringWriterClass, and
     * output-stream types map to that of byteArrayOutputStreamClass; each concrete class is also
     * listed as its own key.
     */
    private static void addJavaIO() {
        addClassConstructorToMap((DefaultValueMap.stringWriterClass == null) ? (DefaultValueMap.stringWriterClass = loadClass(
                DefaultValueMap.encodedStrings[59])) : DefaultValueMap.stringWriterClass,
                new Class[]{
                        (DefaultValueMap.writerClass == null) ? (DefaultValueMap.writerClass = loadClass(DefaultValueMap.encodedStrings[55])) : DefaultValueMap.writerClass,
                        (DefaultValueMap.stringWriterClass == null) ? (DefaultValueMap.stringWriterClass = loadClass(DefaultValueMap.encodedStrings[59])) : DefaultValueMap.stringWriterClass});
        addClassConstructorToMap(
                (DefaultValueMap.byteArrayOutputStreamClass == null) ? (DefaultValueMap.byteArrayOutputStreamClass = loadClass(
                        DefaultValueMap.encodedStrings[56])) : DefaultValueMap.byteArrayOutputStreamClass,
                new Class[]{
                        (DefaultValueMap.outputStreamClass == null) ? (DefaultValueMap.outputStreamClass = loadClass(DefaultValueMap.encodedStrings[58])) : DefaultValueMap.outputStreamClass,
                        (DefaultValueMap.byteArrayOutputStreamClass == null) ? (DefaultValueMap.byteArrayOutputStreamClass = loadClass(
                                DefaultValueMap.encodedStrings[56])) : DefaultValueMap.byteArrayOutputStreamClass});
        // A single ByteArrayStreamGenerator serves both the inputStreamClass key and the
        // byteArrayInputStreamClass key.
        addGeneratorToMap(new ByteArrayStreamGenerator(), new Class[]{
                (DefaultValueMap.inputStreamClass == null) ? (DefaultValueMap.inputStreamClass = loadClass(DefaultValueMap.encodedStrings[57])) : DefaultValueMap.inputStreamClass,
                (DefaultValueMap.byteArrayInputStreamClass == null) ? (DefaultValueMap.byteArrayInputStreamClass = loadClass(DefaultValueMap.encodedStrings[52])) : DefaultValueMap.byteArrayInputStreamClass});
        // A single StringReaderGenerator serves both the readerClass key and the stringReaderClass
        // key.
        addGeneratorToMap(new StringReaderGenerator(),
                new Class[]{(DefaultValueMap.readerClass == null) ? (DefaultValueMap.readerClass = loadClass(DefaultValueMap.encodedStrings[54])) : DefaultValueMap.readerClass,
                        (DefaultValueMap.stringReaderClass == null) ? (DefaultValueMap.stringReaderClass = loadClass(DefaultValueMap.encodedStrings[53])) : DefaultValueMap.stringReaderClass});
    }

    /**
     * Registers logging-related types: loggerClass through a named method, and the remaining
     * classes through public no-arg constructors.
     */
    private static void addJavaLogging() {
        addClassMethodToMap((DefaultValueMap.loggerClass == null) ? (DefaultValueMap.loggerClass = loadClass(DefaultValueMap.encodedStrings[42])) : DefaultValueMap.loggerClass,
                DefaultValueMap.encodedStrings[44]);
        addClassConstructorToMap((DefaultValueMap.errorManagerClass == null) ? (DefaultValueMap.errorManagerClass = loadClass(
                DefaultValueMap.encodedStrings[49])) : DefaultValueMap.errorManagerClass);
        // Three keys, handlerClass, streamHandlerClass and fileHandlerClass, share the no-arg
        // constructor of fileHandlerClass, so a request for any of them builds a fileHandlerClass
        // instance.
        addClassConstructorToMap(
                (DefaultValueMap.fileHandlerClass == null) ? (DefaultValueMap.fileHandlerClass = loadClass(DefaultValueMap.encodedStrings[50])) : DefaultValueMap.fileHandlerClass,
                new Class[]{(DefaultValueMap.handlerClass == null) ? (DefaultValueMap.handlerClass = loadClass(DefaultValueMap.encodedStrings[51])) : DefaultValueMap.handlerClass,
                        (DefaultValueMap.streamHandlerClass == null) ? (DefaultValueMap.streamHandlerClass = loadClass(DefaultValueMap.encodedStrings[46])) : DefaultValueMap.streamHandlerClass,
                        (DefaultValueMap.fileHandlerClass == null) ? (DefaultValueMap.fileHandlerClass = loadClass(DefaultValueMap.encodedStrings[50])) : DefaultValueMap.fileHandlerClass});
        addClassConstructorToMap(
                (DefaultValueMap.socketHandlerClass == null) ? (DefaultValueMap.socketHandlerClass = loadClass(
                        DefaultValueMap.encodedStrings[45])) : DefaultValueMap.socketHandlerClass);
        // formatterClass and simpleFormatterClass both map to the no-arg constructor of
        // simpleFormatterClass.
        addClassConstructorToMap(
                (DefaultValueMap.simpleFormatterClass == null) ? (DefaultValueMap.simpleFormatterClass = loadClass(
                        DefaultValueMap.encodedStrings[43])) : DefaultValueMap.simpleFormatterClass,
                new Class[]{(DefaultValueMap.formatterClass == null) ? (DefaultValueMap.formatterClass = loadClass(DefaultValueMap.encodedStrings[48])) : DefaultValueMap.formatterClass,
                        (DefaultValueMap.simpleFormatterClass == null) ? (DefaultValueMap.simpleFormatterClass = loadClass(
                                DefaultValueMap.encodedStrings[43])) : DefaultValueMap.simpleFormatterClass});
        addClassConstructorToMap((DefaultValueMap.xmlFormatterClass == null) ? (DefaultValueMap.xmlFormatterClass = loadClass(
                DefaultValueMap.encodedStrings[47])) : DefaultValueMap.xmlFormatterClass);
    }

    /**
     * Each of the two classes here is registered only under itself, and only if it has a public
     * no-arg constructor.
     */
    private static void addJavaNet() {
        addClassConstructorToMap((DefaultValueMap.socketClass == null) ? (DefaultValueMap.socketClass = loadClass(
                DefaultValueMap.encodedStrings[40])) : DefaultValueMap.socketClass);
        addClassConstructorToMap((DefaultValueMap.serverSocketClass == null) ? (DefaultValueMap.serverSocketClass = loadClass(
                DefaultValueMap.encodedStrings[41])) : DefaultValueMap.serverSocketClass);
    }

    /**
     * Registers collection, map and other utility types; where an array of keys is given, each
     * abstract type and interface in it maps to the concrete class whose constructor is used.
     */
    private static void addJavaUtil() {
        // Six keys, from collectionClass through linkedHashSetClass, share one generator built on
        // the no-arg constructor of linkedHashSetClass.
        addClassConstructorToMap(
                (DefaultValueMap.linkedHashSetClass == null) ? (DefaultValueMap.linkedHashSetClass = loadClass(
                        DefaultValueMap.encodedStrings[39])) : DefaultValueMap.linkedHashSetClass,
                new Class[]{(DefaultValueMap.collectionClass == null) ? (DefaultValueMap.collectionClass = loadClass(DefaultValueMap.encodedStrings[11])) : DefaultValueMap.collectionClass,
                        (DefaultValueMap.abstractCollectionClass == null) ? (DefaultValueMap.abstractCollectionClass = loadClass(DefaultValueMap.encodedStrings[16])) : DefaultValueMap.abstractCollectionClass,
                        (DefaultValueMap.setClass == null) ? (DefaultValueMap.setClass = loadClass(DefaultValueMap.encodedStrings[26])) : DefaultValueMap.setClass,
                        (DefaultValueMap.abstractSetClass == null) ? (DefaultValueMap.abstractSetClass = loadClass(DefaultValueMap.encodedStrings[28])) : DefaultValueMap.abstractSetClass,
                        (DefaultValueMap.hashSetClass == null) ? (DefaultValueMap.hashSetClass = loadClass(DefaultValueMap.encodedStrings[7])) : DefaultValueMap.hashSetClass,
                        (DefaultValueMap.linkedHashSetClass == null) ? (DefaultValueMap.linkedHashSetClass = loadClass(DefaultValueMap.encodedStrings[39])) : DefaultValueMap.linkedHashSetClass});
        // sortedSetClass is answered with an instance of treeSetClass.
        addClassConstructorToMap(
                (DefaultValueMap.treeSetClass == null) ? (DefaultValueMap.treeSetClass = loadClass(DefaultValueMap.encodedStrings[10])) : DefaultValueMap.treeSetClass,
                new Class[]{(DefaultValueMap.sortedSetClass == null) ? (DefaultValueMap.sortedSetClass = loadClass(DefaultValueMap.encodedStrings[36])) : DefaultValueMap.sortedSetClass,
                        (DefaultValueMap.treeSetClass == null) ? (DefaultValueMap.treeSetClass = loadClass(DefaultValueMap.encodedStrings[10])) : DefaultValueMap.treeSetClass});
        // listClass and abstractListClass are answered with an instance of arrayListClass.
        addClassConstructorToMap(
                (DefaultValueMap.arrayListClass == null) ? (DefaultValueMap.arrayListClass = loadClass(DefaultValueMap.encodedStrings[19])) : DefaultValueMap.arrayListClass,
                new Class[]{(DefaultValueMap.listClass == null) ? (DefaultValueMap.listClass = loadClass(DefaultValueMap.encodedStrings[21])) : DefaultValueMap.listClass,
                        (DefaultValueMap.abstractListClass == null) ? (DefaultValueMap.abstractListClass = loadClass(DefaultValueMap.encodedStrings[3])) : DefaultValueMap.abstractListClass,
                        (DefaultValueMap.arrayListClass == null) ? (DefaultValueMap.arrayListClass = loadClass(DefaultValueMap.encodedStrings[19])) : DefaultValueMap.arrayListClass});
        // abstractSequentialListClass is answered with an instance of linkedListClass.
        addClassConstructorToMap(
                (DefaultValueMap.linkedListClass == null) ? (DefaultValueMap.linkedListClass = loadClass(DefaultValueMap.encodedStrings[37])) : DefaultValueMap.linkedListClass,
                new Class[]{
                        (DefaultValueMap.abstractSequentialListClass == null) ? (DefaultValueMap.abstractSequentialListClass = loadClass(
                                DefaultValueMap.encodedStrings[23])) : DefaultValueMap.abstractSequentialListClass,
                        (DefaultValueMap.linkedListClass == null) ? (DefaultValueMap.linkedListClass = loadClass(DefaultValueMap.encodedStrings[37])) : DefaultValueMap.linkedListClass});
        addClassConstructorToMap(
                (DefaultValueMap.vectorClass == null) ? (DefaultValueMap.vectorClass = loadClass(DefaultValueMap.encodedStrings[6])) : DefaultValueMap.vectorClass);
        // mapClass, abstractMapClass and hashMapClass are answered with an instance of
        // linkedHashMapClass, not hashMapClass.
        addClassConstructorToMap(
                (DefaultValueMap.linkedHashMapClass == null) ? (DefaultValueMap.linkedHashMapClass = loadClass(
                        DefaultValueMap.encodedStrings[18])) : DefaultValueMap.linkedHashMapClass,
                new Class[]{(DefaultValueMap.mapClass == null) ? (DefaultValueMap.mapClass = loadClass(DefaultValueMap.encodedStrings[34])) : DefaultValueMap.mapClass,
                        (DefaultValueMap.abstractMapClass == null) ? (DefaultValueMap.abstractMapClass = loadClass(DefaultValueMap.encodedStrings[29])) : DefaultValueMap.abstractMapClass,
                        (DefaultValueMap.hashMapClass == null) ? (DefaultValueMap.hashMapClass = loadClass(DefaultValueMap.encodedStrings[2])) : DefaultValueMap.hashMapClass,
                        (DefaultValueMap.linkedHashMapClass == null) ? (DefaultValueMap.linkedHashMapClass = loadClass(DefaultValueMap.encodedStrings[18])) : DefaultValueMap.linkedHashMapClass});
        addClassConstructorToMap((DefaultValueMap.identityHashMapClass == null) ? (DefaultValueMap.identityHashMapClass = loadClass(
                DefaultValueMap.encodedStrings[33])) : DefaultValueMap.identityHashMapClass);
        addClassConstructorToMap((DefaultValueMap.weakHashMapClass == null) ? (DefaultValueMap.weakHashMapClass = loadClass(
                DefaultValueMap.encodedStrings[35])) : DefaultValueMap.weakHashMapClass);
        // sortedMapClass is answered with an instance of treeMapClass.
        addClassConstructorToMap(
                (DefaultValueMap.treeMapClass == null) ? (DefaultValueMap.treeMapClass = loadClass(DefaultValueMap.encodedStrings[17])) : DefaultValueMap.treeMapClass,
                new Class[]{
                        (DefaultValueMap.sortedMapClass == null) ? (DefaultValueMap.sortedMapClass = loadClass(DefaultValueMap.encodedStrings[14])) : DefaultValueMap.sortedMapClass,
                        (DefaultValueMap.treeMapClass == null) ? (DefaultValueMap.treeMapClass = loadClass(DefaultValueMap.encodedStrings[17])) : DefaultValueMap.treeMapClass});
        // dictionaryClass is answered with an instance of hashtableClass.
        addClassConstructorToMap(
                (DefaultValueMap.hashtableClass == null) ? (DefaultValueMap.hashtableClass = loadClass(DefaultValueMap.encodedStrings[9])) : DefaultValueMap.hashtableClass,
                new Class[]{(DefaultValueMap.dictionaryClass == null) ? (DefaultValueMap.dictionaryClass = loadClass(DefaultValueMap.encodedStrings[31])) : DefaultValueMap.dictionaryClass,
                        (DefaultValueMap.hashtableClass == null) ? (DefaultValueMap.hashtableClass = loadClass(DefaultValueMap.encodedStrings[9])) : DefaultValueMap.hashtableClass});
        addClassConstructorToMap((DefaultValueMap.bitSetClass == null) ? (DefaultValueMap.bitSetClass = loadClass(
                DefaultValueMap.encodedStrings[32])) : DefaultValueMap.bitSetClass);
        addClassConstructorToMap(
                (DefaultValueMap.stackClass == null) ? (DefaultValueMap.stackClass = loadClass(DefaultValueMap.encodedStrings[15])) : DefaultValueMap.stackClass);
        addClassConstructorToMap((DefaultValueMap.dateClass == null) ? (DefaultValueMap.dateClass = loadClass(
                DefaultValueMap.encodedStrings[5])) : DefaultValueMap.dateClass);
        addClassConstructorToMap(
                (DefaultValueMap.propertiesClass == null) ? (DefaultValueMap.propertiesClass = loadClass(DefaultValueMap.encodedStrings[22])) : DefaultValueMap.propertiesClass);
        addClassConstructorToMap((DefaultValueMap.randomClass == null) ? (DefaultValueMap.randomClass = loadClass(
                DefaultValueMap.encodedStrings[20])) : DefaultValueMap.randomClass);
        addClassConstructorToMap(
                (DefaultValueMap.timerClass == null) ? (DefaultValueMap.timerClass = loadClass(DefaultValueMap.encodedStrings[13])) : DefaultValueMap.timerClass);
        // These three classes get method-based generators; localeClass and timeZoneClass use the
        // same method name taken from encodedStrings[30].
        addClassMethodToMap((DefaultValueMap.calendarClass == null) ? (DefaultValueMap.calendarClass = loadClass(DefaultValueMap.encodedStrings[4])) : DefaultValueMap.calendarClass,
                DefaultValueMap.encodedStrings[38]);
        addClassMethodToMap((DefaultValueMap.localeClass == null) ? (DefaultValueMap.localeClass = loadClass(DefaultValueMap.encodedStrings[25])) : DefaultValueMap.localeClass,
                DefaultValueMap.encodedStrings[30]);
        addClassMethodToMap((DefaultValueMap.timeZoneClass == null) ? (DefaultValueMap.timeZoneClass = loadClass(DefaultValueMap.encodedStrings[8])) : DefaultValueMap.timeZoneClass,
                DefaultValueMap.encodedStrings[30]);
        // These three keys get dedicated generators put directly into the map, each under one
        // class only.
        DefaultValueMap.defaultValueMap.put(
                (DefaultValueMap.currencyClass == null) ? (DefaultValueMap.currencyClass = loadClass(DefaultValueMap.encodedStrings[27])) : DefaultValueMap.currencyClass,
                new LocaleCurrencyGenerator());
        DefaultValueMap.defaultValueMap.put(
                (DefaultValueMap.enumerationClass == null) ? (DefaultValueMap.enumerationClass = loadClass(DefaultValueMap.encodedStrings[12])) : DefaultValueMap.enumerationClass,
                new VectorGenerator());
        DefaultValueMap.defaultValueMap.put(
                (DefaultValueMap.iteratorClass == null) ? (DefaultValueMap.iteratorClass = loadClass(DefaultValueMap.encodedStrings[24])) : DefaultValueMap.iteratorClass,
                new HashSetGenerator());
    }

    /**
     * Builds a record for a public no-arg static method, passing the shared empty arrays as
     * parameter types and arguments.
     */
    private static CallRecord createCallRecord(final Class clazz, final String methodName) {
        return createCallRecord(clazz, methodName, DefaultValueMap.EMPTY_CLASS_ARRAY, DefaultValueMap.EMPTY_OBJECT_ARRAY);
    }

    /**
     * Passes a null target, so the method is invoked as a static method.
     */
    private static CallRecord createCallRecord(final Class clazz, final String methodName, final Class[] classes,
            final Object[] values) {
        return createCallRecord(clazz, methodName, null, classes, values);
    }

    /**
     * Looks up a public method by name and parameter types, invokes it on object (null for static
     * methods), and wraps method, target, arguments and result in a CallRecord.
     */
    private static CallRecord createCallRecord(Class clazz, String methodName, Object object, Class[] classes,
            Object[] values) {
        // Any Exception, whether from a missing method, access refusal or a throwing method
        // wrapped by reflection, turns into a null result rather than propagating.
        try {
            final Method method = clazz.getMethod(methodName, classes);
            return new CallRecord(method, object, values, method.invoke(object, values));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same approach for a public constructor: the new instance becomes the record's return value,
     * the target is null, and any Exception yields null.
     */
    private static CallRecord createCallRecordForConstructor(final Class clazz, final Class[] classes,
            final Object[] values) {
        try {
            final Constructor constructor = clazz.getConstructor(classes);
            return new CallRecord(constructor, null, values, constructor.newInstance(values));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Obtain the default constructor of a class.
     *
     * @param clazz a given class
     * @return default constructor if there is one, null otherwise
     */
    public static Constructor getDefaultConstructor(final Class clazz) {
        // Only a public no-arg constructor counts, because getConstructor sees public members
        // only; a missing one, or any other Exception, gives null.
        try {
            return clazz.getConstructor(DefaultValueMap.EMPTY_CLASS_ARRAY);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Obtains the single default value for the given Class.
     *
     * @param clazz Class to obtain the default value for
     * @return Object representing the value
     */
    public static Object getDefaultValue(final Class clazz) {
        // Proxies are allowed here, so an unmapped interface gets a proxy object.
        return getDefaultValue(clazz, true);
    }

    /**
     * Resolves a value in fixed order: arrays first, then the class in classLoaderClass, then the
     * map, then proxies for interfaces when allowProxy is true. Every path other than the constant
     * and class-loader cases passes its creation to the invocation handler as a call.
     */
    public static Object getDefaultValue(final Class clazz, final boolean allowProxy) {
        // Arrays skip the map; a reflective static call is made with the component type and length
        // zero, so a request for int[][] passes int[] and 0, and that call is recorded before its
        // result is returned.
        if (clazz.isArray()) {
            final CallRecord record = createCallRecord((DefaultValueMap.arrayClass == null) ? (DefaultValueMap.arrayClass = loadClass(
                    DefaultValueMap.encodedStrings[62])) : DefaultValueMap.arrayClass, DefaultValueMap.encodedStrings[63],
                    new Class[]{
                            (DefaultValueMap.classClass == null) ? (DefaultValueMap.classClass = loadClass(DefaultValueMap.encodedStrings[60])) : DefaultValueMap.classClass,
                            Integer.TYPE}, new Object[]{clazz.getComponentType(), DefaultValueMap.INTEGER_ZERO});
            Mockingbird.getInvocationHandler().recordCall(record, false);
            return record.getReturnValue();
        }
        // Exact equality is used, so only that class itself, not a subclass, gets the current
        // thread's context class loader; nothing is recorded for it.
        if (((DefaultValueMap.classLoaderClass == null) ? (DefaultValueMap.classLoaderClass = loadClass(
                DefaultValueMap.encodedStrings[61])) : DefaultValueMap.classLoaderClass).equals(clazz)) {
            return Thread.currentThread().getContextClassLoader();
        }
        // Filling must come before the lookup, since the map is empty until the first call.
        initDefaultValueMap();
        final ValueGenerator generator = (ValueGenerator) DefaultValueMap.defaultValueMap.get(clazz);
        if (generator != null) {
            // Constants are returned directly with no recorded call, so the primitive and wrapper
            // zeros never appear as invocations.
            if (generator instanceof ConstantValueGenerator) {
                return ((ConstantValueGenerator) generator).value;
            }
            final CallRecord callRecord = generator.getCallRecord();
            if (callRecord != null) {
                Mockingbird.getInvocationHandler().recordCall(callRecord, false);
                Object finalCallObject = callRecord.getReturnValue();
                // Follows the chain of records: given records A then B then C, all three are
                // recorded in that order and C's return value is the result.
                for (CallRecord recordNext = callRecord.getNext(); recordNext != null; recordNext =
                        recordNext.getNext()) {
                    Mockingbird.getInvocationHandler().recordCall(recordNext, false);
                    finalCallObject = recordNext.getReturnValue();
                }
                return finalCallObject;
            }
            // A generator that produces no record, for example when its reflective call failed,
            // gives null.
            return null;
        }
        if (allowProxy) {
            // Only interfaces are proxied; an unmapped abstract or concrete class, or any type
            // when allowProxy is false, ends with null.
            if (Modifier.isInterface(clazz.getModifiers())) {
                try {
                    final Object object = Mockingbird.getProxyObject(clazz);
                    // The proxy's creation is recorded as a call to the cached getProxyObject
                    // Method with the requested class as its only argument.
                    Mockingbird.getInvocationHandler().recordCall(
                            new CallRecord(getMockingbirdGetProxyObjectMethod(), null, new Object[]{clazz}, object),
                            false);
                    return object;
                } catch (Throwable t) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Converts an internal class name through ClassCache and then behaves like
     * getDefaultValue(Class), with proxies allowed.
     */
    public static Object getDefaultValue(final String internalName) {
        return getDefaultValue(ClassCache.getClassFromInternalName(internalName));
    }

    /**
     * Caches the reflective Method for Mockingbird.getProxyObject(Class) on first success; if the
     * lookup throws an Exception the field stays null, so the next call tries again and the caller
     * receives null in the meantime.
     */
    private static Method getMockingbirdGetProxyObjectMethod() {
        if (DefaultValueMap.mockingbirdGetProxyObjectMethod == null) {
            try {
                DefaultValueMap.mockingbirdGetProxyObjectMethod = ((DefaultValueMap.mockingbirdClass == null) ? (DefaultValueMap.mockingbirdClass = loadClass(
                        DefaultValueMap.encodedStrings[1])) : DefaultValueMap.mockingbirdClass).getMethod(
                        DefaultValueMap.encodedStrings[0], new Class[]{Class.class});
            } catch (Exception ex) {
            }
        }
        return DefaultValueMap.mockingbirdGetProxyObjectMethod;
    }

    /**
     * Fills the map at most once: the size check under LOCK makes every later call return at once.
     * If a step throws part-way, the entries added so far stay, and because the map is then
     * non-empty the remaining steps are not retried.
     */
    private static void initDefaultValueMap() {
        synchronized (DefaultValueMap.LOCK) {
            if (DefaultValueMap.defaultValueMap.size() > 0) {
                return;
            }
            // addJavaLang runs first and addJavaLogging last; because put replaces an existing
            // entry, a class registered in two steps keeps the generator from the later one.
            addJavaLang();
            // Each wrapper class and its primitive TYPE share one constant: false for booleans, a
            // space for chars, and zero for the numeric types.
            addConstantValueToMap(Boolean.FALSE,
                    new Class[]{(DefaultValueMap.booleanClass == null) ? (DefaultValueMap.booleanClass = loadClass(
                            DefaultValueMap.encodedStrings[70])) : DefaultValueMap.booleanClass, Boolean.TYPE});
            addConstantValueToMap(DefaultValueMap.SPACE_CHAR,
                    new Class[]{(DefaultValueMap.characterClass == null) ? (DefaultValueMap.characterClass = loadClass(
                            DefaultValueMap.encodedStrings[73])) : DefaultValueMap.characterClass, Character.TYPE});
            addConstantValueToMap(DefaultValueMap.BYTE_ZERO,
                    new Class[]{(DefaultValueMap.byteClass == null) ? (DefaultValueMap.byteClass = loadClass(
                            DefaultValueMap.encodedStrings[66])) : DefaultValueMap.byteClass, Byte.TYPE});
            addConstantValueToMap(DefaultValueMap.SHORT_ZERO,
                    new Class[]{(DefaultValueMap.shortClass == null) ? (DefaultValueMap.shortClass = loadClass(
                            DefaultValueMap.encodedStrings[71])) : DefaultValueMap.shortClass, Short.TYPE});
            // numberClass, Integer.TYPE and integerClass all map to INTEGER_ZERO, so a request for
            // the number supertype yields an Integer zero.
            addConstantValueToMap(DefaultValueMap.INTEGER_ZERO,
                    new Class[]{(DefaultValueMap.numberClass == null) ? (DefaultValueMap.numberClass = loadClass(
                            DefaultValueMap.encodedStrings[69])) : DefaultValueMap.numberClass, Integer.TYPE,
                            (DefaultValueMap.integerClass == null) ? (DefaultValueMap.integerClass = loadClass(
                                    DefaultValueMap.encodedStrings[77])) : DefaultValueMap.integerClass});
            addConstantValueToMap(DefaultValueMap.LONG_ZERO,
                    new Class[]{(DefaultValueMap.longClass == null) ? (DefaultValueMap.longClass = loadClass(
                            DefaultValueMap.encodedStrings[72])) : DefaultValueMap.longClass, Long.TYPE});
            addConstantValueToMap(DefaultValueMap.FLOAT_ZERO,
                    new Class[]{(DefaultValueMap.floatClass == null) ? (DefaultValueMap.floatClass = loadClass(
                            DefaultValueMap.encodedStrings[65])) : DefaultValueMap.floatClass, Float.TYPE});
            addConstantValueToMap(DefaultValueMap.DOUBLE_ZERO,
                    new Class[]{(DefaultValueMap.doubleClass == null) ? (DefaultValueMap.doubleClass = loadClass(
                            DefaultValueMap.encodedStrings[74])) : DefaultValueMap.doubleClass, Double.TYPE});
            // formatClass, dateFormatClass and simpleDateFormatClass are all answered with an
            // instance of simpleDateFormatClass.
            addClassConstructorToMap(
                    (DefaultValueMap.simpleDateFormatClass == null) ? (DefaultValueMap.simpleDateFormatClass = loadClass(
                            DefaultValueMap.encodedStrings[67])) : DefaultValueMap.simpleDateFormatClass,
                    new Class[]{(DefaultValueMap.formatClass == null) ? (DefaultValueMap.formatClass = loadClass(DefaultValueMap.encodedStrings[64])) : DefaultValueMap.formatClass,
                            (DefaultValueMap.dateFormatClass == null) ? (DefaultValueMap.dateFormatClass = loadClass(DefaultValueMap.encodedStrings[76])) : DefaultValueMap.dateFormatClass,
                            (DefaultValueMap.simpleDateFormatClass == null) ? (DefaultValueMap.simpleDateFormatClass = loadClass(
                                    DefaultValueMap.encodedStrings[67])) : DefaultValueMap.simpleDateFormatClass});
            // numberFormatClass and decimalFormatClass are answered with an instance of
            // decimalFormatClass.
            addClassConstructorToMap(
                    (DefaultValueMap.decimalFormatClass == null) ? (DefaultValueMap.decimalFormatClass = loadClass(
                            DefaultValueMap.encodedStrings[68])) : DefaultValueMap.decimalFormatClass,
                    new Class[]{(DefaultValueMap.numberFormatClass == null) ? (DefaultValueMap.numberFormatClass = loadClass(DefaultValueMap.encodedStrings[75])) : DefaultValueMap.numberFormatClass,
                            (DefaultValueMap.decimalFormatClass == null) ? (DefaultValueMap.decimalFormatClass = loadClass(
                                    DefaultValueMap.encodedStrings[68])) : DefaultValueMap.decimalFormatClass});
            addJavaLangReflect();
            addJavaUtil();
            addJavaIO();
            addJavaNet();
            addJavaLogging();
        }
    }

    /**
     * Registers basic types: one string constant, a constructor-based type, a method-based type,
     * and one class that is added only when it can be loaded.
     */
    private static void addJavaLang() {
        // Void.TYPE and the class in stringClass share one constant generator, so both return the
        // same string instance.
        addConstantValueToMap("", new Class[]{Void.TYPE,
                (DefaultValueMap.stringClass == null) ? (DefaultValueMap.stringClass = loadClass(
                        DefaultValueMap.encodedStrings[80])) : DefaultValueMap.stringClass});
        // The key array holds only stringBufferClass itself, so this has the same effect as the
        // one-argument helper.
        addClassConstructorToMap(
                (DefaultValueMap.stringBufferClass == null) ? (DefaultValueMap.stringBufferClass = loadClass(
                        DefaultValueMap.encodedStrings[84])) : DefaultValueMap.stringBufferClass,
                new Class[]{(DefaultValueMap.stringBufferClass == null) ? (DefaultValueMap.stringBufferClass = loadClass(
                        DefaultValueMap.encodedStrings[84])) : DefaultValueMap.stringBufferClass});
        // runtimeClass maps to the result of calling its public no-arg method named by
        // encodedStrings[87].
        addClassMethodToMap((DefaultValueMap.runtimeClass == null) ? (DefaultValueMap.runtimeClass = loadClass(
                DefaultValueMap.encodedStrings[85])) : DefaultValueMap.runtimeClass,
                DefaultValueMap.encodedStrings[87]);
        // Class.forName throws the checked ClassNotFoundException, which this catch takes, so a
        // missing class is simply skipped; loadClass would instead raise an Error that catch
        // (Exception) lets through.
        try {
            final Class optionalClass = Class.forName(DefaultValueMap.encodedStrings[86]);
            addClassConstructorToMap(optionalClass, new Class[]{optionalClass});
        } catch (Exception e) {
            // skipped when the class cannot be loaded
        }
    }

    /**
     * Registers fixed reflection objects as constants, so requests for Class, Constructor, Method
     * or Field types return a shared existing object rather than building a new one.
     */
    private static void addJavaLangReflect() {
        // The class-object key maps to the Class object cached in stringClass itself, not to an
        // instance of it.
        DefaultValueMap.defaultValueMap.put((DefaultValueMap.classClass == null) ? (DefaultValueMap.classClass = loadClass(
                DefaultValueMap.encodedStrings[60])) : DefaultValueMap.classClass,
                new ConstantValueGenerator(
                        (DefaultValueMap.stringClass == null) ? (DefaultValueMap.stringClass = loadClass(
                                DefaultValueMap.encodedStrings[80])) : DefaultValueMap.stringClass));
        // Each lookup sits in its own try, so a failed getConstructor, getMethod or getField
        // leaves only that key without an entry, while the following ones are still added.
        try {
            DefaultValueMap.defaultValueMap.put(
                    (DefaultValueMap.constructorClass == null) ? (DefaultValueMap.constructorClass = loadClass(
                            DefaultValueMap.encodedStrings[83])) : DefaultValueMap.constructorClass,
                    new ConstantValueGenerator(
                            ((DefaultValueMap.stringClass == null) ? (DefaultValueMap.stringClass = loadClass(
                                    DefaultValueMap.encodedStrings[80])) : DefaultValueMap.stringClass).getConstructor(
                                    DefaultValueMap.EMPTY_CLASS_ARRAY)));
        } catch (Exception ex) {
        }
        // The constant is the public no-arg method of stringClass named by encodedStrings[78].
        try {
            DefaultValueMap.defaultValueMap.put(
                    (DefaultValueMap.methodClass == null) ? (DefaultValueMap.methodClass = loadClass(
                            DefaultValueMap.encodedStrings[82])) : DefaultValueMap.methodClass,
                    new ConstantValueGenerator(
                            ((DefaultValueMap.stringClass == null) ? (DefaultValueMap.stringClass = loadClass(
                                    DefaultValueMap.encodedStrings[80])) : DefaultValueMap.stringClass).getMethod(
                                    DefaultValueMap.encodedStrings[78], DefaultValueMap.EMPTY_CLASS_ARRAY)));
        } catch (Exception ex) {
        }
        // The constant is the public field of integerClass named by encodedStrings[81].
        try {
            DefaultValueMap.defaultValueMap.put(
                    (DefaultValueMap.fieldClass == null) ? (DefaultValueMap.fieldClass = loadClass(DefaultValueMap.encodedStrings[79])) : DefaultValueMap.fieldClass,
                    new ConstantValueGenerator(((DefaultValueMap.integerClass == null) ? (DefaultValueMap.integerClass = loadClass(
                            DefaultValueMap.encodedStrings[77])) : DefaultValueMap.integerClass).getField(
                            DefaultValueMap.encodedStrings[81])));
        } catch (Exception ex) {
        }
    }

    /**
     * Package-level entry points to the private record builders; each returns null when the lookup
     * or the call throws an Exception.
     */
    static CallRecord createCallRecordNoArgs(final Class clazz, final String methodName) {
        return createCallRecord(clazz, methodName);
    }

    /**
     * Loads with Class.forName using the caller's class loader, and initializes the class as that
     * method does.
     */
    static Class loadClass(final String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // The checked ClassNotFoundException is rethrown as NoClassDefFoundError with the
            // original as its cause, so it escapes any catch (Exception) block on the way.
            throw (Error) new NoClassDefFoundError().initCause(ex);
        }
    }

    static CallRecord createCallRecordWithArgs(final Class clazz, final String methodName, final Class[] classes,
            final Object[] values) {
        return createCallRecord(clazz, methodName, classes, values);
    }

    static CallRecord createConstructorCallRecord(final Class clazz, final Class[] classes, final Object[] values) {
        return createCallRecordForConstructor(clazz, classes, values);
    }

    static CallRecord createCallRecordOnTarget(final Class clazz, final String methodName, final Object object,
            final Class[] classes, final Object[] values) {
        return createCallRecord(clazz, methodName, object, classes, values);
    }

    /**
     * Copies the string into a new char array; a one-character string has that character XORed
     * with 'i' before decodeXor applies its own key.
     */
    private static char[] toXorChars(final String string) {
        final char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 'i');
        }
        return chars;
    }

    /**
     * XORs the array in place with a key that repeats every five positions; for example, position
     * 7 gives 7 % 5 == 2 and is XORed with '\n', and position 5 starts the cycle again with '\\'.
     */
    private static String decodeXor(final char[] chars) {
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] = (char) (chars[i] ^ ((i % 5 == 0) ? '\\' : ((i % 5 == 1) ? '\u001e' : ((i % 5 == 2) ? '\n' :
                    ((i % 5 == 3) ? '\u0012' : 'i')))));
        }
        // Interning means equal results share one String instance.
        return new String(chars).intern();
    }
}

/*
 * Stores canned results for calls on mocked objects, static methods and constructors, and hands
 * them back when the code under test makes those calls. A call is first captured in a pending
 * CallRecord by setRecordForSetReturnValue, and the next setReturnValue, setNormalReturnForVoid or
 * setException stores a value against it in one of three tape maps, then discards the pending
 * record. During playback, lookups go first to the exact object or class, then to the class-wide
 * map that ignores the receiver and parameters, then up the superclass chain. After a test,
 * checkStatusOfTapes reports either the first unexpected call or the earliest recording that was
 * never used. The mode field and the set of classes in static initialisation decide which of these
 * paths the mode queries report as active.
 */
package com.lanvotro.lib.mockingbird.tape;

import com.lanvotro.lib.TestException;
import com.lanvotro.lib.mockingbird.Mockingbird;
import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.lib.mockingbird.MockingbirdProxyMarker;
import com.lanvotro.lib.mockingbird.MockingbirdSubclassProxyMarker;
import com.lanvotro.lib.mockingbird.MockingbirdSystem;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.Value;
import com.lanvotro.lib.mockingbird.invocation.InvocationRecordList;
import com.lanvotro.lib.mockingbird.invocation.InvocationTraceMap;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds all recordings and play them back to mockingbird on demand.
 */
public final class MockingbirdRecorder {
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    static final String TIMES_MUST_BE_GREATER_THAN_ZERO =
            "Times must be greater than zero";
    static final String EXCEPTION_CANNOT_BE_NULL = "Exception cannot be null";
    static final String MOCKINGBIRD_IS_NOT_IN_RECORDING_MODE = "Mockingbird is not in recording mode";

    private static final int NORMAL_MODE = 0;

    /**
     * Reports normal mode whenever any class is running its static initializer, whatever mode is
     * set, so recording and playback never apply inside static initialisation.
     */
    public boolean isNormalMode() {
        return mode == NORMAL_MODE || isInClinit();
    }

    public boolean isRecordingMode() {
        return mode == RECORDING_MODE && !isInClinit();
    }

    /**
     * Test mode also counts as playback, so recorded values are returned in both modes.
     */
    public boolean isPlaybackMode() {
        return (mode == PLAYBACK_MODE || mode == TEST_MODE) && !isInClinit();
    }

    public boolean isTestMode() {
        return mode == TEST_MODE && !isInClinit();
    }

    /**
     * Discards any pending call record and remembers the class under test, whose first matching
     * call is let through to the real code by playback.
     */
    public void enterTestMode(Class classUnderTest) {
        callRecord = null;
        mode = TEST_MODE;
        this.classUnderTest = classUnderTest;
    }

    public void enterNormalMode() {
        mode = NORMAL_MODE;
    }

    public void enterPlaybackMode() {
        callRecord = null;
        mode = PLAYBACK_MODE;
    }

    public void enterRecordingMode() {
        callRecord = null;
        mode = RECORDING_MODE;
    }

    /** The mode of the
     *  recorder:  normal, recording, playback or test.
     */

    private int mode = NORMAL_MODE;

    private static final int PLAYBACK_MODE = 2;

    private static final int RECORDING_MODE = 1;

    private static final int TEST_MODE = 3;

    /**
     * Pending call captured by setRecordForSetReturnValue; each setValue consumes it and each
     * handleError drops it, so one capture serves at most one recording.
     */
    private CallRecord callRecord;
    private final ClassTapeMap classMap;
    private final ObjectTapeMap objectMap;
    /**
     * Keyed by Class. It holds recordings that match any receiver and any parameters of that
     * class.
     */
    private final MethodTapeMap ignoreThisAndParamMap;

    /** Constructor for this class.
     */
    public MockingbirdRecorder() {
        constructorRecorder = new ConstructorRecorder();
        classMap = new ClassTapeMap();
        objectMap = new ObjectTapeMap();
        ignoreThisAndParamMap = new MethodTapeMap();
        object2MethodRecordedMap = new IdentityHashMap();
        clinitSet = new HashSet();
    }

    /** Clear the recorder of all stored values and
     *  return to normal mode.
     */
    public void clear() {
        classMap.clear();
        objectMap.clear();
        ignoreThisAndParamMap.clear();
        object2MethodRecordedMap.clear();
        constructorRecorder.clear();
        invocationTraceMap.clear();
        constructorExceptionsIgnoredSet.clear();
        clinitSet.clear();
        classUnderTest = null;
        mode = NORMAL_MODE;
        noRecordingInTapeError = null;
        earilestRecordingError = null;
        callRecord = null;
    }

    void removeRecording(Object target) {
        objectMap.removeRecording(target);
    }

    void removeStaticRecording(Class target) {
        classMap.removeRecording(target);
    }

    /** Checks to see if an object has a recording.
     * @param targetObject The object to check.
     * @return true if the object has a recording; false otherwise.
     */
    public boolean objectHasRecording(Object targetObject) {
        return objectMap.find(targetObject) != null;
    }

    /**
     * Records an exception for the pending call. The mode check runs first and throws if there is
     * no pending call, so callRecord is non-null by the time the declared-exception check reads
     * it.
     */
    public void setException(boolean ignoreParam,
                             Throwable exception,
                             int times,
                             StackTraceElement[] trace) {
        checkRecordingMode(false);
        if (exception == null) {
            handleError(EXCEPTION_CANNOT_BE_NULL);
        }

        // Rejects exceptions the recorded method does not declare. For a generated subclass proxy
        // the error names the superclass, so the message shows the user's own exception type.
        if (!Utils.isDeclaredException(exception, Utils.getExceptions(
                callRecord.isStatic, callRecord.target, callRecord.signature))) {
            Class excClass;
            if (MockingbirdSubclassProxyMarker.class.isAssignableFrom(exception.getClass())) {
                excClass = exception.getClass().getSuperclass();
            } else {
                excClass = exception.getClass();
            }
            handleError(excClass.getName() + " is not a "
                    + "declared exception of method: "
                    + Utils.getPrettySignature(callRecord.signature));
        }
        // The exception is wrapped in an ExceptionHolder so that playback can tell a thrown value
        // apart from an ordinary return value.
        setValue(ignoreParam, new ExceptionHolder(exception), times, callRecord,
                new RecordStackTrace("setException", trace));
    }

    /**
     * Returns the recorded value for a call, Value.DO_ORIGINAL to run the real code,
     * Value.PARAMETERS_MISMATCHED when only a parameter mismatch was found, or null when nothing
     * is recorded.
     */
    public Object playback(boolean isStatic,
                           Object target,
                           String signature,
                           Object[] params) {
        // Only the first call on the class under test runs the original code. Clearing
        // classUnderTest means later calls on it go through the tapes like any other call.
        if (classUnderTest != null && target != null &&
                (isStatic ? classUnderTest.equals(target) :
                        classUnderTest.isInstance(target))) {
            classUnderTest = null;
            return Value.DO_ORIGINAL;
        }

        TapeMap tapeMap = isStatic ? classMap : objectMap;

        Object value = null;
        Tape tape = tapeMap.find(target);
        Object toReturn = null;

        value = tape == null ? null : tape.playback(signature, params);
        // A parameter mismatch on the exact tape is kept aside rather than returned, so a
        // class-wide recording can still answer the call.
        if (value == Value.PARAMETERS_MISMATCHED) {
            toReturn = value;
            value = null;
        }

        if (value == null) {
            // Static targets are already Class keys; for instances, the receiver's class is the
            // key into the class-wide map.
            tape = ignoreThisAndParamMap.find(
                    isStatic ? target : target.getClass());
            value = tape == null ? null : tape.playback(signature, params);
            if (value == null && !isStatic) {
                value = checkSuperclass(target, signature, params);
            }
        }
        // The mismatch marker is returned only when no fallback found a value, so the caller can
        // tell a wrong-argument call from one with no recording at all.
        if (value == null && toReturn != null) {
            return toReturn;
        }
        return value;
    }

    /**
     * Walks the superclass chain, nearest class first, and stops at the first class-wide recording
     * that answers the call. An exception found this way is flagged with setFromSuper.
     */
    private Object checkSuperclass(Object target, String signature,
                                   Object[] params) {
        Object value = null;
        Tape tape;
        Class superclass = target.getClass().getSuperclass();
        if (superclass != null) {
            while (value == null && superclass != null) {
                tape = ignoreThisAndParamMap.find(superclass);
                value = tape == null ? null : tape.playback(signature, params);
                superclass = superclass.getSuperclass();
            }
            if (value instanceof ExceptionHolder) {
                ((ExceptionHolder) value).setFromSuper();
            }
        }
        return value;
    }

    public void setReturnValue(boolean ignoreParam,
                               Object value,
                               int times,
                               StackTraceElement[] trace) {
        setReturnValue(ignoreParam, value, times,
                new RecordStackTrace("setReturnValue", trace));
    }

    /**
     * Goes through the same path as setReturnValue and differs only in the name stored in the
     * stack trace, which later appears in leftover error messages.
     */
    public void setNormalReturnForVoid(boolean ignoreParam,
                                       Object value,
                                       int times,
                                       StackTraceElement[] trace) {
        setReturnValue(ignoreParam, value, times,
                new RecordStackTrace("setNormalReturnForVoid", trace));
    }

    /**
     * Passing true makes a missing pending call produce an error that names setReturnValue; the
     * return value is then checked against the pending signature before it is stored.
     */
    private void setReturnValue(boolean ignoreParam,
                                Object value,
                                int times,
                                RecordStackTrace trace) {
        checkRecordingMode(true);
        if (callRecord != null) {
            Utils.checkReturnValue(value, callRecord.signature);
            setValue(ignoreParam, value, times, callRecord, trace);
        }
    }

    /** Records the value for the current call record.  When ignoreParam is
     *  set, the recording is made against the class and ignores the this
     *  object and the parameters.
     */
    private void setValue(boolean ignoreParam, Object value, int times,
                          CallRecord record, RecordStackTrace trace) {
        // Zero or negative counts are rejected before anything is stored. handleError throws, so
        // no tape is touched in that case.
        if (times <= 0) {
            handleError(TIMES_MUST_BE_GREATER_THAN_ZERO);
        }
        assert record != null : "record is null";

        try {
            Object obj = getTarget(ignoreParam, record);
            boolean isStatic = record.isStatic;
            // Class-wide recordings go to ignoreThisAndParamMap, other static ones to classMap,
            // and other instance ones to objectMap.
            TapeMap tapeMap = ignoreParam ? ignoreThisAndParamMap :
                    isStatic ? classMap : objectMap;
            record(value, times, tapeMap, obj, record, trace);
            // For a generated subclass proxy, a class-wide recording is stored under the proxy's
            // superclass as well. Playback's superclass walk can then find it for other instances
            // of the user's class.
            if (ignoreParam && !isStatic &&
                    MockingbirdSubclassProxyMarker.class.isAssignableFrom(record.target.getClass())) {
                record(value, times, tapeMap, record.target.getClass().getSuperclass(), record, trace);
            }
        } finally {
            // The pending record is always discarded, even when recording throws, so a later
            // setter cannot reuse a stale call.
            callRecord = null;
        }
    }

    /**
     * With ignoreParam set, an instance receiver is replaced by its class so the key matches what
     * playback looks up. Static targets and receivers that are themselves Class objects are used
     * as they are.
     */
    private Object getTarget(boolean ignoreParam, CallRecord record) {
        assert record != null : "record is null";
        Object object = record.target;

        if (ignoreParam) {
            return record.isStatic || object instanceof Class ? object : object.getClass();
        } else {
            return object;
        }
    }

    private void record(Object value, int times, TapeMap tapeMap, Object obj,
                        CallRecord record, RecordStackTrace trace) {
        assert record != null : "record is null";
        String signature = record.signature;
        Object[] params = record.params;
        // Finds the tape for this key or creates an empty one.
        Tape tape = tapeMap.create(obj);
        // Very large counts such as Integer.MAX_VALUE are stored as a single entry with the flag
        // set instead of being looped over. For example, times = 3 takes the loop and stores three
        // separate entries.
        if (times >= Integer.MAX_VALUE / 2) {
            // A null value is stored as Value.NULL, because a null from a tape lookup means
            // nothing was recorded.
            tape.record(signature, params, value == null ? Value.NULL : value, true, trace);
        } else {
            for (int i = 0; i < times; i++) {
                tape.record(signature, params, value == null ? Value.NULL : value, false, trace);
            }
        }
        addToObject2MethodRecordedMap(obj, signature);
    }

    /**
     * Adds the signature to the identity-keyed set of methods recorded for this key, creating the
     * set on first use. getObject2MethodRecordedMap reads these sets back.
     */
    private void addToObject2MethodRecordedMap(Object obj, Object signature) {
        if (obj != null && signature != null) {
            Set set = (Set) object2MethodRecordedMap.get(obj);
            if (set == null) {
                set = new HashSet();
                object2MethodRecordedMap.put(obj, set);
            }
            set.add(signature);
        }
    }

    /**
     * The mode is read from the field directly, and static initialisation also counts as not
     * recording. Outside recording mode the call fails; in recording mode it fails when no call
     * has been captured.
     */
    private void checkRecordingMode(boolean isSetValue) throws MockingbirdError {
        if (!isInClinit() && mode == RECORDING_MODE) {
            if (callRecord == null || !callRecord.targetIsSet) {
                handleError("No target recording method is set for '" +
                        (isSetValue ? "setReturnValue" : "setException") + "'");
            }
        } else {
            handleError(MOCKINGBIRD_IS_NOT_IN_RECORDING_MODE);
        }
    }

    /**
     * Drops the pending record before throwing, so a failed recording leaves nothing half-set.
     */
    private void handleError(String msg) throws MockingbirdError {
        callRecord = null;
        throw new MockingbirdError(msg);
    }

    /**
     * Find-or-create on a per-key tape store. Subclasses supply the backing map and the kind of
     * tape; find and removeRecording treat a null key or an empty map as having no recording.
     */
    private abstract static class TapeMap {
        public Tape create(Object target) {
            Tape tape = find(target);
            if (tape == null) {
                tape = createNewTape();
                getMap().put(target, tape);
            }
            return tape;
        }

        protected abstract Tape createNewTape();

        public Tape find(Object target) {
            if (target == null || getMap() == null || getMap().size() == 0) {
                return null;
            }
            return findTape(target);
        }

        protected Tape findTape(Object target) {
            return (Tape) getMap().get(target);
        }

        public void clear() {
            if (getMap() != null) {
                getMap().clear();
            }
        }

        public void removeRecording(Object target) {
            if (target == null || getMap() == null || getMap().size() == 0) {
                return;
            }
            removeRecordingFromTape(target);
        }

        protected void removeRecordingFromTape(Object target) {
            getMap().remove(target);
        }

        public void checkLeftoverInTape(MockingbirdRecorder recorder) throws TestException {
            if (getMap() != null) {
                MockingbirdRecorder.checkLeftoverInTape(getMap(), recorder);
            }
        }

        protected abstract Map getMap();
    }

    /**
     * Passing a null class makes the shared checker use each map key as the class, which fits the
     * Class-keyed maps.
     */
    private static void checkLeftoverInTape(Map map, MockingbirdRecorder recorder) throws TestException {
        checkLeftoverInTape(null, map, recorder);
    }

    /**
     * Asks each tape whether all of its recorded entries were consumed, naming cls, or the key
     * when cls is null, in any resulting error. The entries are copied to an array before the loop
     * runs.
     */
    public static void checkLeftoverInTape(Class cls, Map map, MockingbirdRecorder recorder) {
        Object[] objects = map.entrySet().toArray();
        for (int i = 0; i < objects.length; i++) {
            Map.Entry entrey = (Map.Entry) objects[i];
            Tape tape = (Tape) entrey.getValue();
            Object key = entrey.getKey();
            PrintStream out = MockingbirdSystem.out;
            PrintStream err = MockingbirdSystem.err;

            //We don't care about leftover in System.out and System.err.
            if (key == out || key == err) {
                // Recordings on the library's own output streams are never reported as leftovers.
                continue;
            }
            Class targetClass = cls == null ? (Class)key : cls;
            if (targetClass != null
                    && !String.class.equals(targetClass)
                    && !StringBuffer.class.equals(targetClass)
                    && !"java.lang.StringBuilder".equals(targetClass.getName())) {
                // we don't check for leftover for String, StringBuilder, StringBuffer;
                // we don't care how many times each method is called.
                if (MockingbirdSubclassProxyMarker.class.isAssignableFrom(targetClass)) {
                    // Generated subclass proxies are reported under their superclass, the class
                    // the user recorded against.
                    targetClass = targetClass.getSuperclass();
                }
                tape.checkTapeEndReached(targetClass, recorder);
            }
        }
    }

    /** Tapes for static methods, keyed by class. */
    private static class ClassTapeMap extends TapeMap {
        private final Map map = new IdentityHashMap();

        /**
         * Static methods are keyed by signature and parameters, like instance recordings.
         */
        protected Tape createNewTape() {
            return new ParameterTapes();
        }

        protected Map getMap() {
            return map;
        }
    }

    /** methods with recordings that ignore the this object and parameters.  */
    private static class MethodTapeMap extends TapeMap {
        private final Map map = new IdentityHashMap();

        /**
         * These tapes match by method only, so receiver and parameters are ignored.
         */
        protected Tape createNewTape() {
            return new MethodTapes();
        }

        protected Map getMap() {
            return map;
        }
    }

    /** Similar to ClassTapeMap, it stores by Class and then by Object.  It
     *  basically acts as a 2-D map with a single parameter.
     */
    private static class ObjectTapeMap extends TapeMap {
        private final Map classToObjectMap = new IdentityHashMap();

        protected Map getMap() {
            return classToObjectMap;
        }

        /**
         * Looks up through the receiver's runtime class. The inherited find has already rejected a
         * null target and an empty outer map.
         */
        protected Tape findTape(Object target) {
            Class cls = target.getClass();
            IdentityHashMap map = (IdentityHashMap) classToObjectMap.get(cls);
            if (map == null || map.size() == 0) {
                return null;
            } else {
                return (Tape) map.get(target);
            }
        }

        protected void removeRecordingFromTape(Object target) {
            Class cls = target.getClass();
            IdentityHashMap map = (IdentityHashMap) classToObjectMap.get(cls);
            if (map == null || map.size() == 0) {
                return;
            } else {
                map.remove(target);
            }
        }

        /**
         * Never used, because create below is overridden and builds ParameterTapes directly.
         */
        protected Tape createNewTape() {
            throw new UnsupportedOperationException();
        }

        /**
         * Creates the inner map for the receiver's class on first use, then finds or creates the
         * receiver's own tape.
         */
        public Tape create(Object target) {
            assert target != null;
            IdentityHashMap map = getMap(target);
            Tape tape = (Tape) map.get(target);
            if (tape == null) {
                tape = new ParameterTapes();
                map.put(target, tape);
            }
            return tape;
        }
        private IdentityHashMap getMap(Object target) {
            Class cls = target.getClass();
            IdentityHashMap map = (IdentityHashMap) classToObjectMap.get(cls);
            if (map == null) {
                map = new IdentityHashMap();
                classToObjectMap.put(cls, map);
            }
            return map;
        }

        /**
         * Checks every inner map, naming the outer class in errors. String types are skipped, and
         * dynamic proxy classes are replaced by the interface they implement for reporting.
         */
        public void checkLeftoverInTape(MockingbirdRecorder recorder) throws TestException {
            Object[] entrySet = classToObjectMap.entrySet().toArray();

            for (int i = 0; i < entrySet.length; i++) {
                Map.Entry entry = (Map.Entry) entrySet[i];
                Class cls = (Class) entry.getKey();

                // we don't check for leftover for String, StringBuilder, StringBuffer;
                // we don't care how many times each method is called.
                if (String.class.equals(cls)
                        || StringBuffer.class.equals(cls)
                        || "java.lang.StringBuilder".equals(cls.getName())) {
                    continue;
                }

                if (Proxy.isProxyClass(cls)) {
                    // this is an proxy object, we will need to get its
                    // interface class.
                    cls = findTrueInterface(cls);
                }

                Map map = (Map) entry.getValue();
                MockingbirdRecorder.checkLeftoverInTape(cls, map, recorder);
            }
        }
    }

    /**
     * A call captured during recording and waiting for a value: whether it is static, its receiver
     * or Class, its signature and its parameters. targetIsSet is what checkRecordingMode tests.
     */
    private static class CallRecord {
        private boolean targetIsSet;
        private boolean isStatic;
        private Object target;
        private String signature;
        private Object[] params;
    }

    /**
     * Captures a call made during recording so the next setter can attach a value to it. The
     * assertions require a non-empty signature, and a non-null receiver unless the target is a
     * Class for a static call.
     */
    public void setRecordForSetReturnValue(boolean isStatic, Object target, String signature,
                                           Object[] params) {
        assert isStatic && target instanceof Class || target != null :
                "target is not a Class for static method or this object is null for non-static method";
        assert signature != null : "signature is null";
        assert signature.length() > 0 : "signature is empty";

        // calls from threads of the system thread group are ignored
        Thread currentThread = Thread.currentThread();
        // Only the top-level thread group has no parent. Calls from threads in that group are
        // ignored and leave the pending record unchanged.
        if (currentThread.getThreadGroup().getParent() == null) {
            return;
        }

        // The existing CallRecord object is reused and overwritten, so only the most recent
        // capture survives.
        if (callRecord == null) {
            callRecord = new CallRecord();
        }
        callRecord.targetIsSet = true;
        callRecord.isStatic = isStatic;
        callRecord.target = target;
        callRecord.signature = signature;
        // Null parameters become a shared empty array, so later code never sees null params.
        callRecord.params = params == null ? EMPTY_OBJECT_ARRAY : params;
    }

    /** ConstructorRecorder to hold the recordings for constructor.
     */
    private final ConstructorRecorder constructorRecorder;

    /** Playback a constructor.
     */
    public Object playback(Constructor constructor) throws Throwable {
        ConstructorRecorder.Value value = constructorRecorder.playback(constructor);
        return value == null ? null : value.get();
    }

    /** Replace the constructor to return a different object when called in
     * playback mode.
     * @param constructor
     * @param newObject
     * @param trace  - Stack trace of the recording call
     */
    public void replaceObjectForRecording(Constructor constructor, Object newObject,
                                          StackTraceElement[] trace) {
        constructorRecorder.add(constructor, newObject,
                new RecordStackTrace("replaceObjectForRecording", trace));
    }

    /**
     * Wrapping the exception in an ExceptionHolder marks this recording as one to be thrown rather
     * than returned.
     */
    public void setConstructorForException(Constructor constructor, Throwable exception,
                                           StackTraceElement[] trace) {
        constructorRecorder.add(constructor, new ExceptionHolder(exception),
                new RecordStackTrace("setConstructorForException", trace));
    }

    private final InvocationTraceMap invocationTraceMap = new InvocationTraceMap();

    /**
     * The invocation queries below return 0, false or null for null arguments or a count below 1,
     * without consulting the trace map.
     */
    public int countInvocation(Object target, String signature) {
        if (target == null || signature == null) {
            return 0;
        }
        return invocationTraceMap.count(target, signature);
    }

    public int countInvocation(Object target, String signature,
                               Object[] parameters) {
        if (target == null || signature == null || parameters == null) {
            return 0;
        }
        return invocationTraceMap.count(target, signature, parameters);
    }

    public boolean findInvocation(Object target, String signature, int count) {
        if (target == null || signature == null || count <= 0) {
            return false;
        }
        return invocationTraceMap.find(target, signature, count);
    }

    public InvocationTraceMap.InvocationCount[] findInvocationCount(Object target, boolean methodNameOnly) {
        if (target == null) {
            return null;
        }

        return invocationTraceMap.findInvocationCount(target, methodNameOnly);
    }

    public InvocationRecordList findTrace(Object target) {
        if (target == null) {
            return null;
        }
        return invocationTraceMap.findTrace(target);
    }

    public boolean find(Object target,
                        String signature,
                        Object[] parameters,
                        int count) {
        if (target == null || signature == null || parameters == null || count <= 0) {
            return false;
        }
        return invocationTraceMap.find(target, signature, parameters, count);
    }
    /**
     * Invocations are traced only in test mode. The field is read directly, so tracing also
     * happens during static initialisation.
     */
    public void addInvocation(Object target, String methodName,
                              String methodDesciption, Object[] params) {
        if (mode == TEST_MODE) {
            invocationTraceMap.add(target, methodName, methodDesciption, params);
        }
    }

    /**
     * Pairs a leftover error with the sequence number of its recording, so the earliest recording
     * can be chosen among several.
     */
    private static class LeftoverErrorWrapper {
        Counter counter;
        TestException err;

        LeftoverErrorWrapper(TestException err, Counter counter) {
            this.err = err;
            this.counter = counter;
        }
    }

    /**
     * Static and shared by all recorders, so the numbers from getCounter rise across every
     * instance: the first call returns 1, the next 2, and so on.
     */
    private static int counter;
    static Counter getCounter() {
        return new Counter(++counter);
    }

    public static class Counter {
        int num;
        Counter(int c) {
            num = c;
        }
    }

    private MockingbirdError noRecordingInTapeError;
    private LeftoverErrorWrapper earilestRecordingError;

    /**
     * With a signature s and the mock flag set, this builds "Unexpected method [s] called on mock
     * object"; without the flag the suffix is left off.
     */
    private static String getNoRecordingMessage(String signature, boolean isBankObject) {
        StringBuffer buffer = new StringBuffer("Unexpected method [");
        buffer.append(signature).append("] called");
        if (isBankObject) {
            buffer.append(" on mock object");
        }
        return buffer.toString();
    }

    /**
     * Prefixes of class names whose frames are dropped from reported stack traces.
     */
    private static final String[] CLASSES_TO_SKIP_IN_TRACE = {
            "com.lanvotro.lib.mockingbird.",
            "sun.",
            "$Proxy",
    };

    /**
     * Keeps the frames in order and drops those that classesToSkip rejects. A null trace gives an
     * empty array.
     */
    private StackTraceElement[] removeProxyFromTrace(StackTraceElement[] stackTrace) {
        List list = new ArrayList();
        for (int i=0; stackTrace != null && i<stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            if (!classesToSkip(stackTraceElement)) {
                list.add(stackTraceElement);
            }
        }

        return (StackTraceElement[])(StackTraceElement[]) list.toArray(new StackTraceElement[0]);
    }

    private boolean classesToSkip(StackTraceElement stackTraceElement) {
        // Frames with no positive line number or no class name are always dropped.
        if (stackTraceElement == null || stackTraceElement.getLineNumber() <= 0) {
            return true;
        }
        String className = stackTraceElement.getClassName();

        for (int i=0; i<CLASSES_TO_SKIP_IN_TRACE.length; i++) {
            if (className == null || className.startsWith(CLASSES_TO_SKIP_IN_TRACE[i])) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only the first unexpected call is kept, so the report points at the earliest failure.
     */
    public void setNoRecordingInTapeError(String methodSignature, boolean isBankObject) {
        if (noRecordingInTapeError == null) {
            noRecordingInTapeError = new TestException(getNoRecordingMessage(methodSignature,
                    isBankObject));
        }
    }

    /**
     * Keeps only the error from the recording with the lowest counter number. A later-made
     * recording never replaces an earlier one, whatever order the tapes are checked in.
     */
    void addLeftoverError(boolean paramMismatched, Class cls, String signature,
                          int expectedNumber,
                          int actualNumber,
                          Counter counter, RecordStackTrace trace) {
        if (earilestRecordingError == null || counter.num < earilestRecordingError.counter.num) {
            TestException err = getLeftoverInTape(paramMismatched, cls, signature, expectedNumber,
                actualNumber, trace);
            earilestRecordingError = new LeftoverErrorWrapper(err, counter);
        }
    }

    /**
     * When checkNoRecording is set, reports the first unexpected call and clears it. Otherwise it
     * runs the leftover checks on the object and static maps and returns the earliest stored
     * leftover error. Either way the stored error is reset, so each failure is reported once.
     */
    public TestException checkStatusOfTapes(boolean checkNoRecording) {
        if (checkNoRecording) {
            try {
                if (noRecordingInTapeError == null) {
                    return null;
                }
                // create a copy and remove any extra trace of mockingbird and
                // other dynamically generated proxy classes
                TestException exception = new TestException(noRecordingInTapeError.getMessage());
                StackTraceElement[] stackTrace = noRecordingInTapeError.getStackTrace();
                exception.setStackTrace(removeProxyFromTrace(stackTrace));
                return exception;
            } finally {
                noRecordingInTapeError = null;
            }
        } else {
            try {

            // Class-wide recordings in ignoreThisAndParamMap are not checked here, so unused ones
            // are never reported.
            objectMap.checkLeftoverInTape(this);
            classMap.checkLeftoverInTape(this);

            if (earilestRecordingError == null) {
                return null;
            }

            return earilestRecordingError.err;
            } finally {
                earilestRecordingError = null;
            }
        }
    }

    public Set getObject2MethodRecordedMap(Object obj) {
        return (Set) object2MethodRecordedMap.get(obj);
    }

    /**
     * Builds a message naming the recording call, the class and the method. For example, a
     * setReturnValue for method m on class C gives "\"setReturnValue\" recorded for method [C.m]
     * is not used", with the parameter-mismatch note added when the flag is set.
     */
    public static TestException getLeftoverInTape(boolean paramMismatched, Class cls,
                                                  String signature, int expectedNumber,
                                                  int actualNumber, RecordStackTrace trace) {
        StringBuffer buffer = new StringBuffer("\"");
        buffer.append(trace.name);
        buffer.append("\" recorded for method [");
        buffer.append(cls.getName());
        buffer.append(".");
        buffer.append(Utils.getPrettySignature(signature));
        buffer.append("] is not used");
        if (paramMismatched) {
            buffer.append(" (because of mismatch in parameters)");
        }
        TestException testException = new TestException(buffer.toString());
        StackTraceElement[] stackTraceElements = skipMockingbirdTrace(trace);
        // The exception's own stack trace is kept when the recording trace is missing or empty
        // after trimming.
        if (stackTraceElements != null && stackTraceElements.length > 0) {
            testException.setStackTrace(stackTraceElements);
        }
        return testException;
    }

    /**
     * Drops the leading frames whose class is exactly Mockingbird. From the first other frame on,
     * every non-null frame is kept, and the method returns null when none remain.
     */
    private static StackTraceElement[] skipMockingbirdTrace(RecordStackTrace trace) {
        if (trace == null || trace.trace == null) {
            return null;
        }

        List list = new ArrayList();
        boolean skip = true;

        for (int i=0; i < trace.trace.length; i++) {
            StackTraceElement stackTraceElement = trace.trace[i];
            if (stackTraceElement == null) {
                continue;
            }
            if (!skip) {
                list.add(stackTraceElement);
            }
            else {
                if (!MOCKINGBIRD_NAME.equals(stackTraceElement.getClassName())) {
                    // first class that is not Mockingbird
                    skip = false;
                    list.add(stackTraceElement);
                }
            }
        }
        if (list != null && list.size() > 0) {
            return (StackTraceElement[])(StackTraceElement[])list.toArray(new StackTraceElement[0]);
        }
        else {
            return null;
        }
    }

    private static final String MOCKINGBIRD_NAME = Mockingbird.class.getName();

    /** Set object to keep track of whether a particular constructor is
     *  marked as one that should throw exceptions during recording or
     *  not.  If it's in this set, then we want to not throw exceptions.
     */
    private final Set constructorExceptionsIgnoredSet = new HashSet();

    /** Mark a particular constructor as one that should not throw exceptions
     *  during recording.
     * @param fullSignature  Full signature of the constructor.
     */
    public void ignoreConstructorExceptions(String fullSignature) {
        constructorExceptionsIgnoredSet.add(fullSignature);
    }

    /** Check whether a particular constructor should throw exceptions or not.
     * @param fullSignature The full signature to check.
     * @return true to throw an exception; false otherwise.
     */
    public boolean constructorShouldThrowException(String fullSignature) {
        return !constructorExceptionsIgnoredSet.contains(fullSignature);
    }

    /**
     * Returns the first implemented interface other than MockingbirdProxyMarker, in declaration
     * order. If there is none, the class itself is returned unchanged.
     */
    public static Class findTrueInterface(Class thisObjectClass) {
        Class[] interfaces = thisObjectClass.getInterfaces();
        for (int i=0; i < interfaces.length; i++) {
            Class superInterface = interfaces[i];
            if (!MockingbirdProxyMarker.class.equals(superInterface)) {
                thisObjectClass = superInterface;
                break;
            }
        }
        return thisObjectClass;
    }

    /**
     * True while any class is inside its static initializer, which makes the mode queries report
     * normal mode.
     */
    public boolean isInClinit() {
        return clinitSet.size() > 0;
    }

    public void exitClinit(String internalClassName) {
        clinitSet.remove(internalClassName);
    }

    /**
     * Names are held in a set, so entering the same class twice adds one entry, and one exitClinit
     * removes it.
     */
    public void enterClinit(String internalClassName) {
        clinitSet.add(internalClassName);
    }

    /**
     * Identity-keyed, so equal but distinct receivers keep separate sets of recorded method
     * signatures.
     */
    private final Map object2MethodRecordedMap;

    private final Set clinitSet;
    /**
     * Set by enterTestMode and cleared by clear or by the first matching playback call.
     */
    private Class classUnderTest;
}

/*
 * A JUnit 3 base test class. Its final runBare wraps each test in environment setup, Mockingbird
 * tape checks and stack-trace filtering, and static helpers forward to LanvotroTestUtility for
 * reflection on private members and for extra assertions. runBare first needs the policy class to
 * load. It then enables the test-case policy and runs LanvotroTestUtility.setUp, setUp, the test
 * and the leftover-tape check. Mockingbird.clear, tearDown and LanvotroTestUtility.tearDown run in
 * finally blocks in that order. run, runTest and runBare are final, so subclasses cannot skip this
 * sequence.
 */
package com.lanvotro.lib.junit;

import com.lanvotro.lib.TestException;
import com.lanvotro.lib.mockingbird.Mockingbird;
import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.security.AgPolicy;

import java.util.Date;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;
import junit.framework.TestResult;

@SuppressWarnings({"unchecked"})
public abstract class LanvotroTestCase extends TestCase { 

    // Final so that subclasses keep JUnit's standard path, which ends in runBare below.
    public final TestResult run() {
        return super.run();
    }

    public final void run( TestResult result ) {
        super.run(result);
    }

    protected final void runTest() throws Throwable {
        super.runTest();
    }

    public final void runBare() throws Throwable {
        // fail early if the policy class cannot be loaded
        try {
            (agPolicyClass == null ? (agPolicyClass = loadClass(strings[1])) : agPolicyClass).getName();
        }
        catch (NoClassDefFoundError ex) {
            // loadClass turns a missing class into NoClassDefFoundError, which is rethrown here as
            // a RuntimeException with the message strings[2].
            throw new RuntimeException(strings[2]);
        }
        // Enabled before any subclass code, so setUp and the test body both run with it on.
        AgPolicy.setEnableTestCasePolicy(true);
        // The result is discarded; only an override's side effects matter here.
        getTargetClass();
        // Runs before the subclass setUp. Its tearDown counterpart sits in the innermost finally,
        // so it still runs when tearDown throws.
        LanvotroTestUtility.setUp();
        try {
            setUp();
            runTest();
            // Reached only when setUp and the test return normally; a non-null TestException from
            // checkStatusOfTapes(false) fails the test.
            checkLeftoverFromMockingbird();
        }
        catch(MockingbirdError err) {
            // A MockingbirdError skips the tape check and is rethrown with a filtered stack trace.
            throw SimpleStackTraceFilter.filter(err);
        }
        catch (Throwable ex) {
            // Every other Throwable goes here, which can include the TestException thrown just
            // above. checkNoRecordingInMockingbird always ends by throwing.
            checkNoRecordingInMockingbird(ex);
        }
        finally {
            try {
                // Mockingbird state is cleared before tearDown on every path, whether the test
                // passed or failed.
                Mockingbird.clear();
                tearDown();
            }
            catch (Throwable td) {
                // A throw here replaces any exception already leaving the try or catch blocks, so
                // a failing tearDown hides the test's own failure.
                throw SimpleStackTraceFilter.filter(td);
            }
            finally {
                LanvotroTestUtility.tearDown();
            }
        }
    }

    private void checkLeftoverFromMockingbird() throws TestException {
        TestException result = Mockingbird.checkStatusOfTapes(false);
        if (result != null) {
            throw result;
        }
    }

    private void checkNoRecordingInMockingbird( Throwable ex ) throws Throwable {
        // With the argument true, the result decides what is thrown. Null means the original
        // failure is rethrown, filtered. For an AssertionFailedError, the tape problem is attached
        // at the end of its cause chain. Any other Throwable is replaced by the tape problem.
        TestException recordingProblem = Mockingbird.checkStatusOfTapes(true);
        if (recordingProblem == null) {
            throw SimpleStackTraceFilter.filter(ex);
        }
        if (ex instanceof AssertionFailedError) {
            final AssertionFailedError af = (AssertionFailedError) ex;
            throw SimpleStackTraceFilter.filter(addToCause(af, recordingProblem));
        }
        else {
            throw SimpleStackTraceFilter.filter(recordingProblem);
        }
    }

    // Recurses down the cause chain and sets causeThrowable as the cause of the last link; a null
    // causeThrowable leaves ex unchanged. Example: A caused by B, with B having no cause, and
    // addToCause(A, C) gives A -> B -> C and returns A.
    static Throwable addToCause( Throwable ex, Throwable causeThrowable ) {
        if (causeThrowable != null) {
            Throwable cause = ex.getCause();
            if (cause == null) {
                ex.initCause(causeThrowable);
            }
            else {
                addToCause(cause, causeThrowable);
            }
        }
        return ex;
    }

    // A shorter alias that goes through getPrivateField to LanvotroTestUtility.
    protected static Object field( Object target, String fieldName ) throws
            NoSuchFieldException {
        return getPrivateField(target, fieldName);
    }

    protected static Object getPrivateField( Object target, String fieldName ) throws NoSuchFieldException {
        return LanvotroTestUtility.getPrivateField(target, fieldName);
    }

    protected static void setPrivateField( Object target, String fieldName, Object newValue ) throws NoSuchFieldException {
        LanvotroTestUtility.setPrivateField(target, fieldName, newValue);
    }

    // Each primitive overload boxes its value and calls the Object overload, so the utility always
    // receives a wrapper such as Integer or Boolean.
    protected static void setPrivateField( Object target, String fieldName, int newValue) throws NoSuchFieldException {
        setPrivateField(target, fieldName, new Integer(newValue));
    }

    protected static void setPrivateField( Object target, String fieldName, boolean newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, Boolean.valueOf(newValue));
    }

    protected static void setPrivateField( Object target, String fieldName, byte newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, new Byte(newValue));
    }

    protected static void setPrivateField( Object target, String fieldName, char newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, new Character(newValue));
    }

    protected static void setPrivateField( Object target, String fieldName, double newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, new Double(newValue));
    }

    protected static void setPrivateField( Object target, String fieldName, float newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, new Float(newValue));
    }

    protected static void setPrivateField( Object target, String fieldName, long newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, new Long(newValue));
    }

    protected static void setPrivateField( Object target, String fieldName, short newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, new Short(newValue));
    }

    // The setField overloads are aliases; each primitive one resolves to the setPrivateField
    // overload of the same type, which then does the boxing.
    protected static void setField( Object target, String fieldName, Object newValue ) throws NoSuchFieldException {
        setPrivateField(target, fieldName, newValue);
    }

    protected static void setField( Object target, String fieldName, int newValue ) throws NoSuchFieldException {
        setPrivateField(target, fieldName, newValue);
    }

    protected static void setField( Object target, String fieldName, boolean newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, newValue);
    }

    protected static void setField( Object target, String fieldName, byte newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, newValue);
    }

    protected static void setField( Object target, String fieldName, char newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, newValue);
    }

    protected static void setField( Object target, String fieldName, double newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, newValue);
    }

    protected static void setField( Object target, String fieldName, float newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, newValue);
    }

    protected static void setField( Object target, String fieldName, long newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, newValue);
    }

    protected static void setField( Object target, String fieldName, short newValue ) throws
            NoSuchFieldException {
        setPrivateField(target, fieldName, newValue);
    }

    protected static Object construct( String strClass ) throws Exception {
        // Passes strings[0] as the method name, with a null caller and empty parameter-type and
        // argument arrays.
        return callPrivateMethod(strClass, strings[0], new Class[]{}, null, new Object[]{});
    }

    protected static Object construct( String strClass, Class[] parmTypes, Object[] args1 ) throws
            Exception {
        // Same call as above, but with the caller's parameter types and arguments passed through
        // unchanged.
        return callPrivateMethod(strClass, strings[0], parmTypes, null, args1);
    }

    protected static Object callPrivateMethod( String strClass, String methodName, Class[] parmTypes, Object caller, Object[] args ) throws
            Exception {
        return LanvotroTestUtility.callPrivateMethod(strClass, methodName, parmTypes, caller, args);
    }

    // Returns null unless a subclass overrides it; runBare calls it once before setup and discards
    // the result.
    public Class getTargetClass() {
        return null;
    }

    /**
     * Same as callPrivateMethod.
     */
    protected static Object method( String strClass, String methodName, Class[] parmTypes, Object caller, Object[] args ) throws
            Exception {
        return LanvotroTestUtility.callPrivateMethod(strClass, methodName, parmTypes, caller, args);
    }

    protected static void storeStaticField( Class referentClass, String fieldName ) throws
            NoSuchFieldException {
        LanvotroTestUtility.storeStaticField(referentClass, fieldName);
    }

    // Invokation Assertions

    public static void assertInvoked( Object loggedObject, String methodName ) {
        // All assertion helpers forward unchanged to the matching LanvotroTestUtility method, so
        // their failure behaviour is defined there.
        LanvotroTestUtility.assertInvoked(loggedObject, methodName);
    }

    public static void assertInvoked( Object loggedObject, String methodName, int moreThanXNumber ) {
        LanvotroTestUtility.assertInvoked(loggedObject, methodName, moreThanXNumber);
    }

    public static void assertInvoked( Object loggedObject, String methodName, Object[] parmValues ) {
        LanvotroTestUtility.assertInvoked(loggedObject, methodName, parmValues);
    }

    public static void assertInvoked( Object loggedObject, String methodName, Object[] parmValues, int moreThanXNumber ) {
        LanvotroTestUtility.assertInvoked(loggedObject, methodName, parmValues, moreThanXNumber);
    }

    public static void assertInvocationCount( Object loggedObject, String methodName, int invocationCount ) {
        LanvotroTestUtility.assertInvocationCount(loggedObject, methodName, invocationCount);
    }

    public static void assertCurrentDate( String message, Date expected, long delta ) {
        LanvotroTestUtility.assertCurrentDate(message, expected, delta);
    }

    public static void assertCurrentDate( Date expected, long delta ) {
        LanvotroTestUtility.assertCurrentDate(expected, delta);
    }

    public static void assertThrownBy( String messageToCaller, Class exceptionClass, Throwable causeException ) {
        LanvotroTestUtility.assertThrownBy(messageToCaller, exceptionClass, causeException);
    }

    public static void assertThrownBy( Class exceptionClass, Throwable causeException ) {
        LanvotroTestUtility.assertThrownBy(exceptionClass, causeException);
    }

    public static Class classForName( String className ) throws ClassNotFoundException {
        return LanvotroTestUtility.classForName(className);
    }

    public static void assertClassesLoaded( Class[] classes ) {
        LanvotroTestUtility.assertClassesLoaded(classes);
    }

    public static void assertEquals(String message, String expected, String actual) {
        LanvotroTestUtility.assertEquals(message, expected, actual);
    }

    static Class loadClass(String classname) {
        try {
            return Class.forName(classname);
        }
        catch (ClassNotFoundException e) {
            // Converting the checked exception into NoClassDefFoundError, with the original kept
            // as cause, is what lets runBare's catch block recognise a missing class.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    // Null until runBare loads the class the first time; later runs reuse it without loading
    // again.
    static Class agPolicyClass;

    // Entry 0 is the method name construct passes, entry 1 the class name runBare loads, and entry
    // 2 the message when that load fails.
    private static String[] strings =
        new String[]{
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
        };

    /**
     * Turns a string into a char array, xor'ing the first char of short strings
     */
    private static char[] toXorChars(String str) {
        char[] null_xored = str.toCharArray();
        if (null_xored.length < 2) {
            // Uses the same key that xorToString applies at positions 4, 9 and so on.
            null_xored[0] ^= 83;
        }
        return null_xored;
    }

    /**
     * decodes the string xor'd with various values
     */
    private static String xorToString(char[] chArray) {
        for (int i = 0; i < chArray.length; i++) {
            // The key is chosen by position mod 5; for example, index 7 gives 7 % 5 = 2, so that
            // char is XORed with 113.
            switch (i % 5) {
                case 0:
                    chArray[i] ^= 34;
                    break;
                case 1:
                    chArray[i] ^= 126;
                    break;
                case 2:
                    chArray[i] ^= 113;
                    break;
                case 3:
                    chArray[i] ^= 77;
                    break;
                default:
                    chArray[i] ^= 83;
                    break;
            }
        }
        // intern() returns the pooled String with equal content.
        return new String(chArray).intern();
    }
}

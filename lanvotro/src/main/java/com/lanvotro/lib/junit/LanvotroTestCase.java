package com.lanvotro.lib.junit;

import com.lanvotro.lib.TestException;
import com.lanvotro.lib.mockingbird.Mockingbird;
import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.preferences.LanvotroTestPreferences;
import com.lanvotro.security.AgPolicy;

import java.util.Date;

import junit.framework.TestCase;
import junit.framework.TestResult;

/**
 * This is an extended test case class intended to make Lanvotro Test Agent's job easier.
 */
public abstract class LanvotroTestCase extends TestCase {

    /**
     * These run methods are final so subclasses cannot skip or reorder the setup, Mockingbird
     * checks and cleanup done in runBare.
     */
    public final TestResult run() {
        return super.run();
    }

    public final void run(TestResult result) {
        super.run(result);
    }

    protected final void runTest() throws Throwable {
        super.runTest();
    }

    public final void runBare() throws Throwable {
        try{
          // Referencing AgPolicy loads its class; if that class is absent, the test fails here
          // before any setup or policy change.
          AgPolicy.class.getName();
        } catch (NoClassDefFoundError e){
          throw new RuntimeException("Please use Lanvotro Unit Test Runner to run the test.");
        }
        // The policy is turned on before any setup runs, and nothing in this method turns it off
        // again.
        AgPolicy.setEnableTestCasePolicy(true);
        // getTargetClass() returns null unless overridden; a named class is recorded for this test
        // only and cleared again in the finally block.
        Class targetClass = getTargetClass();
        if (targetClass != null) {
            LanvotroTestPreferences.get().setClassUnderTest(targetClass.getName());
        }
        // Utility setup precedes the subclass setUp, and its tearDown runs last, in the innermost
        // finally, even when tearDown or the reset throws.
        LanvotroTestUtility.setUp();
        try {
            setUp();
            runTest();
            // Reached only when the test body returned normally; leftover tape state then fails
            // the test.
            checkLeftoverFromMockingbird();

        } catch(MockingbirdError exc) {
          // rethrow Mockingbird errors directly, with a filtered stack trace
          throw SimpleStackTraceFilter.filter(exc);

        } catch (Throwable exc) {
            // Any other failure is rethrown; if a tape problem is also found, it is attached at
            // the end of the failure's cause chain.
            checkNoRecordingInMockingbird(exc);

        } finally {
            try{
                // clear Mockingbird state before calling tearDown()
                Mockingbird.clear();
                tearDown();
                // Reset unconditionally, whether or not a target class was set.
                LanvotroTestPreferences.get().setClassUnderTest(null);
            }catch(Throwable exc){
                // An exception thrown here replaces any failure already pending from the test
                // body, since it leaves the finally block.
                throw SimpleStackTraceFilter.filter(exc);
            }finally{
                LanvotroTestUtility.tearDown();
            }
        }
    }

    /**
     * A non-null status is thrown as the test failure; null means the tapes are in order.
     */
    private void checkLeftoverFromMockingbird() throws TestException {
        TestException error = Mockingbird.checkStatusOfTapes(false);
        if (error != null) {
            throw error;
        }
    }

    /**
     * Always throws: the original failure, filtered, with any tape error attached as its deepest
     * cause.
     */
    private void checkNoRecordingInMockingbird(Throwable exc) throws Throwable {
        TestException error = Mockingbird.checkStatusOfTapes(true);

        if (error == null) {
            throw SimpleStackTraceFilter.filter(exc);
        } else {
            throw SimpleStackTraceFilter.filter(addToCause(exc, error));
        }
    }

    /**
     * Adds error to the end of original's exception cause chain. This operation does not change
     * the type of the original's exception.
     *
     * @param original  the original
     * @param error     the error (if null, nothing happens)
     * @return original
     */
    static Throwable addToCause(Throwable original, Throwable error) {
        // Recurses down the cause chain to the first Throwable with no cause. Example: A caused by
        // B, B with no cause; error becomes B's cause and A is returned.
        if (error != null) {
            Throwable cause = original.getCause();
            if (cause == null) {
                try {
                    // initCause throws IllegalStateException when the cause was already fixed, for
                    // example by a constructor given a null cause, even though getCause() returns
                    // null.
                    original.initCause(error);
                } catch (IllegalStateException ise) {
                    // If the reflective write also fails, error is dropped and original is
                    // returned without it.
                    try {
                        // fall back to setting the cause field directly
                        setPrivateField(original, "cause", error); //$NON-NLS-1$
                    } catch (Throwable t) {
                        //ignore
                    }
                }
            } else {
                addToCause(cause, error);
            }
        }
        return original;
    }

    /**
     * Alias for getPrivateField.
     */
    protected static Object field(Object thisOrClass, String fieldName) throws NoSuchFieldException {
        return getPrivateField(thisOrClass, fieldName);
    }

    protected static Object getPrivateField(Object thisOrClass, String fieldName)
            throws NoSuchFieldException {

        return LanvotroTestUtility.getPrivateField(thisOrClass, fieldName);
    }

    protected static void setPrivateField(Object thisOrClass, String fieldName, Object newValue)
            throws NoSuchFieldException {

        LanvotroTestUtility.setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static void setPrivateField(Object thisOrClass, String fieldName, int newValue)
            throws NoSuchFieldException {

        // Boxed so the Object overload handles it; each primitive overload below does the same
        // with its wrapper type.
        setPrivateField(thisOrClass, fieldName, new Integer(newValue));
    }

    protected static void setPrivateField(Object thisOrClass, String fieldName, boolean newValue)
            throws NoSuchFieldException {

        // Uses the shared Boolean constants rather than allocating a new wrapper.
        setPrivateField(thisOrClass, fieldName, newValue ? Boolean.TRUE : Boolean.FALSE);
    }

    protected static void setPrivateField(Object thisOrClass, String fieldName, byte newValue)
            throws NoSuchFieldException {

        setPrivateField(thisOrClass, fieldName, new Byte(newValue));
    }

    protected static void setPrivateField(Object thisOrClass, String fieldName, char newValue)
            throws NoSuchFieldException {

        setPrivateField(thisOrClass, fieldName, new Character(newValue));
    }

    protected static void setPrivateField(Object thisOrClass, String fieldName, double newValue)
            throws NoSuchFieldException {

        setPrivateField(thisOrClass, fieldName, new Double(newValue));
    }

    protected static void setPrivateField(Object thisOrClass, String fieldName, float newValue)
            throws NoSuchFieldException {

        setPrivateField(thisOrClass, fieldName, new Float(newValue));
    }

    protected static void setPrivateField(Object thisOrClass, String fieldName, long newValue)
            throws NoSuchFieldException {

        setPrivateField(thisOrClass, fieldName, new Long(newValue));
    }

    protected static void setPrivateField(Object thisOrClass, String fieldName, short newValue)
            throws NoSuchFieldException {

        setPrivateField(thisOrClass, fieldName, new Short(newValue));
    }

    /**
     * The setField overloads are aliases of the matching setPrivateField overloads.
     */
    protected static void setField(Object thisOrClass, String fieldName, Object newValue) throws NoSuchFieldException {
        setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static void setField(Object thisOrClass, String fieldName, int newValue) throws NoSuchFieldException {
        setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static void setField(Object thisOrClass, String fieldName, boolean newValue) throws NoSuchFieldException {
        setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static void setField(Object thisOrClass, String fieldName, byte newValue) throws NoSuchFieldException {
        setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static void setField(Object thisOrClass, String fieldName, char newValue) throws NoSuchFieldException {
        setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static void setField(Object thisOrClass, String fieldName, double newValue) throws NoSuchFieldException {
        setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static void setField(Object thisOrClass, String fieldName, float newValue) throws NoSuchFieldException {
        setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static void setField(Object thisOrClass, String fieldName, long newValue) throws NoSuchFieldException {
        setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static void setField(Object thisOrClass, String fieldName, short newValue) throws NoSuchFieldException {
        setPrivateField(thisOrClass, fieldName, newValue);
    }

    protected static Object construct(String className) throws Exception {
        // "<init>" is the JVM name for a constructor; no instance and empty parameter arrays ask
        // for the no-argument one.
        return callPrivateMethod(className, "<init>", new Class[0], null, new Object[0]);
    }

    protected static Object construct(String className, Class[] paramTypes, Object[] params)
            throws Exception {

        return callPrivateMethod(className, "<init>", paramTypes, null, params);
    }

    protected static Object callPrivateMethod(String className, String methodName, Class[] paramTypes, Object instance,
                                              Object[] params) throws Exception {

        return LanvotroTestUtility.callPrivateMethod(className, methodName, paramTypes, instance, params);
    }

    /**
     * Returning null means runBare records no class under test; subclasses override this to name
     * one.
     */
    public Class getTargetClass() {
        return null;
    }

    /**
     * Same as callPrivateMethod, under a shorter name.
     */
    protected static Object method(String className, String methodName,
                                   Class[] paramTypes, Object instance,
                                   Object[] params) throws Exception {

        return LanvotroTestUtility.callPrivateMethod(className, methodName, paramTypes, instance, params);
    }

    /**
     * Sets up a static field so that any changes made to it will be automatically reverted upon test completion.
     *
     * @param cls       the class that contains the field
     * @param fieldName the name of the field
     * @throws NoSuchFieldException - if a field with the specified name is not found.
     */
    protected static void storeStaticField(Class cls, String fieldName) throws NoSuchFieldException {
        LanvotroTestUtility.storeStaticField(cls, fieldName);
    }

    /**
     * These assertion helpers pass their arguments unchanged to LanvotroTestUtility.
     */
    public static void assertInvoked(Object mockInstance, String signature) {
        LanvotroTestUtility.assertInvoked(mockInstance, signature);
    }

    public static void assertInvoked(Object mockInstance, String signature, int times) {
        LanvotroTestUtility.assertInvoked(mockInstance, signature, times);
    }

    public static void assertInvoked(Object mockInstance, String signature, Object[] params) {
        LanvotroTestUtility.assertInvoked(mockInstance, signature, params);
    }

    public static void assertInvoked(Object mockInstance, String signature, Object[] params, int times) {
        LanvotroTestUtility.assertInvoked(mockInstance, signature, params, times);
    }

    public static void assertInvocationCount(Object mockInstance, String signature, int count) {
        LanvotroTestUtility.assertInvocationCount(mockInstance, signature, count);
    }

    /**
     * Asserts that the date is equal to the current system date,
     * with a tolerance of +/- millisecondPrecision milliseconds.
     *
     * @param message              the message that should be reported upon failure of the assert
     * @param date                 the date to test, should be equal to the current system date
     * @param millisecondPrecision the difference, in milliseconds, to test the date against
     */
    public static void assertCurrentDate(String message, Date date, long millisecondPrecision) {
        LanvotroTestUtility.assertCurrentDate(message, date, millisecondPrecision);
    }

    /**
     * Asserts that the date is equal to the current system date,
     * with a tolerance of +/- millisecondPrecision milliseconds.
     *
     * @param date                 the date to test, should be equal to the current system date
     * @param millisecondPrecision the difference, in milliseconds, to test the date against
     */
    public static void assertCurrentDate(Date date, long millisecondPrecision) {
        LanvotroTestUtility.assertCurrentDate(date, millisecondPrecision);
    }

    /**
     * Asserts that the given exception was thrown by the specified class.
     *
     * @param message         the message that should be reported upon failure of the assert.
     * @param expectedThrower the class that is expected to have thrown the exception
     * @param thrown          the object to test, which is expected to be an exception
     */
    public static void assertThrownBy(String message, Class expectedThrower, Throwable thrown) {
        LanvotroTestUtility.assertThrownBy(message, expectedThrower, thrown);
    }

    /**
     * Asserts that the given exception was thrown by the specified class.
     *
     * @param expectedThrower the class that is expected to have thrown the exception
     * @param thrown          the object to test, which is expected to be an exception
     */
    public static void assertThrownBy(Class expectedThrower, Throwable thrown) {
        LanvotroTestUtility.assertThrownBy(expectedThrower, thrown);
    }

    /**
     * Returns the Class object associated with the class or interface with the given string name.
     *
     * @param name the fully qualified name of the desired class.
     * @return the Class object for the class with the specified name.
     * @throws ClassNotFoundException if the class could not be found.
     */
    public static Class classForName(String name) throws ClassNotFoundException {
        return LanvotroTestUtility.classForName(name);
    }

    /**
     * Asserts that all of the given classes are loaded.
     *
     * @param classes Classes to assert are loaded
     */
    public static void assertClassesLoaded(Class[] classes) {
        LanvotroTestUtility.assertClassesLoaded(classes);
    }

    /**
     * Hides the inherited static assertEquals(String, String, String), so subclass calls with
     * three String arguments go to LanvotroTestUtility instead.
     */
    public static void assertEquals(String message, String expected, String actual) {
        LanvotroTestUtility.assertEquals(message, expected, actual);
    }
    
}

/*
 * Tests the LanvotroTestCase base class by running the nested Inner case through JUnit's
 * TestResult with the run helper, then checking what each run leaves behind. The checks are that
 * the class-under-test preference is set only while a test runs, an unused Mockingbird recording
 * becomes an error, failure traces carry no TestCase.runTest frame, a setUp failure is one error,
 * and a static saved with storeStaticField is restored. Inner.classUnderTest and Subject.label are
 * statics shared between the inner and outer runs. The remaining tests call the inherited
 * reflection and assertion helpers and the LanvotroTestUtility JNDI, policy, file-name and
 * calendar helpers directly.
 */
package com.lanvotro.lib.junit;

import com.lanvotro.lib.TestException;
import com.lanvotro.lib.mockingbird.FileNameMap;
import com.lanvotro.lib.mockingbird.Mockingbird;
import com.lanvotro.preferences.LanvotroTestPreferences;
import com.lanvotro.security.AgPolicy;

import java.io.File;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.Calendar;
import java.util.Date;

import javax.naming.Context;
import javax.naming.InitialContext;

import junit.framework.TestResult;

/**
 * LanvotroTestCase and LanvotroTestUtility as a test author uses them.
 */
public class LanvotroTestCaseTest extends LanvotroTestCase {

    /**
     * Proxied through Mockingbird so a return value can be recorded for size("k") and then either
     * played back or left unused.
     */
    public interface Store {
        int size(String key);
    }

    /**
     * Target class of Inner and of the reflective helpers; its private members are there to be
     * reached through getPrivateField, setPrivateField, construct and callPrivateMethod.
     */
    public static class Subject {
        /**
         * Inner.testChangesAStatic overwrites this, and both the outer check and
         * testPrivateMembers expect "original", so they rely on the base class restoring it after
         * the inner run.
         */
        private static String label = "original";

        /**
         * Being an int, this field makes setting a String or null fail, which testPrivateMembers
         * checks.
         */
        private int i;

        private String name;

        public Subject() {
        }

        /**
         * Private, so it can only be reached by construct with the parameter types { String.class
         * }.
         */
        private Subject(String name) {
            this.name = name;
        }

        /**
         * Called through callPrivateMethod on an object built with name "x", so the prefix "a:"
         * yields "a:x".
         */
        private String secret(String prefix) {
            return prefix + name;
        }

        /**
         * The exception is created inside Subject, so assertThrownBy(Subject.class, ...) accepts
         * it, while one created in the test class is rejected with a ComparisonFailure.
         */
        static IllegalStateException failure() {
            return new IllegalStateException();
        }
    }

    /** Runs a test case of its own and keeps what it saw. */
    public static class Inner extends LanvotroTestCase {
        /**
         * Static so the outer test can read it after the inner run has finished; only
         * testSeesItsTarget writes it.
         */
        static String classUnderTest;

        /**
         * Because this returns Subject.class, the preference read during the inner run holds
         * Subject's class name.
         */
        public Class getTargetClass() {
            return Subject.class;
        }

        /**
         * Throws only for testSetUpFails, so that case shows a setUp failure counting as one error
         * while the preference is still cleared afterwards.
         */
        protected void setUp() {
            if (getName().equals("testSetUpFails")) {
                throw new IllegalStateException("setUp");
            }
        }

        public void testSetUpFails() {
        }

        public void testSeesItsTarget() {
            classUnderTest = LanvotroTestPreferences.get().getClassUnderTest();
        }

        /**
         * Records a value but never calls store.size in test mode, so the base class reports the
         * unused recording as a TestException ending "is not used".
         */
        public void testLeavesARecordedValue() throws Exception {
            Store store = (Store) Mockingbird.getProxyObject(Store.class);
            Mockingbird.enterRecordingMode();
            Mockingbird.setReturnValue(store.size("k"), 1);
            Mockingbird.enterTestMode();
        }

        public void testFails() {
            fail("boom");
        }

        /**
         * The field is stored before it is changed; the base class then puts "original" back once
         * the inner test ends.
         */
        public void testChangesAStatic() throws Exception {
            storeStaticField(Subject.class, "label");
            Subject.label = "changed";
        }
    }

    /**
     * A fresh Inner for each call, with its name choosing the test method, so each TestResult
     * holds only that one method's outcome.
     */
    private static TestResult run(String name) {
        TestResult result = new TestResult();
        Inner inner = new Inner();
        inner.setName(name);
        inner.run(result);
        return result;
    }

    public void testRunsAroundEachTest() {
        TestResult result = run("testSeesItsTarget");
        assertTrue(result.wasSuccessful());
        assertEquals(Subject.class.getName(), Inner.classUnderTest);
        // Null again after the run, so the preference lives only for the duration of one inner
        // test.
        assertNull(LanvotroTestPreferences.get().getClassUnderTest());

        result = run("testLeavesARecordedValue");
        assertEquals(1, result.errorCount());
        Throwable error = ((junit.framework.TestFailure) result.errors().nextElement()).thrownException();
        assertTrue(error instanceof TestException);
        assertTrue(error.getMessage(), error.getMessage().endsWith("is not used"));

        result = run("testFails");
        assertEquals(1, result.failureCount());
        StackTraceElement[] trace = ((junit.framework.TestFailure) result.failures().nextElement())
            .thrownException().getStackTrace();
        // Every frame of the failure's trace is checked, so the base class must remove the
        // TestCase.runTest frames and not just the top one.
        for (int n = 0; n < trace.length; n++) {
            assertFalse(trace[n].toString(), trace[n].getClassName().equals("junit.framework.TestCase")
                && trace[n].getMethodName().equals("runTest"));
        }

        assertEquals(1, run("testSetUpFails").errorCount());
        assertNull(LanvotroTestPreferences.get().getClassUnderTest());

        assertTrue(run("testChangesAStatic").wasSuccessful());
        assertEquals("original", Subject.label);
    }

    public void testPrivateMembers() throws Exception {
        Subject subject = new Subject();
        // The int 1 goes in boxed and comes back from getPrivateField as an Integer.
        setPrivateField(subject, "i", 1);
        setPrivateField(subject, "name", "n");
        assertEquals(new Integer(1), getPrivateField(subject, "i"));
        assertEquals("n", getPrivateField(subject, "name"));
        // Given a Class rather than an instance, getPrivateField reads the static field.
        assertEquals("original", getPrivateField(Subject.class, "label"));
        try {
            setPrivateField(subject, "i", "text");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().indexOf("cannot be set to value of type \"java.lang.String\"") > 0);
        }
        try {
            setPrivateField(subject, "i", null);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().endsWith("cannot be set to null"));
        }

        // construct takes the class name plus parameter types and arguments, so the private String
        // constructor runs with "x".
        Object built = construct(Subject.class.getName(), new Class[] { String.class }, new Object[] { "x" });
        assertEquals("a:x", callPrivateMethod(Subject.class.getName(), "secret", new Class[] { String.class },
            built, new Object[] { "a:" }));
    }

    public void testAssertions() throws Throwable {
        Store store = (Store) Mockingbird.getProxyObject(Store.class);
        Mockingbird.enterRecordingMode();
        Mockingbird.setReturnValue(store.size("k"), 3);
        Mockingbird.enterTestMode();
        // Calls size the way instrumented code does: internal class name with '/' for '.', a JVM
        // descriptor, and the class loader; the recorded 3 comes back boxed.
        Object size = Mockingbird.invoke(Store.class.getName().replace('.', '/'), "size", "(Ljava/lang/String;)I",
            false, store, new Object[] { "k" }, getClass().getClassLoader());
        assertEquals(new Integer(3), size);
        assertInvoked(store, "size(java.lang.String)");
        assertInvocationCount(store, "size(java.lang.String)", 1);
        try {
            // One real call against an expected 2, so the failure message reads "expected:<2> but
            // was:<1>".
            assertInvocationCount(store, "size(java.lang.String)", 2);
            fail();
        } catch (junit.framework.AssertionFailedError expected) {
            assertEquals("expected:<2> but was:<1>", expected.getMessage());
        }

        assertThrownBy(Subject.class, Subject.failure());
        try {
            assertThrownBy(Subject.class, new IllegalStateException());
            fail();
        } catch (junit.framework.ComparisonFailure expected) {
            // thrown by this class, not by Subject
        }
        assertCurrentDate(new Date(), 1000);
        try {
            // 365 × 86400000 ms = 31536000000 ms ahead, far outside the 1000 ms tolerance.
            assertCurrentDate(new Date(System.currentTimeMillis() + 365L * 86400000L), 1000);
            fail();
        } catch (junit.framework.AssertionFailedError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("expected: <current date>"));
        }
        assertClassesLoaded(new Class[] { Subject.class });
        // Reads Subject's own class-file bytes, stored next to this class under the nested-class
        // '$' name.
        java.io.InputStream in = Subject.class.getResourceAsStream("LanvotroTestCaseTest$Subject.class");
        // A hidden class cannot be found by name, so assertClassesLoaded fails with a
        // ClassNotFoundException message.
        Class hidden = java.lang.invoke.MethodHandles.lookup().defineHiddenClass(in.readAllBytes(), false)
            .lookupClass();
        in.close();
        try {
            assertClassesLoaded(new Class[] { hidden });
            fail();
        } catch (junit.framework.AssertionFailedError expected) {
            // a hidden class cannot be loaded by its name
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("java.lang.ClassNotFoundException"));
        }
        // Passing shows that this labelled assertEquals treats "\r\n" as "\n" and a backslash as
        // '/'.
        assertEquals("lines", "a\nb/c", "a\r\nb\\c");
        // classForName accepts source-style names with one "[]" per dimension, for both object and
        // primitive components.
        assertEquals(Object[][].class, classForName("java.lang.Object[][]"));
        assertEquals(int[].class, classForName("int[]"));
    }

    public void testBindJndi() throws Exception {
        // The in-memory context factory is set with sharing on, so the InitialContext built below
        // sees the bindings made by bindJndi.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        LanvotroTestUtility.bindJndi("app/config/name", "v1");
        LanvotroTestUtility.bindJndi("app/config/other", "v2");
        // Rebinding "name" replaces v1 with v3 while "other" keeps v2; the intermediate contexts
        // app and config are created by the first bind.
        LanvotroTestUtility.bindJndi("app/config/name", "v3");
        Context config = (Context) ((Context) new InitialContext().lookup("app")).lookup("config");
        assertEquals("v3", config.lookup("name"));
        assertEquals("v2", config.lookup("other"));
        try {
            // "app/config" is a context, so binding a value over it is refused with "Cannot
            // replace context".
            LanvotroTestUtility.bindJndi("app/config", "v4");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("Cannot replace context") >= 0);
        }
    }

    public void testAddPermission() {
        // The global policy is saved here and put back in finally, so other tests keep the old
        // policy.
        Policy old = Policy.getPolicy();
        Policy.setPolicy(new AgPolicy(new Policy() {
        }));
        try {
            // A domain with no location and no certificates; the first assertFalse shows the
            // wrapped empty policy grants it nothing until addPermission.
            ProtectionDomain domain = new ProtectionDomain(new CodeSource(null,
                (java.security.cert.Certificate[]) null), null);
            RuntimePermission permission = new RuntimePermission("lanvotro.test");
            assertFalse(Policy.getPolicy().implies(domain, permission));
            LanvotroTestUtility.addPermission(permission);
            assertTrue(Policy.getPolicy().implies(domain, permission));
            try {
                LanvotroTestUtility.addPermission(new AllPermission());
                fail();
            } catch (IllegalArgumentException expected) {
                // never granted
            }
        } finally {
            Policy.setPolicy(old);
        }
    }

    public void testFileNameMappingAndMake() throws Exception {
        // findFileName returns the canonical path of the mapped target; after clearFileNameMapping
        // it returns the name as given.
        LanvotroTestUtility.addFileNameMapping("in.txt", "target/other.txt");
        assertEquals(new File("target/other.txt").getCanonicalPath(), FileNameMap.findFileName(new File("in.txt")));
        LanvotroTestUtility.clearFileNameMapping();
        assertEquals("in.txt", FileNameMap.findFileName(new File("in.txt")));

        // 86400000 ms is exactly one day past the epoch, and the test expects make to give day 2
        // of the month for it.
        Date date = new Date(86400000L);
        Calendar calendar = LanvotroTestUtility.make(date);
        assertEquals(date, calendar.getTime());
        assertEquals(2, calendar.get(Calendar.DAY_OF_MONTH));
    }
}

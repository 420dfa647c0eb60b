/*
 * Tests Mockingbird's modes as a test author drives them. In recording mode, calls on proxies are
 * captured and setReturnValue or setException attach answers; in test mode, the calls play those
 * answers back in the order they were recorded. Mockingbird and Interceptor keep static state, so
 * setUp and tearDown clear both and setUp starts each test in normal mode. Further tests query the
 * invocation records left by calls routed through Mockingbird.invoke, read the tape status
 * reports, and check interceptors, blank proxy objects and default values.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.TestException;
import com.lanvotro.lib.interceptor.AbstractMethodInterceptor;
import com.lanvotro.lib.interceptor.Interceptor;
import com.lanvotro.lib.interceptor.InterceptorWithDefaultValue;
import com.lanvotro.lib.mockingbird.invocation.CallRecord;
import com.lanvotro.lib.mockingbird.invocation.InvocationRecordList;
import com.lanvotro.lib.mockingbird.invocation.InvocationTraceMap;
import com.lanvotro.lib.mockingbird.java.io.File_Mock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Currency;
import java.util.Locale;

import junit.framework.TestCase;

/**
 * Mockingbird as a test author calls it: record, play back and check calls.
 */
public class MockingbirdTest extends TestCase {

    /**
     * Three method shapes: one with an argument, one with none, and a void method that declares
     * IOException.
     */
    public interface Service {
        int count(String key);

        String name();

        void store(String key) throws IOException;
    }

    /**
     * A real class called through Mockingbird.invoke; total accumulates, so each call returns the
     * running sum.
     */
    public static class Counter {
        int total;

        public int add(int amount) {
            return total += amount;
        }
    }

    /**
     * Declares IOException while Sub's override declares nothing, so an IOException recorded
     * against Base cannot legally be thrown for a Sub.
     */
    public static class Base {
        public void m() throws IOException {
        }
    }

    public static class Sub extends Base {
        public void m() {
        }
    }

    /**
     * Final, so it cannot be subclassed; getProxyObject still returns a Sealed, flagged as a blank
     * object.
     */
    public static final class Sealed {
        public String value = "real";
    }

    /**
     * Non-final with no dedicated mock, so getProxyObject tries to generate a subclass for it.
     */
    public static class Open {
    }

    protected void setUp() {
        Mockingbird.clear();
        Mockingbird.enterNormalMode();
        Interceptor.clear();
    }

    protected void tearDown() {
        Mockingbird.clear();
        Interceptor.clear();
    }

    private Service proxy() throws Exception {
        return (Service) Mockingbird.getProxyObject(Service.class);
    }

    public void testRecordedValuesArePlayedBackInTestMode() throws Exception {
        Service service = proxy();
        Mockingbird.enterRecordingMode();
        // Two recordings for the same call and argument are answered in order, so count("a") gives
        // 3 and then 4.
        Mockingbird.setReturnValue(service.count("a"), 3);
        Mockingbird.setReturnValue(service.count("a"), 4);
        Mockingbird.setReturnValue(service.name(), "bob");
        // The signature-string form records an answer for count("b") without calling the proxy.
        Mockingbird.setReturnValue(false, service, "count(Ljava/lang/String;)I", new Object[] { "b" },
            new Integer(7), 1);
        Mockingbird.enterTestMode();

        assertEquals(3, service.count("a"));
        assertEquals(4, service.count("a"));
        assertEquals("bob", service.name());
        assertEquals(7, service.count("b"));
        // Null for both flags means there is no unused recording and no unexpected call.
        assertNull(Mockingbird.checkStatusOfTapes(false));
        assertNull(Mockingbird.checkStatusOfTapes(true));
    }

    public void testValueIgnoringParametersAnswersEveryCall() throws Exception {
        Service service = proxy();
        Mockingbird.enterRecordingMode();
        // With no argument array, the value answers count for any argument, so both "x" and "y"
        // get 9.
        Mockingbird.setReturnValue(false, service, "count(Ljava/lang/String;)I", new Integer(9), 2);
        Mockingbird.enterTestMode();
        assertEquals(9, service.count("x"));
        assertEquals(9, service.count("y"));
    }

    public void testRecordedExceptionsAreThrown() throws Exception {
        Service service = proxy();
        Mockingbird.enterRecordingMode();
        // A void call has no value to pass, so setExceptionForVoid attaches to the call just
        // recorded.
        service.store("k");
        Mockingbird.setExceptionForVoid(new IOException("disk full"));
        Mockingbird.setException(service.count("k"), new IllegalStateException("closed"));
        Mockingbird.enterTestMode();
        try {
            service.store("k");
            fail();
        } catch (IOException expected) {
            assertEquals("disk full", expected.getMessage());
        }
        try {
            service.count("k");
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("closed", expected.getMessage());
        }
    }

    public void testUndeclaredExceptionIsRefused() throws Throwable {
        Service service = proxy();
        Mockingbird.enterRecordingMode();
        service.name();
        try {
            // name() declares no IOException, so setException refuses it with a MockingbirdError.
            Mockingbird.setException(service.name(), new IOException());
            fail();
        } catch (MockingbirdError expected) {
            assertTrue(expected.getMessage().indexOf("not a declared exception") >= 0);
        }

        // recorded for every Base, thrown by an override that does not declare it
        ClassLoader loader = getClass().getClassLoader();
        // Still in recording mode, this routes Base.m through invoke with descriptor "()V" and no
        // arguments, so it is recorded.
        Mockingbird.invoke(Base.class.getName().replace('.', '/'), "m", "()V", false, new Base(), null, loader);
        Mockingbird.setExceptionForVoid(true, new IOException());
        Mockingbird.enterTestMode();
        try {
            Mockingbird.invoke(Sub.class.getName().replace('.', '/'), "m", "()V", false, new Sub(), null, loader);
            fail();
        } catch (MockingbirdError expected) {
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("not a declared exception") >= 0);
        }
    }

    public void testCallsMadeThroughInvokeAreChecked() throws Throwable {
        Counter counter = new Counter();
        // There are no recordings, so invoke runs the real add and only records the call.
        Mockingbird.enterTestMode();
        String owner = Counter.class.getName().replace('.', '/');
        for (int i = 1; i <= 3; i++) {
            Object sum = Mockingbird.invoke(owner, "add", "(I)I", false, counter, new Object[] { new Integer(i) },
                getClass().getClassLoader());
            // Running sums: i = 1 gives 1, i = 2 gives 1 + 2 = 3, and i = 3 gives 3 + 3 = 6.
            assertEquals(new Integer(i * (i + 1) / 2), sum);
        }

        // The query uses a source-style signature "add(int)", not the JVM descriptor passed to
        // invoke.
        assertEquals(3, Mockingbird.countInvocationRecord(counter, "add(int)"));
        assertEquals(1, Mockingbird.countInvocationRecord(counter, "add(int)", new Object[] { new Integer(2) }));
        // each check goes on from the call after the last one it found
        assertTrue(Mockingbird.checkInvocationRecord(counter, "add(int)", new Object[] { new Integer(2) }));
        // After add(2) matched the second call, this check finds the third; add(1) then fails
        // because its only call, the first, lies before the position reached.
        assertTrue(Mockingbird.checkInvocationRecord(counter, "add", 1));
        assertFalse(Mockingbird.checkInvocationRecord(counter, "add(int)", new Object[] { new Integer(1) }));
        InvocationRecordList trace = Mockingbird.findInvocationTrace(counter);
        assertEquals(3, trace.size());
        // One entry per distinct signature, so the three add calls collapse into one count of 3.
        InvocationTraceMap.InvocationCount[] counts = Mockingbird.findInvocationCount(counter, false);
        assertEquals(1, counts.length);
        assertEquals("add(int)", counts[0].getSignature());
        assertEquals(3, counts[0].getCount());
        try {
            // An unclosed parenthesis makes the signature unreadable, and the check throws rather
            // than returning false.
            Mockingbird.checkInvocationRecord(counter, "add(int");
            fail();
        } catch (MockingbirdError expected) {
            // mal-formed signature
        }
    }

    public void testUnusedAndUnexpectedCallsAreReportedAndClearResets() throws Exception {
        Service service = proxy();
        Mockingbird.enterRecordingMode();
        Mockingbird.setReturnValue(service.count("a"), 1);
        Mockingbird.setReturnValue(service.count("a"), 2);
        Mockingbird.enterTestMode();
        assertEquals(1, service.count("a"));
        // count("z") matches no recording and returns 0, the int default, while the second
        // recording for "a" stays unused.
        assertEquals(0, service.count("z"));

        // With true the report names the unexpected call's signature; with false it reports the
        // unused recording and blames a parameter mismatch.
        TestException unexpected = Mockingbird.checkStatusOfTapes(true);
        assertTrue(unexpected.getMessage(), unexpected.getMessage().indexOf("count(java.lang.String)") >= 0);
        TestException unused = Mockingbird.checkStatusOfTapes(false);
        assertTrue(unused.getMessage(), unused.getMessage().startsWith("\"setReturnValue\" recorded for method ["));
        assertTrue(unused.getMessage(), unused.getMessage().endsWith("(because of mismatch in parameters)"));

        // clear returns Mockingbird to normal mode and drops both the recordings and the proxy's
        // record.
        Mockingbird.clear();
        assertTrue(Mockingbird.isInNormalMode());
        assertNull(Mockingbird.checkStatusOfTapes(false));
        assertFalse(Mockingbird.objectHasRecording(service));
    }

    public void testInterceptorsAnswerCallsOnAProxy() throws Exception {
        Service service = proxy();
        final Method count = Service.class.getMethod("count", new Class[] { String.class });
        // The interceptor answers count on the proxy with the argument's length, so "hello" gives
        // 5.
        Interceptor.add(new AbstractMethodInterceptor() {
            public Method getMethod() {
                return count;
            }

            public Object invoke(Object source, Object[] params) {
                return new Integer(((String) params[0]).length());
            }
        });
        assertEquals(5, service.count("hello"));

        // A default-value interceptor makes name() return "".
        InterceptorWithDefaultValue.addInterceptor(Service.class.getMethod("name", new Class[0]));
        assertEquals("", service.name());
    }

    public void testBlankObjects() throws Exception {
        // An array type yields an empty array.
        assertEquals(0, ((int[][]) Mockingbird.getProxyObject(int[][].class)).length);
        Object sealed = Mockingbird.getProxyObject(Sealed.class);
        assertTrue(sealed instanceof Sealed);
        assertTrue(MockingbirdProxy.isBlankObject(sealed));
        // File gets its dedicated File_Mock class.
        assertTrue(Mockingbird.getProxyObject(File.class) instanceof File_Mock);
        try {
            Mockingbird.getProxyObject(Open.class);
            fail("a generated subclass should stop at the hidden strings");
        } catch (Throwable expected) {
            // rootOf reaches the innermost cause, and its top frame must lie in
            // MockingbirdSubclassCache.
            StackTraceElement[] trace = rootOf(expected).getStackTrace();
            assertTrue(trace[0].toString(), trace[0].getClassName().startsWith(
                "com.lanvotro.mockingbird.instrumenter.MockingbirdSubclassCache"));
        }
    }

    public void testDefaultValues() throws Exception {
        final CallRecord[] recorded = new CallRecord[1];
        // This handler keeps the last CallRecord it receives; finally puts a plain Caller back so
        // later tests are unaffected.
        Mockingbird.setInvocationHandler(new Caller() {
            public void recordCall(CallRecord record, boolean verifying) {
                recorded[0] = record;
            }
        });
        Locale locale = Locale.getDefault();
        try {
            // The default for an interface is a proxy, and the captured record shows it was made
            // through getProxyObject(Class).
            assertTrue(DefaultValueMap.getDefaultValue(Service.class, true) instanceof Service);
            assertEquals(Mockingbird.class.getMethod("getProxyObject", new Class[] { Class.class }),
                recorded[0].getMember());

            // The currency default follows the default locale: fr_FR gives EUR, while
            // language-only "fr" has no country and gives null.
            Locale.setDefault(new Locale("fr", "FR"));
            assertEquals(Currency.getInstance("EUR"), DefaultValueMap.getDefaultValue(Currency.class, true));
            Locale.setDefault(new Locale("fr"));
            assertNull(DefaultValueMap.getDefaultValue(Currency.class, true));
        } finally {
            Locale.setDefault(locale);
            Mockingbird.setInvocationHandler(new Caller());
        }
    }

    /**
     * Walks getCause until none is left, returning the innermost throwable.
     */
    private static Throwable rootOf(Throwable t) {
        while (t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}

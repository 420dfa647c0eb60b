/*
 * Tests concrete mocks end to end: MockReplacer writes rewritten or generated mock class files
 * into a fresh temporary directory, and the tests load them through a class loader that prefers
 * that directory over the test class path, then call their methods reflectively and check the
 * results and the printed output. MockGenerator writes a mock source file, which is then compiled
 * with the system Java compiler. setUp creates the directory, clears ConcreteMocks and enables
 * mocking. tearDown enables mocking again and deletes the directory, so state set by one test does
 * not reach the next.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.concretemock.fixture.Greeter;
import com.lanvotro.concretemock.fixture.Pricing;
import com.lanvotro.concretemock.fixture.PricingMock;
import com.lanvotro.concretemock.fixture.ThreadPricingMock;
import com.lanvotro.lib.ConcreteMocks;
import com.lanvotro.lib.MockDisabledException;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import junit.framework.TestCase;

/**
 * Concrete mocks: mock classes written by MockReplacer, mock sources by MockGenerator.
 */
public class ConcreteMockTest extends TestCase {

    private File dir;

    protected void setUp() throws Exception {
        // createTempFile reserves a unique name as a plain file. Deleting it and calling mkdirs
        // reuses that name for a directory.
        dir = File.createTempFile("concretemock", "");
        dir.delete();
        dir.mkdirs();
        ConcreteMocks.clear();
        ConcreteMocks.setMockingEnabled(true);
    }

    protected void tearDown() {
        // ConcreteMocks keeps static state that outlives a test, and testDisabledMocking turns
        // mocking off, so it is switched back on here.
        ConcreteMocks.setMockingEnabled(true);
        delete(dir);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, which skips the loop. Children are deleted
        // first because a directory that still has entries cannot be deleted.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Loads the classes written to dir before those of the test's own class path. */
    private static class DirLoader extends URLClassLoader {
        DirLoader(File dir) throws Exception {
            super(new URL[] { dir.toURI().toURL() }, ConcreteMockTest.class.getClassLoader());
        }

        /**
         * Loads child first. A class whose file exists in dir is defined by this loader even when
         * the parent could load it, so a rewritten Pricing shadows the real one. Any other class
         * goes to the parent. findLoadedClass stops a class from being defined twice by the same
         * loader.
         */
        protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
            Class c = findLoadedClass(name);
            if (c == null && findResource(name.replace('.', '/') + ".class") != null) {
                c = findClass(name);
            }
            return c != null ? c : super.loadClass(name, resolve);
        }
    }

    private Object call(String className, String method, Class[] types, Object[] args) throws Exception {
        // Each call builds a new DirLoader, so every call sees fresh class definitions from dir.
        // newInstance requires a public no-argument constructor.
        Class cls = new DirLoader(dir).loadClass(className);
        Object target = cls.newInstance();
        Method m = cls.getMethod(method, types);
        return m.invoke(target, args);
    }

    private static String captureOut(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer. The finally block puts the old stream
        // back even when the action throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return buffer.toString();
    }

    public void testInterfaceMockAnswersDefaultsAndReportsReturns() throws Exception {
        new MockReplacer().replace(Greeter.class.getName(), "(auto)", dir);
        final String mockName = Greeter.class.getName() + "$Agitator_autoMock_class$1";
        assertTrue(new File(dir, ClassName.get(mockName).getClassFileName()).isFile());
        final Object[] result = new Object[3];
        String out = captureOut(new Runnable() {
            public void run() {
                try {
                    result[0] = call(mockName, "count", new Class[0], new Object[0]);
                    result[1] = call(mockName, "codes", new Class[] { int.class }, new Object[] { new Integer(2) });
                    result[2] = call(mockName, "name", new Class[0], new Object[0]);
                } catch (Exception e) {
                    // Runnable.run cannot throw checked exceptions, so reflection failures are
                    // wrapped and rethrown.
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(new Integer(0), result[0]);
        assertTrue(out, out.indexOf("int " + Greeter.class.getName() + ".count() returns 0") >= 0);
        assertEquals(0, ((int[]) result[1]).length);
        // The default int[] is printed through its toString, which is "[I@" followed by a hash, so
        // only that prefix is matched.
        assertTrue(out, out.indexOf("int[] " + Greeter.class.getName() + ".codes(int) returns [I@") >= 0);
        assertTrue(out, out.indexOf("String " + Greeter.class.getName() + ".name() returns") >= 0);
    }

    public void testAutoClassMockRewritesTheRealClass() throws Exception {
        new MockReplacer().replace(Pricing.class.getName(), "(auto)", dir);
        assertEquals(new Integer(0), call(Pricing.class.getName(), "price", new Class[] { int.class },
            new Object[] { new Integer(2) }));
        // The Pricing on the test class path is unchanged. Only the copy loaded through DirLoader
        // answers with the mock's default 0.
        assertEquals(84, new Pricing().price(2));
    }

    public void testHandWrittenMockIsMergedIntoTheRealClass() throws Exception {
        assertTrue(new MockReplacer().test(Pricing.class.getName(), PricingMock.class.getName(), dir).isEmpty());
        assertEquals(new Integer(7), call(Pricing.class.getName(), "price", new Class[] { int.class },
            new Object[] { new Integer(2) }));
        assertEquals("mock real", call(Pricing.class.getName(), "label", new Class[0], new Object[0]));
    }

    public void testIncompatibleMocksAreRefused() throws Exception {
        List messages = new MockReplacer().test(Pricing.class.getName(), ThreadPricingMock.class.getName(), dir);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).toString(), messages.get(0).toString().indexOf(
            "the mock does not have the superclass of the real class") >= 0);
        messages = new MockReplacer().test(Pricing.class.getName(), Pricing.class.getName(), dir);
        assertTrue(messages.get(0).toString(), messages.get(0).toString().indexOf("the real class itself") >= 0);
        // A refused mock leaves no class file in dir.
        assertFalse(new File(dir, ClassName.get(Pricing.class.getName()).getClassFileName()).exists());
    }

    public void testReplaceAllGoesOnPastAMissingClass() {
        Map map = new HashMap();
        map.put("com.lanvotro.concretemock.fixture.Missing", "(auto)");
        map.put(Pricing.class.getName(), "(auto)");
        map.put(Greeter.class.getName(), "(auto)");
        // HashMap order is unspecified, so the missing class may come at any position. The other
        // two files must still be written.
        new MockReplacer().replaceAll(map, dir);
        assertTrue(new File(dir, ClassName.get(Pricing.class.getName()).getClassFileName()).isFile());
        assertTrue(new File(dir, ClassName.get(Greeter.class.getName() + "$Agitator_autoMock_class$1")
            .getClassFileName()).isFile());
        List messages = new MockReplacer().test("com.lanvotro.concretemock.fixture.Missing", "(auto)", dir);
        assertTrue(messages.get(0).toString(), messages.get(0).toString().indexOf("not found") >= 0);
    }

    public void testMockSourceIsWrittenAndCompiles() throws Exception {
        MockGenerator generator = new MockGenerator(ClassName.get(Pricing.class.getName()));
        for (Iterator i = generator.getAllMocks().keySet().iterator(); i.hasNext();) {
            MethodNode method = (MethodNode) i.next();
            // Only price is marked as mocked, so label must not appear in the generated source.
            generator.setMock(method, method.name.equals("price"));
        }
        generator.write(dir);
        File source = generator.getGeneratedMockSourceFile(dir);
        assertEquals("AgMockPricing.java", source.getName());
        String text = new String(java.nio.file.Files.readAllBytes(source.toPath()));
        assertTrue(text, text.indexOf("public int price(int quantity) {") >= 0);
        assertTrue(text, text.indexOf("label") < 0);
        // The compiler gets the test class path so that the generated source can resolve Pricing.
        // A status of 0 means it compiled.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, null,
            new String[] { "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), source.getPath() });
        assertEquals(0, status);
    }

    public void testDisabledMocking() {
        ConcreteMocks.setMockingEnabled(false);
        try {
            ConcreteMocks.notifyConcreteMockReturn(null, "a/B", "m", "()V", null, new Object[0]);
            // This line is reached only if the call returns normally instead of throwing
            // MockDisabledException.
            fail();
        } catch (MockDisabledException expected) {
            // mocking is off
        }
    }
}

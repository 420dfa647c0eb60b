package com.lanvotro.lib.mockingbird.java;

import com.lanvotro.lib.logging.MockingbirdLogger;
import com.lanvotro.lib.logging.MockingbirdOutputStream;
import com.lanvotro.lib.logging.MockingbirdWriter;
import com.lanvotro.lib.mockingbird.FileNameMap;
import com.lanvotro.lib.mockingbird.Mockingbird;
import com.lanvotro.lib.mockingbird.MockingbirdSystem;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;
import com.lanvotro.lib.mockingbird.java.io.ClassLoaderResourcesFinder;
import com.lanvotro.lib.mockingbird.java.io.LanvotroFile;
import com.lanvotro.lib.mockingbird.java.io.LanvotroFileInputStream;
import com.lanvotro.lib.mockingbird.java.io.LanvotroFileOutputStream;
import com.lanvotro.lib.mockingbird.java.io.LanvotroFileReader;
import com.lanvotro.lib.mockingbird.java.io.LanvotroFileWriter;
import com.lanvotro.lib.mockingbird.java.io.RandomAccessFile_Mock;
import com.lanvotro.lib.mockingbird.java.util.LanvotroCalendar;
import com.lanvotro.lib.mockingbird.java.util.LanvotroDate;
import com.lanvotro.lib.mockingbird.java.util.LanvotroTimeZone;
import com.lanvotro.lib.mockingbird.java.util.ThreadController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import junit.framework.TestCase;
import user.lanvotro.invocation.Interposer;

/**
 * The stand-ins that instrumented code under test is pointed at, called directly.
 */
public class StandInsTest extends TestCase {

    protected void tearDown() {
        FileNameMap.clear();
        VerificationMode.setOn(false);
        Mockingbird.clear();
        Mockingbird.enterNormalMode();
    }

    /**
     * Overwrites the file with text and closes it, returning the same File for chaining.
     */
    private static File write(File file, String text) throws IOException {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    private static String firstLine(java.io.Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        try {
            return in.readLine();
        } finally {
            in.close();
        }
    }

    public void testFileRedirection() throws Exception {
        File real = write(File.createTempFile("real", ".txt"), "real");
        File substitute = write(File.createTempFile("substitute", ".txt"), "substitute");
        FileNameMap.put(real.getPath(), substitute.getPath());

        // getPath reports the substitute's canonical path, not the path passed in.
        assertEquals(substitute.getCanonicalPath(), new LanvotroFile(real.getPath()).getPath());
        assertEquals("substitute", firstLine(new LanvotroFileReader(real.getPath())));
        assertEquals("substitute", firstLine(new java.io.InputStreamReader(new LanvotroFileInputStream(real.getPath()))));
        // The writer replaces the substitute's content, and the appending stream adds '!', giving
        // "written!"; the real file still reads "real".
        Writer writer = new LanvotroFileWriter(real.getPath());
        writer.write("written");
        writer.close();
        assertEquals("written", firstLine(new java.io.FileReader(substitute)));
        LanvotroFileOutputStream out = new LanvotroFileOutputStream(real.getPath(), true);
        out.write('!');
        out.close();
        assertEquals("written!", firstLine(new java.io.FileReader(substitute)));
        assertEquals("real", firstLine(new java.io.FileReader(real)));

        FileNameMap.clear();
        assertEquals("real", firstLine(new LanvotroFileReader(real.getPath())));
        assertEquals(real.getPath(), new LanvotroFile(real.getPath()).getPath());
        real.delete();
        substitute.delete();
    }

    public void testFileMocksAnswerFromRecordedValues() throws Exception {
        File file = (File) Mockingbird.getProxyObject(File.class);
        RandomAccessFile random = (RandomAccessFile) Mockingbird.getProxyObject(RandomAccessFile.class);
        // RandomAccessFile also gets a dedicated mock class.
        assertTrue(random instanceof RandomAccessFile_Mock);
        Mockingbird.enterRecordingMode();
        Mockingbird.setReturnValue(file.exists(), true);
        Mockingbird.setReturnValue(file.length(), 12L);
        Mockingbird.setReturnValue(file.getName(), "data.txt");
        Mockingbird.setReturnValue(random.length(), 99L);
        Mockingbird.setReturnValue(random.read(), 65);
        Mockingbird.enterTestMode();
        assertTrue(file.exists());
        assertEquals(12L, file.length());
        assertEquals("data.txt", file.getName());
        assertEquals(99L, random.length());
        assertEquals(65, random.read());
        // All five recordings were used, so there is nothing to report.
        assertNull(Mockingbird.checkStatusOfTapes(false));
    }

    public void testShiftedTime() {
        long now = System.currentTimeMillis();
        // Before VerificationMode is on, the date reads back its own millis and the calendar is
        // within 60000 ms of now.
        LanvotroDate date = new LanvotroDate(now);
        assertEquals(now, date.getTime());
        Calendar calendar = LanvotroCalendar.getInstance();
        assertTrue(Math.abs(calendar.getTimeInMillis() - now) < 60000);
        assertEquals(TimeZone.getDefault(), LanvotroTimeZone.getDefault());

        // The date and calendar built earlier now read at least 47840837000 ms later, so the shift
        // is applied when they are read, not when they are built.
        VerificationMode.setOn(true);
        assertTrue(date.getTime() - now >= 47840837000L);
        assertTrue(calendar.getTimeInMillis() - now >= 47840837000L);
        // While shifting, the default zone is the one getLanvotroTimeZone derives from the system
        // default.
        assertEquals(LanvotroTimeZone.getLanvotroTimeZone(TimeZone.getDefault()).getID(),
            LanvotroTimeZone.getDefault().getID());
        assertTrue(LanvotroCalendar.getInstance(new Locale("th", "TH")) instanceof sun.util.BuddhistCalendar);
        assertTrue(LanvotroCalendar.getInstance(Locale.US) instanceof GregorianCalendar);
        assertEquals(LanvotroTimeZone.getDefault().getID(),
            LanvotroCalendar.getInstance(TimeZone.getDefault()).getTimeZone().getID());
    }

    public void testChangesInVerificationMode() throws Throwable {
        LanvotroDate date = new LanvotroDate(System.currentTimeMillis());
        Calendar calendar = LanvotroCalendar.getInstance();
        VerificationMode.setOn(true);
        // The offset is added on read even to a set value: 0 + 47840837000 = 47840837000.
        date.setTime(0);
        assertEquals(47840837000L, date.getTime());
        long shifted = calendar.getTimeInMillis();
        // Adding one minute moves the shifted time by exactly 60000 ms.
        calendar.add(Calendar.MINUTE, 1);
        assertEquals(shifted + 60000, calendar.getTimeInMillis());
        // Setting and reading a field works on the field value, so YEAR reads back 2000.
        calendar.set(Calendar.YEAR, 2000);
        assertEquals(2000, calendar.get(Calendar.YEAR));

        // Routing the static Calendar.getInstance(Locale) through invoke, with no target object,
        // still yields the locale's calendar type.
        Object thai = Mockingbird.invoke("java/util/Calendar", "getInstance", "(Ljava/util/Locale;)Ljava/util/Calendar;",
            true, null, new Object[] { new Locale("th", "TH") }, getClass().getClassLoader());
        assertTrue(thai instanceof sun.util.BuddhistCalendar);
    }

    public void testThreadControllerRunsThreadsInline() {
        // Inline running depends on CONTROL_ON being true.
        assertTrue(ThreadController.CONTROL_ON);
        // Cleared first, so the one trace counted comes from this start.
        ThreadController.clearTraces();
        final Thread[] ranOn = new Thread[1];
        // start runs the thread's body on the calling thread and keeps the caller's stack, whose
        // top frame is this test method.
        ThreadController.start(new Thread() {
            public void run() {
                ranOn[0] = Thread.currentThread();
            }
        });
        assertSame(Thread.currentThread(), ranOn[0]);
        StackTraceElement[][] traces = ThreadController.getTraces();
        assertEquals(1, traces.length);
        assertEquals("testThreadControllerRunsThreadsInline", traces[0][0].getMethodName());
    }

    public void testMockingbirdSystemSwapsStreams() throws IOException {
        // Swaps MockingbirdSystem's streams for null and empty ones; restoreSystemInOutErr puts
        // the real System streams back.
        MockingbirdSystem.setToNulllStream();
        assertNotSame(System.out, MockingbirdSystem.out);
        assertEquals(-1, MockingbirdSystem.in.read());
        MockingbirdSystem.restoreSystemInOutErr();
        assertSame(System.out, MockingbirdSystem.out);
        assertSame(System.err, MockingbirdSystem.err);
        assertSame(System.in, MockingbirdSystem.in);
    }

    public void testClassLoaderResourcesFinder() throws Exception {
        final URL mine = new URL("file:/lanvotro/res.txt");
        // This loader has no parent and answers only "/res.txt", so the finder must ask it with a
        // leading '/' after the system loader misses "res.txt".
        ClassLoader lanvotroLoader = new ClassLoader(null) {
            public URL getResource(String name) {
                return "/res.txt".equals(name) ? mine : null;
            }
        };
        ClassLoader system = ClassLoader.getSystemClassLoader();
        assertSame(mine, ClassLoaderResourcesFinder.getResource(system, "res.txt", lanvotroLoader));
        assertSame(mine, ClassLoaderResourcesFinder.getSystemResource("res.txt", lanvotroLoader));
        // A resource the system loader finds is returned straight from it.
        String resource = "com/lanvotro/common/diagnostics/DiagnosticResources.properties";
        assertEquals(system.getResource(resource), ClassLoaderResourcesFinder.getResource(system, resource,
            lanvotroLoader));
        assertNotNull(ClassLoaderResourcesFinder.getResourceAsStream(system, resource, lanvotroLoader));
        java.io.InputStream recorded = new java.io.ByteArrayInputStream(new byte[0]);
        Mockingbird.enterRecordingMode();
        Mockingbird.setReturnValue(false, system, "getResourceAsStream(Ljava/lang/String;)Ljava/io/InputStream;",
            new Object[] { "c.txt" }, recorded, 1);
        Mockingbird.enterTestMode();
        // The finder's getResourceAsStream goes through Mockingbird, so the stream recorded on the
        // system loader comes back.
        assertSame(recorded, ClassLoaderResourcesFinder.getResourceAsStream(system, "c.txt", lanvotroLoader));
        try {
            // With no target loader, the finder throws NullPointerException.
            ClassLoaderResourcesFinder.getResource(null, resource, lanvotroLoader);
            fail();
        } catch (NullPointerException expected) {
            // no target loader
        }
    }

    public void testLoggingStandInsDropWhatTheyAreGiven() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream print = new PrintStream(bytes);
        // println, write and close all go nowhere, so the buffer stays empty even after the flush.
        MockingbirdOutputStream.println(print, "dropped");
        MockingbirdOutputStream.write(print, 'x');
        MockingbirdOutputStream.close(print);
        print.flush();
        assertEquals(0, bytes.size());

        StringWriter text = new StringWriter();
        // write is dropped, but close is passed on to the writer itself.
        MockingbirdWriter.write(text, "dropped");
        assertEquals("", text.toString());
        final boolean[] closed = new boolean[1];
        MockingbirdWriter.close(new StringWriter() {
            public void close() {
                closed[0] = true;
            }
        });
        assertTrue(closed[0]);

        // The handler counts every record published; severe and log through MockingbirdLogger
        // reach it zero times.
        Logger logger = Logger.getAnonymousLogger();
        final int[] published = new int[1];
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                published[0]++;
            }

            public void flush() {
            }

            public void close() {
            }
        });
        MockingbirdLogger.severe(logger, "dropped");
        MockingbirdLogger.log(logger, Level.SEVERE, "dropped", new RuntimeException());
        assertEquals(0, published[0]);
    }

    public void testInterposerCallsANonPublicMethod() throws Exception {
        java.lang.reflect.Method hidden = StandInsTest.class.getDeclaredMethod("hidden", new Class[] { String.class });
        // A private static method, with a null target, is called through Interposer and returns
        // "hidden:x".
        assertEquals("hidden:x", Interposer.invokeUsingThreadClassLoader(hidden, null, new Object[] { "x" }));
    }

    private static String hidden(String value) {
        return "hidden:" + value;
    }
}

/*
 * Stands in for a RandomAccessFile by overriding its read, write, seek, length, setLength,
 * skipBytes, getFilePointer and close methods so that each hands its call to Caller.check rather
 * than doing file I/O itself. Every override boxes its arguments with Utils.wrap in parameter
 * order and passes them, together with this instance, a name from methodNames and myClassLoader,
 * to Caller.check. Value-returning overrides convert the Value they get back to int or long and
 * return 0 when it is null. Static state is set once at class initialization in textual order: the
 * static block loads mockClass and takes its loader, then methodNames is built.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.MockingbirdSubclassProxyMarker;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.Value;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Because it extends RandomAccessFile, an instance can be passed anywhere a RandomAccessFile is
 * expected, while the overrides below take over the listed calls.
 */
public class RandomAccessFile_Mock extends RandomAccessFile implements NoObfuscation, MockingbirdSubclassProxyMarker {

    /**
     * Set once in the static block from mockClass and passed unchanged to every Caller.check call.
     */
    private static final ClassLoader myClassLoader;
    /**
     * Has no initializer, so it holds the default null until the static block assigns it.
     */
    static Class mockClass;

    static {
        // This block is the first static code to run and nothing sets mockClass before it, so on
        // first initialization the test always passes and loadClass runs.
        if (mockClass == null) {
            mockClass = loadClass(decodeString(xorToChars("")));
        }
        // If the load fails, loadClass throws before this line runs, and class initialization
        // fails as a whole.
        myClassLoader = mockClass.getClassLoader();
    }
    /**
     * Array order is the dispatch table: each override picks its name by a fixed index, and each
     * of the twelve entries is used by exactly one override, so reordering entries sends calls
     * under the wrong name.
     */
    private static String[] methodNames = {decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars("")),
            decodeString(xorToChars(""))};

    public RandomAccessFile_Mock(File file) throws FileNotFoundException {
        super(file, "");

    }

    /**
     * Passes the buffer, offset and length as three wrapped arguments under methodNames[9].
     */
    public void write(byte[] b, int off, int len) throws IOException {
        Object[] methodObj = new Object[]{
            Utils.wrap(b),
            Utils.wrap(off),
            Utils.wrap(len)};
        try {

            // A void override ignores whatever Caller.check returns.
            Caller.check(null, this, methodNames[9], methodObj, myClassLoader);


        } catch (Throwable e) {
            // Errors, RuntimeExceptions and IOExceptions are rethrown; any other Throwable is
            // dropped and the method returns normally, since the throws clause allows no other
            // checked type.
            if (e instanceof Error) {
                // fillInStackTrace records the current stack into the throwable, so the rethrown
                // trace starts at this override rather than where the throwable was created.
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
    }

    /**
     * Sends the single buffer argument under methodNames[8].
     */
    public int read(byte[] b) throws IOException {
        Object[] methodObj = new Object[]{
            Utils.wrap(b)};
        Value val = null;
        try {

            val = Caller.check(null, this, methodNames[8], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
        // Without a Value the result is 0, for example read(buf) with a null Value returns 0 and
        // leaves buf untouched here.
        if (val != null) {
            return val.intValue();
        }
        return 0;
    }

    public void write(byte[] b) throws IOException {
        Object[] methodObj = new Object[]{
            Utils.wrap(b)};
        try {

            Caller.check(null, this, methodNames[0], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
    }

    /**
     * Sends the skip count under methodNames[4] and returns the Value's int, or 0.
     */
    public int skipBytes(int n) throws IOException {
        Object[] methodObj = new Object[]{
            Utils.wrap(n)};
        Value val = null;
        try {

            val = Caller.check(null, this, methodNames[4], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
        if (val != null) {
            return val.intValue();
        }
        return 0;
    }

    /**
     * Sends the int argument under methodNames[2].
     */
    public void write(int b) throws IOException {
        Object[] methodObj = new Object[]{
            Utils.wrap(b)};
        try {

            Caller.check(null, this, methodNames[2], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
    }

    /**
     * Takes no parameters, so an empty argument array goes under methodNames[7].
     */
    public void close() throws IOException {
        Object[] methodObj = new Object[0];
        try {

            Caller.check(null, this, methodNames[7], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
    }

    /**
     * Sends the wrapped long under methodNames[10].
     */
    public void setLength(long newLength) throws IOException {
        Object[] methodObj = new Object[]{
            Utils.wrap(newLength)};
        try {

            Caller.check(null, this, methodNames[10], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
    }

    /**
     * Uses longValue rather than intValue, so a length over the int range survives the conversion.
     */
    public long length() throws IOException {
        Object[] methodObj = new Object[0];
        Value val = null;
        try {

            val = Caller.check(null, this, methodNames[5], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
        if (val != null) {
            return val.longValue();
        }
        return 0;
    }

    /**
     * Sends the target position under methodNames[6].
     */
    public void seek(long pos) throws IOException {
        Object[] methodObj = new Object[]{
            Utils.wrap(pos)};
        try {

            Caller.check(null, this, methodNames[6], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
    }

    /**
     * Uses methodNames[3] with no arguments and returns the Value's long, or 0.
     */
    public long getFilePointer() throws IOException {
        Object[] methodObj = new Object[0];
        Value val = null;
        try {

            val = Caller.check(null, this, methodNames[3], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
        if (val != null) {
            return val.longValue();
        }
        return 0;
    }

    /**
     * Uses methodNames[1] with no arguments and returns the Value's int, or 0.
     */
    public int read() throws IOException {
        Object[] methodObj = new Object[0];
        Value val = null;
        try {

            val = Caller.check(null, this, methodNames[1], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
        if (val != null) {
            return val.intValue();
        }
        return 0;
    }

    /**
     * Uses methodNames[11], the only entry not yet used by another override.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        Object[] methodObj = new Object[]{
            Utils.wrap(b),
            Utils.wrap(off),
            Utils.wrap(len)};
        Value val = null;
        try {

            val = Caller.check(null, this, methodNames[11], methodObj, myClassLoader);


        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            } else if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            } else if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
        if (val != null) {
            return val.intValue();
        }
        return 0;
    }

    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError that keeps it as its cause, so
     * the failure is unchecked and can leave the static initializer.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            final NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }

    /**
     * Only a string shorter than two chars has its first char XORed with 0x5C; longer strings come
     * back as plain char arrays, and decodeString then applies its own masks.
     */
    private static char[] xorToChars(String value) {
        final char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x5C;
        }
        return chars;
    }

    // Undoes the position-dependent XOR masking of the embedded string constants.
    private static String decodeString(char[] chars) {
        // The mask repeats every five positions, keyed by i % 5; for example, index 7 gives 7 % 5
        // = 2, so that char is XORed with 0x09.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 0x2C;
                    break;
                case 1:
                    mask = 0x4F;
                    break;
                case 2:
                    mask = 0x09;
                    break;
                case 3:
                    mask = 0x25;
                    break;
                default:
                    mask = 0x5C;
                    break;
            }
            // XOR with the same mask undoes itself, so running the same masks over a masked array
            // restores the original chars.
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the canonical String instance, so equal decoded names share one
        // object.
        return new String(chars).intern();
    }

}

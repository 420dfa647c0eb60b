/*
 * Stands in for java.io.File by routing each overridden File method through Caller.check. Each
 * method wraps its arguments with Utils.wrap and passes them, this object, its own entry from a
 * decoded string table and the class loader of this class to Caller.check, then returns what the
 * resulting Value holds. When Caller.check returns null, or throws a checked throwable the method
 * does not declare, the method returns a fixed default such as false, 0, null, an empty string or
 * an empty array. Errors and runtime exceptions are rethrown with their stack trace refilled at
 * the rethrowing frame. The static initializer must finish first: it builds the 37-entry table
 * with xorChars and decodeString and resolves the class loader, and the constructor reads one of
 * those entries as the path it gives to File.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.Mockingbird;
import com.lanvotro.lib.mockingbird.MockingbirdSubclassProxyMarker;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.Value;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class File_Mock extends File implements NoObfuscation,
        MockingbirdSubclassProxyMarker {
    /**
     * Class loader of the class resolved in the static initializer; it is the last argument of
     * every Caller.check call below.
     */
    private static final ClassLoader myClassLoader;
    /**
     * Table of decoded strings, assigned once at the end of the static initializer; each index is
     * read by exactly one overridden method or by the constructor.
     */
    private static String[] encodedStrings;
    /**
     * Package-visible and not final, so the static initializer resolves it only if it is still
     * null when that code runs.
     */
    static Class fileMockClass;
    static {
        // Thirty-seven slots, indexes 0 to 36: index 13 goes to the constructor and each of the
        // other 36 goes to one of the 36 overridden methods, so no two methods share an entry.
        String[] arrayOfString = new String[37];
        // Each entry goes through xorChars first and then decodeString, which XORs the returned
        // array in place and interns the resulting string.
        arrayOfString[0] = (decodeString(xorChars("")));
        arrayOfString[1] = (decodeString(xorChars("")));
        arrayOfString[2] = (decodeString(xorChars("")));
        arrayOfString[3] = (decodeString(xorChars("")));
        arrayOfString[4] = (decodeString(xorChars("")));
        arrayOfString[5] = (decodeString(xorChars("")));
        arrayOfString[6] = (decodeString(xorChars("")));
        arrayOfString[7] = (decodeString(xorChars("")));
        arrayOfString[8] = (decodeString(xorChars("")));
        arrayOfString[9] = (decodeString(xorChars("")));
        arrayOfString[10] = (decodeString(xorChars("")));
        arrayOfString[11] = (decodeString(xorChars("")));
        arrayOfString[12] = (decodeString(xorChars("")));
        arrayOfString[13] = (decodeString(xorChars("")));
        arrayOfString[14] = (decodeString(xorChars("")));
        arrayOfString[15] = (decodeString(xorChars("")));
        arrayOfString[16] = (decodeString(xorChars("")));
        arrayOfString[17] = (decodeString(xorChars("")));
        arrayOfString[18] = (decodeString(xorChars("")));
        arrayOfString[19] = (decodeString(xorChars("")));
        arrayOfString[20] = (decodeString(xorChars("")));
        arrayOfString[21] = (decodeString(xorChars("")));
        arrayOfString[22] = (decodeString(xorChars("")));
        arrayOfString[23] = (decodeString(xorChars("")));
        arrayOfString[24] = (decodeString(xorChars("")));
        arrayOfString[25] = (decodeString(xorChars("")));
        arrayOfString[26] = (decodeString(xorChars("")));
        arrayOfString[27] = (decodeString(xorChars("")));
        arrayOfString[28] = (decodeString(xorChars("")));
        arrayOfString[29] = (decodeString(xorChars("")));
        arrayOfString[30] = (decodeString(xorChars("")));
        arrayOfString[31] = (decodeString(xorChars("")));
        arrayOfString[32] = (decodeString(xorChars("")));
        arrayOfString[33] = (decodeString(xorChars("")));
        arrayOfString[34] = (decodeString(xorChars("")));
        arrayOfString[35] = (decodeString(xorChars("")));
        arrayOfString[36] = (decodeString(xorChars("")));

        // The class reference must be resolved before its loader can be read; classForName turns a
        // missing class into NoClassDefFoundError, which stops class initialization.
        fileMockClass = (fileMockClass == null ? classForName(decodeString(xorChars("")))
                : fileMockClass);
        myClassLoader = fileMockClass.getClassLoader();
        // The table is published only after every entry is built and the loader is set, so methods
        // never read a partly filled array through this field.
        encodedStrings = arrayOfString;
    }

    /**
     * Hands table entry 13 to File(String), so File methods not overridden here work on that path.
     * File(String) throws NullPointerException on null, so that entry must be non-null. The table
     * is ready because static initialization completes before any instance is built.
     */
    public File_Mock() {
        super(encodedStrings[13]);
    }

    /**
     * Sends the wrapped filter as the only argument under entry 4. Without a Value it returns an
     * empty File array, never null.
     */
    public File[] listFiles(FileFilter filter) {
        // Arguments go in declaration order, each passed through Utils.wrap before the call.
        Object[] arrayOfObject = new Object[] { Utils.wrap(filter) };
        Value localValue = null;
        Throwable localThrowable;
        try {
            // The first argument is always null in these calls, and the receiver is this object.
            localValue = Caller.check(null, this, encodedStrings[4],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            // Only Error and RuntimeException leave the method. fillInStackTrace resets their
            // trace to this point before they are rethrown. Any other throwable is dropped,
            // localValue stays null and the default below is returned.
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        // The cast throws ClassCastException if the Value holds anything other than a File array.
        if (localValue != null)
            return ((File[]) localValue.getValue());
        return new File[0];
    }

    /**
     * Uses entry 17 with no arguments and falls back to null when Caller.check yields no Value.
     */
    public File getParentFile() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[17],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((File) localValue.getValue());
        return null;
    }

    /**
     * The long time is wrapped and sent under entry 36 with no range check made here. No Value
     * yields false.
     */
    public boolean setLastModified(long time) {
        Object[] arrayOfObject = new Object[] { Utils.wrap(time) };
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[36],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 34 with no arguments. The fallback is an empty String array, so callers can iterate
     * without a null check.
     */
    public String[] list() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[34],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((String[]) localValue.getValue());
        return new String[0];
    }

    /**
     * Entry 23. Without a Value the file is reported as not existing.
     */
    public boolean exists() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[23],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 9. The fallback is an empty string rather than null.
     */
    public String getName() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[9],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((String) localValue.getValue());
        return "";
    }

    /**
     * Entry 12. The hash comes from intValue of the Value when one is returned.
     */
    public int hashCode() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[12],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.intValue());
        // identityHashCode ignores the path, so without a Value two instances built with the same
        // path usually hash differently.
        return System.identityHashCode(this);
    }

    /**
     * Entry 26. No Value means the file is reported as not writable.
     */
    public boolean canWrite() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[26],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * The other object is wrapped and sent under entry 20. The fallback is false even when o is
     * this very object.
     */
    public boolean equals(Object o) {
        Object[] arrayOfObject = new Object[] { Utils.wrap(o) };
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[20],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 28. Besides Error and RuntimeException, a MalformedURLException thrown by Caller.check
     * is rethrown to match the declared throws clause. Other checked throwables still lead to the
     * null return.
     */
    public URL toURL() throws MalformedURLException {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[28],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof MalformedURLException))
                throw ((MalformedURLException) localThrowable
                        .fillInStackTrace());
        }
        if (localValue != null)
            return ((URL) localValue.getValue());
        return null;
    }

    /**
     * The destination is wrapped and sent under entry 33. No Value gives false.
     */
    public boolean renameTo(File dest) {
        Object[] arrayOfObject = new Object[] { Utils.wrap(dest) };
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[33],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 22. No Value means the file is reported as not readable.
     */
    public boolean canRead() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[22],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 27. Without a Value this reports not a directory.
     */
    public boolean isDirectory() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[27],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * The filter overload uses entry 30 and the no-argument list() uses entry 34, so the two
     * overloads reach Caller.check under different entries. Fallback is an empty String array.
     */
    public String[] list(FilenameFilter filter) {
        Object[] arrayOfObject = new Object[] { Utils.wrap(filter) };
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[30],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((String[]) localValue.getValue());
        return new String[0];
    }

    /**
     * Entry 6. The three listFiles overloads use entries 4, 6 and 8 respectively, and each falls
     * back to an empty File array.
     */
    public File[] listFiles(FilenameFilter filter) {
        Object[] arrayOfObject = new Object[] { Utils.wrap(filter) };
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[6],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((File[]) localValue.getValue());
        return new File[0];
    }

    /**
     * Entry 15, separate from the entry 35 used by mkdirs. No Value yields false.
     */
    public boolean mkdir() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[15],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 0 with no arguments. Without a Value this reports not hidden.
     */
    public boolean isHidden() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[0],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * The no-argument overload uses entry 8.
     */
    public File[] listFiles() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[8],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((File[]) localValue.getValue());
        return new File[0];
    }

    /**
     * Entry 16. Without a Value every path is reported as relative.
     */
    public boolean isAbsolute() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[16],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 35. No Value yields false.
     */
    public boolean mkdirs() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[35],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 31. Unlike the other methods, this one has two fallbacks, chosen by test mode.
     */
    public String toString() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[31],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((String) localValue.getValue());
        // With no Value, test mode builds a description through Utils.computeToString; outside
        // test mode the result is an empty string.
        if (Mockingbird.isInTestMode())
            return Utils.computeToString(this);

        return "";
    }

    /**
     * Entry 25. The fallback is an empty string, not the path handed to the superclass
     * constructor.
     */
    public String getPath() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[25],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((String) localValue.getValue());
        return "";
    }

    /**
     * The other file is wrapped and sent under entry 18. A fallback of 0 means that without a
     * Value any two files compare as equal.
     */
    public int compareTo(File pathname) {
        Object[] arrayOfObject = new Object[] { Utils.wrap(pathname) };
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[18],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.intValue());
        return 0;
    }

    /**
     * Entry 2. An IOException from Caller.check is rethrown as declared. Other checked throwables
     * still fall through to false.
     */
    public boolean createNewFile() throws IOException {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[2],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof IOException))
                throw ((IOException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 11. The size comes from longValue, and the fallback is 0.
     */
    public long length() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[11],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.longValue());
        return 0;
    }

    /**
     * Entry 3. Like length, it returns longValue of the Value or 0.
     */
    public long lastModified() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[3],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.longValue());
        return 0;
    }

    /**
     * Entry 10. The fallback is null rather than a File.
     */
    public File getAbsoluteFile() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[10],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((File) localValue.getValue());
        return null;
    }

    /**
     * Entry 5. The fallback is an empty string, although getAbsoluteFile falls back to null.
     */
    public String getAbsolutePath() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[5],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((String) localValue.getValue());
        return "";
    }

    /**
     * Entry 14. IOException is rethrown as declared, and without a Value the result is null.
     */
    public File getCanonicalFile() throws IOException {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[14],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof IOException))
                throw ((IOException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((File) localValue.getValue());
        return null;
    }

    /**
     * Entry 29. The fallback is null, while getName and getPath fall back to an empty string.
     */
    public String getParent() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[29],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((String) localValue.getValue());
        return null;
    }

    /**
     * Entry 1. No Value means the delete is reported as failed.
     */
    public boolean delete() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[1],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 7. Without a Value this reports not a file, so with isDirectory it reports neither
     * kind.
     */
    public boolean isFile() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[7],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 32. IOException is rethrown as declared, and the fallback is an empty string.
     */
    public String getCanonicalPath() throws IOException {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[32],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof IOException))
                throw ((IOException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((String) localValue.getValue());
        return "";
    }

    /**
     * Entry 24. No Value yields false.
     */
    public boolean setReadOnly() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[24],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return (localValue.booleanValue());
        return false;
    }

    /**
     * Entry 21. Any Value returned is ignored, so only thrown Errors and RuntimeExceptions are
     * visible to the caller; checked throwables vanish.
     */
    public void deleteOnExit() {
        Object[] arrayOfObject = new Object[0];

        Throwable localThrowable;
        try {
            Caller.check(null, this, encodedStrings[21], arrayOfObject,
                    myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
    }

    /**
     * Entry 19. No checked exception is declared here, so every checked throwable is dropped and
     * null is returned.
     */
    public URI toURI() {
        Object[] arrayOfObject = new Object[0];
        Value localValue = null;
        Throwable localThrowable;
        try {
            localValue = Caller.check(null, this, encodedStrings[19],
                    arrayOfObject, myClassLoader);
        } catch (Throwable caught) {
            localThrowable = caught;
            if ((localThrowable instanceof Error))
                throw ((Error) localThrowable.fillInStackTrace());
            if ((localThrowable instanceof RuntimeException))
                throw ((RuntimeException) localThrowable.fillInStackTrace());
        }
        if (localValue != null)
            return ((URI) localValue.getValue());
        return null;
    }

    /**
     * Class.forName loads the name through the caller's defining class loader and initializes the
     * class. ClassNotFoundException becomes a NoClassDefFoundError with the original as its cause,
     * an unchecked error the static initializer can let propagate.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException localClassNotFoundException) {
            throw (NoClassDefFoundError) new NoClassDefFoundError()
                    .initCause(localClassNotFoundException);
        }
    }

    // Single-character strings get an extra XOR before decoding.
    private static char[] xorChars(String text) {
        // toCharArray returns a new array, so the in-place XORs here and in decodeString never
        // touch the argument string.
        char[] arrayOfChar = text.toCharArray();
        if (arrayOfChar.length < 2) {
            // A one-character input is XORed with 'A' here and then with 28 in decodeString,
            // because index 0 takes key 28.
            arrayOfChar[0] ^= 'A';
        }
        return arrayOfChar;
    }

    // XORs each character with a repeating five-value key and interns the result.
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int limit = length;

        // Each index is XORed once with the key picked by its position.
        for (int i = 0; limit > i; i++) {
            char[] arrayOfChar = chars;
            int index = i;
            int key = 0;
            // The key depends on i % 5. For example, index 7 gives 7 % 5 = 2 and key 66, and index
            // 5 gives 0 and key 28.
            switch (i % 5) {
            case 0:
                key = 28;
                break;
            case 1:
                key = 51;
                break;
            case 2:
                key = 66;
                break;
            case 3:
                key = 69;
                break;
            default:
                key = 65;
            }
            // This writes back into the caller's array, so the array passed in is changed by this
            // call.
            arrayOfChar[index] = ((char) (arrayOfChar[index] ^ key));
        }
        // intern returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}

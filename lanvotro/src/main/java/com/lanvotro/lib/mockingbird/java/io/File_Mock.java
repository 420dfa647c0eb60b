/*
 * Subclasses java.io.File so that each overridden File method passes its call to Caller.check
 * instead of working on the file system, and returns what that call yields. Each method builds an
 * argument array with Utils.wrap applied to each parameter. It passes that array to Caller.check
 * along with a JVM method descriptor for the method and the shared class loader, then casts the
 * result to Value. An Error, a RuntimeException, or a checked exception that the File method
 * declares is rethrown; any other Throwable is dropped. When no Value comes back, each method
 * returns a fixed fallback such as false, 0, null, an empty string or an empty array.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.Mockingbird;
import com.lanvotro.lib.mockingbird.MockingbirdSubclassProxyMarker;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.Value;
import com.lanvotro.noobfuscation.NoObfuscation;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * The overridden methods answer through Caller.check rather than from the pathname held by the
 * File superclass; File methods that are not overridden here still run File's own code against
 * that pathname.
 */
public class File_Mock extends File implements NoObfuscation, MockingbirdSubclassProxyMarker{
    /**
     * File offers no no-argument constructor, and File(String) throws NullPointerException on
     * null, so a fixed non-null path string is passed; the path getters overridden below never
     * read it.
     */
    public File_Mock() {
        super("xyz");
    }

    /**
     * Takes the same route as every overridden method. The filter goes into a one-element array,
     * and Caller.check receives the descriptor "listFiles(Ljava/io/FileFilter;)[Ljava/io/File;",
     * which reads as one FileFilter parameter returning File[]. A returned Value is unwrapped with
     * getValue and cast to File[].
     */
    public File[] listFiles(FileFilter arg0) {
        Object[] args = new Object[] { Utils.wrap(arg0) };
        // Stays null unless Caller.check returns normally, so both a null result and a dropped
        // Throwable select the fallback in the return statement.
        Value _value = null;
        try {
            // The first argument is null and the second is this. The cast sits inside the try, so
            // a result that is not a Value raises ClassCastException, which the catch rethrows as
            // a RuntimeException.
            _value = (Value) Caller.check(null, this,
                    "listFiles(Ljava/io/FileFilter;)[Ljava/io/File;", args, myClassLoader);
        } catch (Throwable e) {
            // Errors and unchecked exceptions keep their type; fillInStackTrace records the
            // current stack, so the rethrown throwable's trace shows this method and its callers
            // rather than where it was created.
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            // A Throwable that is neither an Error nor a RuntimeException falls through both tests
            // and is discarded, leaving _value null so the fallback is returned.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        // The fallback is a new zero-length array rather than null; a Value whose getValue gives
        // null still yields null here.
        return _value != null ? (File[]) _value.getValue() : new File[0];
    }

    /**
     * No-argument methods pass an empty args array, so Caller.check receives zero wrapped
     * parameters for the descriptor "getParentFile()Ljava/io/File;".
     */
    public File getParentFile() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "getParentFile()Ljava/io/File;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        // Falls back to null, the same value File returns for a path with no parent, unlike the
        // empty-array fallbacks of the list methods.
        return _value != null ? (File) _value.getValue() : null;
    }

    /**
     * The long argument goes through Utils.wrap before entering the Object array. In the
     * descriptor, J marks a long parameter and Z a boolean result, so "setLastModified(J)Z" reads
     * as long in, boolean out.
     */
    public boolean setLastModified(long arg0) {
        Object[] args = new Object[] { Utils.wrap(arg0) };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "setLastModified(J)Z", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        // booleanValue reads the result as a primitive; with no Value the method reports false,
        // which a File caller reads as the timestamp not being set.
        return _value != null ? _value.booleanValue() : false;
    }

    public String[] list() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "list()[Ljava/lang/String;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        // As with listFiles, the fallback is an empty String[]; with no Value, an existing
        // directory and a missing one look the same to a caller.
        return _value != null ? (String[]) _value.getValue() : new String[0];
    }

    /**
     * Every boolean query here shares the false fallback. With no Value, the file reads as absent,
     * unreadable, unwritable, neither file nor directory, not hidden and not absolute.
     */
    public boolean exists() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "exists()Z", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    public String getName() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "getName()Ljava/lang/String;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        // getName falls back to an empty string while getParent falls back to null, so a caller
        // must handle both shapes of "no answer".
        return _value != null ? (String) _value.getValue() : "";
    }

    /**
     * Overridden together with equals, so hashing and equality for these objects go through
     * Caller.check instead of File's path-based versions.
     */
    public int hashCode() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "hashCode()I", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        // Without a Value the identity hash of this object is used, so two instances built with
        // the same path still hash alike only by coincidence.
        return _value != null ? _value.intValue() : System.identityHashCode(this);
    }

    public boolean canWrite() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "canWrite()Z", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    /**
     * The other object goes through Utils.wrap like any parameter; "equals(Ljava/lang/Object;)Z"
     * reads as Object in, boolean out.
     */
    public boolean equals(Object arg0) {
        Object[] args = new Object[] { Utils.wrap(arg0) };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "equals(Ljava/lang/Object;)Z", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        // The fallback is false whatever the argument is.
        return _value != null ? _value.booleanValue() : false;
    }

    /**
     * Declares MalformedURLException as File.toURL does, so that checked exception can be rethrown
     * to the caller.
     */
    public URL toURL() throws MalformedURLException {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "toURL()Ljava/net/URL;",
                    args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
            // Tested after the unchecked types. A MalformedURLException from Caller.check reaches
            // the caller with its stack refilled, while other checked exceptions are still
            // dropped.
            if (e instanceof MalformedURLException) {
                throw (MalformedURLException) e.fillInStackTrace();
            }
        }
        // The fallback is null rather than a URL built from the path.
        return _value != null ? (URL) _value.getValue() : null;
    }

    /**
     * The target File is wrapped like any other argument; with no Value the rename reports false,
     * which File callers read as failure.
     */
    public boolean renameTo(File arg0) {
        Object[] args = new Object[] { Utils.wrap(arg0) };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "renameTo(Ljava/io/File;)Z", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    public boolean canRead() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "canRead()Z", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    public boolean isDirectory() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "isDirectory()Z", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    /**
     * The descriptor "list(Ljava/io/FilenameFilter;)[Ljava/lang/String;" differs from that of
     * list() only in its parameter part, which keeps the two overloads' descriptors distinct.
     */
    public String[] list(FilenameFilter arg0) {
        Object[] args = new Object[] { Utils.wrap(arg0) };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "list(Ljava/io/FilenameFilter;)[Ljava/lang/String;", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? (String[]) _value.getValue() : new String[0];
    }

    /**
     * Three listFiles overloads exist (no argument, FileFilter, FilenameFilter). Each has its own
     * descriptor, and each falls back to an empty File[].
     */
    public File[] listFiles(FilenameFilter arg0) {
        Object[] args = new Object[] { Utils.wrap(arg0) };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "listFiles(Ljava/io/FilenameFilter;)[Ljava/io/File;", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? (File[]) _value.getValue() : new File[0];
    }

    /**
     * mkdir and mkdirs both report false with no Value, so a caller sees the directory as not
     * created.
     */
    public boolean mkdir() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "mkdir()Z", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    public boolean isHidden() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "isHidden()Z", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    public File[] listFiles() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "listFiles()[Ljava/io/File;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? (File[]) _value.getValue() : new File[0];
    }

    public boolean isAbsolute() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "isAbsolute()Z", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    public boolean mkdirs() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "mkdirs()Z", args,
                    myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    /**
     * String concatenation and logging call toString, so even printing this object goes through
     * Caller.check.
     */
    public String toString() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "toString()Ljava/lang/String;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        // The fallback depends on Mockingbird.isInTestMode: in test mode Utils.computeToString
        // builds the text from this object, otherwise an empty string is returned.
        return _value != null ? (String) _value.getValue() : ((Mockingbird.isInTestMode()) ?
                Utils.computeToString(this) : "");
    }

    /**
     * Falls back to an empty string, not to the path given to the File constructor.
     */
    public String getPath() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this,
                    "getPath()Ljava/lang/String;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? (String) _value.getValue() : "";
    }

    public int compareTo(File arg0) {
        Object[] args = new Object[] { Utils.wrap(arg0) };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "compareTo(Ljava/io/File;)I", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        // A fallback of 0 makes every pair compare as equal, so a stable sort such as
        // Collections.sort keeps the input order when no Value is returned.
        return _value != null ? _value.intValue() : 0;
    }

    /**
     * This method, getCanonicalFile and getCanonicalPath rethrow IOException, matching the checked
     * exception File declares for each of them.
     */
    public boolean createNewFile() throws IOException {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "createNewFile()Z", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
            if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    /**
     * The J suffix marks a long result, read with longValue; the fallback 0 is also what File
     * returns for a missing file.
     */
    public long length() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "length()J", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.longValue() : 0;
    }

    /**
     * The fallback 0 is the value File uses for a missing file or an I/O error.
     */
    public long lastModified() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "lastModified()J", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.longValue() : 0;
    }

    /**
     * Unlike getAbsolutePath, which falls back to an empty string, this method falls back to null.
     */
    public File getAbsoluteFile() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "getAbsoluteFile()Ljava/io/File;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? (File) _value.getValue() : null;
    }

    public String getAbsolutePath() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "getAbsolutePath()Ljava/lang/String;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? (String) _value.getValue() : "";
    }

    /**
     * Both canonical methods rethrow IOException from Caller.check; getCanonicalFile falls back to
     * null and getCanonicalPath to an empty string.
     */
    public File getCanonicalFile() throws IOException {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "getCanonicalFile()Ljava/io/File;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
            if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
        return _value != null ? (File) _value.getValue() : null;
    }

    /**
     * Returns a String where getParentFile returns a File; both fall back to null.
     */
    public String getParent() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "getParent()Ljava/lang/String;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? (String) _value.getValue() : null;
    }

    /**
     * With no Value, delete reports false, which File callers read as the file not being removed.
     */
    public boolean delete() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "delete()Z", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    public boolean isFile() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "isFile()Z", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    public String getCanonicalPath() throws IOException {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "getCanonicalPath()Ljava/lang/String;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
            if (e instanceof IOException) {
                throw (IOException) e.fillInStackTrace();
            }
        }
        return _value != null ? (String) _value.getValue() : "";
    }

    /**
     * The descriptor "setReadOnly()Z" means no parameters and a boolean result; false is the
     * fallback.
     */
    public boolean setReadOnly() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "setReadOnly()Z", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? _value.booleanValue() : false;
    }

    /**
     * The only void method here, so its descriptor ends in V and whatever Caller.check returns is
     * discarded.
     */
    public void deleteOnExit() {
        Object[] args = new Object[] {  };
        try {
            Caller.check(null, this, "deleteOnExit()V", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
    }

    /**
     * Declares no checked exception, so only Error and RuntimeException are rethrown; the fallback
     * is null.
     */
    public URI toURI() {
        Object[] args = new Object[] {  };
        Value _value = null;
        try {
            _value = (Value) Caller.check(null, this, "toURI()Ljava/net/URI;", args, myClassLoader);
        } catch (Throwable e) {
            if (e instanceof Error) {
                throw (Error) e.fillInStackTrace();
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e.fillInStackTrace();
            }
        }
        return _value != null ? (URI) _value.getValue() : null;
    }

    /**
     * Loader of this class, read once during class initialization and handed to every Caller.check
     * call. Because it is static, it is set before any instance method runs, even though it is
     * declared last.
     */
    private static final ClassLoader myClassLoader = File_Mock.class
            .getClassLoader();
}

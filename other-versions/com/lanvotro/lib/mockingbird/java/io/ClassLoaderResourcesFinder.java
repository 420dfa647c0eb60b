package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.Value;
import com.lanvotro.org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * resource loading methods. First checks to see if mockingbird has any overrides for the resource.
 * If not then calls the ClassLoaderResourcesFinder.Impl to find the resource.
 */
public class ClassLoaderResourcesFinder implements NoObfuscation
{
    /**
     * These cached Class objects are filled on first use by the conditional expressions below;
     * null means not yet resolved.
     */
    static Class classLoaderClass;
    static Class urlClass;
    static Class stringClass;
    static Class inputStreamClass;
    static Class enumerationClass;

    /**
     * Class names decoded once: index 0 fills urlClass and index 1 fills classLoaderClass. This
     * field must stay above RESOURCE_DESCRIPTOR, because static initializers run in text order and
     * that field reads encodedStrings[0].
     */
    private static String[] encodedStrings = new String[]{
        decodeString(toCharArrayKeyed("")),
        decodeString(toCharArrayKeyed(""))
    };

    /**
     * Built from the literal pieces and the ASM descriptors of the parameter class and the return
     * class. It reuses stringClass once an earlier initializer has resolved it.
     */
    private static final String RESOURCE_AS_STREAM_DESCRIPTOR =
            new StringBuffer("")
                    .append(Type.getDescriptor(stringClass == null ? stringClass = classForName(decodeString(toCharArrayKeyed(""))) : stringClass))
                    .append("").
                    append(Type.getDescriptor(inputStreamClass == null ? inputStreamClass = classForName(decodeString(toCharArrayKeyed(""))) : inputStreamClass))
                    .toString();

    private static final String RESOURCES_DESCRIPTOR =
        new StringBuffer("")
        .append(Type.getDescriptor(stringClass == null ? stringClass = classForName(decodeString(toCharArrayKeyed(""))) : stringClass))
        .append("").
        append(Type.getDescriptor(enumerationClass == null ? enumerationClass = classForName(decodeString(toCharArrayKeyed(""))) : enumerationClass))
        .toString();

    private static final String RESOURCE_DESCRIPTOR =
        new StringBuffer("")
        .append(Type.getDescriptor(stringClass == null ? stringClass = classForName(decodeString(toCharArrayKeyed(""))) : stringClass))
        .append("").
        append(Type.getDescriptor(urlClass == null ? urlClass = classForName(encodedStrings[0]) : urlClass))
        .toString();

    /**
     * Each key joins a method-name part with the descriptor for its return kind. checkMockingbird
     * uses it to identify the intercepted method.
     */
    private static final String GET_SYSTEM_RESOURCE =
        new StringBuffer(decodeString(toCharArrayKeyed(""))).append(RESOURCE_DESCRIPTOR).toString();

    private static final String GET_SYSTEM_RESOURCES =
        new StringBuffer(decodeString(toCharArrayKeyed(""))).append(RESOURCES_DESCRIPTOR).toString();

    private static final String GET_SYSTEM_RESOURCE_AS_STREAM =
        new StringBuffer(decodeString(toCharArrayKeyed(""))).append(RESOURCE_AS_STREAM_DESCRIPTOR).toString();

    private static final String GET_RESOURCE =
            new StringBuffer(decodeString(toCharArrayKeyed(""))).append(RESOURCE_DESCRIPTOR).toString();

    private static final String GET_RESOURCES =
            new StringBuffer(decodeString(toCharArrayKeyed(""))).append(RESOURCES_DESCRIPTOR).toString();

    private static final String GET_RESOURCE_AS_STREAM =
            new StringBuffer(decodeString(toCharArrayKeyed(""))).append(RESOURCE_AS_STREAM_DESCRIPTOR).toString();

    /**
     * @see java.lang.ClassLoader#getSystemResource(String)
     */
    public static final URL getSystemResource(String aString, ClassLoader aClassLoader)
    {
    	try {
        // Called as a static-style call: the class is passed, the receiver is null, and the name
        // is the only argument.
        Value value = Caller.checkMockingbird(classLoaderClass == null ? classLoaderClass = classForName(encodedStrings[1]) : classLoaderClass, GET_SYSTEM_RESOURCE, null, new String[]{aString},
                 urlClass == null ? urlClass = classForName(encodedStrings[0]) : urlClass);
        // A null Value means no override is registered, so the real lookup is used.
        if (value == null){
        	return Impl.getSystemResource(aString, aClassLoader);
        } else {
        	return (URL)value.getValue(); 
        }
    	} catch (Throwable t) {
    		// Every failure here turns into "not found". That covers class resolution, the hook, a
    		// failed cast of the override value, and the default lookup, including a null
    		// aClassLoader.
    		return null;
    	}
    }

    /**
     * @see java.lang.ClassLoader#getSystemResourceAsStream(String)
     */
    public static final InputStream getSystemResourceAsStream(String aString, ClassLoader aClassLoader)
    {
    	try {
        Value value = Caller.checkMockingbird(classLoaderClass == null ? classLoaderClass = classForName(encodedStrings[1]) : classLoaderClass, GET_SYSTEM_RESOURCE_AS_STREAM, null, new String[]{aString},
        		urlClass == null ? urlClass = classForName(encodedStrings[0]) : urlClass);
        if (value == null){
        	return Impl.getSystemResourceAsStream(aString, aClassLoader);
        } else {
        	return (InputStream)value.getValue(); 
        }
    	} catch (Throwable t) {
    		return null;
    	}
    }

    /**
     * @see java.lang.ClassLoader#getSystemResources(String)
     */
    public static final Enumeration getSystemResources(String aString, ClassLoader aClassLoader) throws IOException
    {
    	// Any IOException from the default lookup is caught below and returned as null.
    	try {
        Value value = Caller.checkMockingbird(classLoaderClass == null ? classLoaderClass = classForName(encodedStrings[1]) : classLoaderClass, GET_SYSTEM_RESOURCES, null, new String[]{aString},
        		urlClass == null ? urlClass = classForName(encodedStrings[0]) : urlClass);
        if (value == null){
        	return Impl.getSystemResources(aString, aClassLoader);
        } else {
        	return (Enumeration)value.getValue(); 
        }
    	} catch (Throwable t) {
    		return null;
    	}
    }

    /**
     * @see java.lang.ClassLoader#getResource(String)
     */
    public static final URL getResource(ClassLoader aClassLoader, String aString, ClassLoader aSystemClassLoader)
    {
    	// A null receiver throws before the try, so this NullPointerException reaches the caller
    	// instead of turning into null.
    	if (aClassLoader == null){
    		throw new NullPointerException();
    	}
    	try {
    	// Instance-style call: the class argument is null and the loader is passed as the
    	// receiver.
    	Value value = Caller.checkMockingbird(null, GET_RESOURCE, aClassLoader, new String[]{aString},
    			urlClass == null ? urlClass = classForName(encodedStrings[0]) : urlClass);
    	if (value == null){
    		return Impl.getResource(aClassLoader, aString, aSystemClassLoader);
    	} else {
    		return (URL)value.getValue(); 
    	}

    } catch (Throwable t) {
    	return null;
    }
}

    /**
     * @see java.lang.ClassLoader#getResourceAsStream(String)
     */
    public static final InputStream getResourceAsStream(ClassLoader aClassLoader, String aString, ClassLoader aSystemClassLoader)
    {
    	if (aClassLoader == null){
    		throw new NullPointerException();
    	}
    	try {
    	Value value = Caller.checkMockingbird(null, GET_RESOURCE_AS_STREAM, aClassLoader, new String[]{aString},
    			urlClass == null ? urlClass = classForName(encodedStrings[0]) : urlClass);
    	if (value == null){
    		return Impl.getResourceAsStream(aClassLoader, aString, aSystemClassLoader);
    	} else {
    		return (InputStream)value.getValue(); 
    	}

    } catch (Throwable t) {
    	return null;
    }
}

    /**
     * @see java.lang.ClassLoader#getResources(String)
     */
    public static final Enumeration getResources(ClassLoader aClassLoader, String aString, ClassLoader aSystemClassLoader) throws IOException
    {
    	if (aClassLoader == null){
    		throw new NullPointerException();
    	}
    	try {
    	Value value = Caller.checkMockingbird(null, GET_RESOURCES, aClassLoader, new String[]{aString},
    			urlClass == null ? urlClass = classForName(encodedStrings[0]) : urlClass);
    	if (value == null){
    		return Impl.getResources(aClassLoader, aString, aSystemClassLoader);
    	} else {
    		return (Enumeration)value.getValue(); 
    	}

    } catch (Throwable t) {
    	return null;
    }
}

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError so it can be called inside
     * field initializers. A failure during static initialization makes the class fail to
     * initialize.
     */
    static Class classForName( String aClassName ) {
        try {
            return Class.forName(aClassName);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Single-char input gets its first char XORed with 13; longer input is returned unchanged.
     */
    private static char[] toCharArrayKeyed(String aString) {
        char[] a = aString.toCharArray();
        if (a.length < 2) {
            a[0] = (char) (a[0] ^ 13);
        }
        return a;
    }

    /**
     * XORs each char with a key that repeats every five positions, then interns the result.
     */
    private static String decodeString(char[] a) {
        int max = a.length;
        for (int i = 0; i < max; i++) {
            char obf;
            switch (i % 5) {
                case 0:
                    obf = 'i';
                    break;
                case 1:
                    obf = 'l';
                    break;
                case 2:
                    obf = 'g';
                    break;
                case 3:
                    obf = 'N';
                    break;
                 default:
                     obf = (char) 13;
             }
             a[i] = (char) (a[i] ^ obf);
        }
        return new String(a).intern();
    }

    /**
     * Default resource lookups, used when mockingbird has no override for the resource.
     */
    static class Impl implements NoObfuscation
    {
        private Impl() {
        }

        /**
         * Makes the resource name absolute by prefixing "/"; "." becomes "/".
         */
        private static String checkResource(String aResourceName) {
            // A null name throws NullPointerException, which the public callers turn into null.
            return aResourceName.startsWith("/") ? aResourceName : aResourceName.equals(".") ? "/" : "/" + aResourceName;
        }


        /**
         * @see java.lang.ClassLoader#getSystemResource(String)
         */
        static final URL getSystemResource(String aString, ClassLoader aClassLoader) {
            // Tries the given loader with the absolute name first. On a miss it falls back to the
            // system lookup with the name unchanged.
            URL system_resource = aClassLoader.getResource(checkResource(aString));
            if (system_resource != null) return system_resource;
            return ClassLoader.getSystemResource(aString);
        }


        /**
         * @see java.lang.ClassLoader#getSystemResourceAsStream(String)
         */
        static final InputStream getSystemResourceAsStream(String aString, ClassLoader aClassLoader) {
            InputStream system_resource_as_stream = aClassLoader.getResourceAsStream(checkResource(aString));
            if (system_resource_as_stream != null) return system_resource_as_stream;
            return ClassLoader.getSystemResourceAsStream(aString);
        }


        /**
         * @see java.lang.ClassLoader#getSystemResources(String)
         */
        static final Enumeration getSystemResources(String aString, ClassLoader aClassLoader) throws IOException {
            try {
                // Only an IOException causes the fallback. An empty enumeration is returned as it
                // is, unlike the URL and stream variants, which fall back on null.
                return aClassLoader.getResources(checkResource(aString));
            } catch (IOException ignore) {
                return ClassLoader.getSystemResources(aString);
            }
        }


        /**
         * @see java.lang.ClassLoader#getResource(String)
         */
        static final URL getResource(ClassLoader
                                     aClassLoader, String aString, ClassLoader aSystemClassLoader) {
            // The identity check means the absolute-name lookup through aSystemClassLoader happens
            // only when the receiver is the JVM system loader. Other loaders, or a miss, use the
            // receiver's own lookup with the original name.
            if (aClassLoader == ClassLoader.getSystemClassLoader()) {
                URL resource = aSystemClassLoader.getResource(checkResource(aString));
                if (resource != null) return resource;
            }
            return aClassLoader.getResource(aString);
        }


        /**
         * @see java.lang.ClassLoader#getResourceAsStream(String)
         */
        static final InputStream getResourceAsStream(ClassLoader
                                                     aClassLoader, String aString, ClassLoader aSystemClassLoader) {
            if (aClassLoader == ClassLoader.getSystemClassLoader()) {
                InputStream resource_as_stream = aSystemClassLoader.getResourceAsStream(checkResource(aString));
                if (resource_as_stream != null) return resource_as_stream;
            }
            return aClassLoader.getResourceAsStream(aString);
        }


        /**
         * @see java.lang.ClassLoader#getResources(String)
         */
        static final Enumeration getResources(ClassLoader
                                              aClassLoader, String aString, ClassLoader aSystemClassLoader) throws IOException {
            try {
                // For the system loader, its result is returned even when empty. Only an
                // IOException falls through to the receiver's own getResources.
                if (aClassLoader == ClassLoader.getSystemClassLoader())
                    return aSystemClassLoader.getResources(checkResource(aString));
            } catch (IOException ignore) {
            }
            return aClassLoader.getResources(aString);
        }
    }
}

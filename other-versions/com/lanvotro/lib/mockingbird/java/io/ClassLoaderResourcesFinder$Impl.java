package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.NoObfuscation;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Default resource lookups, used when mockingbird has no override for the resource.
 */
class ClassLoaderResourcesFinder$Impl implements NoObfuscation
{
    private ClassLoaderResourcesFinder$Impl() {
    }

    /**
     * Makes the resource name absolute by prefixing "/"; "." becomes "/".
     */
    private static String checkResource(String aResourceName) {
        return aResourceName.startsWith("/") ? aResourceName : aResourceName.equals(".") ? "/" : "/" + aResourceName;
    }


    /**
     * @see java.lang.ClassLoader#getSystemResource(String)
     */
    static final URL getSystemResource(String aString, ClassLoader aClassLoader) {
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
            if (aClassLoader == ClassLoader.getSystemClassLoader())
                return aSystemClassLoader.getResources(checkResource(aString));
        } catch (IOException ignore) {
        }
        return aClassLoader.getResources(aString);
    }
}

/*
 * Routes ClassLoader resource lookups through Caller.checkMockingbird first. Each public method
 * builds a key from the method name and its JVM descriptor, and when a Value comes back, the
 * payload of that Value is cast and returned as the result. When no Value comes back, Impl asks
 * lanvotroClassLoader for the slash-prefixed name, then falls back to the system loader or the
 * target loader with the name as given. For the instance lookups, lanvotroClassLoader is consulted
 * only when the target is the system class loader. Any Throwable in either step becomes a null
 * result, while a null target loader throws NullPointerException.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.Value;
import com.lanvotro.noobfuscation.NoObfuscation;
import com.lanvotro.org.objectweb.asm.Type;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

public class ClassLoaderResourcesFinder implements NoObfuscation
{
	
	/**
	 * JVM method descriptor built with ASM, for example
	 * "(Ljava/lang/String;)Ljava/io/InputStream;". Appended to a method name, it forms the lookup
	 * key handed to Caller.checkMockingbird.
	 */
	private static final String RESOURCE_AS_STREAM_DESCRIPTOR = 
		"(" + Type.getDescriptor(String.class) + ")" 
		+ Type.getDescriptor(InputStream.class);

	/**
	 * Uses the raw Enumeration type, so the key carries no element type:
	 * "(Ljava/lang/String;)Ljava/util/Enumeration;".
	 */
	private static final String RESOURCES_DESCRIPTOR = 
		"(" + Type.getDescriptor(String.class) + ")" 
		+   Type.getDescriptor(Enumeration.class);
	
	private static final String RESOURCE_DESCRIPTOR = 
		"(" + Type.getDescriptor(String.class) + ")" 
		+   Type.getDescriptor(URL.class);	
	
	// java.lang.ClassLoader.getSystemResource(String)
	private static final String GET_SYSTEM_RESOURCE = "getSystemResource" + RESOURCE_DESCRIPTOR;
	
	// java.lang.ClassLoader.getSystemResources(String)
	private static final String GET_SYSTEM_RESOURCES = "getSystemResources" + RESOURCES_DESCRIPTOR;

	// java.lang.ClassLoader.getSystemResourceAsStream(String)
	private static final String GET_SYSTEM_RESOURCE_AS_STREAM = "getSystemResourceAsStream" + RESOURCE_AS_STREAM_DESCRIPTOR;
	
	// java.lang.ClassLoader.getResource(String)
	private static final String GET_RESOURCE = "getResource" + RESOURCE_DESCRIPTOR; 
		
	// java.lang.ClassLoader.getResources(String)
	private static final String GET_RESOURCES = "getResources" + RESOURCES_DESCRIPTOR;
	
	// java.lang.ClassLoader.getResourceAsStream(String)
	private static final String GET_RESOURCE_AS_STREAM = "getResourceAsStream" + RESOURCE_AS_STREAM_DESCRIPTOR;
	
	/**
	 * java.lang.ClassLoader.getSystemResource
	 * 
	 * @see java.lang.ClassLoader#getSystemResource(java.lang.String)
	 */
	public static final URL getSystemResource(final String resource, final ClassLoader lanvotroClassLoader) {
		try {
			// For the static system lookups, the class argument is ClassLoader.class and the
			// instance argument is null. The resource name travels as a one-element argument
			// array, with URL as the expected result type.
			final Value value = Caller.checkMockingbird(ClassLoader.class, GET_SYSTEM_RESOURCE, null, new String[] {resource}, URL.class);
			// A null Value sends the lookup to Impl. Otherwise the payload is cast and returned,
			// so a Value holding null yields null without any loader being asked.
			return (value == null) ? Impl.getSystemResource(resource, lanvotroClassLoader) : (URL) value.getValue();
		} catch (Throwable e) {
			// Catches every Throwable. This includes a ClassCastException from the cast and a
			// NullPointerException raised in Impl for a null resource name or a null
			// lanvotroClassLoader, so callers see null instead.
			return null;
		}
	}
	
	/**
	 * java.lang.ClassLoader.getSystemResources
	 * 
	 * @see java.lang.ClassLoader#getSystemResources(java.lang.String)
	 */
	public static final Enumeration getSystemResources(final String resource, final ClassLoader lanvotroClassLoader) throws IOException {
		try {
			final Value value = Caller.checkMockingbird(ClassLoader.class, GET_SYSTEM_RESOURCES, 
					null, new String[] {resource}, Enumeration.class);
			
			return (value == null) ? Impl.getSystemResources(resource, lanvotroClassLoader) : (Enumeration) value.getValue();
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * java.lang.ClassLoader.getSystemResourceAsStream
	 * 
	 * @see java.lang.ClassLoader#getSystemResourceAsStream(java.lang.String)
	 */
	public static final InputStream getSystemResourceAsStream(final String resource, final ClassLoader lanvotroClassLoader) {
		try {
			final Value value = Caller.checkMockingbird(ClassLoader.class, GET_SYSTEM_RESOURCE_AS_STREAM, 
					null, new String[] {resource}, InputStream.class);
			
			return (value == null) ? Impl.getSystemResourceAsStream(resource, lanvotroClassLoader) : (InputStream) value.getValue();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * java.lang.ClassLoader.getResource
	 * 
	 * @see java.lang.ClassLoader#getResource(java.lang.String)
	 */
	public static final URL getResource(ClassLoader targetClassLoader, final String resource, final ClassLoader lanvotroClassLoader) {
		// Checked before the try, so a null target escapes as NullPointerException rather than
		// being turned into null like the other failures.
		if (targetClassLoader == null) {
			throw new NullPointerException();
		}
		
		try {
			// For the instance lookups, the class argument is null and the target loader is passed
			// as the instance, unlike the static variants above.
			final Value value = Caller.checkMockingbird(null, GET_RESOURCE, targetClassLoader, new String[] {resource}, URL.class);
			return (value == null) ? Impl.getResource(targetClassLoader, resource, lanvotroClassLoader) : (URL) value.getValue();
		} catch (Throwable e) {
			return null;
		}
	}
	
	/**
	 * java.lang.ClassLoader.getResources
	 * 
	 * @see java.lang.ClassLoader#getResources(java.lang.String)
	 */
	public static final Enumeration getResources(ClassLoader targetClassLoader, final String resource, final ClassLoader lanvotroClassLoader) throws IOException {
		if (targetClassLoader == null) {
			throw new NullPointerException();
		}
		
		try {
			final Value value = Caller.checkMockingbird(null, GET_RESOURCES, targetClassLoader, new String[] {resource}, Enumeration.class);
			return (value == null) ? Impl.getResources(targetClassLoader, resource, lanvotroClassLoader) : (Enumeration) value.getValue();
		} catch (Throwable e) {
			return null;
		}		
	}
	
	/**
	 * java.lang.ClassLoader.getResourceAsStream
	 * 
	 * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
	 */
	public static final InputStream getResourceAsStream(ClassLoader targetClassLoader, final String resource, final ClassLoader lanvotroClassLoader) {
		if (targetClassLoader == null) {
			throw new NullPointerException();
		}
		
		try {
			final Value value = Caller.checkMockingbird(null, GET_RESOURCE_AS_STREAM, targetClassLoader, new String[] {resource}, InputStream.class);
			return (value == null) ? Impl.getResourceAsStream(targetClassLoader, resource, lanvotroClassLoader) : (InputStream) value.getValue();
		} catch (Throwable e) {
			return null;
		}
	}
	
	
	/**
	 * Every method here dereferences lanvotroClassLoader without a check. That
	 * NullPointerException, like any other failure, reaches the catch in the public caller.
	 */
	private static class Impl implements NoObfuscation
	{
		
		/**
		 * Prefixes the resource with '/' unless it already starts with one; "." becomes "/".
		 */
		private static String checkResource(String resource) {
			String res = null;
			
			// Worked cases: "conf/a.txt" becomes "/conf/a.txt", "/conf/a.txt" is kept, and "."
			// becomes "/". A null resource throws NullPointerException here.
			if (resource.startsWith("/")) {
				res = resource;
			} else if (resource.equals(".")) {
				res = "/";
			} else {
				res = "/" +  resource;
			} 
			
			return res;
		}
		
		private static final URL getSystemResource(String resource, final ClassLoader lanvotroClassLoader) {
			// lanvotroClassLoader gets the slash-prefixed name; the system loader fallback gets the
			// name unchanged.
			URL fileUrl = lanvotroClassLoader.getResource(checkResource(resource));
			
			if (fileUrl != null) {
				return fileUrl;
			} else {
				// Reached only when lanvotroClassLoader returns a null URL for the prefixed name.
				return ClassLoader.getSystemResource(resource);
			}
		}
		
		private static final Enumeration getSystemResources(String resource, final ClassLoader lanvotroClassLoader) throws IOException {
			try {
				// Only an IOException falls back to the system loader; an empty or null
				// enumeration from lanvotroClassLoader is returned as is.
				return lanvotroClassLoader.getResources(checkResource(resource));
			} catch (IOException ignore) {
				return ClassLoader.getSystemResources(resource);
			}
		}
		
		private static final InputStream getSystemResourceAsStream(String resource, final ClassLoader lanvotroClassLoader) {
			InputStream in = lanvotroClassLoader.getResourceAsStream(checkResource(resource)); 
			
			// Only a null stream reaches the system loader; a non-null stream is returned open for
			// the caller to close.
			if (in != null) {
				return in;
			} else {		
				return ClassLoader.getSystemResourceAsStream(resource);
			}
		}
		
		private static final URL getResource(ClassLoader targetClassLoader, final String resource, final ClassLoader lanvotroClassLoader) {
			// Identity check: lanvotroClassLoader is consulted first only when the target is the
			// system class loader; any other loader answers alone.
			if (targetClassLoader == ClassLoader.getSystemClassLoader()) {
				URL url = lanvotroClassLoader.getResource(checkResource(resource));
				
				if (url != null) {
					return url;
				}
			}
			// Reached when the target is not the system loader, or when lanvotroClassLoader found
			// nothing.
			return targetClassLoader.getResource(resource);
		}
		
		private static final Enumeration getResources(ClassLoader targetClassLoader, final String resource, final ClassLoader lanvotroClassLoader) throws IOException {
			// Unlike getResource, a result from lanvotroClassLoader is returned even when it is
			// empty. So the target loader is asked only after an IOException, or when the target
			// is not the system loader.
			if (targetClassLoader == ClassLoader.getSystemClassLoader()) {
				try {
					return lanvotroClassLoader.getResources(checkResource(resource));
				} catch (IOException ignore) {}
			}
			
			// The IOException from this call is not caught here and propagates to the public
			// getResources.
			return targetClassLoader.getResources(resource);
		}
		
		private static final InputStream getResourceAsStream(ClassLoader targetClassLoader, final String resource, final ClassLoader lanvotroClassLoader) {
			// A null stream from lanvotroClassLoader falls through to the target loader with the
			// original name.
			if (targetClassLoader == ClassLoader.getSystemClassLoader()) {
				InputStream in = lanvotroClassLoader.getResourceAsStream(checkResource(resource));
				
				if (in != null) {
					return in;
				}
			}
			
			return targetClassLoader.getResourceAsStream(resource);
		}		
	}
}

/*
 * Resolves, once during class initialization, every Class that AsmMockingbirdConstants builds its
 * descriptions from: runtime library classes, common JDK classes and two array classes. Static
 * fields initialize in textual order, each through lookupClass, so the first missing class stops
 * initialization.
 */
package com.lanvotro.mockingbird.instrumenter;

class ClassLookup {
	static final Class THROWABLE_CLASS = lookupClass("java.lang.Throwable");

	static final Class VALUE_CLASS = lookupClass("com.lanvotro.lib.mockingbird.Value");

	static final Class MOCKINGBIRD_CLASS = lookupClass("com.lanvotro.lib.mockingbird.Mockingbird");

	static final Class UTILS_CLASS = lookupClass("com.lanvotro.lib.mockingbird.Utils");

	static final Class LANVOTRO_PROXY_MARKER_CLASS = lookupClass("com.lanvotro.lib.mockingbird.LanvotroProxyMarker");

	static final Class MOCKINGBIRD_SUBCLASS_PROXY_MARKER_CLASS =
			lookupClass("com.lanvotro.lib.mockingbird.MockingbirdSubclassProxyMarker");

	static final Class STRING_CLASS = lookupClass("java.lang.String");

	static final Class OBJECT_CLASS = lookupClass("java.lang.Object");

	/**
	 * Array classes are looked up by their binary form, for example [Ljava.lang.Object; for
	 * Object[], which Class.forName accepts.
	 */
	static final Class OBJECT_ARRAY_CLASS = lookupClass("[Ljava.lang.Object;");

	static final Class CLASS_LOADER_CLASS = lookupClass("java.lang.ClassLoader");

	static final Class CLASS_CLASS = lookupClass("java.lang.Class");

	static final Class SYSTEM_CLASS = lookupClass("java.lang.System");

	static final Class INTERCEPTOR_CLASS = lookupClass("com.lanvotro.lib.interceptor.Interceptor");

	static final Class STACK_TRACE_ELEMENT_ARRAY_CLASS = lookupClass("[Ljava.lang.StackTraceElement;");

	static final Class CLASS_CACHE_CLASS = lookupClass("com.lanvotro.lib.mockingbird.ClassCache");

	// Loads the named class, turning a missing class into a NoClassDefFoundError.
	static Class lookupClass(final String className) {
		try {
			// Class.forName(String) uses the defining loader of ClassLookup, so the runtime
			// library classes must be visible to that loader.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// NoClassDefFoundError is an Error, so thrown from a static initializer it propagates
			// unwrapped; initCause keeps the ClassNotFoundException, and the cast is needed
			// because initCause returns Throwable.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}

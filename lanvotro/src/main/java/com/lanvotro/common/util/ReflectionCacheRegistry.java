package com.lanvotro.common.util;

/**
 * Where the reflection caches find the class loader of the code under test.
 */
public class ReflectionCacheRegistry {

    private ReflectionCacheRegistry() {
    }

    /**
     * The current thread's context class loader, or this library's loader when
     * the thread has none.
     */
    public static ClassLoader getContextClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ReflectionCacheRegistry.class.getClassLoader();
    }
}

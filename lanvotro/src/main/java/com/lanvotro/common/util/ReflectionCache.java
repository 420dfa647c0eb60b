package com.lanvotro.common.util;

/**
 * A cache of classes and reflection objects that can be released.
 */
public interface ReflectionCache {

    void releaseReflection();
}

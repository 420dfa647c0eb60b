package com.lanvotro.common.util;

import java.util.HashMap;

/**
 * A named map that caches values keyed by classes or class names.
 */
public class ClassCacheMap extends HashMap {

    private final String name;

    public ClassCacheMap() {
        this(ClassCacheMap.class.getName());
    }

    /**
     * @param name the name of the cache, for diagnostics
     */
    public ClassCacheMap(String name) {
        this.name = name;
    }

    public String toString() {
        return name + super.toString();
    }
}

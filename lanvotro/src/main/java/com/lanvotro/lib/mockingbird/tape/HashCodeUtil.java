package com.lanvotro.lib.mockingbird.tape;

import java.lang.reflect.Array;

/**
 * Hash codes over the contents of arrays, nested arrays included.
 */
public final class HashCodeUtil {

    private static final int PRIME = 37;

    private HashCodeUtil() {
    }

    /**
     * @param seed the starting value
     * @param array the elements to hash
     * @return a hash of the seed and every element
     */
    public static int hash(int seed, Object[] array) {
        int result = seed;
        for (int i = 0; i < array.length; i++) {
            result = PRIME * result + hash(array[i]);
        }
        return result;
    }

    private static int hash(Object object) {
        if (object == null) {
            return 0;
        }
        if (!object.getClass().isArray()) {
            return object.hashCode();
        }
        int result = 0;
        for (int i = 0, length = Array.getLength(object); i < length; i++) {
            result = PRIME * result + hash(Array.get(object, i));
        }
        return result;
    }
}

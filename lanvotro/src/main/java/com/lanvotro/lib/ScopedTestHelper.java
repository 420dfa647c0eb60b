package com.lanvotro.lib;

/**
 * Helper that can claim priority over other applicable helpers for a given class.
 */
public interface ScopedTestHelper extends TestHelper
{
    /**
     * @param c a class for which a helper may be preferred
     * @return true if and only if this helper should be preferred over 
     * any other applicable helper
     */
    boolean isPreferredFor(Class c);
}

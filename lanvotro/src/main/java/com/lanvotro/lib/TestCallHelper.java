package com.lanvotro.lib;

/**
 * Decides per tested class whether the helper is kept for the whole generation.
 */
public interface TestCallHelper
{
    /**
     * @return true if this helper should be kept by all testcases for
     * this test generation, false otherwise
     */
    boolean isApplicable(Class testedClass);

}

/*
 * Declares the preference calls: the class under test, fields never asserted on, classes never
 * mocked.
 */
package com.lanvotro.lib.junit;

public interface LanvotroPreferences {
    String getClassUnderTest();

    void neverAssertOnField(String className, String fieldName);

    void neverAssertOnField(String fieldName);

    void neverMockClass(String className);
}

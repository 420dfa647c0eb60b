package com.lanvotro.mockingbird.instrumenter;

/**
 * Tells whether one class is the same as or a subclass of another, both
 * named by their dotted names, without loading them.
 */
public interface ISubclass {

    boolean isAssignableFrom(String superclass, String actualClass);
}

package com.lanvotro.noobfuscation;

/**
 * Marks a class whose names must be kept as they are: generated or
 * instrumented code refers to them by name.
 */
public interface NoObfuscation {
}

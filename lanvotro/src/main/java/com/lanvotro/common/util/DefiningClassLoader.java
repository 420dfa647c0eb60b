package com.lanvotro.common.util;

/**
 * A class loader that can define classes from their bytes. The program that
 * runs the tests may hand one in as the context class loader.
 */
public interface DefiningClassLoader {

    Class loadClassFromBytes(String name, byte[] bytes);

    Class findPreviousLoadedClass(String name);
}

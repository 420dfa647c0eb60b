package com.lanvotro.agitator.lib;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.lib.mockingbird.DefaultValueMap;

/**
 * Stand-in for the factory of the test-generating host program, which is not
 * part of this library: MockUtils.getObject looks it up by name to make the
 * values that generated mock methods return. This one makes the library's
 * default value of the named type. Built with the tests and the example only.
 */
public class FactoryUtils {

    private FactoryUtils() {
    }

    /**
     * @param typeName the dotted name of the type (a primitive's wrapper), an array's as "int[]"
     * @param allowProxy whether a blank proxy may stand for the value
     * @return a value of the type
     */
    public static Object getObject(String typeName, boolean allowProxy) throws ClassNotFoundException {
        Class type = ClassName.get(typeName).toClass();
        return DefaultValueMap.getDefaultValue(type, allowProxy);
    }
}

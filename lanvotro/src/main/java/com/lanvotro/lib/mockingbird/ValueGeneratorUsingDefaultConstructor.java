/*
 * Wraps one no-argument constructor; each request invokes it and records the constructor, a null
 * target, empty arguments and the new instance.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.util.Utility;
import com.lanvotro.lib.mockingbird.invocation.CallRecord;

import java.lang.reflect.Constructor;

class ValueGeneratorUsingDefaultConstructor implements ValueGenerator {
    private final Constructor constructor;

    ValueGeneratorUsingDefaultConstructor(final Constructor constructor) {
        this.constructor = constructor;
        // Runs once, when the generator is created, not on every getCallRecord call.
        Utility.setAccessible(this.constructor);
    }

    public CallRecord getCallRecord() {
        try {
            return new CallRecord(constructor, null, DefaultValueMap.EMPTY_OBJECT_ARRAY,
                    this.constructor.newInstance(DefaultValueMap.EMPTY_OBJECT_ARRAY));
        } catch (Throwable e) {
            // Any failure, including errors thrown by the constructor itself, yields null instead
            // of an exception, so callers must check for null.
            return null;
        }
    }
}

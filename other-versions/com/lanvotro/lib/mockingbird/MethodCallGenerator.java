/*
 * Records a no-argument call of the method named at construction on the given class. Each request
 * delegates to DefaultValueMap.createCallRecordNoArgs with those two stored values.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.invocation.CallRecord;

class MethodCallGenerator implements ValueGenerator {
    private final Class type;
    private final String methodName;

    MethodCallGenerator(final Class type, final String methodName) {
        this.type = type;
        this.methodName = methodName;
    }

    public CallRecord getCallRecord() {
        return DefaultValueMap.createCallRecordNoArgs(this.type, this.methodName);
    }
}

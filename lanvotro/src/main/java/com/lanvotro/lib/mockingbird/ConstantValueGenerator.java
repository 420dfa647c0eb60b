/*
 * Holds a fixed value given at construction, but asking it for a CallRecord always fails with
 * UnsupportedOperationException.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.invocation.CallRecord;

class ConstantValueGenerator implements ValueGenerator {
    final Object value;

    ConstantValueGenerator(final Object value) {
        this.value = value;
    }

    public CallRecord getCallRecord() {
        throw new UnsupportedOperationException();
    }
}

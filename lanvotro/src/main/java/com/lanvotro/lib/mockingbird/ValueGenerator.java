/*
 * Single-method contract: each implementation produces a CallRecord on request.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.invocation.CallRecord;

interface ValueGenerator {
    CallRecord getCallRecord();
}

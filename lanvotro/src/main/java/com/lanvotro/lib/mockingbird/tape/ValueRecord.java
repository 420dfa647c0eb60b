/*
 * Pairs a recorded value with the recorder counter captured at construction and the supplied stack
 * trace.
 */
package com.lanvotro.lib.mockingbird.tape;

class ValueRecord {
    final MockingbirdRecorder.Counter counter;
    final Object value;
    final RecordStackTrace trace;

    ValueRecord(Object value, RecordStackTrace stackTrace) {
        this.value = value;
        this.counter = MockingbirdRecorder.getCounter();
        this.trace = stackTrace;
    }
}

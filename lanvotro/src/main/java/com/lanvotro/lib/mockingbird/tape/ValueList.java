package com.lanvotro.lib.mockingbird.tape;

import java.util.ArrayList;
import java.util.List;

/**
 * The values recorded for one method signature, played back first in, first out.
 */
public class ValueList {

    private final String signature;

    private final List list = new ArrayList();

    private int numberOfRecording;

    public ValueList(String signature) {
        this.signature = signature;
    }

    public void add(Object value, RecordStackTrace trace) {
        numberOfRecording++;
        list.add(new ValueRecord(value, trace));
    }

    /** The next recorded value, or null when all were played. */
    public Object get() {
        return list.isEmpty() ? null : ((ValueRecord) list.remove(0)).value;
    }

    /** Reports the oldest value that was recorded and not played back. */
    public void leftoverInTape(Class cls, boolean paramMismatched, MockingbirdRecorder recorder) {
        if (!list.isEmpty()) {
            ValueRecord record = (ValueRecord) list.get(0);
            recorder.addLeftoverError(paramMismatched, cls, signature, numberOfRecording,
                numberOfRecording - list.size(), record.counter, record.trace);
        }
    }
}

package com.lanvotro.lib.mockingbird.tape;

import com.lanvotro.lib.mockingbird.Value;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The recordings of one object or class, by method signature and then by
 * parameters. A value recorded to persist is played back for every call.
 */
public class ParameterTapes implements Tape {

    private static final Object[] NO_PARAMS = new Object[0];

    /** signature to a map of ArrayWrapper (the parameters; none when null) to ValueList */
    private final Map valueMap = new HashMap();

    /** signature to a map of ArrayWrapper to the value played back on every call */
    private final Map persistentMap = new HashMap();

    /** signatures that were called with parameters that nothing was recorded for */
    private final Set mismatched = new HashSet();

    public void record(String signature, Object[] params, Object value, boolean persist, RecordStackTrace trace) {
        ArrayWrapper key = new ArrayWrapper(params == null ? NO_PARAMS : params);
        if (persist) {
            getMap(persistentMap, signature).put(key, value);
            return;
        }
        Map lists = getMap(valueMap, signature);
        ValueList valueList = (ValueList) lists.get(key);
        if (valueList == null) {
            valueList = new ValueList(signature);
            lists.put(key, valueList);
        }
        valueList.add(value, trace);
    }

    private static Map getMap(Map map, String signature) {
        Map result = (Map) map.get(signature);
        if (result == null) {
            result = new HashMap();
            map.put(signature, result);
        }
        return result;
    }

    /**
     * The next value recorded for the signature and parameters; null when the
     * signature has no recordings, PARAMETERS_MISMATCHED when it has some but
     * none for these parameters.
     */
    public Object playback(String signature, Object[] params) {
        Map lists = (Map) valueMap.get(signature);
        Map persistent = (Map) persistentMap.get(signature);
        if (lists == null && persistent == null) {
            return null;
        }
        ArrayWrapper key = new ArrayWrapper(params == null ? NO_PARAMS : params);
        ValueList valueList = lists == null ? null : (ValueList) lists.get(key);
        Object value = valueList == null ? null : valueList.get();
        if (value == null && persistent != null) {
            value = persistent.get(key);
        }
        if (value == null && valueList == null && (persistent == null || !persistent.containsKey(key))) {
            mismatched.add(signature);
            return Value.PARAMETERS_MISMATCHED;
        }
        return value;
    }

    public void checkTapeEndReached(Class cls, MockingbirdRecorder recorder) {
        for (Iterator i = valueMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            boolean paramMismatched = mismatched.contains(entry.getKey());
            Object[] lists = ((Map) entry.getValue()).values().toArray();
            for (int j = 0; j < lists.length; j++) {
                ((ValueList) lists[j]).leftoverInTape(cls, paramMismatched, recorder);
            }
        }
    }

    public void clear() {
        valueMap.clear();
        persistentMap.clear();
        mismatched.clear();
    }
}

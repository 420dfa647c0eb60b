/*
 * Groups recorded calls by the target object they were made on, and forwards searching and
 * counting to that object's InvocationRecordList. objectMap is an IdentityHashMap, so targets are
 * keyed by reference rather than by equals, and two equal but distinct objects keep separate
 * traces. add creates a list the first time a target is seen and increments total, and clear
 * empties both. add ignores a null target, and the find and count queries return false or 0 for
 * one.
 */
package com.lanvotro.lib.mockingbird.invocation;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Manage a list of invocations and provide search services
 */
public class InvocationTraceMap {

    /**
     * Tally of calls sharing one key; it takes the method name, pretty signature and void flag
     * from the first record seen with that key.
     */
    public static class InvocationCount {

        public boolean isVoid() {
            return isVoid;
        }

        private final boolean isVoid;

        private InvocationCount(String key, InvocationRecordList.InvocationRecord record) {
            assert (key != null);
            this.key = key;
            this.methodname = record.getMethodName();
            this.signature = record.getSignature();
            this.isVoid = record.isVoid();
        }

        public int getCount() {
            return count;
        }

        /**
         * Incremented directly by findInvocationCount while it builds the tally.
         */
        private int count;

        private final String key;

        public String getKey() {
            return key;
        }

        private final String methodname;

        public String getMethodname() {
            return methodname;
        }

        private final String signature;

        public String getSignature() {
            return signature;
        }

        /**
         * Shared empty result, also passed to toArray to give the array's type.
         */
        private static final InvocationCount[] EMPTY = new InvocationCount[0];
    }

    /**
     * Delegates to the target's list, so that list's cursor advances as described there; a target
     * with no recorded calls gives false.
     */
    public boolean find(Object target, String signature, Object[] params, int count) {
        if (target != null) {
            InvocationRecordList records = (InvocationRecordList) objectMap.get(target);
            if (records == null) {
                return false;
            }
            return records.find(signature, params, count);
        }
        return false;
    }

    public boolean find(Object target, String signature, int count) {
        if (target != null) {
            InvocationRecordList records = (InvocationRecordList) objectMap.get(target);
            if (records == null) {
                return false;
            }
            return records.find(signature, count);
        }
        return false;
    }

    public int count(Object target, String signature, Object[] params) {
        if (target != null) {
            InvocationRecordList records = (InvocationRecordList) objectMap.get(target);
            if (records == null) {
                return 0;
            }
            return records.count(signature, params);
        }
        return 0;
    }

    public int count(Object target, String signature) {
        if (target != null) {
            InvocationRecordList records = (InvocationRecordList) objectMap.get(target);
            if (records == null) {
                return 0;
            }
            return records.count(signature);
        }
        return 0;
    }

    /**
     * Returns null for a target that never had a call added.
     */
    public InvocationRecordList findTrace(Object target) {
        return (InvocationRecordList) objectMap.get(target);
    }

    /**
     * Buckets the target's calls by method name or by full pretty signature, in order of first
     * occurrence. Example: calls foo(int), bar(), foo(String) give foo=2 and bar=1 when
     * methodNameOnly is true, and three entries of 1 each when it is false.
     */
    public InvocationCount[] findInvocationCount(Object target, boolean methodNameOnly) {
        InvocationRecordList list = (InvocationRecordList) objectMap.get(target);
        if (list == null) {
            return InvocationCount.EMPTY;
        }
        if (list.size() == 0) {
            return InvocationCount.EMPTY;
        }
        /*
         * linked hashmap is used so that the order would be as recorded
         */
        Map map = new LinkedHashMap();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            InvocationRecordList.InvocationRecord record = (InvocationRecordList.InvocationRecord) iter.next();
            assert (record != null);
            String key = methodNameOnly ? record.getMethodName() : record.getSignature();
            InvocationCount invocationCount = (InvocationCount) map.get(key);
            if (invocationCount == null) {
                invocationCount = new InvocationCount(key, record);
                map.put(key, invocationCount);
            }
            invocationCount.count++;
        }
        return (InvocationCount[]) map.values().toArray(InvocationCount.EMPTY);
    }

    public void add(Object target, String methodName, String descriptor, Object[] params) {
        if (target != null) {
            InvocationRecordList records = (InvocationRecordList) objectMap.get(target);
            if (records == null) {
                records = new InvocationRecordList();
                objectMap.put(target, records);
            }
            records.add(methodName, descriptor, params);
            // Counts every added call across all targets.
            total++;
        }
    }

    public long getTotal() {
        return total;
    }

    /* IdentityHashMap<Object, InvocationRecordList> */
    private final Map objectMap = new IdentityHashMap();

    /**
     * Set back to zero only by clear.
     */
    private long total;

    public void clear() {
        objectMap.clear();
        total = 0;
    }
}

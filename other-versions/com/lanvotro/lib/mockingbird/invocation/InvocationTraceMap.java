package com.lanvotro.lib.mockingbird.invocation;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * a map containing the invocations recorded for each traced object,
 * stored in an InvocationRecordList for each traced object
 */
public class InvocationTraceMap {

    private final Map objectMap = new IdentityHashMap();

    private long total;

    /**
     * returns true if the passed in invocation exists in this trace for the
     * given object, the specified number of times
     */
    public boolean find(Object object, String signature, Object[] values, int occurrences) {
        if (object != null) {
            final InvocationRecordList list = (InvocationRecordList) objectMap.get(object);
            if (list != null) {
                return list.find(signature, values, occurrences);
            }
        }
        return false;
    }

    /**
     * returns true if the passed in invocation exists in this trace for the
     * given object, the specified number of times
     */
    public boolean find(Object object, String signature, int occurrences) {
        if (object != null) {
            final InvocationRecordList list = (InvocationRecordList) objectMap.get(object);
            if (list != null) {
                return list.find(signature, occurrences);
            }
        }
        return false;
    }

    /**
     * returns the number of times the passed in method was invoked in this
     * trace for the given object
     */
    public int count(Object object, String methodNameAndDescriptor, Object[] values) {
        if (object != null) {
            final InvocationRecordList list = (InvocationRecordList)
                    objectMap.get(object);
            if (list != null) {
                return list.count(methodNameAndDescriptor, values);
            }
        }
        return 0;
    }

    /**
     * returns the number of times the passed in method was invoked in this
     * trace for the given object
     */
    public int count(Object object, String methodNameAndDescriptor) {
        if (object != null) {
            final InvocationRecordList list = (InvocationRecordList)
                    objectMap.get(object);
            if (list != null) {
                return list.count(methodNameAndDescriptor);
            }
        }
        return 0;
    }

    public InvocationRecordList findTrace(Object object) {
        return (InvocationRecordList) objectMap.get(object);
    }

    public InvocationCount[] findInvocationCount(Object object, boolean byMethodName) {
        final InvocationRecordList records = findTrace(object);
        if (records != null && records.size() != 0) {
            final Map counts = new LinkedHashMap();
            for (Iterator it = records.iterator(); it.hasNext();) {
                InvocationRecordList.InvocationRecord ir = (InvocationRecordList.InvocationRecord) it.next();
                assert ir != null;
                final String key = byMethodName ? ir.getMethodName() : ir.getSignature();
                InvocationCount ic = (InvocationCount) counts.get(key);
                if (ic == null) {
                    counts.put(key, ic = new InvocationCount(key, ir));
                }
                ic.count++;
            }
            return (InvocationCount[]) counts.values().toArray(InvocationCount.EMPTY);
        }
        return InvocationCount.EMPTY;
    }

    public void add(Object object, String methodName, String mbirdDesc, Object[] values) {
        if (object != null) {
            InvocationRecordList list = (InvocationRecordList) objectMap.get(object);
            if (list == null) {
                objectMap.put(object, list = new InvocationRecordList());
            }
            list.add(methodName, mbirdDesc, values);
            ++total;
        }
    }

    public long getTotal() {
        return total;
    }

    public void clear() {
        objectMap.clear();
        total = 0;
	}

    public static class InvocationCount {

        static final InvocationCount[] EMPTY = new InvocationCount[0];

        int count;
        private final String key;
        private final String methodname;
        private final String signature;
        private final boolean isVoid;

        public boolean isVoid() {
            return isVoid;
        }

        InvocationCount(String key, InvocationRecordList.InvocationRecord ir) {
            assert key != null;
            this.key = key;
            this.methodname = ir.getMethodName();
            this.signature = ir.getSignature();
            this.isVoid = ir.isVoid();
        }

        public int getCount() {
            return count;
        }

        public String getKey() {
            return key;
        }

        public String getMethodname() {
            return methodname;
        }

        public String getSignature() {
            return signature;
        }

    }
}

package com.lanvotro.lib.mockingbird.invocation;

public class InvocationTraceMap$InvocationCount {

    static final InvocationTraceMap$InvocationCount[] EMPTY = new InvocationTraceMap$InvocationCount[0];

    int count;
    private final String key;
    private final String methodname;
    private final String signature;
    private final boolean isVoid;

    public boolean isVoid() {
        return isVoid;
    }

    InvocationTraceMap$InvocationCount(String key, InvocationRecordList$InvocationRecord ir) {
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

package com.lanvotro.lib.mockingbird.invocation;

import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.tape.Tape$ArrayWrapper;

public class InvocationRecordList$InvocationRecord {
    private boolean isVoid;

    public boolean isVoid() {
        return isVoid;
    }

    private final String methodName;
    private final String descriptor;
    private final boolean hasDescriptor;
    private final Tape$ArrayWrapper params;
    private String signature;

    private static String voidSuffix = decodeString(decodeChars(""));

    InvocationRecordList$InvocationRecord(String signature, Object[] values) {
        this.signature = signature;
        final int i = signature.indexOf("(");
        if (i < 0) {
            hasDescriptor = false;
            methodName = signature;
        } else {
            hasDescriptor = true;
            methodName = signature.substring(0, i);
            isVoid = signature.endsWith(voidSuffix);
        }
        descriptor = null;
        params = values == null ? null : new Tape$ArrayWrapper(values);
    }

    InvocationRecordList$InvocationRecord(String methodName, String descriptor, Object[] values) {
        this.methodName = methodName;
        hasDescriptor = true;
        this.descriptor = descriptor;
        isVoid = descriptor.endsWith(voidSuffix);
        params = values == null ? null : new Tape$ArrayWrapper(values);
    }

    public Object[] getParams() {
        return params.getArrayObject();
    }

    public String getSignature() {
        if (signature == null) {
            if (hasDescriptor) {
                signature = Utils.convertToPrettySignature(methodName, descriptor);
            } else {
                signature = methodName;
            }
        }
        return signature;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean match(InvocationRecordList$InvocationRecord ir) {
        if (ir == this) return true;
        if (methodName.equals(ir.methodName)) {
            if (!hasDescriptor) {
                return matchParams(ir);
            }
            if (getSignature().equals(ir.getSignature())) {
                return matchParams(ir);
            }
        }
        return false;
    }

    private boolean matchParams(InvocationRecordList$InvocationRecord ir) {
        if (params != null && ir.params != null) {
            return params.equals(
                    ir.params);
        }

        return true;
    }

    private static char[] decodeChars(String _s) {
        char[] _as = _s.toCharArray();
        if (_as.length < 2) _as[0] ^= 'u';
        return _as;
    }

    private static String decodeString(char[] _as) {
        int i = 0;
        for (i = 0; i < _as.length; i++) {
            int j = 0;
            switch (i % 5) {
                case 0: // '\0'
                    j = '\n';
                    break;

                case 1: // '\001'
                    j = '\013';
                    break;

                case 2: // '\002'
                    j = 'Q';
                    break;

                case 3: // '\003'
                    j = '1';
                    break;

                default:
                    j = 'u';
                    break;
            }
            _as[i] ^= j;
        }
        return new String(_as).intern();
    }

}

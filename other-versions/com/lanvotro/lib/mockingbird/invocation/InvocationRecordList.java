package com.lanvotro.lib.mockingbird.invocation;

import com.lanvotro.lib.mockingbird.MockingbirdError;

import java.util.ArrayList;

public class InvocationRecordList extends ArrayList {
    private int startIndex = 0;

    public void add(String methodName, String mbirdDesc, Object[] args) {
        add(new InvocationRecordList$InvocationRecord(methodName, mbirdDesc, args));
    }

    private String checkSignature(String signature) throws MockingbirdError {
        final int closeParen = signature.indexOf(')');
        final int openParen = signature.indexOf('(');
        if (openParen >= 0) {
            if (openParen == 0 || closeParen < 0 || closeParen <= openParen)
                throw new MockingbirdError(errorPrefix + signature);
        } else {
            if (closeParen >= 0) {
                throw new MockingbirdError(errorPrefix + signature);
            }
        }
        if (openParen > 0)
            return signature.substring(0, closeParen + 1).trim(); //pare off junk
        else
            return signature.trim(); //no parm descriptor
    }

    private boolean find(InvocationRecordList$InvocationRecord match, int occurrences) {
        int old = startIndex;
        for (int num = 0; num < occurrences; ++num) {
            boolean found = false;
            for (int ii = startIndex; ii < size(); ++ii) {
                if (match.match((InvocationRecordList$InvocationRecord) get(ii))) {
                    startIndex = ii + 1;
                    found = true;
                    break;
                }
            }
            if (!found) {
                startIndex = old;
                return false;
            }
        }
        return true;
    }


    public boolean find(String signature, int occurrences) {
        return find(new InvocationRecordList$InvocationRecord(checkSignature(signature), null), occurrences);
    }

    public boolean find(String signature, Object[] values, int occurrences) {
        return find(new InvocationRecordList$InvocationRecord(checkSignature(signature), values), occurrences);
    }

    public int count(String signature) {
        return count(new InvocationRecordList$InvocationRecord(checkSignature(signature), null));
    }

    public int count(String signature, Object[] values) {
        return count(new InvocationRecordList$InvocationRecord(checkSignature(signature), values));
    }

    private int count(InvocationRecordList$InvocationRecord match) {
        int count = 0;
        for (int ii = 0, size = size(); ii < size; ++ii) {
            if (match.match((InvocationRecordList$InvocationRecord) get(ii))) {
                ++count;
            }
        }
        return count;
    }

    public void resetIndex() {
        startIndex = 0;
    }


    private static char[] decodeChars(String _s) {
        char[] _as = _s.toCharArray();
        if (_as.length < 2) _as[0] ^= 'C';
        return _as;
    }

    private static String decodeString(char[] _as) {
        int i = 0;
        for (i = 0; i < _as.length; i++) {
            int j = 0;
            switch (i % 5) {
                case 0: // '\0'
                    j = 'j';
                    break;

                case 1: // '\001'
                    j = 'g';
                    break;

                case 2: // '\002'
                    j = 'n';
                    break;

                case 3: // '\003'
                    j = '\f';
                    break;

                default:
                    j = 'C';
                    break;
            }
            _as[i] ^= j;
        }
        return new String(_as).intern();
    }

    private static String errorPrefix = decodeString(decodeChars("" +
            ""));

}

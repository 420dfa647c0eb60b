/*
 * Keeps the invocations recorded for one traced object as InvocationRecord entries in call order,
 * and answers queries about them. Each query signature is checked and trimmed by checkSignature,
 * then wrapped in a probe record whose match method tests the stored records. find walks forward
 * from a cursor kept in startIndex, so a series of find calls checks that calls happened in that
 * order, and resetIndex rewinds the cursor. count scans the whole list and never moves the cursor.
 */
package com.lanvotro.lib.mockingbird.invocation;

import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.tape.Tape;

import java.util.ArrayList;

public class InvocationRecordList extends ArrayList {
    /**
     * Index where the next find starts scanning; it moves just past each record that find matches.
     */
    private int startIndex = 0;

    public void add(String methodName, String mbirdDesc, Object[] args) {
        add(new InvocationRecord(methodName, mbirdDesc, args));
    }

    /**
     * Accepts either a bare name or a name followed by "(...)"; it throws when "(" is at position
     * 0, when ")" is missing or comes before "(", or when ")" appears with no "(". Example:
     * "foo(I)V" becomes "foo(I)", so anything after ")" is dropped.
     */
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
        // openParen is either -1 or above 0 here, because 0 has already thrown.
        if (openParen > 0)
            return signature.substring(0, closeParen + 1).trim(); //pare off junk
        else
            return signature.trim(); //no parm descriptor
    }

    /**
     * Needs the given number of distinct matches past the cursor. Example: list [a,b,a] with
     * cursor 0 and find(a,2) matches index 0, then index 2, and leaves the cursor at 3. If a later
     * find(b,1) matches nothing, it returns false and the cursor is put back to 3. An occurrences
     * value of 0 or less returns true without moving the cursor.
     */
    private boolean find(InvocationRecord match, int occurrences) {
        int old = startIndex;
        for (int num = 0; num < occurrences; ++num) {
            boolean found = false;
            for (int ii = startIndex; ii < size(); ++ii) {
                // The probe is the receiver, so its lack of a descriptor or of params decides how
                // loose the match is.
                if (match.match((InvocationRecord) get(ii))) {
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


    /**
     * Passing null values builds a probe without params, so the arguments are never compared.
     */
    public boolean find(String signature, int occurrences) {
        return find(new InvocationRecord(checkSignature(signature), null), occurrences);
    }

    public boolean find(String signature, Object[] values, int occurrences) {
        return find(new InvocationRecord(checkSignature(signature), values), occurrences);
    }

    public int count(String signature) {
        return count(new InvocationRecord(checkSignature(signature), null));
    }

    public int count(String signature, Object[] values) {
        return count(new InvocationRecord(checkSignature(signature), values));
    }

    /**
     * Ignores startIndex and scans from index 0, so a count does not depend on earlier find calls.
     */
    private int count(InvocationRecord match) {
        int count = 0;
        for (int ii = 0, size = size(); ii < size; ++ii) {
            if (match.match((InvocationRecord) get(ii))) {
                ++count;
            }
        }
        return count;
    }

    public void resetIndex() {
        startIndex = 0;
    }


    /**
     * Turns the string into a char array; when it has one char, that char is XORed with 'C'.
     */
    private static char[] decodeChars(String _s) {
        char[] _as = _s.toCharArray();
        if (_as.length < 2) _as[0] ^= 'C';
        return _as;
    }

    /**
     * XORs each char in place with a key picked by its position mod 5, then interns the result.
     */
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

    /**
     * Prefix for the MockingbirdError messages that checkSignature throws.
     */
    private static String errorPrefix = decodeString(decodeChars("" +
            ""));

    /**
     * One invocation. Recorded calls carry a name, a descriptor and the arguments; query probes
     * are built from a signature string.
     */
    public static class InvocationRecord {
        /**
         * Set only when a descriptor or a parenthesised signature exists and ends with voidSuffix;
         * otherwise it stays false.
         */
        private boolean isVoid;

        public boolean isVoid() {
            return isVoid;
        }

        private final String methodName;
        private final String descriptor;
        private final boolean hasDescriptor;
        private final Tape.ArrayWrapper params;
        private String signature;

        private static String voidSuffix = decodeString(decodeChars(""));

        /**
         * Probe constructor. Without "(", hasDescriptor is false and match compares names alone.
         * Because the signature is stored here, getSignature never needs the null descriptor.
         */
        InvocationRecord(String signature, Object[] values) {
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
            params = values == null ? null : new Tape.ArrayWrapper(values);
        }

        /**
         * Constructor for recorded calls; the signature stays null until getSignature builds it.
         */
        InvocationRecord(String methodName, String descriptor, Object[] values) {
            this.methodName = methodName;
            hasDescriptor = true;
            this.descriptor = descriptor;
            isVoid = descriptor.endsWith(voidSuffix);
            params = values == null ? null : new Tape.ArrayWrapper(values);
        }

        public Object[] getParams() {
            return params.getArrayObject();
        }

        /**
         * Builds the display signature once with Utils.convertToPrettySignature and caches it in
         * signature.
         */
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

        /**
         * Example: probe "foo" matches every foo record whatever its descriptor, while probe
         * "foo(I)" also needs an equal signature. Args are checked last.
         */
        public boolean match(InvocationRecord ir) {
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

        /**
         * Args are compared with ArrayWrapper.equals only when both sides have them; if either is
         * null the check passes.
         */
        private boolean matchParams(InvocationRecord ir) {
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

        /**
         * Same scheme as the outer helper, but with different keys.
         */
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
}

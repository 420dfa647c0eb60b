/*
 * Keeps an ordered trace of the method calls made on one object, and answers whether, or how
 * often, a call matching a signature (optionally with parameters) occurred. Records enter through
 * add with a name and a bytecode descriptor. Each query builds a probe record from a signature
 * string validated by checkSignature and compares it to the stored records with match. find scans
 * forward from a shared cursor, startIndex, so successive finds must appear in call order, and
 * resetIndex rewinds that cursor; count ignores the cursor and scans the whole list.
 */
package com.lanvotro.lib.mockingbird.invocation;

import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.tape.Tape;

import java.util.ArrayList;

/**
 *
 * A list of @link{#InvocationRecord}, kept in order of occurence
 */
public class InvocationRecordList extends ArrayList {
    /**
     * One call: built from a name and descriptor when a call is recorded, or from a signature
     * string when it serves as a query probe.
     */
    public static class InvocationRecord {

        public boolean isVoid() {
            return isVoid;
        }

        private boolean isVoid;

        private InvocationRecord(String methodName, String descriptor, Object[] params) {
            this.methodName = methodName;
            this.hasDescriptor = true;
            this.descriptor = descriptor;
            // A descriptor ending in ")V" has a void return, e.g. "(I)V".
            this.isVoid = descriptor.endsWith(")V");
            // Parameters are wrapped in Tape.ArrayWrapper, so they are compared through that
            // wrapper's equals; null parameters act as a wildcard in matchParams.
            this.params = params == null ? null : new Tape.ArrayWrapper(params);
        }

        /**
         * A signature without "(" is taken as a bare method name and matches any overload;
         * otherwise the text before "(" is the name, e.g. "foo(int)" gives "foo". descriptor stays
         * null, but signature is already set, so getSignature returns the given text instead of
         * rebuilding it.
         */
        private InvocationRecord(String signature, Object[] params) {
            this.signature = signature;
            int left = signature.indexOf("(");
            if (left < 0) {
                hasDescriptor = false;
                methodName = signature;
            } else {
                hasDescriptor = true;
                methodName = signature.substring(0, left);
                this.isVoid = signature.endsWith(")V");
            }
            this.descriptor = null;
            this.params = params == null ? null : new Tape.ArrayWrapper(params);
        }

        private final boolean hasDescriptor;

        private final String methodName;

        private final String descriptor;

        private final Tape.ArrayWrapper params;

        private String signature;

        public Object[] getParams() {
            return (Object[]) params.getArrayObject();
        }

        /**
         * Builds the pretty form from name and descriptor through Utils on first use and caches
         * it, so a recorded call and a probe's signature text can be compared as strings.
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
         * match is called on the probe with a stored record as argument, so the probe's
         * hasDescriptor decides the mode: a bare name needs only equal method names, and a full
         * signature also needs equal pretty signatures; parameters are checked last.
         */
        public boolean match(InvocationRecord other) {
            if (other == this) {
                return true;
            }
            if (this.methodName.equals(other.methodName)) {
                if (!hasDescriptor) {
                    return matchParams(other);
                } else {
                    if (getSignature().equals(other.getSignature())) {
                        return matchParams(other);
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }

        /**
         * If either side has null parameters it counts as a match, so a probe built without
         * parameters matches a call with any arguments.
         */
        private boolean matchParams(InvocationRecord other) {
            if (this.params == null || other.params == null) {
                return true;
            } else {
                return params.equals(other.params);
            }
        }
    }

    public void add(String methodName, String descriptor, Object[] params) {
        add(new InvocationRecord(methodName, descriptor, params));
    }

    /**
     * Rejects a "(" at position 0, a "(" with no ")" after it, and a ")" with no "(". When a "("
     * is present, text after the first ")" is dropped, then whitespace is trimmed, e.g. " foo(int)
     * V" becomes "foo(int)".
     */
    private String checkSignature(String signature) throws MockingbirdError {
        int right = signature.indexOf(')');
        int left = signature.indexOf('(');
        if (left >= 0) {
            if (left == 0 || right < 0 || right <= left) {
                throw new MockingbirdError("Mal-formed signature: " + signature);
            }
        } else if (right >= 0) {
            throw new MockingbirdError("Mal-formed signature: " + signature);
        }
        return left > 0 ? signature.substring(0, right + 1).trim() : signature.trim();
    }


    /**
     * Looks for count matches in turn, each strictly after the previous one, starting at
     * startIndex. On success the cursor stays past the last match, so the next find continues from
     * there; on failure it is restored. Example: list [a, b, a] with cursor 0; find(a, 2) matches
     * at 0 and 2 and leaves the cursor at 3, so a further find(a, 1) fails and leaves it at 3. A
     * count of 0 returns true without moving.
     */
    private boolean find(InvocationRecord record, int count) {
        int previousValue = startIndex;
        for (int cnt = 0; cnt < count; cnt++) {
            boolean found = false;
            for (int i = startIndex; i < size(); i++) {
                if (record.match((InvocationRecordList.InvocationRecord) get(i))) {
                    startIndex = i + 1;
                    found = true;
                    break;
                }
            }
            if (found) {
                continue;
            } else {
                startIndex = previousValue;
                return false;
            }
        }
        return true;
    }

    /**
     * The probe has no parameters, so calls with any arguments match.
     */
    public boolean find(String signature, int count) {
        InvocationRecord record = new InvocationRecord(
            checkSignature(signature),
            (Object[]) null);
        return find(record, count);
    }

    public boolean find(String signature, Object[] params, int count) {
        InvocationRecord record = new InvocationRecord(checkSignature(signature), params);
        return find(record, count);
    }

    public int count(String signature) {
        InvocationRecord record = new InvocationRecord(
            checkSignature(signature),
            (Object[]) null);
        return count(record);
    }

    public int count(String signature, Object[] params) {
        InvocationRecord record = new InvocationRecord(checkSignature(signature), params);
        return count(record);
    }

    /**
     * Scans the whole list from index 0, regardless of startIndex.
     */
    private int count(InvocationRecord record) {
        int count = 0;
        int size = size();
        for (int i = 0; i < size; i++) {
            if (record.match((InvocationRecord) get(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rewinds the cursor so the next find scans from the first recorded call.
     */
    public void resetIndex() {
        startIndex = 0;
    }

    /**
     * Position where the next find begins; it is shared by all find calls on this list.
     */
    private int startIndex = 0;
}

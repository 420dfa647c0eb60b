/*
 * Builds a two-link CallRecord chain on one class, looked up by name and cached in
 * DefaultValueMap.hashSetClass. The first link is a no-argument constructor call. The second is a
 * no-argument call of a named method on the object that the constructor returned. The head is
 * returned with the second record as its successor.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.invocation.CallRecord;

class HashSetGenerator implements ValueGenerator {
    private static String[] encodedStrings = new String[]{decodeXor(toXorChars("")),
            decodeXor(toXorChars(""))};

    public CallRecord getCallRecord() {
        final CallRecord record = DefaultValueMap.createConstructorCallRecord(
                (DefaultValueMap.hashSetClass == null) ? (DefaultValueMap.hashSetClass = DefaultValueMap.loadClass(
                        HashSetGenerator.encodedStrings[1])) : DefaultValueMap.hashSetClass,
                DefaultValueMap.EMPTY_CLASS_ARRAY, DefaultValueMap.EMPTY_OBJECT_ARRAY);
        // The cache is checked again because this expression is evaluated separately; the call's
        // target is the head's return value.
        record.setNext(DefaultValueMap.createCallRecordOnTarget(
                (DefaultValueMap.hashSetClass == null) ? (DefaultValueMap.hashSetClass = DefaultValueMap.loadClass(
                        HashSetGenerator.encodedStrings[1])) : DefaultValueMap.hashSetClass,
                HashSetGenerator.encodedStrings[0], record.getReturnValue(),
                DefaultValueMap.EMPTY_CLASS_ARRAY, DefaultValueMap.EMPTY_OBJECT_ARRAY));
        return record;
    }

    private static char[] toXorChars(final String string) {
        final char[] chars = string.toCharArray();
        // For a one-char input, the char is XORed with 'W' here and then with '1' at index 0 in
        // decodeXor.
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 'W');
        }
        return chars;
    }

    /**
     * The key cycles every five positions, and the interned result is shared across equal strings.
     */
    private static String decodeXor(final char[] chars) {
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] = (char) (chars[i] ^
                    ((i % 5 == 0) ? '1' : ((i % 5 == 1) ? '\\' : ((i % 5 == 2) ? '\u001a' : ((i % 5 == 3) ? '\u001b' :
                            'W')))));
        }
        return new String(chars).intern();
    }
}

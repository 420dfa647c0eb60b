/*
 * Produces a single CallRecord for a one-argument constructor call on a class looked up by name,
 * passing an empty string as the argument. The constructor's class and its parameter type are both
 * loaded on first use and cached in DefaultValueMap static fields.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.invocation.CallRecord;

class StringReaderGenerator implements ValueGenerator {
    /**
     * Shared by every getCallRecord call on this instance, not rebuilt each time.
     */
    private final Object[] value = new Object[]{""};
    private static String[] encodedStrings = new String[]{decodeXor(toXorChars("")),
            decodeXor(toXorChars(""))};

    public CallRecord getCallRecord() {
        return DefaultValueMap.createConstructorCallRecord(
                (DefaultValueMap.stringReaderClass == null) ? (DefaultValueMap.stringReaderClass = DefaultValueMap.loadClass(
                        StringReaderGenerator.encodedStrings[0])) : DefaultValueMap.stringReaderClass,
                new Class[]{
                        (DefaultValueMap.stringClass == null) ? (DefaultValueMap.stringClass = DefaultValueMap.loadClass(
                                StringReaderGenerator.encodedStrings[1])) : DefaultValueMap.stringClass}, this.value);
    }

    /**
     * For inputs shorter than two chars, the first char is XORed with '/', the same key decodeXor
     * applies at index 4.
     */
    private static char[] toXorChars(final String string) {
        final char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ '/');
        }
        return chars;
    }

    /**
     * The key cycles every five positions, so index 5 uses the same key as index 0.
     */
    private static String decodeXor(final char[] chars) {
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] = (char) (chars[i] ^
                    ((i % 5 == 0) ? 'c' : ((i % 5 == 1) ? 'g' : ((i % 5 == 2) ? ')' : ((i % 5 == 3) ? '!' : '/')))));
        }
        return new String(chars).intern();
    }
}

/*
 * Builds a two-link CallRecord chain. The first link is a no-argument call of a named method on
 * the class cached in DefaultValueMap.localeClass. The second is a call on the class cached in
 * currencyClass, taking one argument of the first class: the first call's return value. Both
 * classes are loaded by name on first use and cached in shared static fields.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.invocation.CallRecord;

class LocaleCurrencyGenerator implements ValueGenerator {
    /**
     * Index 3 names the first method and index 2 the second; indexes 1 and 0 name the two classes.
     */
    private static String[] encodedStrings = new String[]{decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars(""))};

    public CallRecord getCallRecord() {
        final CallRecord record = DefaultValueMap.createCallRecordNoArgs(
                (DefaultValueMap.localeClass == null) ? (DefaultValueMap.localeClass = DefaultValueMap.loadClass(
                        LocaleCurrencyGenerator.encodedStrings[1])) : DefaultValueMap.localeClass,
                LocaleCurrencyGenerator.encodedStrings[3]);
        // The signature's single parameter type is the localeClass cache, resolved again here so
        // that it matches the argument taken from the head's return value.
        record.setNext(DefaultValueMap.createCallRecordWithArgs(
                (DefaultValueMap.currencyClass == null) ? (DefaultValueMap.currencyClass = DefaultValueMap.loadClass(
                        LocaleCurrencyGenerator.encodedStrings[0])) : DefaultValueMap.currencyClass,
                LocaleCurrencyGenerator.encodedStrings[2], new Class[]{
                        (DefaultValueMap.localeClass == null) ? (DefaultValueMap.localeClass = DefaultValueMap
                                .loadClass(LocaleCurrencyGenerator.encodedStrings[1]))
                                : DefaultValueMap.localeClass}, new Object[]{record.getReturnValue()}));
        return record;
    }

    private static char[] toXorChars(final String string) {
        final char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ '[');
        }
        return chars;
    }

    /**
     * Each char is XORed with a key chosen by its index modulo 5; for example, index 6 uses the
     * index-1 key.
     */
    private static String decodeXor(final char[] chars) {
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] = (char) (chars[i] ^
                    ((i % 5 == 0) ? '\"' : ((i % 5 == 1) ? '\t' : ((i % 5 == 2) ? '@' : ((i % 5 == 3) ? 'H' : '['))))
            );
        }
        return new String(chars).intern();
    }
}

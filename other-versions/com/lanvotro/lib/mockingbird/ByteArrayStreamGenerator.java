/*
 * Builds a two-link CallRecord chain. The first link is a static call with arguments (Byte.TYPE,
 * 0) on a class looked up by name. The second is a one-argument constructor call that receives the
 * first call's return value. Classes are loaded on first use and cached in DefaultValueMap static
 * fields shared with the other generators.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.invocation.CallRecord;

class ByteArrayStreamGenerator implements ValueGenerator {
    /**
     * Index 0 names the method called first, and indexes 1 to 4 name classes.
     */
    private static String[] encodedStrings = new String[]{decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars("")),
            decodeXor(toXorChars("")), decodeXor(toXorChars(""))};

    public CallRecord getCallRecord() {
        // The parameter types are the cached class and int, matching the arguments Byte.TYPE and
        // DefaultValueMap.INTEGER_ZERO.
        final CallRecord record = DefaultValueMap.createCallRecordWithArgs(
                (DefaultValueMap.arrayClass == null) ? (DefaultValueMap.arrayClass = DefaultValueMap.loadClass(
                        ByteArrayStreamGenerator.encodedStrings[1])) : DefaultValueMap.arrayClass,
                ByteArrayStreamGenerator.encodedStrings[0], new Class[]{
                        (DefaultValueMap.classClass == null) ? (DefaultValueMap.classClass = DefaultValueMap.loadClass(
                                ByteArrayStreamGenerator.encodedStrings[4])) : DefaultValueMap.classClass, Integer.TYPE},
                new Object[]{Byte.TYPE, DefaultValueMap.INTEGER_ZERO});
        // Built only after the head exists, because its sole argument is the head's return value;
        // it becomes the head's successor.
        record.setNext(DefaultValueMap.createConstructorCallRecord(
                (DefaultValueMap.byteArrayInputStreamClass == null) ? (DefaultValueMap.byteArrayInputStreamClass =
                        DefaultValueMap.loadClass(ByteArrayStreamGenerator.encodedStrings[3])) : DefaultValueMap.byteArrayInputStreamClass,
                new Class[]{
                        (DefaultValueMap.byteArrayClass == null) ? (DefaultValueMap.byteArrayClass = DefaultValueMap.loadClass(
                                ByteArrayStreamGenerator.encodedStrings[2])) : DefaultValueMap.byteArrayClass},
                new Object[]{record.getReturnValue()}));
        return record;
    }

    private static char[] toXorChars(final String string) {
        final char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 'Y');
        }
        return chars;
    }

    /**
     * Each char is XORed with a key chosen by its index modulo 5, so indexes 2 and 7 share a key.
     */
    private static String decodeXor(final char[] chars) {
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] = (char) (chars[i] ^
                    ((i % 5 == 0) ? 'V' : ((i % 5 == 1) ? 'B' : ((i % 5 == 2) ? ' ' : ((i % 5 == 3) ? 'z' : 'Y')))));
        }
        return new String(chars).intern();
    }
}

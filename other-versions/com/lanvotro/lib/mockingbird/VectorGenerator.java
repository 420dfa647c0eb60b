package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.invocation.CallRecord;

class VectorGenerator implements ValueGenerator {
    private static String[] encodedStrings = new String[]{decodeXor(toXorChars("")),
            decodeXor(toXorChars(""))};

    public CallRecord getCallRecord() {
        final CallRecord record = DefaultValueMap.createConstructorCallRecord(
                (DefaultValueMap.vectorClass == null) ? (DefaultValueMap.vectorClass = DefaultValueMap.loadClass(
                        VectorGenerator.encodedStrings[0])) : DefaultValueMap.vectorClass,
                DefaultValueMap.EMPTY_CLASS_ARRAY, DefaultValueMap.EMPTY_OBJECT_ARRAY);
        record.setNext(DefaultValueMap.createCallRecordOnTarget(
                (DefaultValueMap.vectorClass == null) ? (DefaultValueMap.vectorClass = DefaultValueMap.loadClass(
                        VectorGenerator.encodedStrings[0])) : DefaultValueMap.vectorClass,
                VectorGenerator.encodedStrings[1], record.getReturnValue(),
                DefaultValueMap.EMPTY_CLASS_ARRAY, DefaultValueMap.EMPTY_OBJECT_ARRAY));
        return record;
    }

    private static char[] toXorChars(final String string) {
        final char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 'm');
        }
        return chars;
    }

    private static String decodeXor(final char[] chars) {
        for (int i = 0, length = chars.length; i < length; ++i) {
            chars[i] = (char) (chars[i] ^
                    ((i % 5 == 0) ? 'E' : ((i % 5 == 1) ? 'n' : ((i % 5 == 2) ? '\u0003' : ((i % 5 == 3) ? 'g' :
                            'm'))))
            );
        }
        return new String(chars).intern();
    }
}

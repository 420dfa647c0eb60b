/*
 * Defines an Error that carries either a free-form message or an expected and actual type name;
 * getMessage returns the free-form message when set, otherwise it joins both names with two text
 * fragments that the static initializer builds once by XOR-decoding constants.
 */
package com.lanvotro.lib.mockingbird;

/**
 * an Error representing a mismatch in types
 */
public class TypeMismatchedError extends Error {
    private final String expectedType;
    private final String actualType;
    private final String msg;

    /**
     * Filled once by the static initializer; getMessage puts element 1 before the expected name
     * and element 0 between the two names.
     */
    private static String[] messageParts;

    public TypeMismatchedError(String expected, String actual) {
        this.expectedType = expected;
        this.actualType = actual;
        msg = null;
    }

    /**
     * Turns both classes into display names through Utils.getPrettyName, giving each call its own
     * fresh buffer.
     */
    public TypeMismatchedError(Class expected, Class actual) {
        this(Utils.getPrettyName(expected, new StringBuffer()).toString(),
                Utils.getPrettyName(actual, new StringBuffer()).toString());
    }

    /**
     * Leaves both type names null, so getMessage returns msg unchanged.
     */
    public TypeMismatchedError(String msg) {
        this.msg = msg;
        expectedType = null;
        actualType = null;
    }

    /**
     * returns a message describing the typing conflict
     */
    public String getMessage() {
        if (msg != null) return msg;
        StringBuffer sb = new StringBuffer();
        sb.append(messageParts[1]);
        sb.append(expectedType);
        sb.append(messageParts[0]);
        sb.append(actualType);
        sb.append('\'');
        return sb.toString();
    }

    private static char[] decodeChars(String _s) {
        char[] _as = _s.toCharArray();
        if (_as.length < 2) _as[0] ^= '6';
        return _as;
    }

    private static String decodeString(char[] _as) {
        int i = 0;
        // XORs each char with a key that repeats every five positions, so position 7 uses the key
        // for 7 % 5 = 2.
        for (i = 0; i < _as.length; i++) {
            int j = 0;
            switch (i % 5) {
                case 0: // '\0'
                    j = 'Z';
                    break;

                case 1: // '\001'
                    j = 'e';
                    break;

                case 2: // '\002'
                    j = 'i';
                    break;

                case 3: // '\003'
                    j = '}';
                    break;

                default:
                    j = '6';
                    break;
            }
            _as[i] ^= j;
        }
        return new String(_as).intern();
    }

    static {
        messageParts = (new String[]{
                decodeString(decodeChars("" +
                        "")), decodeString(decodeChars("" +
                        ""))
        });
    }
}

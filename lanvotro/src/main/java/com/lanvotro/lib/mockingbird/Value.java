package com.lanvotro.lib.mockingbird;

/**
 * The value a mocked or intercepted call returns. The constants are markers,
 * compared by identity: DO_ORIGINAL runs the real code, DO_NOTHING returns
 * normally from a void method, NULL is a recorded null, and
 * PARAMETERS_MISMATCHED says that recordings exist for the method but none
 * for the parameters given.
 */
public class Value {

    public static final Value DO_ORIGINAL = new Value(null);

    public static final Value DO_NOTHING = new Value(null);

    public static final Value NULL = new Value(null);

    public static final Value PARAMETERS_MISMATCHED = new Value(null);

    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean booleanValue() {
        return ((Boolean) value).booleanValue();
    }

    public int intValue() {
        return ((Number) value).intValue();
    }

    public long longValue() {
        return ((Number) value).longValue();
    }
}

package com.lanvotro.common.diagnostics;

import com.lanvotro.common.types.ClassName;

import java.util.HashMap;
import java.util.Map;

/**
 * Diagnostics that the library keeps about the classes it works on: a value
 * or an error under a kind ("mocks.used", "clinit.error") and a class.
 */
public class Diagnostics {

    private static final Map values = new HashMap();

    private Diagnostics() {
    }

    public static Key getKey(String kind, ClassName className) {
        return new Key(kind + ":" + className);
    }

    /** One diagnostic entry. */
    public static class Key {
        private final String key;

        private Key(String key) {
            this.key = key;
        }

        public void set(String value) {
            synchronized (values) {
                values.put(key, value);
            }
        }

        public void setError(String message, Throwable error) {
            set(error == null ? message : message + ": " + error);
        }
    }
}

package com.lanvotro.common.diagnostics;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of diagnostic messages, from DiagnosticResources.properties beside this class.
 */
public class DiagnosticResources {

    private static final ResourceBundle bundle = ResourceBundle.getBundle(DiagnosticResources.class.getName());

    private DiagnosticResources() {
    }

    /** The message under the key, or the key itself when there is none. */
    public static String getResource(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The message under the key, with {0}, {1}, ... filled from the arguments. */
    public static String getResource(String key, Object[] args) {
        return MessageFormat.format(getResource(key), args);
    }
}

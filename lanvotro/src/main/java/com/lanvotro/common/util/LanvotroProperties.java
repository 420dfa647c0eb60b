package com.lanvotro.common.util;

/**
 * The library's settings, read from system properties.
 */
public class LanvotroProperties {

    /**
     * When set (system property <code>lanvotro.lockdown</code>), tests may not
     * widen their permissions.
     */
    public static final boolean LOCKDOWN = Boolean.getBoolean("lanvotro.lockdown");

    private LanvotroProperties() {
    }
}

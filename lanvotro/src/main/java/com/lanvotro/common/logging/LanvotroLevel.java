package com.lanvotro.common.logging;

import java.util.logging.Level;

/**
 * The log levels the library logs at.
 */
public class LanvotroLevel extends Level {

    public static final Level WARNING = Level.WARNING;

    protected LanvotroLevel(String name, int value) {
        super(name, value);
    }
}

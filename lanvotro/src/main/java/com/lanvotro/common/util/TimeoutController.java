package com.lanvotro.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the time a test spends in the library's own work (generating classes)
 * off the test's time-out: the clock stops at stopTime and runs again at resumeTime.
 */
public class TimeoutController {

    private static final Map started = new HashMap();

    private static int nextToken;

    private static long stoppedMillis;

    private TimeoutController() {
    }

    /**
     * @param reason what the time is spent on
     * @return the token to hand to resumeTime
     */
    public static synchronized int stopTime(String reason) {
        int token = ++nextToken;
        started.put(new Integer(token), new Long(System.currentTimeMillis()));
        return token;
    }

    public static synchronized void resumeTime(int token) {
        Long start = (Long) started.remove(new Integer(token));
        if (start != null) {
            stoppedMillis += System.currentTimeMillis() - start.longValue();
        }
    }
}

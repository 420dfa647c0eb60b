/*
 * Runs a given Thread either inline on the caller's thread or as a real thread, depending on a
 * system property read once at class load, and records up to 50 distinct stack traces of the
 * places that started threads. start() captures a trace, dedups it by its joined text in one set
 * and stores the trimmed frames in another, all under the class lock. getTraces and clearTraces
 * take the same lock to read or reset the two sets and the counter.
 */
package com.lanvotro.lib.mockingbird.java.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class ThreadController {

    private static int count;
    /**
     * Computed once during class initialization, so setting the property later has no effect.
     */
    public static final boolean CONTROL_ON = isControlOn();

    public static void start(Thread t) {
        if (t != null) {
            StackTraceElement[] trace = new Trace().fillInStackTrace().getStackTrace();
            synchronized (ThreadController.class) {
                // The count check comes before the add, so once 50 traces are kept even new call
                // sites are neither stored nor added to the text set.
                if (trace != null &&
                        (count < 50) &&
                        tracesInString.add(getText(trace))) {
                    count++;
                    // remove the first one, which is "this" class
                    StackTraceElement[] trimmedTrace = new StackTraceElement[trace.length - 1];
                    System.arraycopy(trace, 1, trimmedTrace, 0, trimmedTrace.length);
                    traces.add(Arrays.asList(trimmedTrace));
                }
            }
            // When on, the body runs synchronously on the caller's thread and the Thread itself is
            // never started.
            if (CONTROL_ON) {
                t.run();
            } else {
                t.start();
            }
        }
    }

    /**
     * Joins the frames' text with no separator; the result serves only as the dedup key.
     */
    private static Object getText(StackTraceElement[] trace) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < trace.length; i++) {
            StackTraceElement element = trace[i];
            sb.append(element.toString());
        }
        return sb.toString();
    }

    private static boolean isControlOn() {
        String[] CONTROL_TEXT = new String[]{
                "ThreadControl",
                "threadcontrol",
                "ThreadController",
                "threadcontroller"
        };
        String controlText = null;
        // Stops at the first name that is set, in list order; for example "ThreadControl=off"
        // yields false even if "threadcontroller=on" is also set.
        for (int i = 0; controlText == null && i < CONTROL_TEXT.length; i++) {
            controlText = System.getProperty(CONTROL_TEXT[i]);
        }
        return controlText != null && ("on".equals(controlText) || "1".equals(controlText) || "true".equals(controlText));

    }

    private ThreadController() {
    }

    private static class Trace extends Exception {
    }

    private final static Set traces = new HashSet();
    private final static Set tracesInString = new HashSet();

    /**
     * Copies each stored list into a new array; the order follows HashSet iteration and is not
     * defined.
     */
    public static synchronized StackTraceElement[][] getTraces() {
        StackTraceElement[][] result = new StackTraceElement[traces.size()][];
        int n = 0;
        for (Iterator iter = traces.iterator(); iter.hasNext();) {
            List trace = (List) iter.next();
            result[n++] = (StackTraceElement[]) (StackTraceElement[]) trace.toArray(new StackTraceElement[trace.size()]);
        }
        return result;
    }

    /**
     * Resets the counter with both sets so that up to 50 traces can be collected again.
     */
    public static synchronized void clearTraces() {
        traces.clear();
        count = 0;
        tracesInString.clear();
    }
}

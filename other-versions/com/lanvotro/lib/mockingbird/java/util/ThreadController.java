/*
 * Runs threads on request, chosen once at class initialisation: either inline on the caller's
 * thread or by starting them normally. It also records the distinct stack traces from which
 * threads were started. start captures the caller's stack and, under the class lock, stores it
 * only if its text is new and fewer than 50 traces have been kept. getTraces and clearTraces use
 * the same lock, so they see a consistent pair of sets and count.
 */
package com.lanvotro.lib.mockingbird.java.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class ThreadController {
    /**
     * Decided once from system properties in the static block; later property changes have no
     * effect.
     */
    public static final boolean CONTROL_ON;
    private static int count;
    private static final Set traces;
    /**
     * Text keys used to skip repeated stacks; traces holds Lists built from the arrays, because
     * arrays themselves compare by identity.
     */
    private static final Set tracesInString;
    private static String[] strings = {decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray("")), decodeString(toCharArray("")),
            decodeString(toCharArray("")), decodeString(toCharArray(""))};

    public static void start(Thread thread) {
        if (thread == null) return;

        // The new Trace is created inside start, so the first frame of its stack is this method.
        Throwable trace = new Trace().fillInStackTrace();
        StackTraceElement[] stack = trace.getStackTrace();

        synchronized (ThreadController.class) {
            // count is checked first, so after 50 traces new stacks are not even added to the text
            // set; add returns false for a repeated stack, which leaves count unchanged.
            if (stack != null && count < 50 && tracesInString.add(getText(stack))) {
                count++;
                // Drops frame 0, the frame of start itself, so stored traces begin at the caller.
                StackTraceElement[] short_stack = new StackTraceElement[stack.length - 1];
                System.arraycopy(stack, 1, short_stack, 0, short_stack.length);
                traces.add(Arrays.asList(short_stack));
            }
        }

        // When control is on, run() executes the thread's body synchronously on the calling thread
        // and the thread itself is never started.
        if (CONTROL_ON) {
            thread.run();
        } else {
            thread.start();
        }
    }

    /**
     * Concatenating the frames' strings gives the key used to recognise identical stacks.
     */
    private static Object getText(StackTraceElement[] stack) {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < stack.length; i++) {
            buffer.append(stack[i].toString());
        }

        return buffer.toString();
    }

    private static boolean isControlOn() {
        String value = null;
        String[] property_names = {strings[1], strings[5], strings[4], strings[0]};

        // Properties are tried in this order and the first non-null value decides, even if it
        // matches none of the accepted values.
        for (int i = 0; value == null && i < property_names.length; i++) {
            value = System.getProperty(property_names[i]);
        }

        return value != null && (strings[2].equals(value) || "".equals(value) || strings[3].equals(value));
    }

    private ThreadController() {
    }

    /**
     * Copies each stored trace into an array; the order follows HashSet iteration, not the order
     * in which threads were started.
     */
    public static synchronized StackTraceElement[][] getTraces() {
        StackTraceElement[][] stacks = new StackTraceElement[traces.size()][];
        int i = 0;
        for (Iterator iterator = traces.iterator(); iterator.hasNext(); ) {
            List trace = (List) iterator.next();
            stacks[i++] = (StackTraceElement[]) trace.toArray(new StackTraceElement[trace.size()]);
        }

        return stacks;
    }

    public static synchronized void clearTraces() {
        traces.clear();
        // Resetting count lets another 50 distinct traces be recorded.
        count = 0;
        tracesInString.clear();
    }

    private static char[] toCharArray(String s) {
        char characters[];
        if ((characters = s.toCharArray()).length < 2) {
            characters[0] ^= 0xe;
        }
        return characters;
    }

    private static String decodeString(char characters[]) {
        int i, n = i = 0;
        for (int length = characters.length; i < length; i++) {
            switch (i % 5) {
                case 0: // '\0'
                    n = 0x6f; // 'o'
                    break;

                case 1: // '\001'
                    n = 23;
                    break;

                case 2: // '\002'
                    n = 18;
                    break;

                case 3: // '\003'
                    n = 50; // '2'
                    break;

                default:
                    n = 14;
                    break;
            }
            characters[i] ^= (char) n;
        }

        return (new String(characters)).intern();
    }

    static {
        // This block runs after the strings initialiser above, which isControlOn needs; moving the
        // block above the strings field would leave it null here.
        CONTROL_ON = isControlOn();
        traces = new HashSet();
        tracesInString = new HashSet();
    }

    // Exception used only to capture the caller's stack trace.
    static class Trace extends Exception {

        private Trace() {
        }
    }
}

/*
 * Strips frames from a throwable's stack trace, and then from each cause in turn, when a frame's
 * class starts with one of a set of package prefixes or matches an entry in a fixed table of class
 * and method comparators. Both tables are static arrays built at class load by passing each
 * literal through toScrambledChars and then unscrambleString. filter changes the throwable in
 * place and returns that same object.
 */
package com.lanvotro.lib.junit;

import java.util.ArrayList;
import java.util.List;

public class SimpleStackTraceFilter {
    /**
     * Table scanned in order by match, stopping at the first hit; the last two entries match by
     * class-name prefix rather than exact name.
     */
    private static final TraceComparator[] traceComparators = new TraceComparator[]{
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator((SimpleStackTraceFilter.cachedConstructorClass == null
                    ? (SimpleStackTraceFilter.cachedConstructorClass = classForName(unscrambleString(toScrambledChars(""))))
                    : SimpleStackTraceFilter.cachedConstructorClass).getName(), unscrambleString(toScrambledChars(""))),
            new TraceComparator((SimpleStackTraceFilter.cachedMethodClass == null
                    ? (SimpleStackTraceFilter.cachedMethodClass = classForName(unscrambleString(toScrambledChars(""))))
                    : SimpleStackTraceFilter.cachedMethodClass).getName(), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparator(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparatorForGeneratedClass(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))),
            new TraceComparatorForGeneratedClass(unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")))};
    /**
     * These fields have no initializer, so values stored into them while the comparator table
     * above is built are not overwritten afterwards; classForName must find the class or class
     * loading fails.
     */
    static Class cachedConstructorClass;
    static Class cachedMethodClass;

    public SimpleStackTraceFilter() {
    }

    /**
     * A null throwable yields null.
     */
    public static Throwable filter(Throwable t) {
        if (t == null) {
            return null;
        } else {
            // Collects the frames to keep, in their original order.
            List books = new ArrayList();
            StackTraceElement[] trace = t.getStackTrace();

            for (int i = 0; i < trace.length; ++i) {
                StackTraceElement element = trace[i];
                if (!match(element)) {
                    books.add(element);
                }
            }

            // An equal count means nothing matched, so the trace is left untouched; for example,
            // 10 frames with 3 matches gives a new trace of 7.
            if (books.size() != trace.length) {
                // The empty array only supplies the element type; toArray allocates a new array of
                // the right size.
                StackTraceElement[] newTrace = new StackTraceElement[0];
                t.setStackTrace((StackTraceElement[]) books.toArray(newTrace));
            }

            // A null cause stops the recursion at once; the result is ignored because the cause is
            // changed in place.
            filter(t.getCause());
            return t;
        }
    }

    /**
     * Wraps the frame as a comparator so frames and name pairs share one matching path.
     */
    private static boolean match(StackTraceElement element) {
        return match(new TraceComparator(element));
    }

    /**
     * Package prefixes are checked before the comparator table; any single hit returns true.
     */
    static boolean match(TraceComparator book) {
        if (matchMockingbird(book.className)) {
            return true;
        } else {
            for (int i = 0; i < traceComparators.length; ++i) {
                TraceComparator metric = traceComparators[i];
                if (metric.match(book)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * A plain startsWith test, so any class whose name begins with a listed prefix matches,
     * including those in subpackages.
     */
    private static boolean matchMockingbird(String className) {
        for (int i = 0; i < LANVOTRO_PACKAGES.length; ++i) {
            String packageName = LANVOTRO_PACKAGES[i];
            if (className.startsWith(packageName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
     * original as cause, so it can be called inside the static array initializer.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cause) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(cause);
        }
    }

    /**
     * Returns the string's characters as a new array; an input shorter than two characters has its
     * first character XORed with 0x7F before decoding.
     */
    private static char[] toScrambledChars(String s) {
        char[] crypt = s.toCharArray();
        if (crypt.length < 2) {
            crypt[0] = (char) (crypt[0] ^ 0x7F);
        }

        return crypt;
    }

    // Decodes in place with a repeating five-value XOR key.
    private static String unscrambleString(char[] cypher) {
        // Index i takes its key from position i modulo 5; for example, index 7 gives 7 % 5 = 2, so
        // that character is XORed with 6.
        for (int i = 0; i < cypher.length; ++i) {
            cypher[i] = (char) (cypher[i] ^ unscrambleTable(i));
        }

        // Interning makes equal results share one instance, though matching still compares with
        // equals.
        return (new String(cypher)).intern();
    }

    private static int unscrambleTable(int i) {
        // Indices are never negative here, so the default branch serves only remainder 4, for
        // example indices 4 and 9.
        switch (i % 5) {
            case 0:
                return 56;
            case 1:
                return 1;
            case 2:
                return 6;
            case 3:
                return 14;
            default:
                return 127;
        }
    }

    /**
     * Initialized after the comparator table because it appears later in the class; only
     * matchMockingbird reads it, at call time.
     */
    private static final String[] LANVOTRO_PACKAGES = new String[]{
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars("")),
            unscrambleString(toScrambledChars("")), unscrambleString(toScrambledChars(""))};
}

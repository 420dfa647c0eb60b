/*
 * Returns Calendar objects from static factories: one locale (language and country compared with
 * decoded strings) gets a BuddhistCalendar, and every other locale gets a PrivateCalendar.
 * PrivateCalendar is a GregorianCalendar that also holds a second calendar started at
 * LanvotroDate.currentTimeMillisOffset(), and it routes reads and writes to that calendar whenever
 * VerificationMode is on. Class initialisation registers a VerificationModeSwitcher with Caller.
 * The switcher maps reflected members with a matching name to same-signature methods on another
 * class and caches each result in GET_INSTANCE_METHODS. Classes are loaded by name through
 * loadClass and kept in the static class fields after first use.
 */
package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode.VerificationMember;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import sun.util.BuddhistCalendar;

public abstract class LanvotroCalendar {

    private static final String GET_INSTANCE_NAME;
    /**
     * Maps each reflected member to its replacement, or to itself after a failed lookup, so the
     * reflective lookup is done once per member; it is only touched inside the synchronized
     * switchMember.
     */
    private static final Map GET_INSTANCE_METHODS = new HashMap();
    /**
     * Null until first needed, then filled by loadClass and reused; the same holds for the two
     * fields below.
     */
    static Class calendarClass;
    static Class lanvotroCalendarClass;
    static Class gregorianCalendarClass;
    /**
     * Index 1 is compared with the locale language and index 0 with the country in every
     * getInstance; index 2 names the class that main lists.
     */
    private static String[] localeStrings;

    static {
        GET_INSTANCE_NAME = decodeString(xorToChars(""));
        localeStrings = new String[]{decodeString(xorToChars("")),
                decodeString(xorToChars("")),
                decodeString(xorToChars(""))};
        // Runs during class initialisation after localeStrings is set, so the switcher is
        // registered before any factory method can run.
        Caller.registerVerificationMember(new VerificationModeSwitcher());
    }

    public static Calendar getInstance() {

        Locale locale = Locale.getDefault();
        // The zone comes from LanvotroTimeZone here regardless of mode, whereas the overloads
        // taking a TimeZone replace it only in verification mode.
        TimeZone tz = LanvotroTimeZone.getDefault();
        // Both parts must match; a locale with the matching language but another country still
        // gets a PrivateCalendar.
        if (locale.getLanguage().compareTo(localeStrings[1]) == 0 &&
                locale.getCountry().compareTo(localeStrings[0]) == 0) {
            return new BuddhistCalendar(tz, locale);
        } else {
            return new PrivateCalendar(locale, tz);
        }

    }

    public static Calendar getInstance(Locale locale) {
        TimeZone tz = LanvotroTimeZone.getDefault();
        if (locale.getLanguage().compareTo(localeStrings[1]) == 0 &&
                locale.getCountry().compareTo(localeStrings[0]) == 0) {
            return new BuddhistCalendar(tz, locale);
        } else {
            return new PrivateCalendar(locale, tz);
        }
    }

    public static Calendar getInstance(TimeZone tz) {
        Locale locale = Locale.getDefault();
        // Only in verification mode is the caller's zone exchanged for LanvotroTimeZone's
        // counterpart; otherwise it passes through unchanged.
        if (VerificationMode.isOn()) {
            tz = LanvotroTimeZone.getLanvotroTimeZone(tz);
        }
        if (locale.getLanguage().compareTo(localeStrings[1]) == 0 &&
                locale.getCountry().compareTo(localeStrings[0]) == 0) {
            return new BuddhistCalendar(tz, locale);
        } else {
            return new PrivateCalendar(locale, tz);
        }
    }

    public static Calendar getInstance(TimeZone tz, Locale locale) {
        if (VerificationMode.isOn()) {
            tz = LanvotroTimeZone.getLanvotroTimeZone(tz);
        }
        if (locale.getLanguage().compareTo(localeStrings[1]) == 0 &&
                locale.getCountry().compareTo(localeStrings[0]) == 0) {
            return new BuddhistCalendar(tz, locale);
        } else {
            return new PrivateCalendar(locale, tz);
        }
    }

    /**
     * Its own GregorianCalendar state holds the real time, and timeshift holds a second calendar
     * in the same zone and locale. Each override checks VerificationMode.isOn() at call time, so
     * changing the mode between calls moves reads and writes to the other calendar without copying
     * state: a field set in one mode is not seen in the other.
     */
    private static class PrivateCalendar extends GregorianCalendar {

        private GregorianCalendar timeshift;

        private PrivateCalendar(Locale locale, TimeZone tz) {
            super(tz, locale);
            timeshift = new GregorianCalendar(tz, locale);
            // The shadow calendar starts at the shifted current time, not at the time the
            // superclass constructor chose.
            timeshift.setTimeInMillis(LanvotroDate.currentTimeMillisOffset());
        }

        public long getTimeInMillis() {
            if (VerificationMode.isOn()) {
                return timeshift.getTimeInMillis();
            } else {
                return super.getTimeInMillis();
            }
        }

        public void setTimeInMillis(long millis) {
            if (VerificationMode.isOn() && timeshift != null) {
                timeshift.setTimeInMillis(millis);
            } else {
                super.setTimeInMillis(millis);
            }
        }

        /**
         * In verification mode set, add and roll change only timeshift, so their effect is visible
         * through get and getTimeInMillis only while the mode stays on.
         */
        public void set(int field, int value) {
            if (VerificationMode.isOn()) {
                timeshift.set(field, value);
            } else {
                super.set(field, value);
            }
        }

        public void add(int field, int amount) {
            if (VerificationMode.isOn()) {
                timeshift.add(field, amount);
            } else {
                super.add(field, amount);
            }
        }

        public void roll(int field, int amount) {
            if (VerificationMode.isOn()) {
                timeshift.roll(field, amount);
            } else {
                super.roll(field, amount);
            }
        }

        public boolean isLeapYear(int year) {
            if (VerificationMode.isOn()) {
                return timeshift.isLeapYear(year);
            } else {
                return super.isLeapYear(year);
            }
        }

        /**
         * In verification mode equality and hash come from the shadow calendar, so two
         * PrivateCalendars compare by their shifted state.
         */
        public boolean equals(Object obj) {
            if (VerificationMode.isOn()) {
                return timeshift.equals(obj);
            } else {
                return super.equals(obj);
            }
        }

        public String toString() {
            if (VerificationMode.isOn()) {
                return timeshift.toString();
            } else {
                return super.toString();
            }
        }

        public int get(int field) {
            if (VerificationMode.isOn()) {
                return timeshift.get(field);
            } else {
                return super.get(field);
            }
        }

        /**
         * In verification mode the comparison uses the shadow calendar's time, while the argument
         * is compared as given.
         */
        public boolean after(Object when) {
            if (VerificationMode.isOn()) {
                return timeshift.after(when);
            } else {
                return super.after(when);
            }
        }

        public boolean before(Object when) {
            if (VerificationMode.isOn()) {
                return timeshift.before(when);
            } else {
                return super.before(when);
            }
        }

        public int getActualMaximum(int field) {
            if (VerificationMode.isOn()) {
                return timeshift.getActualMaximum(field);
            } else {
                return super.getActualMaximum(field);
            }
        }

        public int getActualMinimum(int field) {
            if (VerificationMode.isOn()) {
                return timeshift.getActualMinimum(field);
            } else {
                return super.getActualMinimum(field);
            }
        }

        public boolean isLenient() {
            if (VerificationMode.isOn()) {
                return timeshift.isLenient();
            } else {
                return super.isLenient();
            }
        }

        public int hashCode() {
            if (VerificationMode.isOn()) {
                return timeshift.hashCode();
            } else {
                return super.hashCode();
            }
        }
    }

    /**
     * With this private constructor and the abstract modifier, the class is used only through its
     * static members.
     */
    private LanvotroCalendar() {
    }

    /**
     * Prints every public method of the class named by localeStrings[2], loading it on first use.
     */
    public static void main(String[] args) {
        if (gregorianCalendarClass == null) {
            gregorianCalendarClass = loadClass(localeStrings[2]);
        }
        Method[] ms = gregorianCalendarClass.getMethods();
        for (int i = 0; i < ms.length; i++) {
            Method method = ms[i];
            System.out.println(method.toString());
        }
    }

    /**
     * Registered with Caller so that reflected members can be swapped for same-named methods on a
     * replacement class.
     */
    private static class VerificationModeSwitcher implements VerificationMember {

        private static String[] switcherStrings = {decodeString(xorToChars("")),
                decodeString(xorToChars("")),
                decodeString(xorToChars(""))};

        public Class getTargetClass() {
            // The target class is loaded from switcherStrings[0] on first call and shared through
            // the outer calendarClass field.
            return calendarClass == null ? (calendarClass = loadClass(switcherStrings[0])) : calendarClass;
        }

        public synchronized Member switchMember(Member m) {
            // Only members whose name equals switcherStrings[2] are considered; every other member
            // is returned as is, and matching members are treated as methods.
            if (switcherStrings[2].equals(m.getName())) {
                Member switched = (Member) GET_INSTANCE_METHODS.get(m);
                if (switched == null) {
                    try {
                        // Looks up a method with the same name and parameter types declared on the
                        // class named by switcherStrings[1].
                        switched =
                                (lanvotroCalendarClass == null ? (lanvotroCalendarClass = loadClass(switcherStrings[1])) : lanvotroCalendarClass)
                                        .getDeclaredMethod(switcherStrings[2], ((Method) m).getParameterTypes());
                    } catch (Exception e) {
                        // After a logged failure the original member is cached as its own
                        // replacement, so the failing lookup is not repeated.
                        LanvotroLogger.getDiagnosticLogger().warning(StringUtility.trace(e));
                        switched = m;
                    }
                    GET_INSTANCE_METHODS.put(m, switched);
                }
                return switched;
            }
            return m;
        }

        private static char[] xorToChars(String value) {
            final char[] chars = value.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x02;
            }
            return chars;
        }

        // Undoes the position-dependent XOR masking of the embedded string constants.
        private static String decodeString(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 0x32;
                        break;
                    case 1:
                        mask = 0x57;
                        break;
                    case 2:
                        mask = 0x6F;
                        break;
                    case 3:
                        mask = 0x32;
                        break;
                    default:
                        mask = 0x02;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            // Interning makes equal decoded strings share one instance.
            return new String(chars).intern();
        }
    }

    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError, keeping it as
     * the cause, so field initialisers and getters can call this without a throws clause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            final NoClassDefFoundError error = new NoClassDefFoundError();
            error.initCause(e);
            throw error;
        }
    }

    private static char[] xorToChars(String value) {
        final char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x14;
        }
        return chars;
    }

    // Undoes the position-dependent XOR masking of the embedded string constants.
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 0x03;
                    break;
                case 1:
                    mask = 0x39;
                    break;
                case 2:
                    mask = 0x7B;
                    break;
                case 3:
                    mask = 0x6F;
                    break;
                default:
                    mask = 0x14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}

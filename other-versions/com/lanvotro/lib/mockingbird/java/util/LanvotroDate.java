/*
 * Extends Date with a shadow PrivateLanvotroDate held alongside its own state. Getters,
 * comparisons and formatting read the shadow while VerificationMode is on and the real Date
 * otherwise. Setters always write both: the real value goes unchanged to super, and a shifted
 * value goes to the shadow (time plus OFFSET, year minus 3, month, day, hour, minute and second
 * moved by fixed offsets). Constructors apply the same shifts through PrivateLanvotroDate. A
 * DateSwitcher registered at class initialisation lets ConstructorSwitcher map Date constructors
 * to LanvotroDate ones, but only while the mode is on.
 */
package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;

import java.lang.reflect.Member;
import java.util.Date;

public class LanvotroDate extends Date {

    private PrivateLanvotroDate lanvotroDate;
    
    /**
     * Non-leap month lengths; February is always 28, so shiftDate never yields a 29th of February.
     */
    private static final int[] daysInMonth = {
        31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };
    
    private static final int MONTH_OFFSET = 5;
    private static final int DATE_OFFSET = 33;
    private static final int SECOND_OFFSET = 17;
    private static final int MINUTE_OFFSET = 7;
    private static final int HOUR_OFFSET = 17;
    /**
     * The same millisecond shift is written out literally in PrivateLanvotroDate(long).
     */
    private static final long OFFSET = 47495237000L;

    private static DateSwitcher verificationModeSwitcher = new DateSwitcher();
    
    static Class dateClass;
    static Class lanvotroDateClass;

    static {
        Caller.registerVerificationMember(verificationModeSwitcher);
    }

    /**
     * super() takes the real current time, while the shadow takes currentTimeMillisOffset().
     */
    public LanvotroDate() {   
        lanvotroDate = new PrivateLanvotroDate();
    }

    /**
     * Example: month 9 gives (9 + 5) % 12 = 2, and month 7 wraps to 0; the month is expected in
     * 0..11.
     */
    static int shiftMonth(int monthFromUserPerspective) {
        return((monthFromUserPerspective + MONTH_OFFSET) % 12);
    }
    
    /**
     * Example: February (month 1, 28 days) with date 1 gives (1 + 33) % 28 + 1 = 7; the result is
     * always 1..daysInMonth[month], and month must be 0..11 to index the table.
     */
    static int shiftDate(int month, int dateFromUserPerspective) {
        return ((dateFromUserPerspective + DATE_OFFSET) % daysInMonth[month])+1;
    }
    
    public LanvotroDate(long date) {
        super(date);
        lanvotroDate = new PrivateLanvotroDate(date);
    }

    public LanvotroDate(String dateString) {
        super(dateString);
        // Both dates parse the same string; the shadow then adds the millisecond offset through
        // the long constructor.
        lanvotroDate = new PrivateLanvotroDate(dateString);
    }

    public LanvotroDate(int year, int month, int date) {
        super(year, month, date);
        lanvotroDate = new PrivateLanvotroDate(year, month, date, 0, 0, 0);
    }

    public LanvotroDate(int year, int month, int date, int hrs, int min) {
        super(year, month, date, hrs, min);
        lanvotroDate = new PrivateLanvotroDate(year, month, date, hrs, min, 0);
    }

    public LanvotroDate(int year, int month, int date, int hrs, int min,
            int sec) {
        super(year, month, date, hrs, min, sec);
        lanvotroDate = new PrivateLanvotroDate(year, month, date, hrs, min, sec);
    }

    public int getYear() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.getYear();
        }
        return super.getYear();
    }

    public int getDate() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.getDate();
        }
        return super.getDate();
    }

    public int getDay() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.getDay();
        }
        return super.getDay();
    }

    public int getMonth() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.getMonth();
        }
        return super.getMonth();
    }

    public int getHours() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.getHours();
        }
        return super.getHours();
    }

    public int getMinutes() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.getMinutes();
        }
        return super.getMinutes();
    }

    public int getSeconds() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.getSeconds();
        }
        return super.getSeconds();
    }

    public long getTime() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.getTime();
        }
        return super.getTime();
    }

    /**
     * Uses the same shift as PrivateLanvotroDate(long) and currentTimeMillisOffset, so the shadow
     * stays OFFSET ms ahead of the real time.
     */
    public void setTime(long time) {
        super.setTime(time);
        lanvotroDate.setTime(time + OFFSET);
    }

    public void setYear(int year) {
        super.setYear(year);
        // Example: year 124 (years since 1900) becomes 121 in the shadow.
        lanvotroDate.setYear(year - 3);
    }

    public void setMonth(int month) {
        super.setMonth(month);
        lanvotroDate.setMonth(shiftMonth(month));
    }

    public void setDate(int date) {
        super.setDate(date);
        // The shadow month is derived from the real month just kept by super. Example: January (0)
        // maps to month 5 with 30 days, and date 31 becomes (31 + 33) % 30 + 1 = 5.
        lanvotroDate.setDate(shiftDate(shiftMonth(super.getMonth()), date));
    }

    public void setHours(int hours) {
        super.setHours(hours);
        // Example: hour 10 becomes (10 + 17) % 24 = 3.
        lanvotroDate.setHours((hours + HOUR_OFFSET) % 24);
    }

    public void setMinutes(int minutes) {
        super.setMinutes(minutes);
        // Example: minute 55 becomes (55 + 7) % 60 = 2.
        lanvotroDate.setMinutes((minutes + MINUTE_OFFSET) % 60);
    }

    public void setSeconds(int seconds) {
        super.setSeconds(seconds);
        // Example: second 50 becomes (50 + 17) % 60 = 7.
        lanvotroDate.setSeconds((seconds + SECOND_OFFSET) % 60);
    }

    public boolean before(Date when) {
        if (VerificationMode.isOn()) {
            return lanvotroDate.before(when);
        }
        return super.before(when);
    }

    public boolean after(Date when) {
        if (VerificationMode.isOn()) {
            return lanvotroDate.after(when);
        }
        return super.after(when);
    }

    public boolean equals(Object obj) {
        if (VerificationMode.isOn()) {
            return lanvotroDate.equals(obj);
        }
        return super.equals(obj);
    }

    public int compareTo(Date anotherDate) {
        if (VerificationMode.isOn()) {
            return lanvotroDate.compareTo(anotherDate);
        }
        return super.compareTo(anotherDate);
    }

    public int hashCode() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.hashCode();
        }
        return super.hashCode();
    }

    public String toString() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.toString();
        }
        return super.toString();
    }

    public String toLocaleString() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.toLocaleString();
        }
        return super.toLocaleString();
    }

    public String toGMTString() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.toGMTString();
        }
        return super.toGMTString();
    }

    public int getTimezoneOffset() {
        if (VerificationMode.isOn()) {
            return lanvotroDate.getTimezoneOffset();
        }
        return super.getTimezoneOffset();
    }

    /**
     * Shared starting point for new shadow dates and for the shadow calendar in LanvotroCalendar.
     */
    public static long currentTimeMillisOffset() {
        return System.currentTimeMillis() + OFFSET;
    }


    /**
     * Maps a Date constructor to its LanvotroDate counterpart while verification mode is on.
     */
    public static Member switchDateConstructor(Member member) {
        // The shared switcher returns the member unchanged while verification mode is off.
        return verificationModeSwitcher.switchMember(member);
    }

    static Class classFor(String s) {
        try {
            try {
                return Class.forName(s);
            } catch (ClassNotFoundException e) {
                // Converts the checked exception to NoClassDefFoundError with the original as its
                // cause; the outer catch then passes it, like any other Throwable, to rethrow.
                throw (NoClassDefFoundError)
                    new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // declared return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    /**
     * Tells ConstructorSwitcher which class to replace and with which, both loaded by name and
     * stored in LanvotroDate's shared class fields.
     */
    static class DateSwitcher extends ConstructorSwitcher {

        private static String[] strings = {decodeString(toCharArray("")),
                decodeString(toCharArray(""))};

        public Class getTargetClass() {
            return LanvotroDate.dateClass != null ? LanvotroDate.dateClass : (LanvotroDate.dateClass = LanvotroDate.classFor(strings[0]));
        }

        public Member switchMember(Member member) {
            // Member replacement happens only in verification mode; otherwise constructors stay as
            // they are.
            if (VerificationMode.isOn()) {
                return super.switchMember(member);
            }
            return member;
        }

        private DateSwitcher() {
            super(LanvotroDate.dateClass != null ? LanvotroDate.dateClass : (LanvotroDate.dateClass = LanvotroDate.classFor(strings[0])), LanvotroDate.lanvotroDateClass != null ? LanvotroDate.lanvotroDateClass : (LanvotroDate.lanvotroDateClass = LanvotroDate.classFor(strings[1])));
        }

        private static char[] toCharArray(String s) {
            char[] characters = s.toCharArray();
            if (characters.length < 2) {
                characters[0] ^= 0xa;
            }
            return characters;
        }

        private static String decodeString(char[] characters) {
            for (int i = 0; i < characters.length; i++) {
                int n;
                switch (i % 5) {
                    case 0:
                        n = 107;
                        break;
                    case 1:
                        n = 84;
                        break;
                    case 2:
                        n = 29;
                        break;
                    case 3:
                        n = 24;
                        break;
                    default:
                        n = 10;
                        break;
                }
                characters[i] = (char) (characters[i] ^ n);
            }
            return new String(characters).intern();
        }
    }

    /**
     * A plain Date whose constructors apply the same shifts as the outer setters, so constructing
     * a date and setting its fields give the same shadow value.
     */
    static class PrivateLanvotroDate extends Date {

        public PrivateLanvotroDate() {
            super(LanvotroDate.currentTimeMillisOffset());
        }

        public PrivateLanvotroDate(long date) {
            super(date + 47495237000L);
        }

        public PrivateLanvotroDate(int year, int month, int date) {
            this(year, month, date, 0, 0, 0);
        }

        public PrivateLanvotroDate(int year, int month, int date, int hrs, int min) {
            this(year, month, date, hrs, min, 0);
        }

        public PrivateLanvotroDate(int year, int month, int date, int hrs, int min, int sec) {
            // Example: (120, 0, 15, 10, 55, 50) becomes year 117, month 5, date (15 + 33) % 30 + 1
            // = 19, hour 3, minute 2, second 7.
            super(year - 3, LanvotroDate.shiftMonth(month), LanvotroDate.shiftDate(LanvotroDate.shiftMonth(month), date), (hrs + 17) % 24, (min + 7) % 60, (sec + 17) % 60);
        }

        public PrivateLanvotroDate(String dateString) {
            // Date.parse gives the real milliseconds, and the long constructor then adds the
            // offset.
            this(Date.parse(dateString));
        }
    }
}

package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import sun.util.BuddhistCalendar;

/**
 * Static replacement for the Calendar.getInstance overloads. th_TH gets a BuddhistCalendar and
 * every other locale gets a PrivateCalendar.
 */
public abstract class LanvotroCalendar {

  public static Calendar getInstance() {
    Locale locale = Locale.getDefault();
    // In verification mode this is the substitute zone from LanvotroTimeZone, not the JVM default.
    TimeZone timezone = LanvotroTimeZone.getDefault();
    // Language and country must both match, so "th" with any other country falls through to
    // PrivateCalendar.
    if (locale.getLanguage().compareTo("th") == 0 && locale.getCountry().compareTo("TH") == 0) {
      return new BuddhistCalendar(timezone, locale);
    } else {
      // This calendar class uses the getActual methods
      return new PrivateCalendar(locale, timezone);
    }
  }

  /**
   * A null locale fails with NullPointerException at getLanguage.
   */
  public static Calendar getInstance(Locale locale) {
    TimeZone timezone = LanvotroTimeZone.getDefault();
    if (locale.getLanguage().compareTo("th") == 0 && locale.getCountry().compareTo("TH") == 0) {
      return new BuddhistCalendar(timezone, locale);
    } else {
      // This calendar class uses the getActual methods
      return new PrivateCalendar(locale, timezone);
    }
  }

  /**
   * In verification mode the given zone is mapped to the substitute zone.
   */
  public static Calendar getInstance(TimeZone timezone) {
    Locale locale = Locale.getDefault();
    if (VerificationMode.isOn()) {
      timezone = LanvotroTimeZone.getLanvotroTimeZone(timezone);
    }
    if (locale.getLanguage().compareTo("th") == 0 && locale.getCountry().compareTo("TH") == 0) {
      return new BuddhistCalendar(timezone, locale);
    } else {
      // This calendar class uses the getActual methods
      return new PrivateCalendar(locale, timezone);
    }
  }

  public static Calendar getInstance(TimeZone timezone, Locale locale) {
    // A caller-supplied zone is mapped to the substitute zone, as in getInstance(TimeZone).
    if (VerificationMode.isOn()) {
      timezone = LanvotroTimeZone.getLanvotroTimeZone(timezone);
    }
    if (locale.getLanguage().compareTo("th") == 0 && locale.getCountry().compareTo("TH") == 0) {
      return new BuddhistCalendar(timezone, locale);
    } else {
      // This calendar class uses the getActual methods
      return new PrivateCalendar(locale, timezone);
    }
  }

  /**
   * GregorianCalendar carrying a second calendar, timeshift, set to the shifted current time. In
   * verification mode the overridden queries answer from timeshift; otherwise they answer from
   * super.
   */
  private static class PrivateCalendar extends GregorianCalendar {
    private GregorianCalendar timeshift;

    private PrivateCalendar(Locale locale, TimeZone timezone) {
      super(timezone, locale);
      // In verification mode set, add, roll and setTime act on timeshift, which these reads use.
      timeshift = new GregorianCalendar(timezone, locale);
      // Uses the same shift as LanvotroDate, so shifted dates and calendars agree.
      timeshift.setTimeInMillis(LanvotroDate.currentTimeMillisOffset());
    }

    public long getTimeInMillis() {
      if (VerificationMode.isOn()) {
        // return currentTimeMillis with a different offset
        return timeshift.getTimeInMillis();
      } else {
        return super.getTimeInMillis();
      }
    }

    /**
     * Also reached through setTime. The super constructor calls it before timeshift is set.
     */
    public void setTimeInMillis(long millis) {
      if (VerificationMode.isOn() && timeshift != null) {
        timeshift.setTimeInMillis(millis);
      } else {
        super.setTimeInMillis(millis);
      }
    }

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

    /**
     * equals and hashCode switch together, so they stay consistent within one mode. Flipping the
     * mode changes the hash of the same object.
     */
    public boolean equals(Object obj) {
      if (VerificationMode.isOn()) {
        // returns true if this calendar represents the given obj using a different
        // offset for currentTimeMillis
        return timeshift.equals(obj);
      } else {
        return super.equals(obj);
      }
    }

    public String toString() {
      if (VerificationMode.isOn()) {
        // return string representation of this time with a different offset for 
        // currentTimeMillis
        return timeshift.toString();
      } else {
        return super.toString();
      }
    }

    public int get(int field) {
      if (VerificationMode.isOn()) {
        // Return the value of the given calendar field with a different offset for 
        // currentTimeMillis
        return timeshift.get(field);
      } else {
        return super.get(field);
      }
    }

    public boolean after(Object calendar) {
      if (VerificationMode.isOn()) {
        // Returns true if this time is after the given time with a different offset
        // for currentTimeMillis
        return timeshift.after(calendar);
      } else {
        return super.after(calendar);
      }
    }

    public boolean before(Object calendar) {
      if (VerificationMode.isOn()) {
        // Returns true if this time is before the given time with a different offset
        // for currentTimeMillis
        return timeshift.before(calendar);
      } else {
        return super.before(calendar);
      }
    }

    public int getActualMaximum(int field) {
      if (VerificationMode.isOn()) {
        // Return the maximum value that this field could have, given the current date 
        // and a different offset for currentTimeMillis
        return timeshift.getActualMaximum(field);
      } else {
        return super.getActualMaximum(field);
      }
    }

    public int getActualMinimum(int field) {
      if (VerificationMode.isOn()) {
        // Return the minimum value that this field could have, given the current date 
        // and a different offset for currentTimeMillis
        return timeshift.getActualMinimum(field);
      } else {
        return super.getActualMinimum(field);
      }
    }

    public boolean isLenient() {
      if (VerificationMode.isOn()) {
        // Tells whether date/time interpretation is to be lenient with a different 
        // offset for currentTimeMillis
        return timeshift.isLenient();
      } else {
        return super.isLenient();
      }
    }

    public int hashCode() {
      if (VerificationMode.isOn()) {
        // Returns the hash code for this calendar with a different offset for 
        // currentTimeMillis
        return timeshift.hashCode();
      } else {
        return super.hashCode();
      }
    }
  }

  private static final String GET_INSTANCE_NAME = "getInstance";
  /**
   * Keyed by Calendar's getInstance overload; each is cached after its first lookup, including the
   * fallback.
   */
  private static final Map GET_INSTANCE_METHODS = new HashMap(); // filled in VerificationModeSwitcher

  /**
   * Maps every member named getInstance on Calendar to LanvotroCalendar's getInstance with the
   * same parameters.
   */
  private static class VerificationModeSwitcher implements VerificationMode.VerificationMember {
    public Class getTargetClass() {
      return Calendar.class;
    }

    public synchronized Member switchMember(Member member) {
      if (GET_INSTANCE_NAME.equals(member.getName())) {
        Member switched = (Member) GET_INSTANCE_METHODS.get(member);
        if (switched == null) {
          try {
            switched = LanvotroCalendar.class.getDeclaredMethod(GET_INSTANCE_NAME, ((Method) member).getParameterTypes());
          } catch (Exception e) {
            // On failure the incoming member is cached, so every later lookup of that overload
            // returns it unchanged.
            LanvotroLogger.getDiagnosticLogger().warning(StringUtility.trace(e));
            switched = member;
          }
          GET_INSTANCE_METHODS.put(member, switched);
        }
        return switched;
      } else {
       return member;
      }
    }
  }

  static {
    // Registration happens on class initialization, so switching starts only once LanvotroCalendar
    // is loaded.
    Caller.registerVerificationMember(new VerificationModeSwitcher());
  }

  private LanvotroCalendar() {
  }

  /**
   * Prints the public methods of GregorianCalendar, one per line. It has no effect on the rest of
   * the class.
   */
  public static void main(String args[]) {
    Method[] methods = GregorianCalendar.class.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      System.out.println(method.toString());
    }
  }
}

/*
 * Keeps a real Date plus a private companion Date whose values are displaced, and answers from the
 * companion while VerificationMode is on. Each constructor builds the real value first and then
 * the companion. Millisecond forms add OFFSET, while field forms subtract 3 from the year and pass
 * month, day, hour, minute and second through fixed modular shifts. Setters update both copies the
 * same way, so they stay in step whichever mode is read later. A nested ConstructorSwitcher,
 * registered with Caller when the class initializes, redirects Date constructors here while the
 * mode is on.
 */
package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;

import java.lang.reflect.Member;
import java.util.Date;

/**
 * Date with a shifted companion. In verification mode every overridden getter, comparison and
 * formatter answers from lanvotroDate; otherwise it answers from the real Date.
 */
public class LanvotroDate extends Date {

  /**
   * Set by every constructor right after super, so it is non-null in every public method.
   */
  private PrivateLanvotroDate lanvotroDate;

  /**
   * Used by the no-argument companion and by LanvotroCalendar, so shifted dates and calendars
   * start from the same shifted current time.
   */
  public static long currentTimeMillisOffset() {
    return System.currentTimeMillis() + OFFSET;
  }

  public LanvotroDate() {
    super();
    lanvotroDate = new PrivateLanvotroDate();
  }

  public LanvotroDate(long date) {
    super(date);
    lanvotroDate = new PrivateLanvotroDate(date);
  }

  public LanvotroDate(String date) {
    super(date);
    lanvotroDate = new PrivateLanvotroDate(date);
  }

  public LanvotroDate(int year, int month, int date) {
    super(year, month, date);
    // The companion receives explicit zeros for hour, minute and second, so those are shifted as
    // well: hour 0 becomes 17, minute 0 becomes 7 and second 0 becomes 17.
    lanvotroDate = new PrivateLanvotroDate(year, month, date, 0, 0, 0);
  }

  public LanvotroDate(int year, int month, int date, int hrs, int min) {
    super(year, month, date, hrs, min);
    lanvotroDate = new PrivateLanvotroDate(year, month, date, hrs, min, 0);
  }

  public LanvotroDate(int year, int month, int date, int hrs, int min, int sec) {
    super(year, month, date, hrs, min, sec);
    lanvotroDate = new PrivateLanvotroDate(year, month, date, hrs, min, sec);
  }

  public int getYear() {
    // Getters check the mode on every call, so one instance gives real or shifted values depending
    // on when it is asked.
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
   * The setters change the companion too, shifted as the constructors shift it.
   */
  public void setTime(long time) {
    super.setTime(time);
    // Adds OFFSET exactly as PrivateLanvotroDate(long) does, so setTime(t) leaves the companion
    // equal to that of new LanvotroDate(t).
    lanvotroDate.setTime(time + OFFSET);
  }

  public void setYear(int year) {
    super.setYear(year);
    // Matches the field constructor's year shift: setYear(120) stores 117 in the companion.
    lanvotroDate.setYear(year - 3);
  }

  public void setMonth(int month) {
    super.setMonth(month);
    lanvotroDate.setMonth(shiftMonth(month));
  }

  public void setDate(int date) {
    super.setDate(date);
    // Reads the real month through super after the real setDate, so if a large day rolled the date
    // into the next month, that month's length drives the shift.
    lanvotroDate.setDate(shiftDate(shiftMonth(super.getMonth()), date));
  }

  public void setHours(int hours) {
    super.setHours(hours);
    // For example, setHours(10) gives (10 + 17) % 24 = 3 in the companion.
    lanvotroDate.setHours((hours + HOUR_OFFSET) % 24);
  }

  public void setMinutes(int minutes) {
    super.setMinutes(minutes);
    lanvotroDate.setMinutes((minutes + MINUTE_OFFSET) % 60);
  }

  public void setSeconds(int seconds) {
    super.setSeconds(seconds);
    lanvotroDate.setSeconds((seconds + SECOND_OFFSET) % 60);
  }

  public boolean before(Date when) {
    if (VerificationMode.isOn()) {
      // Only this side of the comparison is shifted, and the argument is used as given.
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
      // Date.equals compares getTime values, so another LanvotroDate passed in also answers with
      // its companion time while the mode is on.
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

  private static class PrivateLanvotroDate extends Date {
    public PrivateLanvotroDate() {
      super(currentTimeMillisOffset());
    }

    public PrivateLanvotroDate(long date) {
      super(date + OFFSET);
    }

    public PrivateLanvotroDate(int year, int month, int date) {
      this(year, month, date, 0, 0, 0);
    }

    public PrivateLanvotroDate(int year, int month, int date, int hrs, int min) {
      this(year, month, date, hrs, min, 0);
    }

    public PrivateLanvotroDate(int year, int month, int date, int hrs, int min, int sec) {
      // For example, month 10 and day 10 become month (10 + 5) % 12 = 3 and day (10 + 37) % 30 + 1
      // = 18. The day shift uses the shifted month's length.
      super(year - 3, shiftMonth(month), shiftDate(shiftMonth(month), date), 
          (hrs + HOUR_OFFSET) % 24, (min + MINUTE_OFFSET) % 60, (sec + SECOND_OFFSET) % 60);
    }

    public PrivateLanvotroDate(String s) {
      // Date.parse yields milliseconds, which then go through the long constructor and gain
      // OFFSET.
      this(Date.parse(s));
    }
  }

  static int shiftMonth(int month) {
    // Stays in 0..11 for any month of -5 or above. A lower month yields a negative value, and
    // shiftDate then throws ArrayIndexOutOfBoundsException.
    return (month + MONTH_OFFSET) % 12;
  }

  static int shiftDate(int month, int date) {
    int res = date + DATE_OFFSET;
    // The result always lies in 1..daysInMonth[month], and February counts as 28 days in every
    // year.
    return res % daysInMonth[month] + 1;
  }

  private static final int[] daysInMonth = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  private static final int MONTH_OFFSET = 5;
  private static final int DATE_OFFSET = 37;
  private static final int SECOND_OFFSET = 17;
  private static final int MINUTE_OFFSET = 7;
  private static final int HOUR_OFFSET = 17;

  private static final long OFFSET = 47840837000L;


  // Switches Date constructors to the matching LanvotroDate constructors while verification mode is on
  private static class DateSwitcher extends ConstructorSwitcher {
    private DateSwitcher() {
      // Pairs each Date constructor with the LanvotroDate constructor of identical parameter
      // types.
      super(Date.class, LanvotroDate.class); 
    }

    public Class getTargetClass() {
      return Date.class;
    }

    public Member switchMember(Member member) {
      // Outside verification mode every Date constructor passes through unchanged.
      if (VerificationMode.isOn()) {
        return super.switchMember(member);
      }
      return member;
    }
  }

  public static Member switchDateConstructor(Member dateConstructor) {
    return verificationModeSwitcher.switchMember(dateConstructor);
  }

  /**
   * Must stay above the static block, because static initializers run in text order and moving
   * this field below would register null.
   */
  private static DateSwitcher verificationModeSwitcher = new DateSwitcher();

  static {
    Caller.registerVerificationMember(verificationModeSwitcher);
  }

}

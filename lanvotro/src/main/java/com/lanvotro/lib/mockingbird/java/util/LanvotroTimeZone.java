/*
 * Supplies a substitute default time zone while VerificationMode is on. A switcher, registered
 * with Caller when the class initializes, redirects TimeZone members named getDefault to
 * getDefault here.
 */
package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;

import java.lang.reflect.Member;
import java.util.TimeZone;

public abstract class LanvotroTimeZone {
    public static TimeZone getDefault() {
      if (VerificationMode.isOn()) {
        return lanvotroTimeZone;
      } else {
        return TimeZone.getDefault();
      }
    }

    /**
     * Computed once at class initialization from the JVM default in force then, so later changes
     * to the default do not alter it.
     */
    private static final TimeZone lanvotroTimeZone = getLanvotroTimeZone(TimeZone.getDefault());

    public static TimeZone getLanvotroTimeZone(TimeZone timeZone){
      TimeZone newTZ = timeZone;
      // Picks the first available ID that differs from the given zone's ID. If no such ID exists,
      // the given zone is returned.
      String[] tzIds = TimeZone.getAvailableIDs();
      for (int i = 0; i < tzIds.length; i++) {
        if (!tzIds[i].equals(timeZone.getID())) {
          newTZ = TimeZone.getTimeZone(tzIds[i]);
          break;
        }
      }
      return newTZ;
    }

    private static Member GET_DEFAULT_METHOD; // lazy-initialized in VerificationModeSwitcher

    private static class VerificationModeSwitcher implements VerificationMode.VerificationMember {

      private static final String GET_DEFAULT_NAME = "getDefault";

      public Class getTargetClass() {
        return TimeZone.class;
      }

      public Member switchMember(Member member) {
        if (GET_DEFAULT_NAME.equals(member.getName())) {
          // Looked up once. If the lookup fails, the first incoming member is cached and returned
          // for every later getDefault lookup.
          if (GET_DEFAULT_METHOD == null) {
            try {
              GET_DEFAULT_METHOD = LanvotroTimeZone.class.getDeclaredMethod(GET_DEFAULT_NAME);
            } catch (Exception e) {
              LanvotroLogger.getDiagnosticLogger().warning(StringUtility.trace(e));
              GET_DEFAULT_METHOD = member;
            }
          }
          return GET_DEFAULT_METHOD;
        } else {
          return member;
        }
      }
    }

    static {
      Caller.registerVerificationMember(new VerificationModeSwitcher());
    }

    private LanvotroTimeZone() {
    }
}

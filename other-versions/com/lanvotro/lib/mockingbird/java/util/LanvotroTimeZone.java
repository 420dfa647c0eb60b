/*
 * Supplies a default time zone that differs from the JVM's real default while verification mode is
 * on. It also registers a switcher with Caller that redirects members with an encoded name to a
 * method on a second, encoded class. The substitute zone is computed once at class load. The
 * switcher resolves its classes and the replacement method lazily and caches them in package-level
 * static fields.
 */
package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;

import java.lang.reflect.Member;
import java.util.TimeZone;

public abstract class LanvotroTimeZone
{

    public static TimeZone getDefault()
    {
        // The mode is checked on every call, so a change of mode takes effect at once, while the
        // substitute zone itself stays fixed.
        if(VerificationMode.isOn())
        {
            return lanvotroTimeZone;
        } else
        {
            return TimeZone.getDefault();
        }
    }

    public static TimeZone getLanvotroTimeZone(TimeZone source)
    {
        // Returns the first available ID that differs from source's ID. That is the first entry,
        // or the second when the first is source's own ID. Source itself is returned only if no
        // listed ID differs.
        String ids[] = TimeZone.getAvailableIDs();
        TimeZone realTimeZone = source;
        for(int i = 0; i < ids.length; i++)
        {
            if(!ids[i].equals(source.getID()))
            {
                realTimeZone = TimeZone.getTimeZone(ids[i]);
                break;
            }
        }

        return realTimeZone;
    }

    private static Member GET_DEFAULT_METHOD;
    static Class timeZoneClass;
    static Class lanvotroTimeZoneClass;
    private static final TimeZone lanvotroTimeZone;

    private LanvotroTimeZone()
    {
    }

    static Class classFor(String s)
    {
        
        try {
            try {
                return Class.forName(s);
            } catch (ClassNotFoundException e) {
                // A missing class becomes an unchecked NoClassDefFoundError, with the original
                // exception kept as its cause.
                throw (NoClassDefFoundError)
                    new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable $ex) {
            // Every throwable leaves through rethrow, so this method declares no checked
            // exception.
            throw rethrow($ex);
        }
    }

    static Member getDefaultMethod()
    {
        return GET_DEFAULT_METHOD;
    }

    static Member setDefaultMethod(Member member)
    {
        GET_DEFAULT_METHOD = member;
        return member;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    static 
    {
        // The final field is set once from the real default, so later changes to TimeZone's
        // default do not change the substitute.
        lanvotroTimeZone = getLanvotroTimeZone(TimeZone.getDefault());
        Caller.registerVerificationMember(new VerificationModeSwitcher());
    }

    static class VerificationModeSwitcher
    implements VerificationMode.VerificationMember
    {

        public Class getTargetClass()
        {
            // The class is resolved from the first encoded name on the first call and cached in
            // timeZoneClass.
            return LanvotroTimeZone.timeZoneClass != null ? LanvotroTimeZone.timeZoneClass : (LanvotroTimeZone.timeZoneClass = LanvotroTimeZone.classFor(strings[0]));
        }

        public Member switchMember(Member member)
        {
            if(GET_DEFAULT_NAME.equals(member.getName()))
            {
                // The lookup happens once. On failure the error is logged and the original member
                // is cached instead, so later calls return it without retrying.
                if(LanvotroTimeZone.getDefaultMethod() == null)
                {
                    try
                    {
                        LanvotroTimeZone.setDefaultMethod((LanvotroTimeZone.lanvotroTimeZoneClass != null ? LanvotroTimeZone.lanvotroTimeZoneClass : (LanvotroTimeZone.lanvotroTimeZoneClass = LanvotroTimeZone.classFor(strings[1]))).getDeclaredMethod(GET_DEFAULT_NAME));
                    }
                    catch(Exception e)
                    {
                        LanvotroLogger.getDiagnosticLogger().warning(StringUtility.trace(e));
                        LanvotroTimeZone.setDefaultMethod(member);
                    }
                }
                return LanvotroTimeZone.getDefaultMethod();
            } else
            {
                // Members with any other name pass through unchanged.
                return member;
            }
        }

        private static final String GET_DEFAULT_NAME;
        private static String strings[];

        static 
        {
            GET_DEFAULT_NAME = decodeString(toCharArray(""));
            strings = new String[] {
                decodeString(toCharArray("")), decodeString(toCharArray(""))
            };
        }


        private VerificationModeSwitcher()
        {
        }

        private static char[] toCharArray(String s)
        {
            char ac[] = s.toCharArray();
            if(ac.length < 2)
            {
                ac[0] ^= '\r';
            }
            return ac;
        }

        private static String decodeString(char ac[])
        {
            // Each character is XORed in place with a key that repeats every five positions, and
            // the result is interned so that equal names share one instance.
            for(int i = 0; i < ac.length; i++)
            {
                int n;
                switch(i % 5)
                {
                    case 0:
                        n = 14;
                        break;
                    case 1:
                        n = 28;
                        break;
                    case 2:
                        n = 28;
                        break;
                    case 3:
                        n = 69;
                        break;
                    default:
                        n = 13;
                        break;
                }
                ac[i] = (char)(ac[i] ^ n);
            }

            return new String(ac).intern();
        }

    }
}

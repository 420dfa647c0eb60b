package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.invocation.VerificationMode;

import java.lang.reflect.Member;
import java.util.TimeZone;

public abstract class LanvotroTimeZone
{

    public static TimeZone getDefault()
    {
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
                throw (NoClassDefFoundError)
                    new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable $ex) {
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
        lanvotroTimeZone = getLanvotroTimeZone(TimeZone.getDefault());
        Caller.registerVerificationMember(new LanvotroTimeZone$VerificationModeSwitcher(null));
    }


}

/*
 * Pairs each constructor of a target class with the surrogate-class constructor that takes the
 * same parameter types, so that switchMember hands back the surrogate for a matching target
 * constructor and returns any other member unchanged.
 */
package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.lib.mockingbird.invocation.VerificationMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

public class ConstructorSwitcher implements VerificationMode.VerificationMember
{

    public ConstructorSwitcher(Class targetClass, Class surrogateClass)
    {
        this.targetClass = targetClass;
        map = new HashMap();
        Constructor surrogateMembers[] = surrogateClass.getDeclaredConstructors();
        for(int i = 0; i < surrogateMembers.length; i++)
        {
            Constructor surrogateMember = surrogateMembers[i];
            try
            {
                // getDeclaredConstructor throws when the target has no constructor with these
                // parameter types, and the empty catch then leaves that surrogate constructor out
                // of the map.
                Constructor methodMember = targetClass.getDeclaredConstructor(surrogateMember.getParameterTypes());
                map.put(methodMember, surrogateMember);
            }
            catch(Exception e) {}
        }

    }

    public Member switchMember(Member member)
    {
        Object mappedValue = map.get(member);
        return mappedValue != null ? (Member)mappedValue : member;
    }

    public Class getTargetClass()
    {
        return targetClass;
    }

    private final Class targetClass;
    private final Map map;
}

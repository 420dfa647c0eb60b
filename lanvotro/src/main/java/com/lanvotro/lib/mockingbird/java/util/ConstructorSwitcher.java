package com.lanvotro.lib.mockingbird.java.util;

import com.lanvotro.lib.mockingbird.invocation.VerificationMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.Map;

/**
 * Switches references to a constructor of targetClass to the constructor of newClass
 * with the same parameter types.
 * Constructors of newClass without a matching constructor in targetClass are not used,
 * and constructors of targetClass without a match are not switched.
 */
public class ConstructorSwitcher implements VerificationMode.VerificationMember {

  private final Map map;
  private final Class targetClass;

  /**
   * Pairs constructors by exact parameter types, private ones included, e.g. LanvotroDate(long) with
   * Date(long).
   */
  public ConstructorSwitcher(Class targetClass, Class newClass) {
    this.targetClass = targetClass;
    map = new HashMap();

    Constructor[] declaredConstructors = newClass.getDeclaredConstructors();
    Constructor constructor;
    for (int i = 0; i < declaredConstructors.length; i++) {
      constructor = declaredConstructors[i];
      try {
        // NoSuchMethodException means there is no target constructor with these parameters.
        map.put(targetClass.getDeclaredConstructor(constructor.getParameterTypes()), constructor);
      } catch (Exception e) {
        // no matching constructor in the target class
      }
    }
  }

  /**
   * Lookup relies on Constructor.equals, so any instance of the same constructor matches. Unmapped
   * members come back unchanged.
   */
  public Member switchMember(Member member) {
    Object object = map.get(member);
    if (object != null) {
      return (Member) object;
    }
    return member;
  }

  public Class getTargetClass() {
    return targetClass;
  }

}

/*
 * Copies a method's name, descriptor, signature, access flags and exceptions out of an ASM
 * MethodNode into final fields, then computes derived values such as the modifier flags and the
 * return type. The local-slot count, parameter types, parameter slot indices and LocalVariables
 * are computed lazily on first request and then cached. The class adapter compares methods by key,
 * and the instrumentation code uses the slot data to place its extra locals past the method's own.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm31.AsmUtil;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;

/**
 * Just like ASM's {@link com.lanvotro.org.objectweb.asm.tree.MethodNode} except
 * it supports caching information, has a little more functionality and provides useful information
 */
public class MethodNodeInfo {

  public final String signature;
  public final String name;
  public final String desc;
  public final String key;
  public final boolean isAbstract;
  public final boolean isVoid;
  public final boolean isFinal;
  public final boolean isSynthetic;
  public final boolean isStatic;
  public final boolean isPrivate;
  public final boolean isPackageFriendly;

  public final int access;
  public final String[] exceptions;
  public final ClassNodeInfo declaringClass;
  public final Type returnType;

  public MethodNodeInfo(ClassNodeInfo declaringClass, final MethodNode method) {
    this.declaringClass = declaringClass;

    access = method.access;
    name = method.name;
    desc = method.desc;
    signature = method.signature;
    exceptions = ClassNodeInfo.toArray(method.exceptions);
    oldMaxLocals = method.maxLocals;

    // Name plus descriptor, such as "foo(I)V", identifies an overload uniquely within a class. The
    // class adapter uses this value to avoid adding a method twice.
    key = method.name + method.desc;
    isVoid = desc.endsWith(voidDescriptor);
    returnType = Type.getReturnType(method.desc);
    isAbstract = Modifier.isAbstract(method.access);
    isStatic = Modifier.isStatic(method.access);
    isPrivate = Modifier.isPrivate(method.access);
    isSynthetic = AsmUtil.isSynthetic(method.access);
    isFinal = Modifier.isFinal(method.access);

    // True only when none of public, protected or private is set, which is Java's default package
    // access.
    isPackageFriendly = !Modifier.isPublic(access) && !Modifier.isProtected(access) && !Modifier.isPrivate(access);
  }

  private final int oldMaxLocals;
  /**
   * Integer.MIN_VALUE marks the value as not yet computed, since a real slot count is never
   * negative.
   */
  private int maxLocals = Integer.MIN_VALUE;

  public int getMaxLocals() {
    if (maxLocals == Integer.MIN_VALUE) {
      // Native and abstract methods have no code, so the maxLocals read from the node is not
      // usable for them. The count is rebuilt from the parameters instead: an instance method
      // (JD)V needs 1 + 2 + 2 = 5 slots.
      if (Modifier.isNative(access) || Modifier.isAbstract(access)) {
        // no code: count "this" and the parameter slots
        int size = Modifier.isStatic(access) ? 0 : 1;
        for (int i = 0; i < getParamTypes().length; i++) {
          size += getParamTypes()[i].getSize();
        }
        maxLocals = size;
      } else {
        maxLocals = oldMaxLocals;
      }
    }
    return maxLocals;
  }

  private LocalVariables localVariables;

  /**
   * Created on first use from getMaxLocals, so the reserved slots always start just past the
   * method's own locals.
   */
  public LocalVariables getLocalVariables() {
    if (localVariables == null) {
      localVariables = new LocalVariables(this);
    }
    return localVariables;
  }

  public Type[] getParamTypes() {
    if (paramTypes == null) {
      computeParams();
    }
    return paramTypes;
  }

  private Type[] paramTypes;
  private int[] paramIndex;

  public int[] getParamIndex() {
    if (paramIndex == null) {
      computeParams();
    }
    return paramIndex;
  }

  /**
   * Fills both arrays in one pass, and each getter calls this when its own array is null. A
   * parameter's slot is its position in the local-variable table, where long and double take two
   * slots. For an instance method (IJLjava/lang/String;)V, this gives paramIndex [1, 2, 4]. A
   * static method starts at slot 0, so (JI)V gives [0, 2].
   */
  private synchronized void computeParams() {
    paramTypes = Type.getArgumentTypes(desc);
    paramIndex = new int[paramTypes.length];
    int index = Modifier.isStatic(access) ? 0 : 1;
    for (int i = 0; i < paramTypes.length; i++) {
      Type type = paramTypes[i];
      paramIndex[i] = index;
      index += type.getSize();
    }
  }

  private static String voidDescriptor = decodeChars(toCharsForDecode("")); //$NON-NLS-1$
  public String toString() {
    return declaringClass.name + ":"+key; //$NON-NLS-1$
  }

  private static char[] toCharsForDecode(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x74;
    }
    return chars;
  }

  private static String decodeChars(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 20;
          break;
        case 1:
          key = 107;
          break;
        case 2:
          key = 23;
          break;
        case 3:
          key = 20;
          break;
        default:
          key = 116;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}

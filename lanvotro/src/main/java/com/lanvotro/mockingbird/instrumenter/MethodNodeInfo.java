/*
 * Captures a method's access flags, descriptor and derived facts from an ASM MethodNode. It
 * computes parameter types, parameter slot indices, the local-variable count and the
 * LocalVariables layout based on that count only when first asked for them. key, the name followed
 * by the descriptor, matches the lookup key ClassNodeInfo uses.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.lang.reflect.Modifier;

public class MethodNodeInfo {
	public final ClassNodeInfo declaringClass;
	public final int access;
	public final String name;
	public final String desc;
	public final String signature;
	public final String[] exceptions;
	public final String key;
	public final boolean isVoid;
	public final Type returnType;
	public final boolean isStatic;
	public final boolean isSynthetic;
	public final boolean isPrivate;
	public final boolean isFinal;
	public final boolean isAbstract;
	public final boolean isPackageFriendly;
	private Type[] paramTypes;
	private int[] paramIndex;
	private final int oldMaxLocals;

	public MethodNodeInfo(ClassNodeInfo classInfo, MethodNode node) {
		this.declaringClass = classInfo;
		this.access = node.access;
		this.name = node.name;
		this.desc = node.desc;
		this.signature = node.signature;
		this.exceptions = ClassNodeInfo.toArray(node.exceptions);
		this.oldMaxLocals = node.maxLocals;
		this.key = node.name + node.desc;
		this.isVoid = desc.endsWith(")V");
		this.returnType = Type.getReturnType(node.desc);
		this.isAbstract = Modifier.isAbstract(node.access);
		this.isStatic = Modifier.isStatic(node.access);
		this.isPrivate = Modifier.isPrivate(node.access);
		this.isSynthetic = AsmUtil.isSynthetic(node.access);
		this.isFinal = Modifier.isFinal(node.access);
		// Package-private means none of public, protected or private is set.
		this.isPackageFriendly = !Modifier.isPublic(access) && !Modifier.isProtected(access) &&  !Modifier.isPrivate(access);
	}

	/**
	 * Integer.MIN_VALUE marks a count that has not been computed yet.
	 */
	private int maxLocals = Integer.MIN_VALUE;
	private LocalVariables localVariables;
	public int getMaxLocals() {
		if (maxLocals == Integer.MIN_VALUE) {
			// Native and abstract methods have no code, so the slot count is rebuilt from the
			// descriptor: one slot for this unless the method is static, plus each parameter's
			// size. Example: an instance method (JD)V gives 1 + 2 + 2 = 5.
			if (Modifier.isNative(this.access) || Modifier.isAbstract(this.access)) {
				maxLocals = Modifier.isStatic(access) ? 0 : 1;
				for (int i = 0; i < getParamTypes().length; i++) {
					maxLocals += getParamTypes()[i].getSize();
				}
			} else {
				maxLocals = oldMaxLocals;
			}
		}
		return maxLocals;
	}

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

	public int[] getParamIndex() {
		if (paramIndex == null) {
			computeParams();
		}
		return paramIndex;
	}

	public String toString() {
		return declaringClass.name + ':' + key;
	}

	/**
	 * paramIndex[i] is the local slot where parameter i starts. Example: a static (IJI)V gives 0,
	 * 1 and 3, because the long takes two slots. Both arrays are filled by the same call.
	 */
	private synchronized void computeParams() {
		paramTypes = Type.getArgumentTypes(desc);
		paramIndex = new int[paramTypes.length];
		int len = Modifier.isStatic(access) ? 0 : 1;
		for (int i = 0; i < paramTypes.length; i++) {
			Type type = paramTypes[i];
			paramIndex[i] = len;
			len += type.getSize();
		}
	} 
}

/*
 * Provides MethodInterceptor implementations with their declaring class name and short signature,
 * both derived from the reflected Method that subclasses return from getMethod; subclasses still
 * supply invoke.
 */
package com.lanvotro.lib.interceptor;

import com.lanvotro.common.types.MethodSignature;

import java.lang.reflect.Method;

public abstract class AbstractMethodInterceptor implements MethodInterceptor {

	public abstract Method getMethod();

	public abstract Object invoke(Object object, Object[] parameters) throws Throwable;

    public String getDeclaringClass() {
		return getMethod().getDeclaringClass().getName();
	}

	public String getSignature() {
		return MethodSignature.fromMethod(getMethod()).getShortFormNoNames();
	}
}

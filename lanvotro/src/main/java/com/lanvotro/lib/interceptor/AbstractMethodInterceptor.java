package com.lanvotro.lib.interceptor;

import com.lanvotro.common.types.MethodSignature;

import java.lang.reflect.Method;

/**
 * Helper base class for MethodInterceptors. Keeps track of the method that the
 * interceptor will intercept, and will base the declaring class and signature
 * methods on those values
 */

public abstract class AbstractMethodInterceptor implements MethodInterceptor
{
    /**
     * Subclasses supply only the Method, so the declaring class and the signature are both derived
     * from it and always agree.
     */
    public abstract Method getMethod();
    
    /**
     * {@inheritDoc}
     */
    public String getDeclaringClass()
    {
        return getMethod().getDeclaringClass().getName();
    }
    
    /**
     * {@inheritDoc}
     */
    public String getSignature()
    {
        // Short form without parameter names, the text Interceptor.add parses.
        return MethodSignature.fromMethod(getMethod()).getShortFormNoNames();
    }
    
    /**
     * {@inheritDoc}
     */
    public abstract Object invoke(Object source, Object[] params)
            throws Throwable;
    
}

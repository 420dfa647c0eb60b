package com.lanvotro.lib.interceptor;

/**
 * MethodInterceptor interface
 */
public interface MethodInterceptor
{
    /**
     * The name of the class the interceptor wants to intercept methods on (as by
     * Class.getName()).
     */
    String getDeclaringClass();

    /**
     * The signature of the method to intercept. Anything after the closing
     * parenthesis is ignored.
     */
    String getSignature();

    /**
     * The result is converted to the intercepted method's return type. Returning
     * Interceptor.CALL_ORIGINAL makes intercept return null instead of a value.
     */
    Object invoke(Object source, Object[] params) throws Throwable;
}

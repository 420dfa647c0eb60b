package com.lanvotro.lib.interceptor;

/**
 * Interceptor to intercept a class's static initializer.
 */
public abstract class ClinitInterceptor implements MethodInterceptor
{

 /** Returns the constant "&lt;clinit&gt;()".
  */
public final String getSignature()
{
    // Fixed, final signature; subclasses supply only the declaring class and invoke.
    return "<clinit>()";
}

}

package com.lanvotro.lib.interceptor;

public interface Interceptor$Listener
{

    public abstract void notify(com.lanvotro.common.types.MethodSignature signature, java.lang.Object thiz, java.lang.Object args[], java.lang.Object returnValue, java.lang.Throwable throwable);
}

package com.lanvotro.lib.interceptor;

import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.lib.mockingbird.ClassCache;
import com.lanvotro.lib.mockingbird.MethodCache;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds a registered interceptor for Interceptor.
 */
class Interceptor$Container {
    final MethodInterceptor interceptor;
    final Set messageSet;
    private MethodSignature signature;
    
    /*SYNTHETIC*/ Interceptor$Container(MethodInterceptor methodInterceptor, Interceptor$1 marker) {
        this(methodInterceptor);
    }
    
    private Interceptor$Container(MethodInterceptor methodInterceptor) {
        messageSet = new HashSet();
        interceptor = methodInterceptor;
    }
    
    Class[] getExceptionTypes(Object thiz, String classNameWithSlash, String name, String desc, ClassLoader classloader) {
        try {
            return ((Method) MethodCache.find(thiz, classNameWithSlash, name, desc, classloader)).getExceptionTypes();
        } catch (Throwable ignore) { }
        return new Class[0];
    }
    
    Class getReturnType(ClassLoader classloader) {
        return ClassCache.getClassFromInternalName(signature.getReturnType().getBytecodeName(), classloader, true);
    }

    public void setSignature(String name, String desc) {
        this.signature = MethodSignature.fromRawForm(this.interceptor.getDeclaringClass(), name, desc);
    }

    public MethodSignature getSignature() {
        return signature;
    }
}

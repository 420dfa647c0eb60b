package com.lanvotro.lib.interceptor;

import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.lib.mockingbird.DefaultValueMap;

import java.lang.reflect.Method;

/**
 * Interceptor to force the result of a method to be the default value as defined
 * by DefaultValueMap
 */
public class InterceptorWithDefaultValue implements MethodInterceptor
{

    private final Method method;

    /**
     * Private constructor: instances are created only through addInterceptor.
     */
    private InterceptorWithDefaultValue(Method method)
    {
        this.method = method;
    }

    /** Returns the default value for the method's type.
     */
    public Object invoke(Object source, Object[] params) throws Throwable
    {
        // Parameters are ignored; every call yields the default for the return type.
        return DefaultValueMap.getDefaultValue(method.getReturnType(), false);
    }
    
    /** Installs the interceptor on a class.
     *  Installs an interceptor for each declared method of the class.
     */
    public static void addInterceptor(Class clazz){
        
        // Any Throwable during reflection or registration is swallowed, so a class can end up only
        // partly intercepted.
        try{
            // Declared methods only, so inherited methods are not intercepted. The class is put in
            // the no-warning set, so no per-method info is logged.
            Method[] methods = clazz.getDeclaredMethods();
            Interceptor.addToNoWarningClasses(ClassName.get(clazz));
            for(int i = 0; i < methods.length; i++){
                Interceptor.add(new InterceptorWithDefaultValue(methods[i]));
            }
        } catch (Throwable x){
        }
    }
    
    /** Installs the interceptor on a single method.
     */
    public static void addInterceptor(Method method){
        Interceptor.add(new InterceptorWithDefaultValue(method));
    }   

    /* (non-spec)
     * @see com.lanvotro.lib.interceptor.MethodInterceptor#getDeclaringClass()
     */
    public String getDeclaringClass()
    {
        return method.getDeclaringClass().getName();
    }

    public String getReturnType(){
        return ClassName.get(method.getReturnType()).getName();
    }
    /* (non-spec)
     * @see com.lanvotro.lib.interceptor.MethodInterceptor#getSignature()
     */
    public String getSignature()
    {
        // Short form without parameter names, the text Interceptor.add parses.
        return MethodSignature.fromMethod(method).getShortFormNoNames();
    }
}

/*
 * Keeps a static registry from original class names to mock class names, where "(auto)" marks a
 * mock to be created by default. It also relays return values and exceptions reported by mock
 * classes. Each notify call first throws MockDisabledException when mocking is off. It then looks
 * up TBEInstrumentUtils by reflection and forwards to its matching static method. If that class or
 * method is not found, the event is printed to standard output instead.
 */
package com.lanvotro.lib;

import com.lanvotro.common.types.MethodSignature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConcreteMocks
{
    /**
     * Keys and values are class names as given by Class.getName(); registering the same original
     * again replaces its earlier mock name.
     */
    private static final Map mocks = new HashMap();
    private static Method notifyReturn;
    private static Method notifyException;
    /**
     * Set when the reflective lookup fails, so getInstrumentUtils does not retry it; while the
     * matching method stays null, the notify methods fall back to printing.
     */
    private static Throwable notifyFailure;

    public static void registerConcreteMock(Class originalClass, Class mockClass)
    {
        mocks.put(originalClass.getName(), mockClass.getName());
    }

    public static void registerConcreteMock(String originalClassName,
            String mockClassName)
    {
        mocks.put(originalClassName, mockClassName);
    }
    
    public static void createDefaultConcreteMock(Class originalClass)
    {
        mocks.put(originalClass.getName(), "(auto)");        
    }
    
    public static void createDefaultConcreteMock(String originalClassName)
    {
        mocks.put(originalClassName, "(auto)");        
    }

    public static Map getMappings()
    {
        // Callers get a read-only view, which still reflects later register or clear calls.
        return Collections.unmodifiableMap(mocks);
    }

    public static void clear()
    {
        mocks.clear();
    }
    
    public static void setMockingEnabled(boolean enabled) {
        ConcreteMocks.enabled = enabled;
    }
    /**
     * Starts true, so notifications go through until setMockingEnabled(false) is called.
     */
    private static boolean enabled = true;


    /** Notifies the 
     *  receipt of a return value from a mock class.
     */
    public static void notifyConcreteMockReturn(Object value, String className, String methodName, 
            String desc, Object thisObject, Object[] params)
    {
        if (!enabled) throw new MockDisabledException();
        
        MethodSignature msig = MethodSignature.fromRawForm(className, methodName, desc);
        getInstrumentUtils();
        if(notifyReturn != null){
            
            try {
                // The target is static, hence the null receiver; failures inside it are printed
                // rather than rethrown.
                notifyReturn.invoke(null, new Object[]{value, msig, thisObject, params});
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }else{
            
            System.out.println(msig + " returns " + value);
            // Only a warning: if the descriptor's parameter count differs from params.length, this
            // is printed and the call still returns normally.
            if(msig.getParamTypes().length != params.length){
                System.out.println("parameter length mismatch!");
            }
        }
        
    }
    
    /** Notifies the 
     *  receipt of an exception from a mock class.
     */
    public static void notifyConcreteMockException(Throwable exception, String className, String methodName, 
            String desc, Object thisObject, Object[] params)
    {
        if (!enabled) throw new MockDisabledException();
        
        MethodSignature msig = MethodSignature.fromRawForm(className, methodName, desc);
        getInstrumentUtils();
        if(notifyException != null){
            
            try {
                notifyException.invoke(null, new Object[]{exception, msig, thisObject, params});
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println(msig + " throws " + exception);
            if(msig.getParamTypes().length != params.length){
                System.out.println("parameter length mismatch!");
            }
        }
        
    }
    
    
    private static void getInstrumentUtils(){
    
        // After one attempt, either notifyReturn or notifyFailure is set, so later calls skip the
        // lookup.
        if(notifyReturn == null && notifyFailure == null){
            Class instrumentUtils;
            try {
                instrumentUtils = Class.forName("com.lanvotro.tbe.instrument.TBEInstrumentUtils");
                notifyReturn = instrumentUtils.getDeclaredMethod("notifyConcreteMockReturn", 
                        new Class[]{Object.class, MethodSignature.class, Object.class, Object[].class});
                notifyException = instrumentUtils.getDeclaredMethod("notifyConcreteMockException",
                        new Class[]{Throwable.class, MethodSignature.class, Object.class, Object[].class});
            } catch (ClassNotFoundException e) {
                notifyFailure = e;
            } catch (NoSuchMethodException e) {
                notifyFailure = e;
            }
        }
        
    }
}

/*
 * Holds a static registry of MethodInterceptor objects keyed by internal class name, then method
 * name, then argument descriptor, and runs the matching one when an intercepted method is called.
 * add parses each interceptor's signature and stores the interceptor wrapped in a Container.
 * findInterceptor looks it up, ignoring the return type and any classes blocked through
 * methodInterceptorNotAllowed. intercept invokes it, converts its result to the method's return
 * type, passes thrown exceptions to Utils.handleExceptions and reports the call to an optional
 * Listener. It returns null when nothing is registered or when the interceptor answers
 * CALL_ORIGINAL or Value.DO_NOTHING.
 */
package com.lanvotro.lib.interceptor;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.ClassCache;
import com.lanvotro.lib.mockingbird.MethodCache;
import com.lanvotro.lib.mockingbird.TypeMismatchedError;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.Value;
import com.lanvotro.lib.mockingbird.tape.ExceptionHolder;
import com.lanvotro.org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class Interceptor
{
    /**
     * Called after an interceptor runs, with either its return value or the exception it threw; it
     * is skipped when the interceptor answered with either marker value.
     */
    public static interface Listener {
        void notify(MethodSignature method, Object thisObject, Object[] params,
            Object returnValue, Throwable exception);
    }
    

    /**
     * Interceptors return this object from invoke to make intercept return null instead of a
     * Value.
     */
    public static final Object CALL_ORIGINAL = Value.DO_ORIGINAL;

    /**
     * Wraps one registered interceptor. Its signature is reset by setSignature on every intercept
     * call, so it reflects the latest call. messageSet records which type-mismatch warnings were
     * already logged for this interceptor.
     */
    private static class Container
    {
        private final MethodInterceptor interceptor;

        private MethodSignature signature;

        private Container(MethodInterceptor interceptor)
        {
            this.interceptor = interceptor;
        }

        /**
         * Looks up the real method to learn its declared exceptions; any failure, including a
         * lookup result that is not a Method, yields an empty array.
         */
        private Class[] getExceptionTypes(Object thisObject,
                String internalClassName, String methodName,
                String methodDescription, ClassLoader classLoader)
        {
            try
            {
                Method method = (Method) MethodCache.find(thisObject,
                    internalClassName, methodName, methodDescription,
                    classLoader);
                return method.getExceptionTypes();
            } catch (Throwable x)
            {
                return new Class[0];
            }
        }

        /**
         * Reads the signature set by the latest setSignature call, so setSignature must run first,
         * as intercept does.
         */
        private Class getReturnType(ClassLoader classLoader)
        {

            /**
             * Would have been smarter to cache the return type here and just
             * use it as needed. It isn't that expensive as is. Would be cool to
             * combine the "valueAdapter" stuff from the Caller class with a
             * concept for assignability between classes (or Types). However,
             * these types still need to gracefully cross class for any type to
             * be handled reasonably.
             */
            return ClassCache.getClassFromInternalName(signature
                .getReturnType().getBytecodeName(), classLoader, true);
        }

        private final Set messageSet = new HashSet();

        public void setSignature(String name, String methodDescription)
        {
            signature = MethodSignature.fromRawForm(interceptor
                .getDeclaringClass(), name, methodDescription);
        }

        public MethodSignature getSignature()
        {
            return signature;
        }
    }

    /**
     * Maps argument-only descriptors such as "(ILjava/lang/String;)" to Containers for one method
     * name.
     */
    private static class DescriptorMap
    {
        private boolean contains(String desc)
        {
            return map.keySet().contains(desc);
        }

        private void add(String desc, Container interceptor)
        {
            assert desc.endsWith(")");
            map.put(desc, interceptor);
        }

        private Object get(String descriptor)
        {
            String shortForm = descriptorWithReturnMap
                .getProperty(descriptor);
            if (shortForm == null)
            {
                // Example: "(I)V" becomes "(I)", which is the form add stored; the result is
                // cached so each distinct descriptor is cut only once.
                shortForm = descriptor.substring(0, descriptor.lastIndexOf(')') + 1);
                descriptorWithReturnMap.put(descriptor,
                    shortForm);
            }
            return map.get(shortForm);
        }

        private Properties descriptorWithReturnMap = new Properties();

        private Map map = new ClassCacheMap(Interceptor.class.getName());
    }

    private Interceptor() {
        // intentionally blank.
    }

    /**
     * Maps an internal class name with '/' separators to a map from method name to DescriptorMap.
     */
    private static Map map = new ClassCacheMap(Interceptor.class.getName() + ".classMap");

    /**
     * Classes whose added interceptors are not logged at info level.
     */
    private static Set noWaringClasses = new HashSet();
    
    public static void addToNoWarningClasses(ClassName name) {
         noWaringClasses.add(name);
    }
    
    /**
     * A later interceptor for the same class, method name and argument descriptor replaces the
     * earlier one, and the info log is written only for the first.
     */
    public static void add(MethodInterceptor interceptor)
    {
    	// ignore any interceptors for our own implementation methods
    	if(interceptor.getSignature() != null && interceptor.getSignature().startsWith("$lanvotro_inc")){
    		return;
    	}
        String declaringClass = interceptor.getDeclaringClass();
        if (declaringClass == null || declaringClass.length() == 0)
        {
            LanvotroLogger
                .getUserLogger()
                .severe(
                    "getDeclaringClass() of method interceptor returns null or empty string.");
            return;
        }
        declaringClass = declaringClass.trim();
        String sig = interceptor.getSignature();
        if (sig == null || sig.length() == 0)
        {
            LanvotroLogger
                .getUserLogger()
                .severe(
                    "getSignature() of method interceptor returns null or empty string.");
            return;
        }

        ClassName className = ClassName.get(declaringClass);
        // Keys use '/' so they match the internal names findInterceptor receives; "java.util.List"
        // is stored as "java/util/List".
        String name = declaringClass.replace('.', '/');
        Map methodMap = (Map) map.get(name);
        if (methodMap == null)
        {
            methodMap = new HashMap();
            map.put(name, methodMap);
        }
        
        MethodSignature signature = null;

        /*
         * We pass a well-formed descriptor for efficiency's sake, but we
         * shouldn't assume either that the thing passed in is well formed or
         * that it was passed in.
         * 
         * Also, we've included other annotations on interceptors that are well
         * formed and that we don't need to check.
         */
        int right = sig.indexOf(')');
        ClassName returnClassName = ClassName.VOID;
            // When text follows ')', the signature is cut there, so "foo(int)int" becomes
            // "foo(int)". A signature ending in ')' or lacking ')' is passed whole. The return
            // type is recorded as void because lookups ignore it.
            if (right > 0 && right != sig.length() - 1)
            {
                /*
                 * The String has at least '(' ... ')' in it, plus stuff after
                 * that is ignored.
                 */
                signature = new MethodSignature(className, sig.substring(0, right + 1), returnClassName);
            }
            else
            {
                /* Assume no return type. */
                signature = new MethodSignature(className, sig, returnClassName);
            }


        String methodName = signature.getName();
        DescriptorMap signatureMap = (DescriptorMap) methodMap
            .get(methodName);
        if (signatureMap == null)
        {
            signatureMap = new DescriptorMap();
            methodMap.put(methodName, signatureMap);
        }
        
        String bytecodeForm = signature.getBytecodeForm();
        // Drops the return type from the bytecode form, leaving the argument descriptor used as
        // the key.
        String descriptor = bytecodeForm.substring(0, bytecodeForm.indexOf(')')+1);
        if (!signatureMap.contains(descriptor) && !noWaringClasses.contains(className) )
        {
            LanvotroLogger.getUserLogger().info(
                "Interceptor added for method: "
                    + signature.getLongFormNoNames());
        }
        signatureMap.add(descriptor, new Container(interceptor));
    }

    /**
     * Leaves noMethodInterceptorSet and the listener untouched; allowMethodInterceptors resets the
     * former.
     */
    public static void clear()
    {
        map.clear();
        noWaringClasses.clear();
    }

    public static String convertSignature(Method method)
    {
        String bytecodeForm = MethodSignature.fromMethod(method).getBytecodeForm();
        return method.getName() + bytecodeForm;
    }

    public static Object findInterceptor(String internalClassName,
            String methodName, String descriptor)
    {
    	
        // Blocked classes report no interceptor even when one is registered.
        if (!isMethodInterceptorsAllowed(internalClassName))
        {
            return null;
        }
        // Any level may be missing, and a null at any step is returned as null.
        Object ret = map.get(internalClassName);
        if(ret != null){
        	ret = ((Map) ret).get(methodName);
        }
        if(ret != null){
        	ret = ((DescriptorMap) ret).get(descriptor);	
        }
        return ret;
    }
    
    public static void methodInterceptorNotAllowed(String className){
       // Dots become slashes, so Class.getName() forms and internal names hit the same entry.
       noMethodInterceptorSet.add(className.replace('.', '/'));
    }
    
    public static void allowMethodInterceptors(){
        noMethodInterceptorSet.clear();
    }
    
    public static boolean isMethodInterceptorsAllowed(String className){
        return ! noMethodInterceptorSet.contains(className.replace('.', '/'));
    }

    /** class names that don't allow method interceptors.
     */
    private static final Set noMethodInterceptorSet = new HashSet();


    /**
     * For use with reflection to intercept a method that is invoked
     * reflectively.
     */
    public static Value intercept(Method method, Object thisObject,
            Object[] params) throws Throwable
    {
        // Builds the internal name and full descriptor the registry expects from a reflective
        // Method, and returns null when no interceptor is registered.
        String internalName =  Type.getInternalName(method.getDeclaringClass());
        String methodName = method.getName();
        String methodDescriptor = Type.getMethodDescriptor(method);
        Object object = findInterceptor(internalName, methodName, methodDescriptor);
        if(object != null){
            return intercept(object, thisObject, internalName, methodName, methodDescriptor, params, method.getDeclaringClass().getClassLoader());
        }

        return null;
    }
    
    public static Value intercept(Object object, Object thisObject,
            String internalClassName, String methodName,
            String methodDescription, Object[] params, ClassLoader classLoader)
            throws Throwable
    {
        if (object == null)
        {
            return null;
        } 
        Container container = (Container) object;
            // Records this call's name and descriptor before invoking, since getReturnType, the
            // exception handling and the listener read it afterwards.
            container.setSignature(methodName, methodDescription);
            Object value = null;
            Throwable exception = null;
            try
            {
                value = container.interceptor.invoke(thisObject, params);
                // Either marker means no substitute value: intercept returns null, and the check
                // in finally keeps the listener from being told.
                if(value == CALL_ORIGINAL || value == Value.DO_NOTHING){
                    return null;
                }
                // Caller.convertValue adapts the result to the method's return class loaded
                // through classLoader; a TypeMismatchedError from it or from the interceptor is
                // handled just below.
                return new Value(Caller.convertValue(
                    container.getReturnType(classLoader), value));
            } catch (TypeMismatchedError err)
            {
                // This error message is often tough for customers to understand
                // unless we can tell them which interceptor caused it.
                if (container.messageSet.add(err.toString()))
                {
                    // The first time a given mismatch message is seen for this interceptor, a copy
                    // naming the interceptor class is logged with the original stack; the original
                    // error is rethrown either way.
                    TypeMismatchedError exc = new TypeMismatchedError(
                        "From interceptor '"
                            + container.interceptor.getClass().getName()
                            + "' -- " + err.getMessage());
                    exc.setStackTrace(err.getStackTrace());
                    LanvotroLogger.getUserLogger().warning(
                        StringUtility.cleanTrace(exc));
                }
                throw err;
            } catch (Throwable x)
            {
                // Other throwables go to Utils.handleExceptions with the real method's declared
                // exceptions and its long-form name; if that returns normally, intercept returns
                // null.
                exception = x;
                Utils.handleExceptions(
                    new ExceptionHolder(exception), container
                        .getExceptionTypes(thisObject, internalClassName,
                            methodName, methodDescription, classLoader),
                    container.getSignature().getLongFormNoNames());
            } finally
            {
                // Runs on both return and throw; value stays null when invoke threw, so the
                // listener then receives the exception.
                if(listener != null && value != Interceptor.CALL_ORIGINAL && (value != Value.DO_NOTHING)){
                    listener.notify(container.getSignature(), thisObject, params, value, exception);
                }
            }
            return null;
    }

    /**
     * A single listener shared by all interceptors; setting null turns notification off.
     */
    private static Listener listener;
    public static void setListener(Listener listener){
        Interceptor.listener = listener;
    }
}

/*
 * Runs a reflected method for the mocking layer and unwraps InvocationTargetException, so callers
 * see the method's own exception. execute handles Class.newInstance, dynamic proxies, and, for
 * static calls and ObjectInputStream.readObject, passes the call to invokeUsingThreadClassLoader
 * on an interposer class. loadSpecialInvokeMethod defines that class in the context class loader
 * from bundled class bytes. The looked-up method is cached in specialInvokeMethod, dontTryAnyMore
 * stops retries after a load throws, and clear resets both.
 */
package com.lanvotro.lib.mockingbird.invocation;

import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.common.util.DefiningClassLoader;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.common.util.ReflectionCacheRegistry;
import com.lanvotro.lib.mockingbird.MockingbirdError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Invokes methods reflectively. Static calls and ObjectInputStream.readObject
 * are routed through an interposer class loaded into the context class loader
 * when one is available.
 */
public class Invoke {

    public static Object execute(Method method, Object thisObject, Object[] params) throws Throwable {

        if (method == null) {
            throw new MockingbirdError("method is null");
        }

        // A null target is accepted only for static methods.
        if (thisObject == null && !Modifier.isStatic(method.getModifiers())) {
            throw new NullPointerException();
        }

        // Class.newInstance is redirected to the class's no-argument constructor, which also
        // reaches non-public constructors.
        if (method.getDeclaringClass() == Class.class && "newInstance".equals(method.getName())) {
            return invokeNewInstance(method, thisObject);
        }

        try {
            // For a proxy, its handler is called directly with the proxy, method and params
            // instead of reflecting on the proxy class.
            if (thisObject != null && Proxy.class.isInstance(thisObject)) {
                return Proxy.getInvocationHandler(thisObject).invoke(thisObject, method, params);
            }

            // Without this, reflective invocation of a non-public method would fail with an access
            // error.
            if (!Modifier.isPublic(method.getModifiers())) {
                method.setAccessible(true);
            }

            try {
                // static call or ObjectInputStream.readObject
                if (thisObject == null
                    || (method.getDeclaringClass() == ObjectInputStream.class && "readObject".equals(method.getName()))) {
                    // load the interposer on first use
                    if (!dontTryAnyMore && specialInvokeMethod == null) {
                        // A null result without a thrown error leaves dontTryAnyMore false, so
                        // loading is attempted again on the next static or readObject call.
                        specialInvokeMethod = loadSpecialInvokeMethod();
                    }
                    if (specialInvokeMethod != null) {
                        // The interposer receives the original method, target and params as its
                        // three arguments.
                        return specialInvokeMethod.invoke(null, new Object[] {
                            method, thisObject, params
                        });
                    }
                }
            } catch (InvocationTargetException t) {
                // Unwraps exceptions thrown inside the interposer or the method it ran.
                throw t.getTargetException();
            } catch (Throwable t) {
                throw t;
            }

            // Reached for ordinary instance calls, and for static or readObject calls when no
            // interposer is available.
            return method.invoke(thisObject, params);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * thisObject is the Class whose newInstance was called. A missing no-argument constructor is
     * reported as InstantiationException, as Class.newInstance does, and exceptions thrown by the
     * constructor are unwrapped.
     */
    private static Object invokeNewInstance(Method method, Object thisObject) throws InstantiationException, Throwable {
        try {
            Class cls = (Class) thisObject;
            Constructor c = cls.getDeclaredConstructor(new Class[0]);
            if (!Modifier.isPublic(c.getModifiers())) {
                c.setAccessible(true);
            }
            return c.newInstance(new Object[0]);
        } catch (NoSuchMethodException nsme) {
            throw new InstantiationException(method.getDeclaringClass().getName());
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } catch (Throwable e) {
            throw e;
        }
    }

    private Invoke() {
        // not used
    }

    /**
     * Forgets the cached interposer method, allows loading to be tried again, and empties
     * memberMap.
     */
    public static void clear() {
        specialInvokeMethod = null;
        dontTryAnyMore = false;
        memberMap.clear();
    }

    /**
     * Returns null when the context loader is not a DefiningClassLoader or the class file is
     * absent. Any throwable during definition or lookup sets dontTryAnyMore, so later calls skip
     * the attempt.
     */
    private static Method loadSpecialInvokeMethod() throws IOException, ClassNotFoundException {
        try {
            ClassLoader cl = ReflectionCacheRegistry.getContextClassLoader();
            if (!(cl instanceof DefiningClassLoader)) {
                return null;
            }
            byte[] classBytes = null;
            classBytes = readInterposerClass();

            if (classBytes == null) {
                return null;
            }

            Class interposerClass = ((DefiningClassLoader) cl).loadClassFromBytes(INTERNAL_INTERPOSER_CLASS_NAME,
                classBytes);
            if (interposerClass == null) {
                return null;
            }
            return interposerClass.getDeclaredMethod("invokeUsingThreadClassLoader", new Class[] {
                Method.class, Object.class, new Object[0].getClass()
            });
        } catch (Throwable t) {
            dontTryAnyMore = true;
            return null;
        }
    }

    /**
     * Reads the interposer class file through this class's own loader, although it is later
     * defined in the context loader; returns null if the resource is absent.
     */
    private static byte[] readInterposerClass() throws IOException {
        byte[] classBytes = null;
        InputStream resourceAsStream = Invoke.class.getClassLoader().getResourceAsStream(
            INTERNAL_INTERPOSER_CLASS__FILE_NAME);
        if (resourceAsStream != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtility.copy(resourceAsStream, baos);
            classBytes = baos.toByteArray();
            resourceAsStream.close();
            baos.close();
        }
        return classBytes;
    }

    private static final Map memberMap = new ClassCacheMap(Invoke.class.getName() + ".memberMap");

    /**
     * Binary name under which the interposer class is defined and looked up.
     */
    private static final String INTERNAL_INTERPOSER_CLASS_NAME = "user.lanvotro.invocation.Interposer";

    /**
     * Resource path form of the class name, "user/lanvotro/invocation/Interposer.class".
     */
    private static final String INTERNAL_INTERPOSER_CLASS__FILE_NAME = INTERNAL_INTERPOSER_CLASS_NAME.replace('.', '/')
        + ".class";

    /**
     * Cached invokeUsingThreadClassLoader method; null until a load succeeds or after clear.
     */
    private static Method specialInvokeMethod = null;

    private static boolean dontTryAnyMore = false;
}

package com.lanvotro.lib;

import com.lanvotro.common.util.ReflectionCacheRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * Marker calls for generated mock code. Outside the mock feature, every doOriginal variant and
 * autoImplement throws RuntimeException, and getObject throws IllegalStateException when the
 * factory cannot be found.
 */
public class MockUtils
{
    /**
     * A single unseeded Random shared by every caller of getRandom.
     */
    private static Random rnd = new Random();

    /**
     * If this method is invoked, then we should NOT do any checking of the
     * return value.
     */
    public static void doNothing()
    {
    }

    /**
     * If this method is invoked first, then we should instead call the
     * existing, original **_original() method. If it is not, we will simply
     * throw a runtime exception.
     */
    public static Object doOriginal()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * If this method is invoked first, then we should assume the return value
     * of the method should be automatically implemented. This is differentiated
     * from doOriginal in that the object may not be working properly after a
     * call to autoImplement.
     */
    public static Object autoImplement()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * If this method is invoked first, then we should call the existing,
     * original **_original() method. If it is not, we will simply throw a
     * runtime exception.
     */
    public static boolean doOriginalBoolean()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * If this method is invoked first, then we should call the existing,
     * original **_original() method. If it is not, we will simply throw a
     * runtime exception.
     */
    public static byte doOriginalByte()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * If this method is invoked first, then we should call the existing,
     * original **_original() method. If it is not, we will simply throw a
     * runtime exception.
     */
    public static char doOriginalChar()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * If this method is invoked first, then we should call the existing,
     * original **_original() method. If it is not, we will simply throw a
     * runtime exception.
     */
    public static short doOriginalShort()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * If this method is invoked first, then we should call the existing,
     * original **_original() method. If it is not, we will simply throw a
     * runtime exception.
     */
    public static int doOriginalInt()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * If this method is invoked first, then we should call the existing,
     * original **_original() method. If it is not, we will simply throw a
     * runtime exception.
     */
    public static long doOriginalLong()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * If this method is invoked first, then we should call the existing,
     * original **_original() method. If it is not, we will simply throw a
     * runtime exception.
     */
    public static float doOriginalFloat()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * If this method is invoked first, then we should call the existing,
     * original **_original() method. If it is not, we will simply throw a
     * runtime exception.
     */
    public static double doOriginalDouble()
    {
        throw new RuntimeException(
            "this method only works as part of the Agitator mock feature");
    }

    /**
     * Cached reflective handle. getObjectFailed records the first lookup failure so the lookup is
     * not retried.
     */
    private static Method getObject;

    private static Throwable getObjectFailed;

    public static Object getObject(String typeName)
    {
        // The lookup runs only while both fields are still null.
        if (getObject == null && getObjectFailed == null)
        {
            findGetObjectMethod();
        }
        if (getObject != null)
        {
            try
            {
                // Static call; the boolean argument is always true here.
                return getObject.invoke(null, new Object[] { typeName,
                    Boolean.TRUE });
            } catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e)
            {
                // The target exception is unwrapped so callers see the original Error or
                // RuntimeException. Checked causes are wrapped in a RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof Error) {
                    throw (Error)cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException)cause;
                } else {
                    throw new RuntimeException(cause);
                }
            }
        }
        // Reached only when the factory method could not be resolved.
        throw new IllegalStateException(
            "MockUtils.getObject() may only be invoked within a Concrete Mock class");
    }

    private static void findGetObjectMethod()
    {
        try
        {
            // The factory class is loaded and initialized through the context class loader, not
            // through this class's loader.
            ClassLoader loader = ReflectionCacheRegistry
                .getContextClassLoader();
            Class factoryUtils = Class.forName(
                "com.lanvotro.agitator.lib.FactoryUtils", true, loader);
            getObject = factoryUtils.getDeclaredMethod("getObject",
                new Class[] { String.class, boolean.class });
        } catch (ClassNotFoundException e)
        {
            getObjectFailed = e;
        } catch (NoSuchMethodException e)
        {
            getObjectFailed = e;
        } catch (NoClassDefFoundError e)
        {
            // A NoClassDefFoundError, e.g. from a missing dependency of the factory class, is also
            // recorded as a failed lookup.
            getObjectFailed = e;
        }
    }

    public static Random getRandom()
    {
        return rnd;
    }

    /**
     * Static utility; never instantiated.
     */
    private MockUtils()
    {
        
    }
}

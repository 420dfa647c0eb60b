package user.lanvotro.invocation;

import com.lanvotro.lib.NoObfuscation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Invokes methods reflectively after making them accessible.
 */
public class Interposer implements NoObfuscation {

    /**
     * @param m
     *            the method to invoke, must not be <code>null</code>
     * @param receiver
     *            if <code>m</code> is an instance method, then this is the
     *            instance upon which to make the invocation, otherwise, if
     *            <code>m</code> is static, then <code>receiver</code> may
     *            be <code>null</code>
     * @param parms
     *            the parameters to pass to <code>m</code>
     * @return whatever is returned from the invocation
     */
    public static Object invokeUsingThreadClassLoader(Method m,
            Object receiver, Object parms[]) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        m.setAccessible(true);
        return m.invoke(receiver, parms);
    }

}

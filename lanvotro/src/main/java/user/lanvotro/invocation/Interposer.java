/*
 * Invokes a reflected method on a target object with the given arguments, first marking it
 * accessible so that non-public methods can be called.
 */
package user.lanvotro.invocation;

import com.lanvotro.noobfuscation.NoObfuscation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Interposer implements NoObfuscation {
    
    public static Object invokeUsingThreadClassLoader(Method m, 
                                                      Object th, 
                                                      Object[] params)
            throws IllegalArgumentException, IllegalAccessException, 
                   InvocationTargetException {
        m.setAccessible(true);
        // Exceptions thrown by the invoked method arrive wrapped in InvocationTargetException.
        return m.invoke(th, params);
    }
}

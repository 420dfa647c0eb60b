/*
 * Decides whether an intercepted call should be skipped because a SkipCall checker lists both its
 * method name and a class the object belongs to. skipCheck takes the method name from the part of
 * the signature before "(" and tests it against checkers that getCkeckers builds on first use.
 * That list is the built-in LOGGER entry plus each SkipLoggingCall entry converted by convert, and
 * it is cached in classesToCkeck.
 */
package com.lanvotro.lib.mockingbird.invocation;

import com.lanvotro.common.util.SkipCall;
import com.lanvotro.common.util.SkipLoggingCall;
import com.lanvotro.lib.interceptor.Interceptor;
import com.lanvotro.lib.mockingbird.ClassCache;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 *
 * Implements a check for no-op calls
 * 
 */
public class SkipNoOpCall {

    /**
     * Applies only when Interceptor allows method interceptors for the object's runtime class, and
     * a signature without "(" is never skipped. thisObject must be non-null here, because getClass
     * is called before shouldCallBeSkipped's null check.
     */
    public static boolean skipCheck(Object thisObject, String signature) {
        if (Interceptor.isMethodInterceptorsAllowed(thisObject.getClass().getName())) {
            int idx = signature.indexOf('(');
            if (idx >= 0) {
                String methodName = signature.substring(0, idx);
                if (shouldCallBeSkipped(getCkeckers(),
                    thisObject,
                    methodName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Skips when some checker lists the method name and has a supported class the object is an
     * instance of, so subclasses of a listed class are covered too.
     */
    private static boolean shouldCallBeSkipped(SkipCall[] checkers, Object obj, String methodName) {
        if (obj == null) {
            return false;
        }
        for (int i = 0; i < checkers.length; i++) {
            Set supportedMethodNames = checkers[i].getSupportedMethodNames();
            if (supportedMethodNames.contains(methodName)) {
                Class[] supportedClasses = checkers[i].getSupportedClasses();
                for (int j = 0; j < supportedClasses.length; j++) {
                    if (supportedClasses[j].isInstance(obj)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resolves each internal class name through ClassCache; if any name fails to resolve, the
     * whole entry is dropped by returning null. The method names are copied into a new set.
     */
    private static SkipCall convert(final SkipLoggingCall loggingCall) {
        Set classSet = new HashSet();
        Set classNames = loggingCall.getSupportedClassNames();
        for (Iterator iterator = classNames.iterator(); iterator.hasNext();) {
            try {
                String name = (String) iterator.next();
                classSet.add(ClassCache.getClassFromInternalName(name));
            } catch (Throwable e) {
                return null;
            }
        }

        final Class[] classes = (Class[]) classSet.toArray(new Class[0]);
        final Set set = new HashSet(loggingCall.getSupportedMethodNames());

        return new SkipCall() {


            public Class[] getSupportedClasses() {
                return classes;

            }


            public Set getSupportedMethodNames() {
                return set;
            }
        };

    }

    /**
     * Checkers are gathered in a HashSet, so entries equal by equals collapse to one and their
     * order is not kept.
     */
    private static SkipCall[] getCkeckers() {
        if (classesToCkeck == null) {
            Set classSet = new HashSet();
            for (int i = 0; i < classesInJava.length; i++) {
                classSet.add(classesInJava[i]);
            }
            for (int i = 0; i < SkipLoggingCall.classes.length; i++) {
                SkipCall convert = convert(SkipLoggingCall.classes[i]);
                if (convert != null) {
                    classSet.add(convert);
                }
            }
            classesToCkeck = (SkipCall[]) classSet.toArray(new SkipCall[0]);
        }
        return classesToCkeck;
    }

    static private SkipCall[] classesToCkeck = null;

    private final static SkipCall classesInJava[] = new SkipCall[] {
        SkipCall.LOGGER
    };

}

/*
 * Resolves reflective constructors and methods from a receiver object or class name plus a JVM
 * method descriptor, and builds descriptor-style signature strings for reflective members, caching
 * both. The public find checks nested maps (class, then method name, then descriptor): one map for
 * constructors and static methods, one for instance methods. A miss is resolved by reflection and
 * stored, and a shared marker object records a failed lookup so that later calls fail without
 * reflecting again. Signature strings for a Member are computed once and kept in memberMap, and
 * clear empties all three caches.
 */
package com.lanvotro.lib.mockingbird;

import com.lanvotro.common.logging.LanvotroLogger;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.types.MethodSignature;
import com.lanvotro.common.util.ClassCacheMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.objectweb.asm.Type;

/**
 * All state is static, and the private constructor keeps the class from being instantiated.
 */
public abstract class MethodCache {
    /**
     * Maps a Constructor or Method to its computed Signature, filled lazily by findSignature.
     */
    private static final Map memberMap;
    /**
     * Lazily loaded through classForName in the static initializer and reused by each later
     * expression there.
     */
    static Class methodCacheClass;
    /**
     * Loaded on first use by find or findClass and reused afterwards to test whether a key is an
     * instance of that class.
     */
    static Class proxyClass;

    /**
     * Pairs the name-plus-descriptor form of a member with the same text prefixed by the
     * slash-separated declaring class name and a dot.
     */
    static class Signature
    {
        private final String fullSignature;
        private final String shortSignature;

        Signature(String shortSignature, String fullSignature) {
            this.shortSignature = shortSignature;
            this.fullSignature = fullSignature;
        }
    }

    /**
     * Instance-method cache, keyed by declaring class, then method name, then descriptor string;
     * values are Members or NO_SUCH_METHOD_MARKER.
     */
    private static final Map stringToMethodMap;

    /**
     * Same three-level layout as stringToMethodMap, but used when find treats the lookup as static
     * (constructor name or null key).
     */
    private static final Map stringToStaticMethodMap;

    /**
     * Compared by identity only, so it can never be confused with a real Member stored in the
     * caches.
     */
    private static final Object NO_SUCH_METHOD_MARKER;
    private static String[] strings = new String[] {
        decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")),
        decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")), decode(toKeyedChars("")),
        decode(toKeyedChars("")), decode(toKeyedChars(""))
    };
    /**
     * Empties the memo of signatures and both lookup caches, so later lookups reflect again.
     */
    public static void clear() {
        memberMap.clear();
        clearMap(stringToMethodMap);
        clearMap(stringToStaticMethodMap);
    }

    /**
     * Clears from the innermost level outwards, so any per-name map or per-class map still
     * referenced elsewhere is left empty too.
     */
    private static void clearMap(Map map) {
        Iterator classes = map.values().iterator();
        while (classes.hasNext()) {
            Map methods = (Map) classes.next();
            Iterator methodNames = methods.values().iterator();
            while (methodNames.hasNext()) {
                Map paramCounts = (Map) methodNames.next();
                paramCounts.clear();
            }
            methods.clear();
        }
        map.clear();
    }

    /**
     * Convenience wrapper that returns the descriptor as a new String instead of appending to a
     * caller's buffer.
     */
    public static String computeDescriptor(Class params[], Class retType) {
        StringBuffer buf = new StringBuffer();
        computeDescriptor(params, retType, buf);
        return buf.toString();
    }

    /**
     * Writes '(' followed by each parameter type via ClassCache.getInternalName, then ')' and the
     * return type, all into buf in that order.
     */
    public static void computeDescriptor(Class params[], Class retType, StringBuffer buf) {
        buf.append('(');
        for (int i = 0; i < params.length; i++)
            ClassCache.getInternalName(params[i], buf);

        buf.append(')');
        ClassCache.getInternalName(retType, buf);
    }

    /**
     * Example: class a.b.C, name m: the full form starts "a/b/C." and continues with the short
     * form, which is "m" followed by the descriptor from computeDescriptor.
     */
    private static Signature computeSignature(Class declaringClass, String name, Class paramTypes[], Class returnType) {
        StringBuffer shortName = new StringBuffer();
        shortName.append(name);
        computeDescriptor(paramTypes, returnType, shortName);
        StringBuffer fullSig = new StringBuffer();
        fullSig.append(declaringClass.getName().replace('.', '/'));
        fullSig.append('.');
        fullSig.append(shortName.toString());
        return new Signature(shortName.toString(), fullSig.toString());
    }

    /**
     * Walks up the superclass chain and returns the first non-abstract declared method matching
     * name, exact parameter types and return type; it returns null once getSuperclass yields null.
     */
    private static Method find(Class declaringClass, String methodName, Class paramTypes[], Class returnType) {
        if (declaringClass == null)
        {
            return null;
        } else
        {
            Method myMeth = null;
            try
            {
                Method thisClassMethods[] = declaringClass.getDeclaredMethods();
                for (int i = 0; i < thisClassMethods.length; i++)
                {
                    Method candidate = thisClassMethods[i];
                    // Parameter types are compared by identity in arrayEquals, so classes loaded
                    // by different loaders never match.
                    if (candidate.getName().equals(methodName) && arrayEquals(candidate.getParameterTypes(), paramTypes) && candidate.getReturnType().equals(returnType))
                    {
                        myMeth = candidate;
                        break;
                    }
                }
                // Only the first match in a class is checked; if it is abstract, the search moves
                // to the superclass instead of trying other candidates.
                if (myMeth != null && Modifier.isAbstract(myMeth.getModifiers()))
                    myMeth = null;
            }
            catch (Exception exceptionRef){ }
            // An exception from getDeclaredMethods is swallowed and treated like no match, so the
            // search still continues upward.
            if (myMeth == null)
                return find(declaringClass.getSuperclass(), methodName, paramTypes, returnType);
            else
                return myMeth;
        }
    }

    /**
     * Needs a key or a class name; a null key, or a method name equal to strings[0], selects the
     * static cache and the constructor-or-static-method path.
     */
    public static Member find(Object key, String classFQname, String methodName, String signature, ClassLoader loader) {
        if(key == null && classFQname == null) {
            throw new MockingbirdError(strings[9]);
        } else {
            Class declaringClass = findClass(key, classFQname, loader);
            boolean methodStatic = methodName.equals(strings[0]) || key == null;
            // A cached null is never returned here, because failures are stored as
            // NO_SUCH_METHOD_MARKER and handled below.
            Object member = findMemberFromMap(methodStatic, declaringClass, methodName, signature);
            if(member == null) {
                if(methodStatic) {
                    member = findConstructorOrStaticMethod(methodName, signature, declaringClass);
                } else {
                    // For this proxy type the public getMethod is used, so the return type in the
                    // descriptor is ignored and inherited public methods are found.
                    boolean isProxy = (proxyClass == null ? (proxyClass = classForName(strings[6])) : proxyClass).isInstance(key);
                    if(isProxy)
                        try {
                            member = declaringClass.getMethod(methodName, getParamTypes(signature, loader));
                        }
                        catch(Exception e) {
                            member = null;
                        }
                    else
                        member = find(declaringClass, methodName, getParamTypes(signature, loader), getReturntype(signature, loader));
                }
                // The result is stored before the null check, so a failed lookup is cached as the
                // marker and the next call throws straight away.
                addMemberToMap((Member) member, methodStatic, declaringClass, methodName, signature);
                if(member == null) {
                    if(key != null) {
                        LanvotroLogger.getUserLogger().warning(key.getClass().getName());
                    }
                    // The key's runtime class name is logged as a warning before the error carries
                    // the class, name and descriptor.
                    throw new MockingbirdError((new StringBuffer(strings[8])).append(getFullSignature(classFQname, methodName, signature)).toString());
                }
            } else if(member == NO_SUCH_METHOD_MARKER) {
                throw new MockingbirdError((new StringBuffer(strings[8])).append(getFullSignature(classFQname, methodName, signature)).toString());
            }
            return (Member)member;
        }
    }

    /**
     * isInstance returns false for a null key, so a null key always falls through to resolving
     * classFQname with the given loader.
     */
    private static Class findClass(Object key, String classFQname, ClassLoader loader) {
        if(key == null && classFQname == null) {
            throw new IllegalArgumentException(strings[7]);
        }
        boolean isProxy = (proxyClass == null ? (proxyClass = classForName(strings[6])) : proxyClass).isInstance(key);
        if(isProxy && classFQname == null) {
            throw new IllegalArgumentException(strings[5]);
        } else {
            // A non-proxy key supplies its own runtime class, and classFQname is then ignored; a
            // proxy key must supply the name, as checked just above.
            Class declaringClass = (key != null && !isProxy) ? key.getClass() : ClassCache.getClassFromInternalName(classFQname, loader, false);
            return declaringClass;
        }
    }

    /**
     * Accepts a signature such as "foo(IJ)V" and keeps only the parenthesised part; here open is 3
     * and close is 6, giving "(IJ)".
     */
    public static Constructor findConstructor(Class declaringClass, String signature) throws NoSuchMethodException {
        if(declaringClass == null || declaringClass.isPrimitive() || declaringClass.isArray()) {
            throw new MockingbirdError(strings[3]);
        }
        if(declaringClass == null || signature == null || signature.length() == 0) {
            throw new MockingbirdError(strings[1]);
        }
        int open = signature.indexOf('(');
        int close = signature.indexOf(')');
        if(open < 0 || close < 0 || close < open) {
            throw new MockingbirdError((new StringBuffer(strings[2])).append(signature).toString());
        }
        // Rebuilds the text as the declaring class name, strings[4] and the parameter list so
        // MethodSignature can parse it; the name and return type in the input are discarded.
        signature = (new StringBuffer(declaringClass.getName())).append(strings[4]).append(signature.substring(open, close + 1)).toString();
        Class paramTypes[] = null;
        try {
            com.lanvotro.common.types.ClassName args[] = (new MethodSignature(signature)).getParamTypes();
            paramTypes = new Class[args.length];
            for(int i = 0; i < args.length; i++)
                paramTypes[i] = ClassCache.getClassFromInternalName(args[i].getBytecodeName(), declaringClass.getClassLoader(), true);

        }
        catch(RuntimeException e) {
            throw new MockingbirdError(e);
        }
        // Runtime failures while resolving parameter types are wrapped in MockingbirdError, but
        // NoSuchMethodException from this lookup is passed to the caller.
        return declaringClass.getDeclaredConstructor(paramTypes);
    }

    /**
     * A failure here throws instead of returning null, so on the constructor path find never
     * caches a marker.
     */
    private static Member findConstructorOrStaticMethod(String methodName, String signature, Class declaringClass) throws MockingbirdError {
        ClassLoader loader = (declaringClass == null) ? null : declaringClass.getClassLoader();
        Class paramTypes[] = getParamTypes(signature, loader);
        if(methodName.equals(strings[0])) {
            Throwable thrown = null;
            try {
                return declaringClass.getDeclaredConstructor(paramTypes);
            } catch (Exception x1) {
                thrown = x1;
                // Only for class names with '$' after the first character is a retry attempted,
                // dropping the last parameter when removeLastParam allows it.
                if(paramTypes.length > 0 && declaringClass.getName().indexOf('$') > 0) {
                    Class pTypes[] = removeLastParam(paramTypes, declaringClass);
                    try {
                        return declaringClass.getDeclaredConstructor(pTypes);
                    } catch (Exception x2) {
                        // The first exception, not the retry's, is the one reported.
                        thrown = x1;
                    }
                }
                throw new MockingbirdError(thrown);
            }
        } else {
            try {
                return find(declaringClass, methodName, paramTypes, getReturntype(signature, loader));
            } catch (Exception x3) {
                throw new MockingbirdError(x3);
            }
        }
    }

    /**
     * Drops the last parameter only when declaringClass is null, equals the last type, or
     * ClassName reports that type as anonymous. Example: for class X with parameters [String, X],
     * it returns [String]; otherwise it returns the same array.
     */
    public static Class[] removeLastParam(Class paramTypes[], Class declaringClass) {
        if(paramTypes.length > 0) {
            Class last = paramTypes[paramTypes.length - 1];
            if(declaringClass == null || declaringClass.equals(last) || ClassName.get(last).isAnonymous()) {
                Class pTypes[] = new Class[paramTypes.length - 1];
                System.arraycopy(paramTypes, 0, pTypes, 0, pTypes.length);
                return pTypes;
            }
        }
        return paramTypes;
    }

    /**
     * Returns null on any cache miss, whether the class, the name or the descriptor is absent.
     */
    private static Object findMemberFromMap(boolean methodStatic, Class declaringClass, String methodName, String signature) {
        Map methodMap = methodStatic ? (Map)stringToStaticMethodMap.get(declaringClass) : (Map)stringToMethodMap.get(declaringClass);
        if(methodMap != null) {
            Map parameterMap = (Map)methodMap.get(methodName);
            if(parameterMap != null)
                return parameterMap.get(signature);
        }
        return null;
    }

    /**
     * Creates the per-class and per-name maps on first use.
     */
    private static void addMemberToMap(Member member, boolean methodStatic, Class declaringClass, String methodName, String signature) {
        Map map = methodStatic ? stringToStaticMethodMap : stringToMethodMap;
        Map methodMap = (Map)map.get(declaringClass);
        if(methodMap == null) {
            methodMap = new HashMap();
            map.put(declaringClass, methodMap);
        }
        Map parameterMap = (Map)methodMap.get(methodName);
        if(parameterMap == null) {
            parameterMap = new HashMap();
            methodMap.put(methodName, parameterMap);
        }
        // Null is replaced by the marker so that a miss can be told apart from a cached failure.
        parameterMap.put(signature, ((Object) (member != null ? ((Object) (member)) : NO_SUCH_METHOD_MARKER)));
    }

    /**
     * Constructors are named with strings[0] and given a void return type in their signature.
     */
    private static Signature findSignature(Constructor constructor) {
        Signature sig = (Signature)memberMap.get(constructor);
        if(sig == null) {
            sig = computeSignature(constructor.getDeclaringClass(), strings[0], constructor.getParameterTypes(), Void.TYPE);
            memberMap.put(constructor, sig);
        }
        return sig;
    }

    /**
     * Memoized per Method, so repeated calls reuse the same Signature object.
     */
    private static Signature findSignature(Method method) {
        Signature sig = (Signature)memberMap.get(method);
        if(sig == null) {
            sig = computeSignature(method.getDeclaringClass(), method.getName(), method.getParameterTypes(), method.getReturnType());
            memberMap.put(method, sig);
        }
        return sig;
    }

    public static String getFullSignature(Constructor constructor) {
        return findSignature(constructor).fullSignature;
    }

    public static String getFullSignature(Method method) {
        return findSignature(method).fullSignature;
    }

    /**
     * Plain concatenation with no conversion: ("a/b/C", "m", "(I)V") gives "a/b/C.m(I)V".
     */
    public static String getFullSignature(String classNameFQ, String methodName, String signature) {
        StringBuffer b = new StringBuffer();
        b.append(classNameFQ);
        b.append('.');
        b.append(methodName);
        b.append(signature);
        return b.toString();
    }

    /**
     * Builds the same text as getSignature(Constructor) but without reading or filling memberMap.
     */
    public static String getInternalSignature(Constructor constructor) {
        StringBuffer buf = new StringBuffer();
        buf.append(strings[0]);
        computeDescriptor(constructor.getParameterTypes(), Void.TYPE, buf);
        return buf.toString();
    }

    public static String getInternalSignature(Method method) {
        StringBuffer buf = new StringBuffer();
        buf.append(method.getName());
        computeDescriptor(method.getParameterTypes(), method.getReturnType(), buf);
        return buf.toString();
    }

    /**
     * ASM's Type.getArgumentTypes parses the descriptor, and each argument's descriptor is
     * resolved to a Class through ClassCache with the given loader.
     */
    private static Class[] getParamTypes(String signature, ClassLoader loader) {
        Type argTypes[] = Type.getArgumentTypes(signature);
        Class paramTypes[] = new Class[argTypes.length];
        for(int i = 0; i < argTypes.length; i++)
            paramTypes[i] = ClassCache.getClassFromInternalName(argTypes[i].getDescriptor(), loader, true);

        return paramTypes;
    }

    public static String getSignature(Constructor constructor) {
        return findSignature(constructor).shortSignature;
    }

    public static String getSignature(Method method) {
        return findSignature(method).shortSignature;
    }

    /**
     * Resolves the descriptor's return type the same way getParamTypes resolves argument types.
     */
    private static Class getReturntype(String signature, ClassLoader loader) {
        return ClassCache.getClassFromInternalName(Type.getReturnType(signature).getDescriptor(), loader, true);
    }

    /**
     * The assert is checked only when assertions are enabled; with them disabled, a null array
     * fails on the length access.
     */
    private static boolean arrayEquals(Class a1[], Class a2[]) {
        assert a1 != null && a2 != null;
        if(a1.length != a2.length)
            return false;
        for(int i = 0; i < a2.length; i++)
            if(a1[i] != a2[i])
                return false;

        return true;
    }

    private MethodCache() {
    }

    /**
     * Acts only when anonymousParam is set and ClassName reports an inner class. If
     * removeLastParam keeps the array, this re-fetches a constructor with the same parameters, and
     * any lookup failure is wrapped in MockingbirdError.
     */
    public static Constructor removeExtraParamFromSyntheticConstructor(Constructor constructor, boolean anonymousParam) throws MockingbirdError {
        Class declaringClass = constructor.getDeclaringClass();
        if(anonymousParam && ClassName.get(declaringClass).isInnerClass())
            try {
                Class paramTypes[] = constructor.getParameterTypes();
                constructor = declaringClass.getDeclaredConstructor(removeLastParam(paramTypes, declaringClass));
            }
            catch(Exception x) {
                throw new MockingbirdError(x);
            }
        return constructor;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError with the original as cause, so
     * callers need no checked-exception handling.
     */
    static Class classForName(String s) {
        Class found;
        try
        {
            found = Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
        return found;
    }

    private static char[] toKeyedChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
        {
            int i = 0;
            chars[i] = (char)(chars[i] ^ 0x3f);
        }
        return chars;
    }

    private static String decode(char chars[])
    {
        int j = chars.length;
        for(int i = 0; i < j; i++)
            chars[i] ^= (new int[] {
                67, 92, 81, 53, 
                63
            })[i % 5];

        return (new String(chars)).intern();
    }

    static 
    {
        memberMap = new ClassCacheMap((methodCacheClass == null ? (methodCacheClass = classForName(decode(toKeyedChars("")))) : methodCacheClass).getName() + decode(toKeyedChars("")));
        // Each map receives a name built from the cached class's name plus a decoded suffix.
        NO_SUCH_METHOD_MARKER = new Object();
        stringToMethodMap = new ClassCacheMap((methodCacheClass == null ? (methodCacheClass = classForName(decode(toKeyedChars("")))) : methodCacheClass).getName() + decode(toKeyedChars("")));
        stringToStaticMethodMap = new ClassCacheMap((methodCacheClass == null ? (methodCacheClass = classForName(decode(toKeyedChars("")))) : methodCacheClass).getName() + decode(toKeyedChars("")));
    }
}

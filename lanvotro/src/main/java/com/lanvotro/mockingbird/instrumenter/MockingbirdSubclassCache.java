package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.common.util.ReflectionCache;
import com.lanvotro.lib.mockingbird.Utils;

import java.io.IOException;
import java.util.Map;

public class MockingbirdSubclassCache implements ReflectionCache {

    public static final MockingbirdSubclassCache cache;

    public static synchronized Class generate(Class base) throws IOException, ClassNotFoundException {
        Class c = (Class)cache.currentClassCache.get(base.getName());
        if (c != null)
            return c;
        c = cache.currentClassLoader.load(Utils.getSubclassName(base), base);
        cache.currentClassCache.put(base.getName(), c);
        return c;
    }


    public void releaseReflection() {
        currentClassLoader = new MockingbirdSubclassCache$MyClassLoader();
        currentClassCache.clear();
    }

    private MockingbirdSubclassCache() {
    }

    private MockingbirdSubclassCache$MyClassLoader currentClassLoader = new MockingbirdSubclassCache$MyClassLoader();
    private final Map currentClassCache = new ClassCacheMap(classForName(ownClassName).getName());

    private static String ownClassName = decodeString(stringToChars(""));

    static {
        cache = new MockingbirdSubclassCache();
    }

    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    }

    private static char[] stringToChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char)(c[0] ^ 7);
        }
        return c;
    }

    // XOR-decodes an obfuscated string constant with a repeating five-value key
    private static String decodeString(char[] c) {
        for (int i = 0, len = c.length; i < len; i++) {
            char encryptionByte;
            switch (i % 5) {
            case 0:
                encryptionByte = 1;
                break;
            case 1:
                encryptionByte = 45;
                break;
            case 2:
                encryptionByte = 99;
                break;
            case 3:
                encryptionByte = 92;
                break;
            default:
                encryptionByte = 7;
            }
            c[i] = (char)(c[i] ^ encryptionByte);
        }
        return new String(c).intern();
    }
}

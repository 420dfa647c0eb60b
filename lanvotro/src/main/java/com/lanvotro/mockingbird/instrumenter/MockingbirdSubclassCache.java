/*
 * Builds and caches one generated subclass per base class, keyed by the base's name, so repeated
 * requests return the same Class. The static generate method checks the map, and on a miss asks
 * the current MyClassLoader to produce the subclass from MockingbirdSubclassGenerator bytecode.
 * That loader either hands the bytes to the base's own DefiningClassLoader or defines them itself.
 * releaseReflection swaps in a fresh loader and empties the map, so later calls define new
 * subclasses rather than reuse old ones.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.util.ClassCacheMap;
import com.lanvotro.common.util.DefiningClassLoader;
import com.lanvotro.common.util.ReflectionCache;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.security.AgPolicy;

import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.logging.Level;

public class MockingbirdSubclassCache implements ReflectionCache {

    public static final MockingbirdSubclassCache cache;

    /**
     * Synchronized on the class, so check, load and put happen as one step and two threads cannot
     * define the same subclass twice in the same loader. The key is base.getName(), so bases with
     * the same name share one entry.
     */
    public static synchronized Class generate(Class base) throws IOException, ClassNotFoundException {
        Class c = (Class)cache.currentClassCache.get(base.getName());
        if (c != null)
            return c;
        c = cache.currentClassLoader.load(Utils.getSubclassName(base), base);
        cache.currentClassCache.put(base.getName(), c);
        return c;
    }


    /**
     * Earlier subclasses stay in the discarded loader; after this, the next generate for a base
     * misses the emptied map and defines a fresh subclass in the new loader.
     */
    public void releaseReflection() {
        currentClassLoader = new MyClassLoader();
        currentClassCache.clear();
    }

    private MockingbirdSubclassCache() {
    }

    /**
     * Not final because releaseReflection replaces it.
     */
    private MyClassLoader currentClassLoader = new MyClassLoader();
    /**
     * Reads the static ownClassName while the singleton is being built, so that static must
     * already be set when the constructor runs.
     */
    private final Map currentClassCache = new ClassCacheMap(classForName(ownClassName).getName());

    private static String ownClassName = decodeString(stringToChars(""));

    static {
        // Runs after the static initializer above because static initializers run in source order;
        // this is what lets the instance field initializer see ownClassName.
        cache = new MockingbirdSubclassCache();
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the cause kept, so
     * it can be called from field initializers and super(...) arguments.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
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
        // Interning makes equal decoded strings share one instance.
        return new String(c).intern();
    }

    static class MyClassLoader extends ClassLoader {

        private static String[] messageStrings;
        static {
            String[] strArray = new String[4];
            char key[];
            key = stringToChars("");
            strArray[0] = decodeString(key);
            key = stringToChars("");
            strArray[1] = decodeString(key);
            key = stringToChars("");
            strArray[2] = decodeString(key);
            key = stringToChars("");
            strArray[3] = decodeString(key);
            messageStrings = strArray;
        }

        public MyClassLoader() {
            // The parent is the loader of a class looked up by name, so delegation from this
            // loader goes there first.
            super(MockingbirdSubclassCache.classForName(messageStrings[0]).getClassLoader());
        }

        Class load(String subclassName, Class base)
            throws ClassNotFoundException, IOException {
            // Returns a subclass this loader already defined, which also keeps defineClass from
            // being called twice for one name.
            Class ret = findLoadedClass(subclassName);
            if (ret != null)
                return ret;

            // Logs only when the logger has an explicit level that FINE meets; a null level
            // (inherited) suppresses the message.
            if (Utils.getLogger() != null && Utils.getLogger().getLevel() != null && Level.FINE.intValue()
                >= Utils.getLogger().getLevel().intValue())
                Utils.getLogger().fine(
                    MockingbirdSubclassCache.classForName(messageStrings[0]).getName() + messageStrings[3] + subclassName
                        + messageStrings[1] + base.getName() + messageStrings[2] + base.getClassLoader());

            ClassLoader cl = base.getClassLoader();
            // A null loader means the base came from the bootstrap loader, so the system loader is
            // used for the DefiningClassLoader check.
            if (cl == null)
                cl = getSystemClassLoader();


            if (cl instanceof DefiningClassLoader) {
                ret = ((DefiningClassLoader) cl).findPreviousLoadedClass(subclassName);
                if (ret != null)
                    return ret;
            }

            byte[] bytes = MockingbirdSubclassGenerator.generateByteCode(base);




            if (cl instanceof DefiningClassLoader) {
                return ((DefiningClassLoader) cl).loadClassFromBytes(subclassName, bytes);
            }

            // With the four-argument ProtectionDomain and null permissions, permissions for the
            // new class are decided by the installed Policy for AgPolicy.USER_CODE at check time.
            ret = defineClass(subclassName, bytes, 0, bytes.length, new ProtectionDomain(AgPolicy.USER_CODE, null, this, null));


            loadClass(subclassName);

            return ret;
        }

        private static char[] stringToChars(String s) {
            char[] c = s.toCharArray();
            if (c.length < 2) {
                c[0] = (char)(c[0] ^ 1);
            }
            return c;
        }

        // XOR-decodes an obfuscated string constant with a repeating five-value key
        private static String decodeString(char[] c) {
            for (int i = 0, len = c.length; i < len; i++) {
                char encryptionByte;
                switch (i % 5) {
                case 0:
                    encryptionByte = 14;
                    break;
                case 1:
                    encryptionByte = 65;
                    break;
                case 2:
                    encryptionByte = 51;
                    break;
                case 3:
                    encryptionByte = 108;
                    break;
                default:
                    encryptionByte = 1;
                }
                c[i] = (char)(c[i] ^ encryptionByte);
            }
            return new String(c).intern();
        }

    }
}

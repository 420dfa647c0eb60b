package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.util.DefiningClassLoader;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.security.AgPolicy;

import java.io.IOException;
import java.security.ProtectionDomain;
import java.util.logging.Level;

class MockingbirdSubclassCache$MyClassLoader extends ClassLoader {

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

    public MockingbirdSubclassCache$MyClassLoader() {
        super(MockingbirdSubclassCache.classForName(messageStrings[0]).getClassLoader());
    }

    Class load(String subclassName, Class base)
        throws ClassNotFoundException, IOException {
        Class ret = findLoadedClass(subclassName);
        if (ret != null)
            return ret;

        if (Utils.getLogger() != null && Utils.getLogger().getLevel() != null && Level.FINE.intValue()
            >= Utils.getLogger().getLevel().intValue())
            Utils.getLogger().fine(
                MockingbirdSubclassCache.classForName(messageStrings[0]).getName() + messageStrings[3] + subclassName
                    + messageStrings[1] + base.getName() + messageStrings[2] + base.getClassLoader());

        ClassLoader cl = base.getClassLoader();
        if (cl == null)
            cl = getSystemClassLoader();


        if (cl instanceof DefiningClassLoader) {
            DefiningClassLoader cl1 = (DefiningClassLoader)cl;
            ret = cl1.findPreviousLoadedClass(subclassName);
            if (ret != null)
                return ret;
        }

        byte[] bytes = MockingbirdSubclassGenerator.generateByteCode(base);




        if (cl instanceof DefiningClassLoader) {
            DefiningClassLoader cl2 = (DefiningClassLoader)cl;
            return cl2.loadClassFromBytes(subclassName, bytes);
        }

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

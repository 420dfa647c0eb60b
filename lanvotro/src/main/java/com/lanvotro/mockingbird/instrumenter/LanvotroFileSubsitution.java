/*
 * Replaces constructor calls in instrumented bytecode so that five stream and file classes are
 * built from replacement classes instead. The class pairs are loaded by name into static fields
 * and registered once in a shared ConstructorSubsitutionMap. That map goes to the
 * ConstructorSubsitution superclass along with the wrapped InstructionSubstitution.
 */
package com.lanvotro.mockingbird.instrumenter;

public class LanvotroFileSubsitution extends ConstructorSubsitution {
    /**
     * Built lazily by getMap, then shared by every instance.
     */
    private static ConstructorSubsitutionMap map;
    /**
     * Each class field caches one lookup; getMap loads it only while it is still null.
     */
    static Class fileClass;
    static Class lanvotroFileClass;
    static Class fileInputStreamClass;
    static Class lanvotroFileInputStreamClass;
    static Class fileOutputStreamClass;
    static Class lanvotroFileOutputStreamClass;
    static Class fileReaderClass;
    static Class lanvotroFileReaderClass;
    static Class fileWriterClass;
    static Class lanvotroFileWriterClass;
    /**
     * Decoded once at class initialization; getMap pairs entries by index, not in array order.
     */
    private static String[] names = {decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};

    public LanvotroFileSubsitution(InstructionSubstitution substitution) {
        super(substitution, getMap());
    }

    private static ConstructorSubsitutionMap getMap() {
        if (map == null) {
            // The first pair takes its class from names[9] and its replacement from names[3]; the
            // later pairs use indices 1/4, 8/7, 5/2 and 6/0.
            map = new ConstructorSubsitutionMap(fileClass == null ? fileClass = loadClass(names[9]) : fileClass, lanvotroFileClass == null ? lanvotroFileClass = loadClass(names[3]) : lanvotroFileClass);
            map.add(fileInputStreamClass == null ? fileInputStreamClass = loadClass(names[1]) : fileInputStreamClass, lanvotroFileInputStreamClass == null ? lanvotroFileInputStreamClass = loadClass(names[4]) : lanvotroFileInputStreamClass);
            map.add(fileOutputStreamClass == null ? fileOutputStreamClass = loadClass(names[8]) : fileOutputStreamClass, lanvotroFileOutputStreamClass == null ? lanvotroFileOutputStreamClass = loadClass(names[7]) : lanvotroFileOutputStreamClass);
            map.add(fileReaderClass == null ? fileReaderClass = loadClass(names[5]) : fileReaderClass, lanvotroFileReaderClass == null ? lanvotroFileReaderClass = loadClass(names[2]) : lanvotroFileReaderClass);
            map.add(fileWriterClass == null ? fileWriterClass = loadClass(names[6]) : fileWriterClass, lanvotroFileWriterClass == null ? lanvotroFileWriterClass = loadClass(names[0]) : lanvotroFileWriterClass);
        }

        return map;
    }

    /**
     * Rethrows ClassNotFoundException as an unchecked NoClassDefFoundError with the caught
     * exception as cause, so callers such as field initializers need no throws clause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError error = new NoClassDefFoundError();
            throw (NoClassDefFoundError) error.initCause(e);
        }
    }

    /**
     * Copies the string to a char array that decode unmasks in place; when the array has fewer
     * than two chars, its first char is also XORed with 1.
     */
    private static char[] prepare(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 1;
        }

        return chars;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(char[] chars) {
        char[] buffer = chars;
        int index = 0;
        int length = chars.length;

        while (length > index) {
            int position = index++;
            char c = buffer[position];
            // The key cycles every five chars: positions 0 to 4 use '.', 'H', '|', 'T' and 1, and
            // position 5 starts again with '.'; XOR is its own inverse.
            switch (position % 5) {
                case 0:
                    c = (char) (c ^ '.');
                    break;
                case 1:
                    c = (char) (c ^ 'H');
                    break;
                case 2:
                    c = (char) (c ^ '|');
                    break;
                case 3:
                    c = (char) (c ^ 'T');
                    break;
                default:
                    c = (char) (c ^ 1);
            }

            buffer[position] = c;
        }

        // Interned, so equal names share one String instance.
        return (new String(buffer)).intern();
    }
}

/*
 * Adds constructor substitution for one date class pair and also redirects two static method calls
 * to replacement classes. A static initializer loads the calendar and time zone classes and their
 * replacements and stores their ASM internal names. visitMethodInsn checks each INVOKESTATIC owner
 * and name against these names. Any other instruction goes to the superclass.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

public class LanvotroDateSubsitution extends ConstructorSubsitution {
    private static ConstructorSubsitutionMap map;
    private static String CALENDAR_INTERNAL_NAME;
    private static String LANVOTRO_CALENDAR_INTERNAL_NAME;
    private static String TIME_ZONE_INTERNAL_NAME;
    private static String LANVOTRO_TIME_ZONE_INTERNAL_NAME;
    static Class dateClass;
    static Class lanvotroDateClass;
    static Class calendarClass;
    static Class lanvotroCalendarClass;
    static Class timeZoneClass;
    static Class lanvotroTimeZoneClass;
    /**
     * Indices 0 and 1 are the method names matched in visitMethodInsn; indices 2 and 3 are the
     * class pair for the constructor map.
     */
    private static String[] names = {decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))};

    static {
        // Runs before any instance exists, so visitMethodInsn can rely on all four internal names
        // being set; a missing class surfaces as NoClassDefFoundError during class initialization.
        CALENDAR_INTERNAL_NAME = Type.getInternalName(calendarClass == null ? calendarClass = loadClass(decode(prepare(""))) : calendarClass);
        LANVOTRO_CALENDAR_INTERNAL_NAME = Type.getInternalName(lanvotroCalendarClass == null ? lanvotroCalendarClass = loadClass(decode(prepare(""))) : lanvotroCalendarClass);
        TIME_ZONE_INTERNAL_NAME = Type.getInternalName(timeZoneClass == null ? timeZoneClass = loadClass(decode(prepare(""))) : timeZoneClass);
        LANVOTRO_TIME_ZONE_INTERNAL_NAME = Type.getInternalName(lanvotroTimeZoneClass == null ? lanvotroTimeZoneClass = loadClass(decode(prepare(""))) : lanvotroTimeZoneClass);
    }

    public LanvotroDateSubsitution(InstructionSubstitution substitution) {
        super(substitution, getMap());
    }

    private static ConstructorSubsitutionMap getMap() {
        // Built on first construction and shared; it holds only the dateClass to lanvotroDateClass
        // pair.
        if (map == null) {
            map = new ConstructorSubsitutionMap(dateClass == null ? dateClass = loadClass(names[2]) : dateClass, lanvotroDateClass == null ? lanvotroDateClass = loadClass(names[3]) : lanvotroDateClass);
        }
        return map;
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        // Only the owner is swapped and name and descriptor stay the same, so the replacement
        // class must declare a static method with that exact signature.
        if (opcode == Opcodes.INVOKESTATIC && CALENDAR_INTERNAL_NAME.equals(owner) && names[1].equals(name)) {
            this.getMethodVisitor().visitMethodInsn(opcode, LANVOTRO_CALENDAR_INTERNAL_NAME, name, desc);
        } else if (opcode == Opcodes.INVOKESTATIC && TIME_ZONE_INTERNAL_NAME.equals(owner) && names[0].equals(name)) {
            this.getMethodVisitor().visitMethodInsn(opcode, LANVOTRO_TIME_ZONE_INTERNAL_NAME, name, desc);
        } else {
            // Every other instruction, including constructor calls, goes to the superclass.
            super.visitMethodInsn(opcode, owner, name, desc);
        }
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, keeping it as the cause.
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
     * When the array has fewer than two chars, its first char is XORed with 64 before decode runs.
     */
    private static char[] prepare(String value) {
        char[] chars = value.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 64;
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
            // The keys are 'C', 127, 'j', 1 and 64, picked by position mod 5; for example,
            // position 7 gives 7 % 5 = 2 and uses 'j'.
            switch (position % 5) {
                case 0:
                    c = (char) (c ^ 'C');
                    break;
                case 1:
                    c = (char) (c ^ 127);
                    break;
                case 2:
                    c = (char) (c ^ 'j');
                    break;
                case 3:
                    c = (char) (c ^ 1);
                    break;
                default:
                    c = (char) (c ^ 64);
            }

            buffer[position] = c;
        }

        // Interned, so the names compared with equals in visitMethodInsn are canonical instances.
        return (new String(buffer)).intern();
    }
}

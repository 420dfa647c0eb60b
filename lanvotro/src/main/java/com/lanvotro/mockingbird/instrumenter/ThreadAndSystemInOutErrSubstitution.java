/*
 * Rewrites method and field instructions as a bytecode visitor passes them on. While
 * ThreadController.CONTROL_ON is set, a matching virtual call on a Thread type becomes a static
 * call on ThreadController. After setCut(true), static reads of three System fields are sent to
 * MockingbirdSystem. Every other instruction goes to the superclass unchanged.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.lib.mockingbird.MockingbirdSystem;
import com.lanvotro.lib.mockingbird.java.util.ThreadController;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Type;

public class ThreadAndSystemInOutErrSubstitution extends ByteCodeSubstitution.DefaultByteCodeSubstitution {

    /**
     * Key that decode cycles through, one entry per character position.
     */
    private static final int[] xorer = {107, 16, 58, 11, 26};

	public static final String SYSTEM_TYPE_NAME = Type.getType(System.class).getInternalName();

    private static final Type THREAD_TYPE = Type.getType(Thread.class);
    private static final String JAVA_LANG_THREAD = Thread.class.getName();
    private static final String THREAD_CONTROLLER_DESC = "" + THREAD_TYPE.getDescriptor() + decode(toChars(""));

    /**
     * The default check matches only the exact class name, so subclasses of Thread are not
     * redirected unless a wider check is installed; null on either side gives false.
     */
    private static ISubclass iSubclass = new ISubclass() {
        public boolean isAssignableFrom(String clazz, String currentClazz) {
            if (currentClazz == null || clazz == null) return false;
            return currentClazz.equals(clazz);
        }
    };

    /**
     * A null argument is ignored. The check is static, so a new one affects every instance.
     */
    public static void setISubclass(ISubclass iSubclass) {
        if (iSubclass != null) {
            ThreadAndSystemInOutErrSubstitution.iSubclass = iSubclass;
        }
    }

    public static final String UTILS_TYPE_NAME = Type.getType(MockingbirdSystem.class).getInternalName();
    private static final String THREAD_CONTROLLER_NAME = Type.getType(ThreadController.class).getInternalName();
    private static final String THREAD_START = decode(toChars(""));

    public ThreadAndSystemInOutErrSubstitution(ByteCodeSubstitution class2Class, CodeVisitor codeVisitor) {
        super(class2Class, codeVisitor);
    }

    public void visitMethodInsn(int opcode, String type, String name, String desc) {
        // Calls made inside the method named by strings[0] are never rewritten.
        if (!ThreadController.CONTROL_ON || strings[0].equals(getEnclosingMethodName())) {
            super.visitMethodInsn(opcode, type, name, desc);
            return;
        }

        // redirect thread starts to the static method of ThreadController
        if (opcode == Constants.INVOKEVIRTUAL && THREAD_START.equals(name) && strings[1].equals(desc)
            && iSubclass.isAssignableFrom(JAVA_LANG_THREAD, type.replace('/', '.'))) {
            // The owner was turned from slash to dot form to compare with Class.getName(). The
            // original call is dropped and a static call of the same name is emitted in its place.
            getNext().visitMethodInsn(Constants.INVOKESTATIC, THREAD_CONTROLLER_NAME, THREAD_START, THREAD_CONTROLLER_DESC);
        }
        else {
            super.visitMethodInsn(opcode, type, name, desc);
        }
    }

    /**
     * False until setCut(true), so System field reads pass through by default.
     */
    private boolean isCut;

    public void visitFieldInsn(int opcode, String type, String name, String desc) {

        if (!isCut || opcode != Constants.GETSTATIC || !SYSTEM_TYPE_NAME.equals(type)
                || (!strings[4].equals(name) && !strings[3].equals(name) && !strings[2].equals(name))) {
            super.visitFieldInsn(opcode, type, name, desc);
        }
        else {
            // Only the owner changes, so MockingbirdSystem needs static fields with the same names
            // and descriptors.
            getNext().visitFieldInsn(opcode, ThreadAndSystemInOutErrSubstitution.UTILS_TYPE_NAME, name, desc);
        }
    }

    public void setCut(boolean cut) {
        isCut = cut;
    }

    /**
     * strings[0] names the excluded enclosing method, strings[1] is the descriptor of the matched
     * call, and strings[2] to strings[4] are System field names.
     */
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    // deobfuscation methods
    private static String decode(char[] c) {
        // Works on a copy and XORs character i with xorer[i % 5], so character 6 uses 16.
        for (int i = 0, n = (c = (char[]) c.clone()).length; i < n; i++) {
            c[i] ^= xorer[i % xorer.length];
        }
        return new String(c).intern();
    }
    private static char[] toChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) c[0] ^= 26;
        return c;
    }
}

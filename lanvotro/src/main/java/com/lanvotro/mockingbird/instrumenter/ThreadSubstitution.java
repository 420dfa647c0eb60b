/*
 * Rewrites selected INVOKEVIRTUAL call instructions into INVOKESTATIC calls on a controller class,
 * passing every other instruction unchanged to the next InstructionSubstitution. A call is
 * rewritten only if the switch is on, the method being instrumented is not the excluded one, the
 * call's name and descriptor match fixed values, and iSubclass accepts the owner as a Thread type.
 * The rewritten call carries the Thread descriptor in its signature, so the receiver already on
 * the stack becomes an argument.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.lib.mockingbird.java.util.ThreadController;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

/**
 * Rewrites matching virtual calls on Thread subclasses into static calls on
 * ThreadController.
 * 
 * @see com.lanvotro.lib.mockingbird.java.util.ThreadController
 */
public class ThreadSubstitution extends InstructionSubstitution {

	static Class threadClass;
	
	static Class threadControllerClass;

    /**
     * By default only an exact name match counts, and a null on either side gives false;
     * setISubclass can replace this test.
     */
    private static ISubclass iSubclass = new ISubclass() {

        public boolean isAssignableFrom(final String superclass,
                final String actualClass) {
            if (actualClass == null || superclass == null)
                return false;
            return actualClass.equals(superclass);
        }

    };

    /**
     * When true, rewriting happens even if ThreadController.CONTROL_ON is false.
     */
    public static boolean alwaysOn = false;
	private static final String THREAD_START = xorString(xorChars(""));
	private static final Type THREAD_TYPE = Type
			.getType(threadClass == null ? threadClass = loadClass(xorString(xorChars(""))) : threadClass);
	private static final String JAVA_LANG_THREAD = (threadClass == null ? threadClass = loadClass(xorString(xorChars(""))) : threadClass)
			.getName();
	private static final String THREAD_CONTROLLER_DESC = ""
			+ THREAD_TYPE.getDescriptor()
			+ xorString(xorChars(""));

	private static final String THREAD_CONTROLLER_NAME = Type
			.getType(threadControllerClass == null ? threadControllerClass = loadClass(xorString(xorChars(""))) : threadControllerClass)
			.getInternalName();

	/**
	 * Index 0 is compared against the name of the method being instrumented, and index 1 against
	 * the call's descriptor.
	 */
	private static String[] lookupStrings = new String[] {
			xorString(xorChars("")),
			xorString(xorChars("")) };

	ThreadSubstitution(final InstructionSubstitution child) {
		super(child);
	}

	public void visitMethodInsn(final int opcode, final String owner,
			final String name, final String description, final boolean itf) {
		// All conditions must hold; otherwise the call falls through unchanged.
		if ((alwaysOn || ThreadController.CONTROL_ON)
				&& !lookupStrings[0].equals(getMethodNodeInfo().name)
				&& opcode == Opcodes.INVOKEVIRTUAL && THREAD_START.equals(name)
				&& lookupStrings[1].equals(description)) {
			// The owner is converted from internal slash form to dotted form to match
			// JAVA_LANG_THREAD.
			if (iSubclass.isAssignableFrom(JAVA_LANG_THREAD, owner.replace(
					'/', '.'))) {
				// The same method name is kept; the itf flag is false because the target is a
				// class method.
				super.visitMethodInsn(Opcodes.INVOKESTATIC, THREAD_CONTROLLER_NAME, name, THREAD_CONTROLLER_DESC, false);
				return;
			}
		}
		super.visitMethodInsn(opcode, owner, name, description, itf);
	}

	public static void setISubclass(ISubclass subclass) {
		// A null argument is ignored, so iSubclass is never null.
		if (subclass != null) {
			iSubclass = subclass;
		}
	}
	
	static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError()
                    .initCause(e);
        }
    }
	
	// Prepares an encoded string for decoding; a single character is pre-masked.
	private static char[] xorChars(String s) {
		char[] item = s.toCharArray();
		if (item.length < 2) item[0] ^= 124;
		return item;
	}

	// Decodes the characters in place with a repeating five-value XOR key.
	private static String  xorString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			// Each index i is XORed with a constant chosen by i % 5.
			chars[i] = (char) (chars[i] ^ (i % 5 == 0?61:(i % 5 == 1?116:(i % 5 == 2?52:(i % 5 == 3?95:124)))));
		}
		return new String(chars).intern();
	}
}

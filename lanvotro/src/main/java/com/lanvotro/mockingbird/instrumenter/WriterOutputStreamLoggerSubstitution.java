package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.lib.logging.MockingbirdLogger;
import com.lanvotro.lib.logging.MockingbirdOutputStream;
import com.lanvotro.lib.logging.MockingbirdWriter;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Substitutes calls on a Writer, PrintWriter, OutputStream, PrintStream or
 * java.util.logging.Logger with calls to the stand-ins of
 * com.lanvotro.lib.logging, whose static methods take the receiver as their
 * first parameter: <code>out.println(s)</code> on a PrintStream becomes
 * <code>MockingbirdOutputStream.println(out, s)</code>.
 */
public class WriterOutputStreamLoggerSubstitution extends InstructionSubstitution {

	/** name + descriptor of a stand-in method to the internal name of its class */
	private static final Map standIns = new HashMap();

	static {
		Class[] classes = { MockingbirdWriter.class, MockingbirdOutputStream.class, MockingbirdLogger.class };
		for (int i = 0; i < classes.length; i++) {
			Method[] methods = classes[i].getDeclaredMethods();
			for (int j = 0; j < methods.length; j++) {
				if (Modifier.isPublic(methods[j].getModifiers()) && Modifier.isStatic(methods[j].getModifiers())) {
					standIns.put(methods[j].getName() + Type.getMethodDescriptor(methods[j]),
						Type.getInternalName(classes[i]));
				}
			}
		}
	}

	public WriterOutputStreamLoggerSubstitution(InstructionSubstitution next) {
		super(next);
	}

	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		String staticDesc = "(L" + owner + ";" + desc.substring(1);
		String standIn = opcode == Opcodes.INVOKEVIRTUAL ? (String) standIns.get(name + staticDesc) : null;
		if (standIn != null) {
			super.visitMethodInsn(Opcodes.INVOKESTATIC, standIn, name, staticDesc, false);
		} else {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
		}
	}
}

/*
 * Finds void logging methods tied to Commons Logging or Log4J logger types and replaces their
 * bodies with a bare return. isLoggingMethod checks the method name against each Logger's method
 * set, and checks the class, its superclass or a directly listed interface against that Logger's
 * class set. getAdapter then writes the empty body and returns a shared visitor that has no
 * delegate, so the original instructions are dropped.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.util.SkipLoggingCall;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class CommonLog4JMethodAdapter extends MethodVisitor {
	/**
	 * Writes the code start, RETURN, maxs and end itself, so it has to run before any original
	 * code reaches methodVisitor.
	 */
	static MethodVisitor getAdapter(MethodVisitor methodVisitor) {
		methodVisitor.visitCode();
		methodVisitor.visitInsn(Opcodes.RETURN);
		methodVisitor.visitMaxs(0, 0);
		methodVisitor.visitEnd();
		return instance;
	}

	/**
	 * Example: "debug(Ljava/lang/Object;)V" in a class whose superclass is in a logger's class set
	 * matches; interfaces of farther ancestors are not checked.
	 */
	static boolean isLoggingMethod(ClassNodeInfo info, int myAccess, String name, String desc) {
		if (desc.endsWith(")V")) {
			for (int i = 0; i < loggers.length; i++) {
				Logger logger = loggers[i];
				if (logger.methods.contains(name)) {
					if (logger.classes.contains(info.name)
							|| logger.classes.contains(info.superName)) {
						return true;
					}
					String[] interfaces = info.interfaces;
					for (int j = 0; j < interfaces.length; j++) {
						if (logger.classes.contains(interfaces[j])) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private static final Logger[] loggers = { 
		new Logger(SkipLoggingCall.COMMON_LOGGING), 
		new Logger(SkipLoggingCall.LOG4J) };

	private static class Logger {
		private final Set classes = new HashSet();
		private final Set methods;

		private Logger(SkipLoggingCall skip) {
			methods = skip.getSupportedMethodNames();
			Set supportedClassNames = skip.getSupportedClassNames();
			for (Iterator iter = supportedClassNames.iterator(); iter.hasNext();) {
				String name = (String) iter.next();
				// Dotted names are stored in internal form, a.b.C becoming a/b/C, so they compare
				// with ClassNodeInfo names.
				classes.add(name.replace('.', '/'));
			}
		}
	}

	private static final CommonLog4JMethodAdapter instance = new CommonLog4JMethodAdapter();

	private CommonLog4JMethodAdapter() {
		super(Opcodes.ASM5);
	}
}

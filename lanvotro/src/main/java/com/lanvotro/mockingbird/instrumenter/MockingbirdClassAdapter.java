/*
 * Rewrites a class so that its instrumentable methods, constructors and static initializer run
 * inserted record/playback and interceptor code, and so that failures in constructors and the
 * initializer go to handlers. instrument parses the bytes, skips classes that already carry the
 * proxy marker interface, and streams the ClassNode through this adapter into an AgClassWriter
 * behind a JSR inliner. The adapter adds the marker interface, removes final from methods and most
 * fields, and wraps each method's visitor in a chain of substitutions that ends in the static
 * byteCodeSubstitution. At visitEnd it emits overrides for the inheritable methods of system
 * superclasses and of Object.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm.AgClassWriter;
import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.asm.JSRInlinerVisitor;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.mockingbird.ClassCache;
import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.invocation.SyntheticConstructorCache;
import com.lanvotro.org.objectweb.asm.ClassReader;
import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.ClassWriter;
import com.lanvotro.org.objectweb.asm.FieldVisitor;
import com.lanvotro.org.objectweb.asm.Label;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.commons.AdviceAdapter;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MockingbirdClassAdapter extends ClassVisitor {

	private static final String LANVOTRO_PROXY_CLASS_TYPE_INTERNAL_NAME = AsmMockingbirdConstants.LANVOTRO_PROXY_CLASS_TYPE.getInternalName();
	private static final String JAVA_LANG_OBJECT_INTERNAL_NAME = AsmUtil.JAVA_LANG_OBJECT_TYPE.getInternalName();
	
	private final ClassNodeInfo info;

	public static byte[] instrument(byte[] bytes, boolean isCUT) {
		ClassReader reader = new ClassReader(bytes);
		ClassNode classNode = AsmMockingbirdUtility.getClassNode(reader, ClassReader.EXPAND_FRAMES);
		Set interfaces = new HashSet(classNode.interfaces);
		// The marker check stops a class from being instrumented twice; such bytes come back
		// unchanged.
		if (interfaces.contains(LANVOTRO_PROXY_CLASS_TYPE_INTERNAL_NAME)) {
			return bytes;
		}
		return instrument(classNode, isCUT, reader);
	}

	private static byte[] instrument(ClassNode classNode, boolean isCUT, ClassReader reader) {
		AsmMockingbirdUtility.addClinitAndClassLoaderField(classNode);
		ClassWriter classWriter = new AgClassWriter(reader);
		// ClassNodeInfo is built only after addClinitAndClassLoaderField, so whatever that call
		// changes in classNode shows up in the info that visitMethod queries.
		classNode.accept(new MockingbirdClassAdapter(new JSRInlinerVisitor(classWriter), new ClassNodeInfo(classNode), isCUT));
		return classWriter.toByteArray();
	}

	/**
	 * Holds the keys of methods the class declares and of inherited methods already handled;
	 * addMethod writes an override only for a key not yet in the set.
	 */
	private final Set signatures = new HashSet();
	private boolean isCUT;

	private MockingbirdClassAdapter(ClassVisitor cv, ClassNodeInfo info, boolean isCUT) {
		super(Opcodes.ASM5, cv);
		this.info = info;
		this.isCUT = isCUT;
	}

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		List list = new ArrayList();
		list.add(LANVOTRO_PROXY_CLASS_TYPE_INTERNAL_NAME);
		for (int i = 0; interfaces != null && i < interfaces.length; i++) {
			String interfaceName = interfaces[i];
			if (!StringUtility.nullOrEmpty(interfaceName)) {
				list.add(interfaceName);
			}
		}
		super.visit(version, access, name, signature, superName, StringUtility.strings(list));
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		int myAccess = access;
		signatures.add(name + desc);
		// Constructors keep their flags, and synthetic ones are registered under the dotted class
		// name.
		if ("<init>".equals(name)) {
			if (AsmUtil.isSynthetic(access)) {
				SyntheticConstructorCache.add(info.name.replace('/', '.'), desc);
			}
		} else {
			// strip final
			myAccess = access & ~Opcodes.ACC_FINAL;
		}
		MethodVisitor superVisitor = super.visitMethod(myAccess, name, desc, signature, exceptions);
		// This check uses the original access flags, and methods it skips are still written with
		// final removed.
		if (AsmMockingbirdUtility.shouldNotInstruemnt(access, name)) {
			return superVisitor;
		}
		// When isCUT is false, logging methods get an empty body and their original code is
		// discarded.
		if (!isCUT && CommonLog4JMethodAdapter.isLoggingMethod(info, myAccess, name, desc)) {
			return CommonLog4JMethodAdapter.getAdapter(superVisitor);
		}
		MethodNodeInfo method = info.getMethodNodeInfo(name, desc);
		// ClassLoaderResourcesFinderSubsitution is the outermost link and byteCodeSubstitution the
		// innermost; with isCUT, MockingbirdSystemSubsitution goes in front of the whole chain.
		InstructionSubstitution substitution = new ClassLoaderResourcesFinderSubsitution(
				new LanvotroFileSubsitution(
						new WriterOutputStreamLoggerSubstitution(
								new ThreadSubstitution(byteCodeSubstitution))));
		if (isCUT) {
			substitution = new MockingbirdSystemSubsitution(substitution);
		}
		// Both setters must run before an adapter is built, because MethodInstructionAdapter reads
		// the method info from the substitution in its constructor.
		substitution.setMethodVisitor(superVisitor);
		substitution.setMethodNodeInfo(method);
		if ("<init>".equals(name)) {
			return new ConstructorAdapter(substitution);
		} else if ("<clinit>".equals(name)) {
			return new ClinitAdapter(substitution);
		} else {
			return new MethodAdapter(substitution);
		}
	}

	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		// strip out final keyword from fields too
		if (!info.isInterface && !"serialVersionUID".equals(name)) {
			access &= ~Opcodes.ACC_FINAL;
		}
		return super.visitField(access, name, desc, signature, value);
	}

	public void visitEnd() {
		// ClassNode.accept has already visited every declared method, so signatures holds their
		// keys and addMethod won't duplicate them.
		if (!info.isInterface) {
			addMethodsFromSuperClass(info.superName);
		}
	}

	private void addMethodsFromSuperClass(String superName) {
		// Walks up from the direct superclass, nearest first, and stops at java/lang/Object; a
		// superclass that fails to load ends the walk without adding Object's methods.
		while (!JAVA_LANG_OBJECT_INTERNAL_NAME.equals(superName)) {
			Class superClass;
			try {
				superClass = ClassCache.getClassFromInternalName(superName, null, false);
			} catch (Throwable e) {
				return;
			}
			if (Utils.isSystemClass(superClass)) {
				try {
					boolean isSubclassOfThrowable = Throwable.class.isAssignableFrom(superClass);
					ClassNodeInfo classNodeInfo = SystemClassNodeInfoCache.get(superClass);
					addMethods(isSubclassOfThrowable, classNodeInfo.getMethods());
				} catch (IOException e) {
					throw new MockingbirdError("Cannot load class file of '" + superClass.getName() + "'", e);
				}
			}
			// Class.getName gives a dotted name, which is turned back into internal form for the
			// loop test and the next lookup.
			superName = superClass.getSuperclass().getName().replace('.', '/');
		}
		addMethodsFormJavaLangObject();
	}

	private void addMethods(boolean isSubclassOfThrowable, MethodNodeInfo[] methodNodes) {
		for (int i = 0; i < methodNodes.length; i++) {
			MethodNodeInfo method = methodNodes[i];
			int access = method.access;
			// Names starting with '<' are constructors and static initializers, which are never
			// copied.
			if (!method.name.startsWith("<")) {
				// Only public or protected methods that are not static, synthetic, abstract, final
				// or private get an override; for Throwable subclasses, methods flagged by
				// isSpecialMethod are excluded too.
				if (!(Modifier.isStatic(access) || (access & Opcodes.ACC_SYNTHETIC) > 0 || Modifier.isAbstract(access) || Modifier.isFinal(access) || Modifier.isPrivate(access) || (!Modifier.isPublic(access) && !Modifier.isProtected(access)) || (isSubclassOfThrowable && AsmMockingbirdUtility.isSpecialMethod(method.name, method.desc)))) {
					addMethod(method);
				} else {
					// A skipped key blocks overrides with the same key from farther ancestors.
					// Example: a superclass's final toString() puts "toString()Ljava/lang/String;"
					// in the set, so Object.toString is not overridden later.
					signatures.add(method.key);
				}
			}
		}
	}

	private void addMethodsFormJavaLangObject() {
		try {
			MethodNodeInfo[] methods = SystemClassNodeInfoCache.get(Object.class).getMethods();
			addMethods(false, methods);
		} catch (IOException e) {
			// ignore.
		}
	}

	private void addMethod(MethodNodeInfo methodInfo) {
		// Set.add returns false for a key already declared or already added, so each signature is
		// emitted at most once.
		if (signatures.add(methodInfo.key)) {
			// ACC_NATIVE is cleared because the generated method has a body.
			MethodVisitor mv = super.visitMethod(methodInfo.access & ~Opcodes.ACC_NATIVE, methodInfo.name, methodInfo.desc, methodInfo.signature,
					methodInfo.exceptions);
			mv.visitCode();
			mockingbirdCode(info.name, methodInfo, mv);
			AsmMockingbirdUtility.superMethodCall(methodInfo.declaringClass.name, methodInfo, mv);
			// Type.getOpcode picks the return instruction, for example ARETURN for objects,
			// LRETURN for long and RETURN for void.
			mv.visitInsn(methodInfo.returnType.getOpcode(Opcodes.IRETURN));
			mv.visitMaxs(0, 0);
			mv.visitEnd();
		}
	}

	private static void mockingbirdCode(String internalClasslName, MethodNodeInfo methodInfo, MethodVisitor cv) {
		AsmMockingbirdUtility.mockingbirdRecordPlayback(internalClasslName, methodInfo, cv);
		AsmMockingbirdUtility.interceptorCode(internalClasslName, methodInfo, cv);
	}

	/**
	 * Shared by every adapter and used as the innermost link of each chain; the value present when
	 * visitMethod runs is the one that chain gets.
	 */
	private static InstructionSubstitution byteCodeSubstitution;

	public static void setMethodCallSubstitution(InstructionSubstitution subs) {
		byteCodeSubstitution = subs;
	}


	private static class MethodAdapter extends MethodInstructionAdapter {
		protected MethodAdapter(InstructionSubstitution substitution) {
			super(substitution);
		}
		
		/**
		 * AdviceAdapter calls this at the start of an ordinary method, so the inserted code runs
		 * before the original first instruction.
		 */
		protected void onMethodEnter() {
			mockingbirdCode(methodInfo.declaringClass.name, methodInfo, mv);
		}
	}

	private static class ClinitAdapter extends MethodInstructionAdapter {
		ClinitAdapter(InstructionSubstitution substitution) {
			super(substitution);
		}

		/**
		 * The class loader field setup and the interceptor code lie before tryLabel, so they are
		 * outside the protected range; ENTER_CLINIT lies inside it.
		 */
		protected void onMethodEnter() {
			AsmMockingbirdUtility.initLanvotroClassLoaderField(methodInfo.declaringClass.name, mv);
			AsmMockingbirdUtility.interceptorCode(methodInfo.declaringClass.name, methodInfo, mv);
			mv.visitLabel(tryLabel);
			mv.visitLdcInsn(methodInfo.declaringClass.name);
			AsmMockingbirdConstants.ENTER_CLINIT.visitMethod(mv);
		}

		public void visitInsn(int opcode) {
			// Every original RETURN is preceded by EXIT_CLINIT with the class name; the handler's
			// own RETURN goes straight to mv and does not pass through here.
			if (opcode == Opcodes.RETURN) {
				mv.visitLdcInsn(methodInfo.declaringClass.name);
				AsmMockingbirdConstants.EXIT_CLINIT.visitMethod(mv);
			}
			mv.visitInsn(opcode);
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			// Appended after the original code: the GOTO keeps fall-through out of the handler.
			// The handler stores the Throwable in local 0, hands the class name and the Throwable
			// to CLINIT_SHOULD_THROW, calls EXIT_CLINIT and returns if that call returns.
			Label catchEnd = new Label();
			mv.visitJumpInsn(Opcodes.GOTO, catchEnd);
			Label catchLabel = new Label();
			mv.visitLabel(catchLabel);
			mv.visitVarInsn(Opcodes.ASTORE, 0);
			mv.visitLdcInsn(methodInfo.declaringClass.name);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			AsmMockingbirdConstants.CLINIT_SHOULD_THROW.visitMethod(mv);
			mv.visitLdcInsn(methodInfo.declaringClass.name);
			AsmMockingbirdConstants.EXIT_CLINIT.visitMethod(mv);
			mv.visitLabel(catchEnd);
			mv.visitInsn(Opcodes.RETURN);
			// The range ends at catchLabel, so the handler does not cover itself; it catches any
			// Throwable raised after tryLabel.
			mv.visitTryCatchBlock(tryLabel, catchLabel, catchLabel, AsmMockingbirdConstants.THROWABLE_TYPE.getInternalName());
			super.visitMaxs(maxStack, maxLocals);
		}
	}

	private static class ConstructorAdapter extends MethodInstructionAdapter {
		ConstructorAdapter(InstructionSubstitution substitution) {
			super(substitution);
		}

		/**
		 * AdviceAdapter calls this after the super(...) or this(...) call, so the try range covers
		 * only the rest of the constructor.
		 */
		protected void onMethodEnter() {
			AsmMockingbirdUtility.interceptorCode(methodInfo.declaringClass.name, methodInfo, mv);
			mv.visitLabel(tryLabel);
		}

		public void visitMaxs(int maxStack, int maxLocals) {
			// The caught Throwable goes in the first slot past the method's own locals, so no
			// original local is overwritten.
			int throwableLocal = methodInfo.getMaxLocals();
			Label catchEnd = new Label();
			mv.visitJumpInsn(Opcodes.GOTO, catchEnd);
			Label catchLabel = new Label();
			mv.visitLabel(catchLabel);
			mv.visitVarInsn(Opcodes.ASTORE, throwableLocal);
			mv.visitLdcInsn(methodInfo.declaringClass.name);
			mv.visitLdcInsn(methodInfo.desc);
			mv.visitVarInsn(Opcodes.ALOAD, throwableLocal);
			// Receives the class name, the constructor descriptor and the Throwable; if the call
			// returns, the constructor returns normally.
			AsmMockingbirdConstants.CONSTRUCTOR_SHOULD_THROW_EXCEPTION.visitMethod(mv);
			mv.visitLabel(catchEnd);
			mv.visitInsn(Opcodes.RETURN);
			mv.visitTryCatchBlock(tryLabel, catchLabel, catchLabel, AsmMockingbirdConstants.THROWABLE_TYPE.getInternalName());
			super.visitMaxs(maxStack, maxLocals);
		}
	}

	/**
	 * Base for the three adapters. Its delegate is the substitution chain, so both original
	 * instructions and the code inserted through mv pass through the substitutions. Each instance
	 * makes its own tryLabel, which subclasses place at the start of the protected range.
	 */
	private abstract static class MethodInstructionAdapter extends AdviceAdapter {
		protected final Label tryLabel;
		protected final MethodNodeInfo methodInfo;

		protected MethodInstructionAdapter(InstructionSubstitution substitution) {
			super(Opcodes.ASM5, substitution,
					substitution.getMethodNodeInfo().access,
					substitution.getMethodNodeInfo().name,
					substitution.getMethodNodeInfo().desc);
			this.methodInfo = substitution.getMethodNodeInfo();
			tryLabel = new Label();
		}
	}

}

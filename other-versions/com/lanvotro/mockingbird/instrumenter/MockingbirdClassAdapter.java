/*
 * Rewrites class bytecode with ASM so that each method is routed through Mockingbird's record,
 * playback and interceptor hooks. instrument returns the bytes unchanged when the class already
 * lists the proxy interface. Otherwise it prepares the ClassNode and replays it through this
 * adapter into a ClassWriter. As the class is visited, the adapter adds the proxy interface and
 * clears final flags. It also wraps each method in a chain of InstructionSubstitution objects and
 * in a constructor, static-initializer or ordinary method adapter. The signatures set is filled
 * while methods are visited and read in visitEnd, which adds overriding methods for members
 * inherited from system superclasses without duplicating any method the class already declares.
 * The static byteCodeSubstitution must be set through setMethodCallSubstitution before any method
 * is instrumented, because it is the innermost link of every chain.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm31.AsmUtil;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.mockingbird.ClassCache;
import com.lanvotro.lib.mockingbird.MockingbirdError;
import com.lanvotro.lib.mockingbird.Utils;
import com.lanvotro.lib.mockingbird.invocation.SyntheticConstructorCache;
import com.lanvotro.org.objectweb.asm.ClassAdapter;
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

/**
 * This class uses ASM to add Mockingbird functionality
 *
 */
public class MockingbirdClassAdapter extends ClassAdapter {

  private static final String LANVOTRO_PROXY_CLASS_TYPE_INTERNAL_NAME = AsmMockingbirdConstants.LANVOTRO_PROXY_CLASS_TYPE.getInternalName();
  private static final String JAVA_LANG_OBJECT_INTERNAL_NAME = AsmUtil.JAVA_LANG_OBJECT_TYPE.getInternalName();

  private final ClassNodeInfo info;

  /**
   * Holds name plus descriptor for each declared method and each inherited method that has been
   * handled. In addMethod, a key that is already present means the method is skipped.
   */
  private final Set signatures = new HashSet();

  private boolean isCUT;


  public static byte[] instrument(byte[] bytes, boolean isCUT) {

    ClassReader cr = new ClassReader(bytes);
    ClassNode cn = AsmMockingbirdUtility.getClassNode(cr);
    // The interface list is checked to detect a class that earlier instrumentation has already
    // processed, so the same bytes are never instrumented twice.
    Set hs = new HashSet(cn.interfaces);

    // already instrumented
    if (hs.contains(LANVOTRO_PROXY_CLASS_TYPE_INTERNAL_NAME)) {
      return bytes;
    }

    return instrument(cn, isCUT);

  }

  private static byte[] instrument(ClassNode cn, boolean isCUT) {
    AsmMockingbirdUtility.addClinitAndClassLoaderField(cn);
    ClassWriter cw = AsmMockingbirdUtility.getClassWriter();
    ClassVisitor cv = new MockingbirdClassAdapter(cw, new ClassNodeInfo(cn), isCUT);

    cn.accept(cv);
    return cw.toByteArray();
  }

  private MockingbirdClassAdapter(ClassVisitor cv, ClassNodeInfo info, boolean isCUT) {

    super(cv);
    this.info = info;
    this.isCUT = isCUT;
  }

  /**
   * Visits the class to add the LanvotroProxyClass interface
   */
  public void visit(int version, int access, String internalClassName, String signature, String superName, String[] interfaces) {

    List newInterfaces = new ArrayList();
    // The proxy interface goes first, and null or empty names from the original list are dropped.
    newInterfaces.add(LANVOTRO_PROXY_CLASS_TYPE_INTERNAL_NAME);
    String intface;
    for (int i = 0; interfaces != null && i < interfaces.length; i++) {
      intface = interfaces[i];
      if (StringUtility.nullOrEmpty(intface)) {
        continue;
      }
      newInterfaces.add(intface);
    }

    super.visit(version, access, internalClassName, signature, superName, StringUtility.strings(newInterfaces));
  }

  /**
   * Records the method signature and wraps the method visitor with the instruction substitutions
   * and the adapter that adds the Mockingbird instructions.
   */
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptionsarray) {
    int newAccess = access;
    // Recorded before any filtering, so visitEnd never generates a second method with the same
    // name and descriptor.
    signatures.add(name.concat(desc));
    // Methods named strings[4] keep their access flags, and synthetic ones are registered in
    // SyntheticConstructorCache under the dotted class name. Every other method has its final flag
    // cleared.
    if (strings[4].equals(name)) {
      if (AsmUtil.isSynthetic(access)) {
        SyntheticConstructorCache.add(info.name.replace('/', '.'), desc);
      }
    } else {
      // everything but constructors loses the final modifier
      newAccess = access & ~Opcodes.ACC_FINAL;
    }

    MethodVisitor mv = super.visitMethod(newAccess, name, desc, signature, exceptionsarray);
    // The check uses the original access flags. A method that is skipped here has still lost its
    // final flag, because the writer was called above.
    if (AsmMockingbirdUtility.shouldNotInstruemnt(access, name)) {
      return mv;
    }

    // Each wrapper takes the previous one, so the chain is built from byteCodeSubstitution
    // outward. MockingbirdSystemSubsitution is added as the outermost link only when isCUT is
    // true.
    InstructionSubstitution substitution = byteCodeSubstitution;
    substitution = new ThreadSubstitution(substitution);
    substitution = new LanvotroFileSubsitution(substitution);
    substitution = new ClassLoaderResourcesFinderSubsitution(substitution);
    MethodNodeInfo methodInfo = this.info.getMethodNodeInfo(name, desc);
    if (isCUT) {
      substitution = new MockingbirdSystemSubsitution(substitution);
    }

    substitution.setMethodVisitor(mv);
    substitution.setMethodNodeInfo(methodInfo);

    // The name decides which adapter is used: strings[4] gets ConstructorAdapter, strings[5] gets
    // ClinitAdapter, and all others get MethodAdapter.
    if (strings[4].equals(name)) {
      return new ConstructorAdapter(substitution);
    } else if (strings[5].equals(name)) {
      return new ClinitAdapter(substitution);
    } else {
      return new MethodAdapter(substitution);
    }

  }

  /**
   *
   * Removes the final modifier from the fields of classes, except for one field name.
   */
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    // Interface fields keep their flags. In classes, only the field named strings[3] keeps final.
    if (!info.isInterface && !strings[3].equals(name)) {
      access &= ~Opcodes.ACC_FINAL;
    }
    return super.visitField(access, name, desc, signature, value);
  }

  /**
   * Adds overrides for the methods that classes inherit from system super classes.
   */
  public void visitEnd() {
    // Runs after every visitMethod call, so signatures already holds all declared methods when
    // inherited ones are considered.
    if (!info.isInterface) {
      addMethodsFromSuperClass(info.superName);
    }
  }

  /**
   * For each system super class adds overrides of its methods, then of the methods of Object.
   *
   * @param superClass internal name of the first super class
   */
  private void addMethodsFromSuperClass(String superClass) {
    // Walks from the direct superclass up to java/lang/Object. Non-system classes are passed over,
    // but their superclasses are still visited. Nearer classes are handled first, so the closest
    // declaration of a method wins the signatures check.
    for (String superName = superClass; !JAVA_LANG_OBJECT_INTERNAL_NAME.equals(superName);) {
      Class clazz = null;
      try {
        clazz = ClassCache.getClassFromInternalName(superName, null, false);
      } catch (Throwable t) {
        // super class could not be loaded: stop
        return;
      }

      if (Utils.isSystemClass(clazz)) {
        try {
          // The throwable flag is true when the class cached in class$java$lang$Throwable, which
          // class$ loads from strings[2] on first use, is assignable from clazz. An IOException
          // from the cache is rethrown as MockingbirdError.
          addMethods((class$java$lang$Throwable == null
              ? class$java$lang$Throwable = class$(strings[2])
              : class$java$lang$Throwable).isAssignableFrom(clazz), SystemClassNodeInfoCache.get(clazz).getMethods());
        } catch (IOException e) {
          throw new MockingbirdError(strings[1] + clazz.getName() + "", e); //$NON-NLS-2$
        }
      }
      // Converts the dotted class name back to the internal slash form that the loop test and
      // ClassCache expect.
      superName = clazz.getSuperclass().getName().replace('.', '/');
    }
    addMethodsFormJavaLangObject();
  }

  /**
   * add methods for system classes
   *
   * @param isThrowable whether the class is a Throwable
   * @param methods the methods of the class
   */
  private void addMethods(boolean isThrowable, MethodNodeInfo[] methods) {
    int access;
    for (int i = 0; i < methods.length; i++) {
      MethodNodeInfo mi = methods[i];
      access = mi.access;
      if (mi.name.startsWith("")) { //$NON-NLS-1$
        continue;
      }

      // A method that cannot or should not be overridden is still added to signatures. Without
      // that, a same-named method further up the chain, or in Object, could be overridden in its
      // place. Package-private methods are excluded by the requirement that the method be public
      // or protected.
      if (Modifier.isStatic(access) || (access & Opcodes.ACC_SYNTHETIC) > 0 || Modifier.isAbstract(access) ||
          Modifier.isFinal(access) || Modifier.isPrivate(access) || !(Modifier.isPublic(access) || Modifier.isProtected(access)) ||
          isThrowable && AsmMockingbirdUtility.isSpecialMethod(mi.name, mi.desc)) {
        signatures.add(mi.key);
      } else {
        addMethod(mi);
      }
    }
  }


  /**
   * add methods from Object
   */
  private void addMethodsFormJavaLangObject() {
    try {
      MethodNodeInfo[] methods = SystemClassNodeInfoCache.get(class$java$lang$Object == null
          ? class$java$lang$Object = class$(strings[0])
          : class$java$lang$Object).getMethods();

      addMethods(false, methods);
    } catch (IOException e) {
      // Whatever - don't add the methods.
    }
  }

  /**
   * add method
   *
   * @param mi the inherited method to override
   */
  private void addMethod(MethodNodeInfo mi) {
    // Set.add returns false for a key that is already present, so a method is emitted at most
    // once.
    if (signatures.add(mi.key)) {
      // The native flag is cleared because the generated method has a body.
      MethodVisitor _mv = super.visitMethod(mi.access & ~Opcodes.ACC_NATIVE, mi.name, mi.desc, mi.signature, mi.exceptions);
      mockingbirdCode(info.name, mi, _mv);
      // After the Mockingbird prologue, the method calls the inherited implementation in the class
      // that declared it.
      AsmMockingbirdUtility.superMethodCall(mi.declaringClass.name, mi, _mv);
      // The return opcode is chosen by the return type, from IRETURN: a long gives LRETURN, an
      // object gives ARETURN, and void gives RETURN.
      _mv.visitInsn(mi.returnType.getOpcode(Opcodes.IRETURN));
      _mv.visitMaxs(0, 0);
    }
  }

  /**
   * Instruments the method call
   *
   */
  private static void mockingbirdCode(String mockingbirdClass, MethodNodeInfo mi, MethodVisitor _mv) {
    AsmMockingbirdUtility.mockingbirdRecordPlayback(mockingbirdClass, mi, _mv);
    AsmMockingbirdUtility.interceptorCode(mockingbirdClass, mi, _mv);
  }

  private static Class class$java$lang$Throwable;

  private static Class class$java$lang$Object;

  /**
   * Loads a class by name with Class.forName. A ClassNotFoundException is rethrown as
   * NoClassDefFoundError, with the original exception kept as its cause.
   */
  static Class class$(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

  public static void setMethodCallSubstitution(InstructionSubstitution substitution) {
    byteCodeSubstitution = substitution;
  }

  private static InstructionSubstitution byteCodeSubstitution;

  private static String[] strings = { decodeChars(toCharsForDecode("")), decodeChars(toCharsForDecode("")), decodeChars(toCharsForDecode("")), decodeChars(toCharsForDecode("")), decodeChars(toCharsForDecode("")), decodeChars(toCharsForDecode("")) };

  private static char[] toCharsForDecode(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x31;
    }
    return chars;
  }

  /**
   * XORs each char with a key picked by its position modulo 5, then interns the result.
   */
  private static String decodeChars(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 108;
          break;
        case 1:
          key = 92;
          break;
        case 2:
          key = 104;
          break;
        case 3:
          key = 20;
          break;
        default:
          key = 49;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static class ClinitAdapter extends MethodInstructionAdapter {

    ClinitAdapter(InstructionSubstitution mv) {
      super(mv);
    }

    /**
     * AdviceAdapter calls this at the start of the body. The class-loader field and the
     * interceptor code come before tryLabel, so they lie outside the catch region added in
     * visitEnd.
     */
    protected void onMethodEnter() {
      AsmMockingbirdUtility.initLanvotroClassLoaderField(methodInfo.declaringClass.name, mv);
      AsmMockingbirdUtility.interceptorCode(methodInfo.declaringClass.name, methodInfo, mv);

      mv.visitLabel(tryLabel);
      mv.visitLdcInsn(methodInfo.declaringClass.name);
      AsmMockingbirdConstants.ENTER_CLINIT.visitMethod(mv);
    }

    public void visitInsn(int opcode) {
      // Every RETURN in the initializer is preceded by an EXIT_CLINIT call, so each normal exit is
      // reported.
      if (opcode == RETURN) {
        mv.visitLdcInsn(methodInfo.declaringClass.name);
        AsmMockingbirdConstants.EXIT_CLINIT.visitMethod(mv);
      }
      mv.visitInsn(opcode);
    }

    public void visitEnd() {

      // catch handler around the static initializer
      final Label goto1 = new Label();
      mv.visitJumpInsn(GOTO, goto1);
      final Label handler = new Label();
      mv.visitLabel(handler);
      mv.visitVarInsn(ASTORE, 0);
      mv.visitLdcInsn(methodInfo.declaringClass.name);
      mv.visitVarInsn(ALOAD, 0);
      AsmMockingbirdConstants.CLINIT_SHOULD_THROW.visitMethod(mv);

      mv.visitLdcInsn(methodInfo.declaringClass.name);
      AsmMockingbirdConstants.EXIT_CLINIT.visitMethod(mv);

      mv.visitLabel(goto1);
      mv.visitInsn(RETURN);
      mv.visitTryCatchBlock(tryLabel, handler, handler, AsmMockingbirdConstants.THROWABLE_TYPE.getInternalName());
    }

  }

  static class ConstructorAdapter extends MethodInstructionAdapter {

    ConstructorAdapter(InstructionSubstitution mv) {
      super(mv);
    }

    /**
     * For constructors, AdviceAdapter calls this after the superclass or this constructor call.
     * That call is therefore outside the region that starts at tryLabel.
     */
    protected void onMethodEnter() {
      AsmMockingbirdUtility.interceptorCode(methodInfo.declaringClass.name, methodInfo, mv);
      mv.visitLabel(tryLabel);
    }

    public void visitEnd() {
      // catch handler around the constructor body

      final int thrwbleIdx = methodInfo.getMaxLocals();
      int idx = thrwbleIdx;
      final Label goto1 = new Label();
      mv.visitJumpInsn(GOTO, goto1);
      final Label handler = new Label();
      mv.visitLabel(handler);
      mv.visitVarInsn(ASTORE, idx);

      mv.visitLdcInsn(methodInfo.declaringClass.name);
      mv.visitLdcInsn(methodInfo.desc);
      mv.visitVarInsn(ALOAD, thrwbleIdx);
      // CONSTRUCTOR_SHOULD_THROW_EXCEPTION receives the class name, the constructor descriptor and
      // the throwable. If it returns normally, the constructor returns as well.
      AsmMockingbirdConstants.CONSTRUCTOR_SHOULD_THROW_EXCEPTION.visitMethod(mv);


      mv.visitLabel(goto1);
      mv.visitInsn(RETURN);
      mv.visitTryCatchBlock(tryLabel, handler, handler, AsmMockingbirdConstants.THROWABLE_TYPE.getInternalName());
    }
  }

  static class MethodAdapter extends MethodInstructionAdapter {
    protected MethodAdapter(InstructionSubstitution mv) {
      super(mv);
    }

    /**
     * Every ordinary method first runs the record/playback code and then the interceptor code,
     * before its original body.
     */
    protected void onMethodEnter() {
      AsmMockingbirdUtility.mockingbirdRecordPlayback(methodInfo.declaringClass.name, methodInfo, mv);
      AsmMockingbirdUtility.interceptorCode(methodInfo.declaringClass.name, methodInfo, mv);
    }

  }

  /**
   * Uses ASM to instrument methods with mockingbird functionality
   */
  abstract static class MethodInstructionAdapter extends AdviceAdapter {
    protected final Label tryLabel;
    protected final MethodNodeInfo methodInfo;

    protected MethodInstructionAdapter(InstructionSubstitution mv) {
      // AdviceAdapter needs the access flags, name and descriptor to find constructors and the
      // argument layout. These come from the MethodNodeInfo that was attached to the substitution
      // before it was wrapped.
      super(mv, mv.getMethodNodeInfo().access, mv.getMethodNodeInfo().name, mv.getMethodNodeInfo().desc);
      methodInfo = mv.getMethodNodeInfo();
      // Each adapter has its own label, which marks where the region covered by the catch handler
      // begins.
      tryLabel = new Label();
    }
  }
}

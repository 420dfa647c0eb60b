/*
 * Builds and patches ASM class trees, and emits the bytecode that instrumented methods run before
 * their own body. addClinitAndClassLoaderField prepares a class with a static ClassLoader field
 * and a static method body. initLanvotroClassLoaderField fills that field. interceptorCode and
 * mockingbirdRecordPlayback each pack the arguments into an Object[] local, hand them to a runtime
 * call and keep its result in a local. handleReturnValue then either returns that result unwrapped
 * or jumps to a label where the original body continues. Slot numbers come from MethodNodeInfo's
 * LocalVariables, and the member and method names come from lookupStrings, which the static block
 * fills.
 */
package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.common.asm.AsmUtil;
import com.lanvotro.common.asm.SerialIDInstrumenter;
import com.lanvotro.common.util.IOUtility;
import com.lanvotro.common.util.StringUtility;
import com.lanvotro.lib.mockingbird.Caller;
import com.lanvotro.lib.mockingbird.Value;
import com.lanvotro.org.objectweb.asm.ClassReader;
import com.lanvotro.org.objectweb.asm.ClassVisitor;
import com.lanvotro.org.objectweb.asm.ClassWriter;
import com.lanvotro.org.objectweb.asm.Label;
import com.lanvotro.org.objectweb.asm.MethodVisitor;
import com.lanvotro.org.objectweb.asm.Opcodes;
import com.lanvotro.org.objectweb.asm.Type;
import com.lanvotro.org.objectweb.asm.tree.ClassNode;
import com.lanvotro.org.objectweb.asm.tree.FieldNode;
import com.lanvotro.org.objectweb.asm.tree.MethodNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class AsmMockingbirdUtility implements Opcodes,
    AsmMockingbirdConstants {

  /**
   * ASM type for java.lang.Class; initLanvotroClassLoaderField uses its internal name as the owner
   * of the two calls it emits.
   */
  public final static Type JAVA_LANG_CLASS_TYPE =
      Type.getType(Class.class);

  /**
   * Descriptor for a method that takes one String and returns a Class; it matches the static call
   * emitted on java.lang.Class in initLanvotroClassLoaderField.
   */
  private static final String CLASS_FOR_NAME_DESC =
    AsmUtil.MethodDescription.getDescriptor(
        new Class[]{String.class}, Class.class);
  private static final String GET_CLASS_LOADER_DESC =
    AsmUtil.MethodDescription.getDescriptor(
        new Class[0], ClassLoader.class);

  /**
   * Describes the static call on Caller that mockingbirdRecordPlayback emits; the five parameter
   * types must match the five values pushed there, in order, before visitMethod is called.
   */
  private static final AsmUtil.MethodDescription MOCKINGBIRD_CALLER_CHECK_WITH_CLASSLOADER =
    new AsmUtil.MethodDescription(Caller.class,
        decode(toChars("")),
        new Class[]{
          String.class,
          Object.class,
          String.class,
          Object[].class,
          ClassLoader.class},
        Value.class);

  /**
   * Shared result of strings() for null or empty input, so those cases allocate nothing.
   */
  private static final String[] EMPTY_STRING_ARRAY = new String[0];

  private AsmMockingbirdUtility() {}

  /**
   * Interfaces get a public field because the JVM requires interface fields to be public static
   * final; other classes get a private one.
   */
  public static void addClinitAndClassLoaderField(final ClassNode classNode) {
    int access;
    if (Modifier.isInterface(classNode.access)) {
      access = Opcodes.ACC_PUBLIC;
    } else {
      access = Opcodes.ACC_PRIVATE;
    }
    final FieldNode node = new FieldNode(access | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC
        | Opcodes.ACC_FINAL, lookupStrings[7], AsmUtil.JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor(), null, null);
    classNode.fields.add(node);

    // Matches on name alone, so an existing method with that name is kept whatever its descriptor,
    // and no second one is added.
    boolean facotryMethodFound = false;
    for (Iterator i = classNode.methods.iterator(); i.hasNext();) {
      MethodNode method = (MethodNode) i.next();
      if (lookupStrings[9].equals(method.name)) {
        facotryMethodFound = true;
        break;
      }
    }
    if (!facotryMethodFound) {
      final MethodNode newFactoryMethod =
        new MethodNode(Opcodes.ACC_STATIC, lookupStrings[9], lookupStrings[10], null, null);
      // An anonymous subclass is used only to route visit calls into the MethodNode; the body is a
      // bare RETURN, and visitMaxs(0, 0) relies on a writer that recomputes maxima, as
      // getClassWriter's COMPUTE_MAXS does.
      MethodVisitor visitor = new MethodVisitor(Opcodes.ASM5, newFactoryMethod) {};
      visitor.visitInsn(Opcodes.RETURN);
      visitor.visitMaxs(0, 0);
      classNode.methods.add(newFactoryMethod);
    }
  }

  public static void initLanvotroClassLoaderField(final String impClassName, final MethodVisitor visitor) {
    // The field is set to null first, so it still holds a defined value if the lookup below throws
    // ClassNotFoundException and control skips the second store.
    visitor.visitInsn(Opcodes.ACONST_NULL);
    visitor.visitFieldInsn(Opcodes.PUTSTATIC, impClassName, lookupStrings[7],
        AsmUtil.JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor());

    final Label getClassLoaderTry = new Label();
    visitor.visitLabel(getClassLoaderTry);
    // The name is pushed in dotted form because it is passed as a String argument, not used as a
    // JVM internal name.
    visitor.visitLdcInsn(replaceSlash(impClassName));
    visitor.visitMethodInsn(Opcodes.INVOKESTATIC, AsmMockingbirdUtility.JAVA_LANG_CLASS_TYPE.getInternalName(),
        lookupStrings[5], CLASS_FOR_NAME_DESC);

    // Takes the Class left by the previous call and asks it for its loader; the resulting
    // ClassLoader is then stored into the static field.
    visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, AsmMockingbirdUtility.JAVA_LANG_CLASS_TYPE.getInternalName(),
        lookupStrings[6], GET_CLASS_LOADER_DESC);
    visitor.visitFieldInsn(Opcodes.PUTSTATIC, impClassName, lookupStrings[7],
        AsmUtil.JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor());
    final Label after = new Label();
    visitor.visitJumpInsn(Opcodes.GOTO, after);
    final Label getClassLoaderCatch = new Label();
    visitor.visitLabel(getClassLoaderCatch);
    // The handler discards the caught ClassNotFoundException by storing it into local slot 0, then
    // falls through to the same point as the normal path.
    visitor.visitVarInsn(Opcodes.ASTORE, 0);

    visitor.visitLabel(after);

    // The protected range runs from the start label up to the handler label, so the GOTO and the
    // stores are covered and the handler itself is not.
    visitor.visitTryCatchBlock(getClassLoaderTry, getClassLoaderCatch, getClassLoaderCatch,
        Type.getType(ClassNotFoundException.class).getInternalName());
  }

  /**
   * Reports true when some '$' is directly followed by a digit. For "a$b$2", the first '$' is at 1
   * and is followed by 'b'. The scan resumes at 2, finds '$' at 3 and sees '2', so the result is
   * true. "Outer$Inner" gives false, and so does a trailing '$' because the loop requires idx <
   * length - 1.
   */
  public static boolean isAnonymous(final String type) {
    int idx = -1;
    // A starting idx of -1 is treated by indexOf as 0; each miss then advances idx by one so the
    // same '$' is not found again.
    while ((idx = type.indexOf('$', idx)) >= 0 && idx < (type.length() - 1)) {
      if (Character.isDigit(type.charAt(idx + 1))) {
        return true;
      }
      idx++;
    }
    return false;
  }

  /**
   * Converts an internal name to a binary name, e.g. "java/util/List" to "java.util.List".
   */
  public static String replaceSlash(final String type) {
    return type.replace('/', '.');
  }

  /**
   * Decides by the descriptor's first character, so 'V' (void) counts as primitive here, while
   * arrays ('[') and objects ('L') do not.
   */
  public static boolean isPrimitive(final Type type) {
    switch (type.getDescriptor().charAt(0)) {
    case 'V': // void
    case 'Z': // boolean
    case 'C': // char
    case 'B': // byte
    case 'S': // short
    case 'I': // int
    case 'F': // float
    case 'J': // long
    case 'D': // double
      return true;
    }
    return false;
  }

  /**
   * BIPUSH holds a signed byte, so values up to 127 use it; for example 200 falls to SIPUSH, which
   * takes a signed short.
   */
  static void push(final MethodVisitor visitor, final int param) {
    if (param < 128) {
      visitor.visitIntInsn(Opcodes.BIPUSH, param);
    } else {
      visitor.visitIntInsn(Opcodes.SIPUSH, param);
    }
  }

  public static ClassNode getClassNode(final ClassReader cv) {
    return getClassNode(cv, 0);
  }

  /**
   * SerialIDInstrumenter sees each event first and passes it on to the adapter, so the returned
   * node holds the class as forwarded by that instrumenter, not the raw bytes.
   */
  public static ClassNode getClassNode(final ClassReader cv, final int flags) {
    final ClassNode classNode = new ClassNode();
    ClassVisitor adapter = new ClassVisitor(Opcodes.ASM5, classNode) {};
    SerialIDInstrumenter serialIDInstrumenter = new SerialIDInstrumenter();
    serialIDInstrumenter.setNext(adapter);

    cv.accept(serialIDInstrumenter, flags);
    return classNode;
  }

  public static void getClass(final String className, final MethodVisitor visitor) {
    visitor.visitLdcInsn(className);
    GET_CLASS_FROM_INTERNAL_NAME.visitMethod(visitor);
  }

  /**
   * The emitted jump goes to the returned label when the call yields non-zero, so the code emitted
   * next runs only when it yields zero; the caller must later visitLabel the returned label.
   */
  public static Label inRecordOrPlayback(final MethodVisitor visitor) {
    IS_IN_NORMAL_MODE.visitMethod(visitor);
    Label end = new Label();
    visitor.visitJumpInsn(Opcodes.IFNE, end);
    return end;
  }

  /**
   * A primitive argument keeps its own descriptor and any reference collapses to Object; that
   * descriptor and the Object descriptor form the signature of the static utility call named by
   * lookupStrings[8].
   */
  public static void invokeWrapper(final Type type, final MethodVisitor visitor) {
    String wrapDesc = isPrimitive(type) ? type.getDescriptor() : AsmUtil.JAVA_LANG_OBJECT_TYPE.getDescriptor();
    String methodDesc = ""
           + wrapDesc
           + ""
           + AsmUtil.JAVA_LANG_OBJECT_TYPE.getDescriptor();
    visitor.visitMethodInsn(Opcodes.INVOKESTATIC,
        AsmMockingbirdConstants.MOCKINGBIRD_UTILITY_CLASS_TYPE.getInternalName(),
        lookupStrings[8], methodDesc);
  }

  /**
   * The result is always public and keeps only the static, abstract and 0x20 bits; private,
   * protected and final are dropped. For example, ACC_PRIVATE|ACC_STATIC|ACC_FINAL (0x1A) becomes
   * 0x9. For class access, 0x20 is also ACC_SUPER, so that flag is carried over too.
   */
  public static int changeClassAccess(final int access) {
    int newAccess = Opcodes.ACC_PUBLIC;
    if (Modifier.isStatic(access)) {
      newAccess += Opcodes.ACC_STATIC;
    }
    if (Modifier.isAbstract(access)) {
      newAccess += Opcodes.ACC_ABSTRACT;
    }
    if ((access & Opcodes.ACC_SYNCHRONIZED) > 0) {
      newAccess += Opcodes.ACC_SYNCHRONIZED;
    }
    return newAccess;
  }

  /**
   * Generates the code needed to load the parameters (one by one) onto the stack.
   * @param info the MethodNodeInfo for the method
   * @param visitor the visitor that will visit (copy) the generated ASM bytecode
   */
  private static void loadParams(final MethodNodeInfo info, final MethodVisitor visitor) {
    Type[] paramTypes = info.getParamTypes();
    push(visitor, paramTypes.length);
    // The new array has one slot per parameter and is kept in the param-array local so later steps
    // can reload it.
    visitor.visitTypeInsn(Opcodes.ANEWARRAY, AsmUtil.JAVA_LANG_OBJECT_TYPE.getInternalName());
    int params = paramTypes.length;
    LocalVariables localVariables = info.getLocalVariables();
    int paramArr = localVariables.getParamArrayIndex();

    visitor.visitVarInsn(Opcodes.ASTORE, paramArr);

    if (params > 0) {
      // Slot 0 holds this for instance methods, so arguments start at 1; otherwise they start at
      // 0.
      int fi = info.isStatic ? 0 : 1;
      for (int i = 0; i < params; i++) {
        Type paramType = paramTypes[i];
        visitor.visitVarInsn(Opcodes.ALOAD, paramArr);
        push(visitor, i);
        visitor.visitVarInsn(paramType.getOpcode(Opcodes.ILOAD), fi);
        invokeWrapper(paramType, visitor);
        visitor.visitInsn(Opcodes.AASTORE);
        // Advances by the type's slot size (2 for long and double), so an instance method taking
        // (int, long, String) reads slots 1, 2 and 4.
        fi += paramType.getSize();
      }
    }
  }

  /**
   * Null elements are skipped before conversion, so the result never has an entry for them.
   */
  public static String[] strings(final Collection collection) {
    if (collection == null || collection.size() == 0) {
      return EMPTY_STRING_ARRAY;
    }

    List filtered = new ArrayList();
    for (Iterator i = collection.iterator(); i.hasNext();) {
      Object submittedClassLoader = i.next();
      if (submittedClassLoader != null) {
        filtered.add(submittedClassLoader);
      }
    }

    return StringUtility.strings(filtered);
  }

  public static void interceptorCode(final String impClassName,
                                     final MethodNodeInfo info,
                                     final MethodVisitor visitor) {
    LocalVariables localVariables = info.getLocalVariables();
    int custom = localVariables.getInterceptorIndex();

    // find the correct interceptor class for the method
    visitor.visitLdcInsn(impClassName);
    visitor.visitLdcInsn(info.name);
    visitor.visitLdcInsn(info.desc);
    // Pushes the owner, the method name and the descriptor, then calls the lookup; a null result
    // means no interceptor is assigned, and the jump below skips to the original body.
    FIND_METHOD_INTERCEPTOR.visitMethod(visitor);

    visitor.visitVarInsn(Opcodes.ASTORE, custom);

    // if present, use the assigned interceptor
    Label defaultBlock = new Label();
    visitor.visitVarInsn(Opcodes.ALOAD, custom);
    visitor.visitJumpInsn(IFNULL, defaultBlock);

    Label interceptorStart = new Label();
    Label interceptorEnd = new Label();

    // interceptor handler start
    visitor.visitLabel(interceptorStart);

    // Building the argument array lies inside the protected range here, so a failure while packing
    // arguments is also rethrown through fillAndThrow.
    loadParams(info, visitor);

    // The pushes must follow INTERCEPTOR_METHOD's parameter order: interceptor, receiver (null for
    // static methods), class name, method name, descriptor, argument array and the class-loader
    // field.
    visitor.visitVarInsn(Opcodes.ALOAD, custom);
    if (info.isStatic) {
      visitor.visitInsn(Opcodes.ACONST_NULL);
    } else {
      visitor.visitVarInsn(Opcodes.ALOAD, 0);
    }
    visitor.visitLdcInsn(impClassName);
    visitor.visitLdcInsn(info.name);
    visitor.visitLdcInsn(info.desc);
    visitor.visitVarInsn(Opcodes.ALOAD, localVariables.getParamArrayIndex());
    visitClassLoaderField(impClassName, visitor);
    INTERCEPTOR_METHOD.visitMethod(visitor);

    visitor.visitVarInsn(Opcodes.ASTORE, localVariables.getReturnValueIndex());
    Label afterInterceptor = new Label();
    visitor.visitJumpInsn(Opcodes.GOTO, afterInterceptor);
    // interceptor handler end: rethrow whatever the interceptor threw
    visitor.visitLabel(interceptorEnd);
    fillAndThrow(localVariables, visitor);
    // The handler label also ends the range, so the handler's own code is not covered by this
    // catch.
    visitor.visitTryCatchBlock(interceptorStart, interceptorEnd, interceptorEnd,
        THROWABLE_TYPE.getInternalName());
    // interception
    visitor.visitLabel(afterInterceptor);
    // A null result from the interceptor also jumps to defaultBlock, so the original body runs as
    // if no interceptor existed.
    handleReturnValue(info, defaultBlock, visitor);

    visitor.visitLabel(defaultBlock);
  }

  /**
   * Reads the static ClassLoader field that addClinitAndClassLoaderField declares on the same
   * class.
   */
  public static void visitClassLoaderField(final String impClassName, final MethodVisitor visitor) {
    visitor.visitFieldInsn(Opcodes.GETSTATIC, impClassName, lookupStrings[7],
        AsmUtil.JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor());
  }

  private static void handleReturnValue(final MethodNodeInfo info, final Label defaultBlock,
                                        final MethodVisitor visitor) {
    // Returns early only for a non-null result. A void method returns with a plain RETURN;
    // otherwise the result is unwrapped to the declared type and returned with the matching typed
    // return opcode.
    int thisLoc = info.getLocalVariables().getReturnValueIndex();
    visitor.visitVarInsn(Opcodes.ALOAD, thisLoc);
    visitor.visitJumpInsn(IFNULL, defaultBlock);
    visitor.visitVarInsn(Opcodes.ALOAD, thisLoc);
    Type returnType = info.returnType;
    if (Type.VOID_TYPE.equals(returnType)) {
      visitor.visitInsn(Opcodes.RETURN);
    } else {
      callReturnValueMethod(returnType, visitor);
      visitor.visitInsn(returnType.getOpcode(Opcodes.IRETURN));
    }
  }

  public static void mockingbirdRecordPlayback(final String impClassName, final MethodNodeInfo info,
                                               final MethodVisitor visitor) {
    LocalVariables localVariables = info.getLocalVariables();
    // The whole block below is skipped when the mode call returns non-zero; defaultBlock is
    // visited at the end, so that case continues into the original body.
    Label defaultBlock = inRecordOrPlayback(visitor);

    loadParams(info, visitor);

    Label interceptStart = new Label();
    Label interceptEnd = new Label();

    // intercept handler start
    visitor.visitLabel(interceptStart);

    // The first two arguments differ by method kind: a static method passes its class name and
    // then null, an instance method passes null and then this.
    if (info.isStatic) {
      visitor.visitLdcInsn(impClassName);
      visitor.visitInsn(Opcodes.ACONST_NULL);
    } else {
      visitor.visitInsn(Opcodes.ACONST_NULL);
      visitor.visitVarInsn(Opcodes.ALOAD, 0);
    }
    // info.key, rather than the name and descriptor, identifies the method to the Caller call.
    visitor.visitLdcInsn(info.key);
    visitor.visitVarInsn(Opcodes.ALOAD, localVariables.getParamArrayIndex());
    visitor.visitFieldInsn(Opcodes.GETSTATIC, impClassName, lookupStrings[7],
        AsmUtil.JAVA_LANG_CLASS_LOADER_TYPE.getDescriptor());
    MOCKINGBIRD_CALLER_CHECK_WITH_CLASSLOADER.visitMethod(visitor);
    visitor.visitVarInsn(Opcodes.ASTORE, localVariables.getReturnValueIndex());

    Label afterIntercept = new Label();
    visitor.visitJumpInsn(Opcodes.GOTO, afterIntercept);
    // intercept handler end: rethrow whatever the call threw
    visitor.visitLabel(interceptEnd);
    fillAndThrow(localVariables, visitor);
    visitor.visitTryCatchBlock(interceptStart, interceptEnd, interceptEnd,
        THROWABLE_TYPE.getInternalName());
    // intercept
    visitor.visitLabel(afterIntercept);
    handleReturnValue(info, defaultBlock, visitor);

    visitor.visitLabel(defaultBlock);
  }

  /**
   * Entered with the caught Throwable on the stack. It is saved to the throwable slot, reloaded
   * and passed to FILL_STACK_TRACE, and ATHROW then throws whatever that call leaves on the stack.
   */
  private static void fillAndThrow(final LocalVariables localVariables, final MethodVisitor visitor) {
    visitor.visitVarInsn(Opcodes.ASTORE, localVariables.getThrowableIndex());
    visitor.visitVarInsn(Opcodes.ALOAD, localVariables.getThrowableIndex());
    FILL_STACK_TRACE.visitMethod(visitor);
    visitor.visitInsn(Opcodes.ATHROW);
  }

  /**
   * The method name is a per-type prefix followed by lookupStrings[11]. Its descriptor is
   * lookupStrings[13] followed by the primitive descriptor or Object. For an int return, the
   * prefix is "int" and the descriptor ends in "I". Void never reaches here because
   * handleReturnValue returns before calling this.
   */
  private static void callReturnValueMethod(final Type returnType, final MethodVisitor visitor) {
    String methodSignature = "";
    String returnClass = "";
    boolean isObject = false;
    if (isPrimitive(returnType)) {
      methodSignature += returnType.getDescriptor();
    } else {
      methodSignature += AsmUtil.JAVA_LANG_OBJECT_TYPE.getDescriptor();
      isObject = true;
    }
    switch (returnType.getDescriptor().charAt(0)) {
    default:
      returnClass = lookupStrings[12];
      break;
    case 'Z': // boolean
      returnClass = boolean.class.getName();
      break;
    case 'C': // char
      returnClass = char.class.getName();
      break;
    case 'B': // byte
      returnClass = byte.class.getName();
      break;
    case 'S': // short
      returnClass = short.class.getName();
      break;
    case 'I': // int
      returnClass = int.class.getName();
      break;
    case 'F': // float
      returnClass = float.class.getName();
      break;
    case 'J': // long
      returnClass = long.class.getName();
      break;
    case 'D': // double
      returnClass = double.class.getName();
      break;
    }
    visitor.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RETURN_VALUE_TYPE.getInternalName(), returnClass
        + lookupStrings[11], lookupStrings[13] + methodSignature);

    // Only reference results need a cast from Object; primitive accessors already yield the exact
    // type.
    if (isObject) {
      if (returnType.getSort() == Type.ARRAY) {
        // primitives arrays take the form [B
        visitor.visitTypeInsn(Opcodes.CHECKCAST, returnType.getDescriptor());
      } else {
        visitor.visitTypeInsn(Opcodes.CHECKCAST, returnType.getClassName().replace('.',
            '/'));
      }
    }
  }

  /**
   * Pushes the zero of the type's stack category: int-sized types share ICONST_0, references get
   * null, and void pushes nothing.
   */
  public static void loadDefaultValue(final Type returnType, final MethodVisitor visitor) {
    switch (returnType.getDescriptor().charAt(0)) {
    case 'V': // void
      return;
    case 'Z': // boolean
    case 'C': // char
    case 'B': // byte
    case 'S': // short
    case 'I': // int
      visitor.visitInsn(Opcodes.ICONST_0);
      return;
    case 'F': // float
      visitor.visitInsn(Opcodes.FCONST_0);
      return;
    case 'J': // long
      visitor.visitInsn(Opcodes.LCONST_0);
      return;
    case 'D': // double
      visitor.visitInsn(Opcodes.DCONST_0);
      return;
    default:
      visitor.visitInsn(Opcodes.ACONST_NULL);
      return;
    }
  }

  public static ClassNode getClassNode(final Class classToMock) throws IOException {
    String className = getClassFileName(classToMock);
    // Class.getClassLoader returns null for bootstrap classes, and getClassReader then falls back
    // to the system loader.
    return getClassNode(classToMock.getClassLoader(), className);
  }

  static String getClassFileName(final Class classToMock) {
    // Turns a binary name into a resource path, e.g. "java.util.List" becomes "java/util/List"
    // followed by lookupStrings[0].
    return classToMock.getName().replace('.', '/') + lookupStrings[0];
  }

  static ClassNode getClassNode(final ClassLoader cl, final String className) throws IOException {
    return getClassNode(getClassReader(cl, className));
  }

  static ClassReader getClassReader(final ClassLoader cl, final String className) throws IOException {
    InputStream is = null;
    if (cl == null) {
      is = ClassLoader.getSystemResourceAsStream(className);
    } else {
      is = cl.getResourceAsStream(className);
    }
    // A missing resource becomes an IOException naming the path, not a null reader.
    if (is == null) {
      throw new IOException(lookupStrings[1] + className);
    }
    try {
      final int bufSize = 1024 * 16;
      // ClassReader reads the entire stream in its constructor, so closing the stream in finally
      // after construction loses nothing.
      return new ClassReader(new BufferedInputStream(is, bufSize));
    } finally {
      is.close();
    }
  }

  public static ClassWriter getClassWriter() {
    // COMPUTE_MAXS recomputes stack and local sizes, which is why generated code can call
    // visitMaxs(0, 0); stack map frames are not computed.
    return new ClassWriter(ClassWriter.COMPUTE_MAXS);
  }

  public static boolean isInJavaPackage(final String value) {
    return value.startsWith(lookupStrings[3]);
  }

  /**
   * className is used as given, so it must already be a relative file path; writeToFile builds
   * that path from an internal name instead.
   */
  public static void write(final byte[] newCode, final File outputDir, final String className) throws IOException {
    IOUtility.writeFile(newCode, new File(outputDir, className));
  }

  public static String getJDKMockClassName(final Class classToMock) {
    return JDK_MOCKINGBIRD_PREFIX + classToMock.getName();
  }

  public static final String JDK_MOCKINGBIRD_PREFIX = decode(toChars(""));

  public static void writeToFile(final String impClassName, final byte[] bytes, final File outputDir)
    throws IOException {
    // Slashes become the platform separator so package segments turn into directories under
    // outputDir.
    String fileName = impClassName.replace('/', File.separatorChar) + lookupStrings[0];
    IOUtility.writeFile(bytes, new File(outputDir, fileName));
  }

  static void superMethodCall(final String impClassName, final MethodNodeInfo info,
                              final MethodVisitor visitor) {
    // Loads this and then each argument from its own slot in info.getParamIndex(), then calls
    // impClassName's same-named method with INVOKESPECIAL; this applies only to instance methods.
    visitor.visitVarInsn(Opcodes.ALOAD, 0);
    for (int i = 0; i < info.getParamTypes().length; i++) {
      visitor.visitVarInsn(info.getParamTypes()[i].getOpcode(Opcodes.ILOAD), info.getParamIndex()[i]);
    }
    visitor.visitMethodInsn(Opcodes.INVOKESPECIAL, impClassName, info.name, info.desc);
  }

  /**
   * True only when both name and descriptor match one of the three stack-trace method
   * descriptions.
   */
  static boolean isSpecialMethod(final String name, final String desc) {
    return (name.equals(FILL_STACK_TRACE.methodName) && desc.equals(FILL_STACK_TRACE.description))
      || (name.equals(GET_STACK_TRACE.methodName) && desc.equals(GET_STACK_TRACE.description))
      || (name.equals(SET_STACK_TRACE.methodName) && desc.equals(SET_STACK_TRACE.description));
  }

  /**
   * Abstract and native methods have no bytecode to change; synthetic methods are skipped unless
   * their name starts with lookupStrings[2].
   */
  static boolean shouldNotInstruemnt(final int access, final String name) {
    return Modifier.isAbstract(access)
      || Modifier.isNative(access)
      || (AsmUtil.isSynthetic(access) && !name.startsWith(lookupStrings[2]));
  }

  // encoded string table, decoded once at class initialization
  private static String[] lookupStrings = new String[14];

  static {
    // Runs after the earlier static initializers, so methods that read lookupStrings are usable
    // only once class initialization has finished.
    lookupStrings[0] = decode(toChars(""));
    lookupStrings[1] = decode(toChars(""));
    lookupStrings[2] = decode(toChars(""));
    lookupStrings[3] = decode(toChars(""));
    lookupStrings[4] = decode(toChars(""));
    lookupStrings[5] = decode(toChars(""));
    lookupStrings[6] = decode(toChars(""));
    lookupStrings[7] = decode(toChars(""));
    lookupStrings[8] = decode(toChars(""));
    lookupStrings[9] = decode(toChars(""));
    lookupStrings[10] = decode(toChars(""));
    lookupStrings[11] = decode(toChars(""));
    lookupStrings[12] = decode(toChars(""));
    lookupStrings[13] = decode(toChars(""));
  }

  /**
   * Returns the label's characters; a one-character label first has that character XORed with 71.
   */
  private static char[] toChars(String label) {
    char[] chars = label.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 71;
    }
    return chars;
  }

  /**
   * Each character is XORed in place with a mask chosen by its index modulo 5. For example, index
   * 7 gives 7 % 5 = 2 and the mask 3. The result is interned, so equal outputs share one String
   * instance.
   */
  private static String decode(char[] chars) {
    for (int i = 0, len = chars.length; i < len; i++) {
      int mask = 0;
      switch (i % 5) {
      case 0:
        mask = 52;
        break;
      case 1:
        mask = 5;
        break;
      case 2:
        mask = 3;
        break;
      case 3:
        mask = 7;
        break;
      case 4:
        mask = 71;
        break;
      }
      chars[i] ^= mask;
    }
    return new String(chars).intern();
  }
}

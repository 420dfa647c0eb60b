package com.lanvotro.concretemock;

import com.lanvotro.common.util.StringUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

@SuppressWarnings("PMD")
class MockingClassAdapter implements ClassVisitor {

  private final ClassVisitor delegate;
  private final ClassNode classNode;
  private final Map methodsByKey;
  private final ClassRemapper remapper;
  private static String[] strings;
  
  static {
    final String[] decoded = new String[3];
    decoded[0] = xorToString(xorChars(""));
    decoded[1] = xorToString(xorChars(""));
    decoded[2] = xorToString(xorChars(""));
    strings = decoded;
  }
  /**
   * @param delegate the ClassVisitor receiving the merged class.
   * @param classNode the implementation class whose members are merged in.
   * @param methodsByKey a non-null Map from method name plus descriptor to MethodNode
   * @param remapper an instance of a remapper 
   */
  public MockingClassAdapter(ClassVisitor delegate, ClassNode classNode,
                             Map methodsByKey, ClassRemapper remapper) {
    this.delegate = delegate;
    this.classNode = classNode;
    this.methodsByKey = methodsByKey;
    this.remapper = remapper;
  }

  /**
   * Do nothing!
   *
   * @param version  ignored
   * @param access   ignored
   * @param name     ignored
   * @param superClass ignored
   * @param interfaces ignored
   * @param sourceFile ignored
   */
  public void visit(int version, int access, String name, String superClass, String[] interfaces, String sourceFile) {
  }

  /**
   * Do Nothing!
   *
   * @param name the original inner classname
   * @param outerName the outer class name
   * @param innerName the simple inner name
   * @param access any access flags
   */
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    // inner classes are not reported
  }

  /**
   * Passes the field on with a remapped descriptor, merging the access flags
   * with those of a same-named field of the implementation class.
   */
  public void visitField(int access, String fieldName, String fieldDesc,
                         Object fieldVal, Attribute attrs) {
    // merge with our implementation class
    FieldNode existingField = null;
    List original = classNode.fields;
    for (Iterator iterator = original.iterator(); iterator.hasNext();) {
      FieldNode field = (FieldNode) iterator.next();
      if (field.name.equals(fieldName)) {
        existingField = field;
      }
    }
    // fix up the descriptor stuff.
    final String descriptor = remapper.remapDescriptor(fieldName, fieldDesc);
    if (existingField == null) {
      delegate.visitField(access, fieldName, descriptor, fieldVal, attrs);
    } else {
      // the transient (0x80) and final (0x10) flags come from the visited field,
      // the other flags from the implementation field
      int modifiers = (existingField.access & ~0x90) | (access & 0x90);
      delegate.visitField(modifiers, fieldName, descriptor, fieldVal, attrs);
    }
  }


  /**
   * Returns a visitor for the method: abstract methods the implementation
   * already provides are skipped, methods recorded in the map are used as
   * the method body.
   */
  public CodeVisitor visitMethod(int access, String methodName, String methodDesc,
                                 String[] exceptions, Attribute attrs) {
    String remapDesc = remapper.remapDescriptor(methodName, methodDesc);

    // 0x400: abstract flag
    if ((access & 0x400) != 0) {
      // does the implementation implement this method?
      boolean implementsMethod = false;
      for (Iterator iterator = classNode.methods.iterator(); iterator.hasNext();) {
        MethodNode implementation = (MethodNode) iterator.next();
        implementsMethod |= implementation.name.equals(methodName) &&
            implementation.desc.equals(remapDesc);
      }
      // we gotta skip it
      if (implementsMethod) {
        return null;
      } else {
        MethodNode replacement = new MethodNode(access, methodName, remapDesc, exceptions, attrs);
        return new SuperCallInliner(this,classNode,
                                    replacement, access, false);
      }
    } else {
      // not abstract
      MethodNode existing = (MethodNode) methodsByKey.get(methodName + remapDesc);
      MethodNode impl = null;
      SuperCallInliner create = null;
      if (existing == null) {
        impl = new MethodNode(access, methodName, remapDesc, exceptions, attrs);
        // a method without recorded body gets no super call
        create = new SuperCallInliner(this,classNode, impl, access,
                                      false);
      } else {
        // do we want to keep the same modifiers from the new class or the old one here?
        // do we want to keep the throws section from the old one?
        create = new SuperCallInliner(this,classNode, existing, access,
                                      !methodName.equals(strings[0]));
      }
      if (remapper.hasOuterRef() && methodName.equals(strings[1])) {
        // store the first argument in the outer reference field:
        // aload 0 (25), aload 1, putfield (181)
        create.visitVarInsn(25, 0);
        create.visitVarInsn(25, 1);
        create.visitFieldInsn(181, remapper.getSourceName(), strings[2],
                              remapper.getOuterClassName());
      }

      return create;
    }
  }

  /**
   * Do nothing!
   *
   * @param attr ignore this
   */
  public void visitAttribute(Attribute attr) {
  }

  /**
   * Do Nothing!
   */
  public void visitEnd() {
  }

 private CodeVisitor createMethodVisitor(ClassNode sourceClass,
                                  MethodNode method,
                                  int access,
                                  boolean shouldCallSuperAtBeginning) {
    CodeVisitor visitor = delegate.visitMethod(access, method.name, method.desc,
        StringUtility.strings(method.exceptions), method.attrs);
    if (shouldCallSuperAtBeginning) {
      return new MockHookAdapter(visitor, sourceClass.superName, classNode.name,
                                    method.name, method.desc, access);
    } else {
      return visitor;
    }
  }

  /**
   * Asks the delegate of the given adapter for a visitor of the given method.
   *
   * @param sourceClass the class whose super class is called.
   * @param method the method to visit
   * @return a CodeVisitor for visiting the new method.
   */
  static CodeVisitor delegateMethod(MockingClassAdapter adapter, ClassNode sourceClass,
                                    MethodNode method, int access,
                                    boolean shouldCallSuperAtBeginning) {
    return adapter.createMethodVisitor(sourceClass, method, access, shouldCallSuperAtBeginning);
  }
  static ClassRemapper remapperOf(MockingClassAdapter adapter) {
    return adapter.remapper;
  }
  
  private static char[] xorChars(final String text) {
      final char[] chars = text.toCharArray();
      if (chars.length < 2) {
          chars[0] ^= 83;
      }
      return chars;
  }

  private static String xorToString(final char[] input) {
      final int length = input.length;
      char[] chars = input;
      for (int i = 0; length > i; i++) {
          chars[i] ^= i % 5 == 0 ? 98 : i % 5 == 1 ? 113 : i % 5 == 2 ? 10 : i % 5 == 3 ? 12 : 83;
      }
      return new String(chars).intern();
  }
}

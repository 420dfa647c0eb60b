/*
 * Rewrites a method's bytecode so that the code after one specific INVOKESPECIAL runs inside a
 * handler for THROWABLE_TYPE. visit first stores the class and method in the substitution, then
 * replays the method node through a visitor whose class-level callbacks other than visitMethod all
 * throw. While the body streams, each NEW pushes its type on a shared stack, and each matching
 * INVOKESPECIAL either pops and checks that type or, with the stack empty, must target this class
 * or its superclass and marks where the try range starts. At visitMaxs the handler is appended.
 * Type instructions and matched INVOKESPECIAL calls are offered to the substitution first.
 */
package com.lanvotro.mockingbird.instrumenter;

import java.util.Stack;

import com.lanvotro.common.asm.CodeInstrumenter;
import com.lanvotro.lib.mockingbird.MockingbirdError;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

abstract class ConstructorInstrumenter implements AsmMockingbirdConstants {
  static void visit(final ClassNode classNode, final MethodNode methodNode, final CodeVisitor codeVisitor,
      final ByteCodeSubstitution substitution) {
    substitution.setEnclosingClassNode(classNode);
    substitution.setEnclosingMethodName(methodNode.name);
    substitution.setEnclosingMethodDescriptor(methodNode.desc);
    // Pending NEW types, innermost on top. For a creation nested inside another's arguments, such
    // as A built from a new B, A and then B are pushed, and B's call pops first.
    final Stack typeStack = new Stack();
    // MethodNode.accept calls visitMethod for this node and streams its code into the returned
    // visitor. The other callbacks throw, so any stray class-level event fails at once.
    methodNode.accept(new ClassVisitor() {
      private final String visitorString = decodeVisitorString(prepareVisitorString(""));

      public void visit(int version, int access, String name, String superName, String[] interfaces, String sourceFile) {
        throw new UnsupportedOperationException();
      }

      public void visitAttribute(Attribute attr) {
        throw new UnsupportedOperationException();
      }

      public void visitEnd() {
        throw new UnsupportedOperationException();
      }

      public void visitField(int access, String name, String desc, Object value, Attribute attrs) {
        throw new UnsupportedOperationException();
      }

      public void visitInnerClass(String name, String outerName, String innerName, int access) {
        throw new UnsupportedOperationException();
      }

      public CodeVisitor visitMethod(int access, String name, String desc, String[] exceptions, Attribute attrs) {
        // Checked only when assertions are enabled: the replayed method's name must equal
        // visitorString.
        assert visitorString.equals(name);
        return new CodeInstrumenter(codeVisitor) {
            private final String[] instrumenterStrings = {
                decodeInstrumenterString(prepareInstrumenterString("")),
                decodeInstrumenterString(prepareInstrumenterString("")),
                decodeInstrumenterString(prepareInstrumenterString("")),
                decodeInstrumenterString(prepareInstrumenterString("")),
                decodeInstrumenterString(prepareInstrumenterString("")),
                decodeInstrumenterString(prepareInstrumenterString(""))};

            // The position just after the matched INVOKESPECIAL issued with an empty stack. It
            // stays null when there is none, and then no handler is added; if there are several,
            // the last one is used.
            Label tryLabel;

            public void visitMethodInsn(int opcode, String owner, String name, String desc) {
              // Only INVOKESPECIAL calls named as instrumenterStrings[4] take part in the pairing;
              // every other call goes straight to super.
              if (opcode == Constants.INVOKESPECIAL && instrumenterStrings[4].equals(name)) {
                // With no pending NEW, the owner must be this class or its direct superclass;
                // otherwise a MockingbirdError names the class, descriptor, superclass and owner.
                if (typeStack.isEmpty()) {
                  if (owner.equals(classNode.name) || owner.equals(classNode.superName)) {
                    if (!substitution.visitMethodInsn(codeVisitor, opcode, owner, name, desc)) {
                      super.visitMethodInsn(opcode, owner, name, desc);
                    }
                    // The label is placed after the call, so the call itself lies outside the try
                    // range.
                    tryLabel = new Label();
                    codeVisitor.visitLabel(tryLabel);
                  } else
                    throw new MockingbirdError(instrumenterStrings[2] + classNode.name + instrumenterStrings[1] + desc
                        + instrumenterStrings[5] + classNode.superName + instrumenterStrings[0] + owner);
                } else {
                  // With a pending NEW, the owner must equal the most recently pushed type, or a
                  // MockingbirdError is thrown.
                  Object type = typeStack.pop();
                  if (owner.equals(type)) {
                    if (!substitution.visitMethodInsn(codeVisitor, opcode, owner, name, desc)) {
                      super.visitMethodInsn(opcode, owner, name, desc);
                    }
                  } else
                    throw new MockingbirdError(instrumenterStrings[2] + classNode.name + instrumenterStrings[1] + desc
                        + instrumenterStrings[3] + type.toString() + instrumenterStrings[0] + owner);
                }
              } else {
                super.visitMethodInsn(opcode, owner, name, desc);
              }
            }

            public void visitTypeInsn(int opcode, String desc) {
              // The type is pushed before the hook sees the NEW, so the pairing holds even if the
              // substitution replaces it.
              if (opcode == Constants.NEW) {
                typeStack.push(desc);
              }
              if (!substitution.visitTypeInsn(codeVisitor, opcode, desc)) {
                super.visitTypeInsn(opcode, desc);
              }
            }

            public void visitMaxs(int maxStack, int maxLocals) {
              // The appended code is a GOTO to l1 so that nothing falls into the handler. The
              // handler at l2 stores the caught value in slot methodNode.maxLocals, the first slot
              // the method does not use. It then pushes the class name, the descriptor and that
              // value before whatever CONSTRUCTOR_SHOULD_THROW_EXCEPTION emits, and ends at the
              // RETURN at l1.
              if (tryLabel != null) {
                int localVariableIndex = methodNode.maxLocals;
                Label l1 = new Label();
                codeVisitor.visitJumpInsn(Constants.GOTO, l1);
                Label l2 = new Label();
                codeVisitor.visitLabel(l2);
                codeVisitor.visitVarInsn(Constants.ASTORE, localVariableIndex);
                // init class name, signature
                codeVisitor.visitLdcInsn(classNode.name);
                codeVisitor.visitLdcInsn(methodNode.desc);
                // init exception
                codeVisitor.visitVarInsn(Constants.ALOAD, localVariableIndex);
                CONSTRUCTOR_SHOULD_THROW_EXCEPTION.visitMethod(codeVisitor);
                // finish
                codeVisitor.visitLabel(l1);
                codeVisitor.visitInsn(Constants.RETURN);
                // The range from tryLabel to l2 is handled at l2, so a THROWABLE_TYPE thrown after
                // the matched call reaches the handler.
                codeVisitor.visitTryCatchBlock(tryLabel, l2, l2, THROWABLE_TYPE.getInternalName());
              }
              super.visitMaxs(1, 1);
            }
          };
      }
    });
  }

  private ConstructorInstrumenter() {}

  // Helpers that turn the scrambled string constants back into text.
  private static char[] prepareVisitorString(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x49;
    }
    return chars;
  }

  /**
   * Each char is XORed with a key chosen by its position modulo 5, and the result is interned.
   */
  private static String decodeVisitorString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 69;
          break;
        case 1:
          key = 41;
          break;
        case 2:
          key = 106;
          break;
        case 3:
          key = 4;
          break;
        default:
          key = 73;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  private static char[] prepareInstrumenterString(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x1b;
    }
    return chars;
  }

  /**
   * Same scheme as decodeVisitorString, with a different set of five keys.
   */
  private static String decodeInstrumenterString(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 110;
          break;
        case 1:
          key = 15;
          break;
        case 2:
          key = 30;
          break;
        case 3:
          key = 121;
          break;
        default:
          key = 27;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}

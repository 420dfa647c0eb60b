package com.lanvotro.concretemock;

import java.util.Iterator;

import org.objectweb.asm.CodeAdapter;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

/**
 * This visitor spots and "inlines" calls to super class
 * constructors. It watches for the following bytecode:
 * 
 * 1. ALOAD: Push "this" onto the stack. 
 * 2. XXXLOAD: Push any arguments onto the stack. 
 * This is all code for which a call to POP may be emitted. 
 * 3. INVOKESPECIAL: indicates super constructor call.
 * 
 */
class SuperCallInliner extends CodeAdapter {
  private final MethodNode method;

  /**
   * Label that's inserted to handle MRETURN types of instructions.
   */
  private Label returnLabel;

  /**
   * True if we just visited one or more instructions that could have a
   * POP emitted for them to the stack.
   */
  private boolean popPending;

  /**
   * Used to remap calls to children of Object for use when remapping
   * constructor bodies.
   */
  private final MockingClassAdapter remapper;
  private static String[] strings;
  static {
  	String[] data = {decode(toXorChars("")),decode(toXorChars("")),decode(toXorChars(""))};
  	strings = data;
  }

  public SuperCallInliner(MockingClassAdapter remapper,
  		ClassNode instance, 
  		MethodNode method, 
  		int callerAccess, 
  		boolean delegating) {

  	super(MockingClassAdapter.delegateMethod(remapper, instance, method, callerAccess, delegating));
    this.remapper = remapper;
    this.method = method;
  }

  /**
   * Reset to false in case we POP'ed last call.
   */
  public void visitIntInsn(int opcode, int operand) {
    super.visitIntInsn(opcode, operand);
    this.popPending = false;
  }

  /**
   * Reset to false in case we POP'ed last call.
   */
  public void visitVarInsn(int opcode, int var) {
    super.visitVarInsn(opcode, var);
    this.popPending = false;
  }

  /**
   * Reset to false in case we POP'ed last call.
   */
  public void visitJumpInsn(int opcode, Label label) {
    super.visitJumpInsn(opcode, label);
    this.popPending = false;
  }

  /**
   * Reset to false in case we POP'ed last call.
   */
  public void visitLdcInsn(Object constant) {
    super.visitLdcInsn(constant);
    this.popPending = false;
  }

  /**
   * Reset to false in case we POP'ed last call.
   */
  public void visitIincInsn(int var, int increment) {
    super.visitIincInsn(var, increment);
    this.popPending = false;
  }

  /**
   * Reset to false in case we POP'ed last call.
   */
  public void visitTableSwitchInsn(int min, int max, Label dflt,
      Label[] labels) {
    super.visitTableSwitchInsn(min, max, dflt, labels);
    this.popPending = false;
  }

  /**
   * Reset to false in case we POP'ed last call.
   */
  public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
    super.visitLookupSwitchInsn(dflt, keys, labels);
    this.popPending = false;
  }

  /**
   * Reset to false in case we POP'ed last call.
   */
  public void visitMultiANewArrayInsn(String desc, int dims) {
    super.visitMultiANewArrayInsn(desc, dims);
    this.popPending = false;
  }

  public void visitInsn(int opcode) {
    if (this.returnLabel != null && opcode >= Constants.IRETURN
        && opcode <= Constants.RETURN) {
      // we're inlining, and this is a return type... so generate a
      // GOTO instead.
      super.visitJumpInsn(Constants.GOTO, this.returnLabel);
    } else if (!this.popPending || opcode != Constants.POP) {
      // non-inline... or not a POP.
      super.visitInsn(opcode);
    }

    this.popPending = false;
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    String nuDesc = MockingClassAdapter.remapperOf(remapper).remapMethodDescriptor(owner, name, desc);
    super.visitFieldInsn(opcode, MockingClassAdapter.remapperOf(remapper).remapType(owner), name, nuDesc);
    this.popPending = false;
  }

  public void visitMethodInsn(int opcode, String owner, String name,
      String desc) {

    if (owner.equals(strings[1])
        && name.startsWith(strings[2])) {

      if (this.returnLabel == null) {
        // not already inlining: inline the call
        emitInlinedCall();
        this.popPending = true;
        return;
      }
    }

    String nuDesc = MockingClassAdapter.remapperOf(remapper).remapMethodDescriptor(owner, name, desc);
    super.visitMethodInsn(opcode, MockingClassAdapter.remapperOf(remapper).remapType(owner), name, nuDesc);
    this.popPending = false;
  }

  public void visitTypeInsn(int opcode, String type) {
    super.visitTypeInsn(opcode, MockingClassAdapter.remapperOf(remapper).remapType(type));
    this.popPending = false;
  }

  private void emitInlinedCall() {
    final boolean constructor = this.method.name.equals(strings[0]);
    try {
      this.returnLabel = new Label();
      replayInstructions(constructor);
      replayTryCatchBlocks();

      visitLabel(this.returnLabel);
      
    } finally {
      this.returnLabel = null;
    }
  }

  private void replayTryCatchBlocks() {
    for (Iterator iter = this.method.tryCatchBlocks.iterator(); iter
        .hasNext();) {
      TryCatchBlockNode node = (TryCatchBlockNode) iter.next();
      node.accept(this);
    }
  }

  /*
   * We need to replay the instructions that have been intercepted. Since
   * uninitialized objects are prohibited from being on the stack at a call to
   * a super constructor, we'll assume this is a valid constructor and strip out
   * all the Stack and Local Variable manipulation up until we hit a call to a
   * new constructor.
   */
  private void replayInstructions(boolean constructor) {

    for (Iterator iter = this.method.instructions.iterator(); iter.hasNext();) {
      Object next = iter.next();
      if (next instanceof Label) {
        visitLabel((Label) next);
      } else {
        AbstractInsnNode node = ((AbstractInsnNode) next);
        int opcode = node.getOpcode();
        if (constructor && opcode == Constants.INVOKESPECIAL) {
          constructor = false;
          continue;
        }

        if (!constructor || opcode == Constants.DUP
            || opcode == Constants.DUP2) {
          node.accept(this);
        }
      }
    }
  }
  private static char[] toXorChars(String s) {
	  char[] b = s.toCharArray();
	  if (b.length < 2) {
		  b[0] = (char) (b[0] ^ 15);
	  }
	  return b;
  }
  private static String decode(char[] b) {
	  for(int i = 0,l=b.length; i < l; i++) {
		  switch(i%5) {
		  	case 0: b[i] = (char) (b[i] ^ 29); break;
		    case 1: b[i] = (char) (b[i] ^ 113); break;
		    case 2: b[i] = (char) (b[i] ^ 104); break;
		    case 3: b[i] = (char) (b[i] ^ 106); break;
		    default: b[i] = (char) (b[i] ^ 15); break;
		  }
	  }
	  return new String(b).intern();
  }  
}

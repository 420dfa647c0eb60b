/*
 * Forwards each instruction or local variable entry that carries a type, owner or descriptor to
 * the next visitor. Those strings first go through the owning class adapter's mapName. Member
 * names, opcodes, labels and dimensions are forwarded unchanged.
 */
package com.lanvotro.concretemock;

import org.objectweb.asm.CodeAdapter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Label;

/**
 * Remaps type names in the instructions and local variables of a method.
 */
class NameRemappingCodeAdapter extends CodeAdapter {
  /**
   * The class adapter that created this one. Calling its mapName keeps code and declarations on
   * the same mapping.
   */
  private final NameRemappingClassAdapter remapper;

  NameRemappingCodeAdapter(NameRemappingClassAdapter remapper, CodeVisitor cv) {
    super(cv);
    this.remapper = remapper;
  }

  public void visitTypeInsn(int opcode, String desc) {
    super.visitTypeInsn(opcode, remapper.mapName(desc));
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    super.visitFieldInsn(opcode, remapper.mapName(owner), name, remapper.mapName(desc));
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    super.visitMethodInsn(opcode, remapper.mapName(owner), name, remapper.mapName(desc));
  }

  public void visitMultiANewArrayInsn(String desc, int dims) {
    super.visitMultiANewArrayInsn(remapper.mapName(desc), dims);
  }

  public void visitLocalVariable(String name, String desc, Label start, Label end, int index) {
    super.visitLocalVariable(name, remapper.mapName(desc), start, end, index);
  }


}

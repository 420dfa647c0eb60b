package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Label;

class MockingbirdClassAdapter$ClinitAdapter extends MockingbirdClassAdapter$MethodInstructionAdapter {

  MockingbirdClassAdapter$ClinitAdapter(InstructionSubstitution mv) {
    super(mv);
  }

  protected void onMethodEnter() {
    AsmMockingbirdUtility.initLanvotroClassLoaderField(methodInfo.declaringClass.name, mv);
    AsmMockingbirdUtility.interceptorCode(methodInfo.declaringClass.name, methodInfo, mv);

    mv.visitLabel(tryLabel);
    mv.visitLdcInsn(methodInfo.declaringClass.name);
    AsmMockingbirdConstants.ENTER_CLINIT.visitMethod(mv);
  }

  public void visitInsn(int opcode) {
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

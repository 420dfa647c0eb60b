package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Label;

class MockingbirdClassAdapter$ConstructorAdapter extends MockingbirdClassAdapter$MethodInstructionAdapter {

  MockingbirdClassAdapter$ConstructorAdapter(InstructionSubstitution mv) {
    super(mv);
  }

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
    AsmMockingbirdConstants.CONSTRUCTOR_SHOULD_THROW_EXCEPTION.visitMethod(mv);
    

    mv.visitLabel(goto1);
    mv.visitInsn(RETURN);
    mv.visitTryCatchBlock(tryLabel, handler, handler, AsmMockingbirdConstants.THROWABLE_TYPE.getInternalName());
  }
}

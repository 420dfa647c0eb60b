package com.lanvotro.mockingbird.instrumenter;

class MockingbirdClassAdapter$MethodAdapter extends MockingbirdClassAdapter$MethodInstructionAdapter {
  protected MockingbirdClassAdapter$MethodAdapter(InstructionSubstitution mv) {
    super(mv);
  }

  protected void onMethodEnter() {
    AsmMockingbirdUtility.mockingbirdRecordPlayback(methodInfo.declaringClass.name, methodInfo, mv);
    AsmMockingbirdUtility.interceptorCode(methodInfo.declaringClass.name, methodInfo, mv);
  }

}

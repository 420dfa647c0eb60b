package com.lanvotro.mockingbird.instrumenter;

import com.lanvotro.org.objectweb.asm.Label;
import com.lanvotro.org.objectweb.asm.commons.AdviceAdapter;

/**
 * Uses ASM to instrument methods with mockingbird functionality
 */
abstract class MockingbirdClassAdapter$MethodInstructionAdapter extends AdviceAdapter {
  protected final Label tryLabel;
  protected final MethodNodeInfo methodInfo;

  protected MockingbirdClassAdapter$MethodInstructionAdapter(InstructionSubstitution mv) {
    super(mv, mv.getMethodNodeInfo().access, mv.getMethodNodeInfo().name, mv.getMethodNodeInfo().desc);
    methodInfo = mv.getMethodNodeInfo();
    tryLabel = new Label();
  }
}

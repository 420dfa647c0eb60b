/*
 * Reserves four local-variable slots just past a method's existing locals for use by the
 * instrumentation: the return value, the parameter array, the throwable and the interceptor, in
 * that order. With maxLocals 3, they are slots 3, 4, 5 and 6.
 */
package com.lanvotro.mockingbird.instrumenter;

public final class LocalVariables {
  private final int[] indices;
  private static final int RETURN_VALUE_IDX = 0;
  private static final int PARAM_ARRAY_IDX = 1;
  private static final int THROWABLE_IDX = 2;
  private static final int INTERCEPTOR_IDX = 3;

  public LocalVariables(MethodNodeInfo info) {
    this(info.getMaxLocals());
  }

  private LocalVariables(int maxLocals) {
    indices = new int[4];
    for (int idx = 0; idx < indices.length; idx++) {
      indices[idx] = maxLocals + idx;
    }
  }

  int getReturnValueIndex() {
    return indices[RETURN_VALUE_IDX];
  }

  int getParamArrayIndex() {
    return indices[PARAM_ARRAY_IDX];
  }

  int getThrowableIndex() {
    return indices[THROWABLE_IDX];
  }

  int getInterceptorIndex() {
    return indices[INTERCEPTOR_IDX];
  }
}

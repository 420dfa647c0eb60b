/*
 * Reserves four consecutive local-variable slots just past a method's own locals, for a return
 * value, a parameter array, a throwable and an interceptor.
 */
package com.lanvotro.mockingbird.instrumenter;

public final class LocalVariables {
	private final int[] indices = new int[4];

	private static final int RETURN_VALUE_IDX = 0;
	private static final int PARAM_ARRAY_IDX = 1;
	private static final int THROWABLE_IDX = 2;
	private static final int INTERCEPTOR_IDX = 3;


	public LocalVariables(MethodNodeInfo info) {
		this(info.getMaxLocals());
	}

	/**
	 * Example: base 3 gives slots 3, 4, 5 and 6, in that order.
	 */
	private LocalVariables(int base) {
		for (int i = 0; i < indices.length; i++) {
			indices[i] = base + i;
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

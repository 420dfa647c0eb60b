/*
 * Unchecked error that MethodCache throws when member lookup fails or a descriptor is malformed.
 */
package com.lanvotro.lib.mockingbird;

public class MockingbirdError extends Error {

	public MockingbirdError(Throwable exc) {
		super(exc);
	}

	public MockingbirdError(String msg) {
		super(msg);
	}

	public MockingbirdError(String message, Throwable cause) {
		super(message, cause);
	}
}

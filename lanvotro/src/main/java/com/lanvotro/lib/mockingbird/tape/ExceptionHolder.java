/*
 * Wraps a Throwable so it can be stored as a recorded result apart from ordinary values; fromSuper
 * starts false and can only become true.
 */
package com.lanvotro.lib.mockingbird.tape;

public final class ExceptionHolder {

	private final Throwable exception;
	private boolean fromSuper;

	public ExceptionHolder(Throwable exception) {
		this.exception = exception;
    }

	public Throwable getException() {
		return exception;
	}
	
	public boolean isFromSuper() {
		return fromSuper;
	}
	
	public void setFromSuper() {
		this.fromSuper = true;
	}

}

package com.lanvotro.lib.io;

import java.io.BufferedOutputStream;

/**
 * A BufferedOutputStream over NullOutputStream.get(), shared as one lazily created instance.
 */
public class NullBufferedOutputStream extends BufferedOutputStream {

	private static NullBufferedOutputStream theOne;
	
	/**
	 * Creates a new NullBufferedOutputStream
	 */
	private NullBufferedOutputStream() {
		super(NullOutputStream.get());
	}

	/**
	 * Singleton accessor
	 *
	 * @return the singleton instance
	 */
	public static NullBufferedOutputStream get() {
		if (theOne == null) {
			theOne = new NullBufferedOutputStream();
		}
		return theOne;

	}
}

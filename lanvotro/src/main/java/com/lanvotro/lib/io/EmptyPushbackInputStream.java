package com.lanvotro.lib.io;

import java.io.PushbackInputStream;

/**
 * EmptyPushbackInputStream is a memory version of a file containing no data in
 * an extended PushbackInputStream usable by mocked methods which need to have a
 * valid input stream to return.
 * 
 *  
 */
public class EmptyPushbackInputStream extends PushbackInputStream {

	private static EmptyPushbackInputStream theOne;
	
	/**
	 * Creates a new EmptyPushbackInputStream
	 */
	private EmptyPushbackInputStream() {
		// Uses PushbackInputStream's default one-byte pushback buffer.
		super(EmptyInputStream.get());
	}

	
	/**
	 * Returns the single empty input stream instance.
	 * 
	 * @return the single empty input stream instance.
	 */
	public static EmptyPushbackInputStream get() {
		// Shared instance: a byte unread by one caller is returned to the next read from any
		// caller.
		if (theOne == null) {
			theOne = new EmptyPushbackInputStream();
		}
		return theOne;
	}

	/**
	 * Does nothing, so that the shared instance stays readable, at its end, for every later
	 * caller.
	 */
	public void close() {
	}
}

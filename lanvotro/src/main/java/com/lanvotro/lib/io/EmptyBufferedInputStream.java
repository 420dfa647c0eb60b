package com.lanvotro.lib.io;

import java.io.BufferedInputStream;

/**
 * EmptyBufferedInputStream is a memory version of a file containing no data in
 * an extended BufferedInputStream usable by mocked methods which need to have a
 * valid input stream to return.
 * 
 *  
 */
public class EmptyBufferedInputStream extends BufferedInputStream {

	private static EmptyBufferedInputStream theOne;
	
	/**
	 * Creates a new EmptyBufferedInputStream
	 */
	private EmptyBufferedInputStream() {
		super(EmptyInputStream.get());
	}

	
	/**
	 * Returns the single empty input stream instance.
	 * 
	 * @return the single empty input stream instance.
	 */
	public static EmptyBufferedInputStream get() {
		// Created on the first call; every later call returns this same shared instance.
		if (theOne == null) {
			theOne = new EmptyBufferedInputStream();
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

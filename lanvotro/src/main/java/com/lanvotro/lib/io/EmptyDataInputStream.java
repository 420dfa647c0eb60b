package com.lanvotro.lib.io;

import java.io.DataInputStream;

/**
 * EmptyDataInputStream is a memory version of a file containing no data in an
 * extended DataInputStream usable by mocked methods which need to have a valid
 * input stream to return.
 * 
 *  
 */
public class EmptyDataInputStream extends DataInputStream {

	private static EmptyDataInputStream theOne;
	
	/**
	 * Creates a new EmptyDataInputStream
	 */
	private EmptyDataInputStream() {
		super(EmptyInputStream.get());
	}

	
	/**
	 * Returns the single empty input stream instance.
	 * 
	 * @return the single empty input stream instance.
	 */
	public static EmptyDataInputStream get() {
		// Created on the first call and reused afterwards; every caller shares this instance and
		// its state.
		if (theOne == null) {
			theOne = new EmptyDataInputStream();
		}
		return theOne;
	}
}

package com.lanvotro.lib.io;

import java.io.LineNumberInputStream;

/**
 * EmptyLineNumberInputStream is a memory version of a file containing no data
 * in an extended LineNumberInputStream usable by mocked methods which need to
 * have a valid input stream to return.
 * 
 *  
 */
public class EmptyLineNumberInputStream extends LineNumberInputStream {

	private static EmptyLineNumberInputStream theOne;
	
	/**
	 * Creates a new EmptyLineNumberInputStream
	 */
	private EmptyLineNumberInputStream() {
		super(EmptyInputStream.get());
	}

	
	/**
	 * Returns the single empty input stream instance.
	 * 
	 * @return the single empty input stream instance.
	 */
	public static EmptyLineNumberInputStream get() {
		// Created on the first call and reused afterwards, so the line number it tracks is shared
		// by every caller.
		if (theOne == null) {
			theOne = new EmptyLineNumberInputStream();
		}
		return theOne;
	}
}

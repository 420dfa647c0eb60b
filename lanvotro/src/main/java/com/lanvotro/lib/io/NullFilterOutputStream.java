package com.lanvotro.lib.io;

import java.io.FilterOutputStream;

/**
 * A NullFilterOutputStream filters a NullOutputStream. It allows any write call
 * to succeed as if to a real stream.
 * 
 *  
 */
public class NullFilterOutputStream extends FilterOutputStream {

	private static NullFilterOutputStream theOne;

	private NullFilterOutputStream() {
		// Writes go through to NullOutputStream.get(); FilterOutputStream forwards an array one
		// byte at a time.
		super(NullOutputStream.get());
	}

	/**
	 * Singleton accessor
	 * 
	 * @return the singleton instance
	 */
	public static NullFilterOutputStream get() {
		if (theOne == null) {
			theOne = new NullFilterOutputStream();
		}
		return theOne;

	}
}

package com.lanvotro.lib.io;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * A NullObjectOutputStream extends an ObjectOutputStream with a single
 * instance.  It allows any write call to succeed as if to a real stream.
 * 
 *  
 */
public class NullObjectOutputStream extends ObjectOutputStream {

	private static NullObjectOutputStream theOne;

	private NullObjectOutputStream() throws IOException {
		// ObjectOutputStream's constructor writes the stream header here, so the shared
		// NullOutputStream receives it once.
		super(NullOutputStream.get());
	}

	/**
	 * Singleton accessor
	 *
	 * @return the singleton instance
	 */
	public static NullObjectOutputStream get() {
		if (theOne == null) {
			try {
				theOne = new NullObjectOutputStream();
			} catch (IOException ex) {
				// not thrown
			}
		}

		// If construction threw, theOne is still null and null is returned.
		return theOne;
	}
}

package com.lanvotro.lib.io;

import java.io.PrintStream;

/**
 * A NullPrintStream extends an PrintStream with a single
 * instance.  It allows any write call to succeed as if to a real stream.
 * 
 *  
 */
public class NullPrintStream extends PrintStream {
	private static NullPrintStream theOne;

	/**
	 * Singleton accessor
	 * 
	 * @return the singleton instance
	 */
	public static NullPrintStream get() {
		if (theOne == null) {
			theOne = new NullPrintStream();
		}
		return theOne;
	}

	private NullPrintStream() {
		// No autoflush; PrintStream never throws IOException, recording errors for checkError()
		// instead.
		super(NullOutputStream.get());
	}
}

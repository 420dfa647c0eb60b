package com.lanvotro.lib.io;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A NullDataOutputStream filters a NullOutputStream. It allows any write call
 * to succeed as if to a real stream.
 * 
 *  
 */
public class NullDataOutputStream extends DataOutputStream {

	private static NullDataOutputStream theOne;

	private NullDataOutputStream() {
		// The write(byte[]) override below returns without forwarding, so such writes never reach
		// this stream and leave size() unchanged.
		super(NullOutputStream.get());
	}

	/**
	 * Writes b.length bytes from the specified byte array to this output stream.
	 * 
	 * @param b the data.
	 * @throws java.io.IOException if an I/O error occurs.
	 */
	public void write(byte[] b) throws IOException {
		// do nothing, return happy
	}

	/**
	 * Singleton accessor
	 * 
	 * @return the singleton instance
	 */
	public static NullDataOutputStream get() {
		if (theOne == null) {
			theOne = new NullDataOutputStream();
		}
		return theOne;

	}
}

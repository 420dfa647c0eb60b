package com.lanvotro.lib.io;

import java.io.SequenceInputStream;

/**
 * A SequenceInputStream whose two parts are both EmptyInputStream.get(); one shared instance,
 * created lazily.
 */
public class EmptySequenceInputStream extends SequenceInputStream {
	private static EmptySequenceInputStream theOne;
	
	private EmptySequenceInputStream() {
		super(EmptyInputStream.get(), EmptyInputStream.get());
	}
	
	/**
	 * Returns the single empty input stream instance.
	 * 
	 * @return the single empty sequence input stream instance.
	 */
	public static EmptySequenceInputStream get() {
		if(theOne == null) {
			theOne = new EmptySequenceInputStream();
		}
		return theOne;
	}

}

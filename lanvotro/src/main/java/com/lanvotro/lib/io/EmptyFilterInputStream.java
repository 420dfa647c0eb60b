package com.lanvotro.lib.io;

import java.io.FilterInputStream;

/**
 * A FilterInputStream over EmptyInputStream.get(), handed out as one lazily created shared
 * instance.
 */
public class EmptyFilterInputStream extends FilterInputStream {

	private static EmptyFilterInputStream theOne;
	
	private EmptyFilterInputStream() {
		super(EmptyInputStream.get());
	}

	/**
	 * Returns the single empty input stream instance.
	 * 
	 * @return the single empty filter input stream instance.
	 */
	public static EmptyFilterInputStream get() {
		if(theOne == null) {
			theOne = new EmptyFilterInputStream();
		}
		return theOne;
	}
	
}

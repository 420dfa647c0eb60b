/*
 * FileReader subclass in which only the String constructor maps the name through
 * FileNameMap.findFileName. File and FileDescriptor arguments go to FileReader unchanged.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.mockingbird.FileNameMap;
import com.lanvotro.noobfuscation.NoObfuscation;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

public class LanvotroFileReader extends java.io.FileReader implements NoObfuscation {
	
	public LanvotroFileReader(String fileName) throws FileNotFoundException { 
		super(FileNameMap.findFileName(new java.io.File(fileName)));
	}

	/**
	 * No mapping here, so a plain File opens its own path.
	 */
	public LanvotroFileReader(File file) throws FileNotFoundException { 
		super(file);
	}

	public LanvotroFileReader(FileDescriptor desc) throws FileNotFoundException {
		super(desc);
	}

}

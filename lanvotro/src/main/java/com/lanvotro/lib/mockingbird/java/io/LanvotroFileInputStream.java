/*
 * FileInputStream subclass in which only the String constructor routes the name through
 * FileNameMap.findFileName before opening it.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.mockingbird.FileNameMap;
import com.lanvotro.noobfuscation.NoObfuscation;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

public class LanvotroFileInputStream extends java.io.FileInputStream implements NoObfuscation {

	public LanvotroFileInputStream(String name) throws FileNotFoundException {
		super(FileNameMap.findFileName(new java.io.File(name)));
	}

	/**
	 * The File is opened as given, without passing through FileNameMap.
	 */
	public LanvotroFileInputStream(File file) throws FileNotFoundException {
		super(file);
	}

	public LanvotroFileInputStream(FileDescriptor desc) throws FileNotFoundException {
		super(desc);
	}

	
}

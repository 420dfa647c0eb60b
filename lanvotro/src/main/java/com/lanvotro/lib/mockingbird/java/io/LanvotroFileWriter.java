/*
 * FileWriter subclass in which the String constructors, with or without the append flag, map the
 * name through FileNameMap.findFileName. File and FileDescriptor forms go to FileWriter unchanged.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.mockingbird.FileNameMap;
import com.lanvotro.noobfuscation.NoObfuscation;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class LanvotroFileWriter extends java.io.FileWriter implements NoObfuscation {

	public LanvotroFileWriter(String fileName) throws IOException {
		super(FileNameMap.findFileName(new java.io.File(fileName)));
	}

	/**
	 * The append flag is passed through, but the File path is not remapped.
	 */
	public LanvotroFileWriter(File file, boolean append) throws IOException {
		super(file, append);
	}

	public LanvotroFileWriter(String fileName, boolean append) throws IOException {
		super(FileNameMap.findFileName(new java.io.File(fileName)), append);
	}

	public LanvotroFileWriter(FileDescriptor desc) {
		super(desc);
	}

	public LanvotroFileWriter(File file) throws IOException {
		super(file);
	}

	
}

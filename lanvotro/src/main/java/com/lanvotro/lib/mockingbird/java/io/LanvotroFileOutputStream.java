package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.mockingbird.FileNameMap;
import com.lanvotro.noobfuscation.NoObfuscation;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

public class LanvotroFileOutputStream extends java.io.FileOutputStream implements NoObfuscation {

	public LanvotroFileOutputStream(String name) throws FileNotFoundException {
		super(FileNameMap.findFileName(new java.io.File(name)));
	}

	/**
	 * File and FileDescriptor forms are not remapped; a path gets mapped only when it arrives as a
	 * String or an LanvotroFile.
	 */
	public LanvotroFileOutputStream(File file, boolean append) throws FileNotFoundException {
		super(file, append);
	}

	public LanvotroFileOutputStream(FileDescriptor fd) {
		super(fd);
	}

	public LanvotroFileOutputStream(File file) throws FileNotFoundException {
		super(file);
	}

	public LanvotroFileOutputStream(String name, boolean append) throws FileNotFoundException {
		// Same mapping as the one-argument form, with the append flag kept.
		super(FileNameMap.findFileName(new java.io.File(name)), append);
	}

	
}

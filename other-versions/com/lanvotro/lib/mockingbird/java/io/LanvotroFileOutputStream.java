/*
 * Opens byte output streams where only the String-path constructors route the name through
 * FileNameMap.findFileName; File and FileDescriptor arguments go to FileOutputStream unchanged, so
 * a File must already hold the path it should open.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.lib.mockingbird.FileNameMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * LanvotroFileOutputStream helps create an OutputStream whose path, when given as a String, is resolved through FileNameMap.
 */
public class LanvotroFileOutputStream extends FileOutputStream implements NoObfuscation
{

	public LanvotroFileOutputStream(String anFilename) throws FileNotFoundException {
		super(FileNameMap.findFileName(new File(anFilename)));
	}

	/**
	 * With anAppend true, bytes go after the file's existing content; with false, the mapped file
	 * is truncated first.
	 */
	public LanvotroFileOutputStream(String anFilename, boolean anAppend) throws FileNotFoundException {
		super(FileNameMap.findFileName(new File(anFilename)), anAppend);
	}

	public LanvotroFileOutputStream(File anFile, boolean anAppend) throws FileNotFoundException {
		super(anFile, anAppend);
	}

	public LanvotroFileOutputStream(File anFile) throws FileNotFoundException {
		super(anFile);
	}

	/**
	 * No path is opened here, so no FileNotFoundException can arise.
	 */
	public LanvotroFileOutputStream(FileDescriptor anFdObj) {
		super(anFdObj);
	}
}

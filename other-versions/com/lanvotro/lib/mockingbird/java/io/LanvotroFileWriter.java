/*
 * Opens character writers where only String paths go through FileNameMap.findFileName before
 * FileWriter opens them; File and FileDescriptor arguments are passed on unchanged, so no lookup
 * happens for them.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.lib.mockingbird.FileNameMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;

/**
 * LanvotroFileWriter helps create an Writer whose path, when given as a String, is resolved through FileNameMap.
 */
public class LanvotroFileWriter extends FileWriter implements NoObfuscation {

	public LanvotroFileWriter(String anFilename) throws IOException {
		super(FileNameMap.findFileName(new File(anFilename)));
	}

	/**
	 * Maps the path the same way as the one-argument String form, with anAppend choosing between
	 * writing after existing content and truncating.
	 */
	public LanvotroFileWriter(String anFilename, boolean anAppend) throws IOException {
		super(FileNameMap.findFileName(new File(anFilename)), anAppend);
	}

	public LanvotroFileWriter(File anFile, boolean anAppend) throws IOException {
		super(anFile, anAppend);
	}

	public LanvotroFileWriter(File anFile) throws IOException {
		super(anFile);
	}

	public LanvotroFileWriter(FileDescriptor anFd) {
		super(anFd);
	}
}

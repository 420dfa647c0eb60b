package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.lib.mockingbird.FileNameMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileReader;

/**
 * LanvotroFileReader helps create an Reader whose path, when given as a String, is resolved through FileNameMap.
 */
public class LanvotroFileReader extends FileReader implements NoObfuscation
{
	public LanvotroFileReader(String anFilename) throws FileNotFoundException {
		super(FileNameMap.findFileName(new File(anFilename)));
	}

	public LanvotroFileReader(File anFile) throws FileNotFoundException {
		super(anFile);
	}

	public LanvotroFileReader(FileDescriptor anFd) throws FileNotFoundException {
		super(anFd);
	}
}

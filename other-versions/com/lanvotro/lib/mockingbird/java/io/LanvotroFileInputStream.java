package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.lib.mockingbird.FileNameMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * LanvotroFileInputStream helps create an InputStream whose path, when given as a String, is resolved through FileNameMap.
 */
public class LanvotroFileInputStream extends FileInputStream implements NoObfuscation
{
	public LanvotroFileInputStream(String anFilename) throws FileNotFoundException {
		super(FileNameMap.findFileName(new File(anFilename)));
	}

	public LanvotroFileInputStream(File anFile) throws FileNotFoundException {
		super(anFile);
	}

	public LanvotroFileInputStream(FileDescriptor anFdObj) throws FileNotFoundException {
		super(anFdObj);
	}
}

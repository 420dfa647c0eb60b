/*
 * Builds a plain java.io.File from the constructor arguments, passes it to
 * FileNameMap.findFileName, and takes the returned value as this file's own path; every
 * constructor follows that two-step order.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.lib.mockingbird.FileNameMap;

import java.io.File;
import java.net.URI;

/**
 * File whose path is resolved through FileNameMap.
 */
public class LanvotroFile extends File implements NoObfuscation
{
	public LanvotroFile(File parent, String child) {
		super(FileNameMap.findFileName(new File(parent, child)));
	}

	public LanvotroFile(String parent, String child) {
		super(FileNameMap.findFileName(new File(parent, child)));
	}

	public LanvotroFile(String pathname) {
		super(FileNameMap.findFileName(new File(pathname)));
	}

	public LanvotroFile(URI uri) {
		// A URI that java.io.File rejects fails before any mapping takes place.
		super(FileNameMap.findFileName(new File(uri)));
	}
}

/*
 * Subclass of java.io.File in which each constructor builds a plain File from its arguments and
 * passes it to FileNameMap.findFileName. The result of that call goes to the super constructor.
 */
package com.lanvotro.lib.mockingbird.java.io;

import com.lanvotro.lib.mockingbird.FileNameMap;
import com.lanvotro.noobfuscation.NoObfuscation;

import java.io.File;
import java.net.URI;

/**
 * Stand-in for the java.io.File class whose path is mapped through FileNameMap.
 */
public class LanvotroFile extends java.io.File implements NoObfuscation {

	public LanvotroFile(String name) {
		super(FileNameMap.findFileName(new java.io.File(name)));
	}

	public LanvotroFile(File parent, String child) {
		super(FileNameMap.findFileName(new java.io.File(parent, child)));
	}

	/**
	 * java.io.File rejects a URI that is not an absolute hierarchical file URI, throwing
	 * IllegalArgumentException before any mapping happens.
	 */
	public LanvotroFile(URI uri) {
		super(FileNameMap.findFileName(new java.io.File(uri)));
	}

	public LanvotroFile(String parent, String child) {
		super(FileNameMap.findFileName(new java.io.File(parent, child)));
	}

	
}

package com.lanvotro.lib.mockingbird;

import com.lanvotro.lib.mockingbird.java.io.NullInputStream;
import com.lanvotro.lib.mockingbird.java.io.NullPrintStream;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * System(In,Out,Err) during verify or record this class is used to overwrite the Standard System(In, Out, Err).
 */
public abstract class MockingbirdSystem {
	private static final NullInputStream NULL_INPUT_STREAM = new NullInputStream();
	private static final NullPrintStream NULL_PRINT_STREAM = new NullPrintStream();

	/**
	 * Default values.
	 */
	public static PrintStream out = NULL_PRINT_STREAM;
	/**
	 * By default, output written through these fields is discarded until restoreSystemInOutErr is
	 * called.
	 */
	public static PrintStream err = NULL_PRINT_STREAM;
	public static InputStream in = NULL_INPUT_STREAM;

	/**
	 * Set the lanvotro system to be equal to a null stream.
	 */
	public static void setToNulllStream() {
		out = NULL_PRINT_STREAM;
		err = NULL_PRINT_STREAM;
		in = NULL_INPUT_STREAM;
	}

	/**
	 * Restore the lanvotro system to the original state.
	 */
	public static void restoreSystemInOutErr() {
		// This copies whatever System currently holds, including streams replaced through
		// System.setOut.
		out = System.out;
		err = System.err;
		in = System.in;
	}

	private MockingbirdSystem() {
	}
}

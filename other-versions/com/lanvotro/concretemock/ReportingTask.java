package com.lanvotro.concretemock;

import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.logging.LanvotroLevel;
import com.lanvotro.common.types.ClassName;
import com.lanvotro.common.util.StringUtility;

import java.util.logging.Logger;

/**
 * The base class for tasks that report status to the Diagnostics.
 */
public abstract class ReportingTask implements Runnable {
	private final Logger logger;
	private final ClassName className;
	private static String[] strings;
	static {
		final String[] decoded = new String[2];
		decoded[0] = xorToString(xorChars(""));
		decoded[1] = xorToString(xorChars(""));
		strings = decoded;
	}

	/**
	 * Subclasses must implement this method to perform the work.
	 */
	public abstract void run();

	/**
	 * Constructs a new task.
	 * 
	 * @param logger the Logger to log messages in -- cannot be null
	 * @param className the name of the class being processed
	 * @exception NullPointerException if logger is null
	 */
	protected ReportingTask(Logger logger, String className) {
		if (logger == null) {
			throw new NullPointerException();
		}
		this.logger = logger;
		this.className = ClassName.get(className);
	}

	/**
	 * Gets the Logger used to report errors.
	 */
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Gets the name of the class being processed.
	 */
	protected ClassName getClassName() {
		return className;
	}

	/**
	 * Logs the specified problem in the Diagnostics and the Logger.
	 * 
	 * @param t the error thrown
	 * @param message the message to log -- may be null or empty
	 */
	protected void logError(Throwable t, String message) {
		if (StringUtility.nullOrEmpty(message)) {
			message = strings[0];
		}
		logger.log(LanvotroLevel.WARNING, message, t);
		Diagnostics
				.getKey(strings[1], className).setError(message, t);
	}

	private static char[] xorChars(final String text) {
		final char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 67;
		}
		return chars;
	}

	private static String xorToString(final char[] input) {
		final int length = input.length;
		char[] chars = input;
		for (int i = 0; length > i; i++) {
			chars[i] ^= i % 5 == 0 ? 101 : i % 5 == 1 ? 110 : i % 5 == 2 ? 13 : i % 5 == 3 ? 82 : 67;
		}
		return new String(chars).intern();
	}
}

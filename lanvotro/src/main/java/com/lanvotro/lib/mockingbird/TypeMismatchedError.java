/*
 * An Error that carries either a free-form message or an expected and actual type name, and
 * getMessage returns the message if one was given, else formats the two names.
 */
package com.lanvotro.lib.mockingbird;

/**
 * This is thrown by mocked code when the wrong datatype is expected but is returned.
 */
public class TypeMismatchedError extends Error {
	private final String expectedType;
	private final String actualType;
	private final String msg;

	public TypeMismatchedError(String expectedType, String actualType) {
		this.expectedType = expectedType;
		this.actualType = actualType;
		msg = null;
	}

	/**
	 * Each Class is turned into its printable name through Utils.getPrettyName before delegating
	 * to the string constructor.
	 */
	public TypeMismatchedError(Class expectedType, Class actualType) {
		this(Utils.getPrettyName(expectedType, new StringBuffer()).toString(), Utils.getPrettyName(actualType,
				new StringBuffer()).toString());
	}

	public TypeMismatchedError(String msg) {
		this.msg = msg;
		expectedType = null;
		actualType = null;
	}

	@Override
	public String getMessage() {
		// Only the single-message constructor sets msg.
		if (msg != null)
			return msg;
		StringBuffer buffer = new StringBuffer();
		buffer.append("Expected type: '");
		buffer.append(expectedType);
		buffer.append("' Actual type: '");
		buffer.append(actualType);
		buffer.append('\'');
		return buffer.toString();
	}
}

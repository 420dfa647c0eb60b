/*
 * Checked exception that carries only a message.
 */
package com.lanvotro.concretemock;

@SuppressWarnings("PMD")
class MockException extends Exception {
	public MockException(String message) {
		super(message);
	}
}

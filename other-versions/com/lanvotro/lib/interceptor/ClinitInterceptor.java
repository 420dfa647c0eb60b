/*
 * Base for interceptors whose signature is one fixed string, computed once during class
 * initialization and returned by the final getSignature, so subclasses cannot change it.
 */
package com.lanvotro.lib.interceptor;

public abstract class ClinitInterceptor implements MethodInterceptor {
	private static String signature = decrypt(toChars(""));
	
	public final String getSignature() {
		return signature;
	}

	private static char [] toChars(String s) {
		char [] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char)(chars[0] ^ 0x18);
		}
		return chars;
	}

	// Decodes a string obfuscated with a repeating five-key XOR.
	private static String decrypt(char [] chars) {
		// Each char is XORed with the key picked by its index modulo 5, so the five keys cycle
		// along the string; interning lets the result be compared by reference.
		for (int i = 0, n = chars.length; i < n; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 127;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 24;
					break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}

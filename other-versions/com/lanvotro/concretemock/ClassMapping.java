/*
 * Holds one mapping from a source class name to a target class name, with forced and enabled flags
 * as plain mutable state. The two-name constructor leaves forced false and enabled true, while the
 * copy constructor carries both flags over. Equality and hashing rest on the names, and ordering
 * through COMPARATOR uses the source name alone.
 */
package com.lanvotro.concretemock;

import com.lanvotro.common.types.ClassName;

import java.util.Comparator;

public class ClassMapping {
	public static final String SOURCE_MARK, TARGET_MARK;
	private ClassName source;
	private ClassName target;
	private boolean forced;
	private boolean enabled = true;
	/**
	 * Shared comparator; two mappings with equal sources but different targets compare as 0, so a
	 * sorted collection treats them as one.
	 */
	public static final Comparator COMPARATOR = new ClassMappingComparator();
	private static String[] strings;
	static {
		final String[] decoded = new String[5];
		SOURCE_MARK = xorToString(xorChars(""));
		TARGET_MARK = xorToString(xorChars(""));
		decoded[0] = xorToString(xorChars(""));
		decoded[1] = xorToString(xorChars(""));
		decoded[2] = xorToString(xorChars(""));
		decoded[3] = xorToString(xorChars(""));
		decoded[4] = xorToString(xorChars(""));
		strings = decoded;
	}
	/**
	 * Copy constructor.
	 * 
	 * @param mapping an un-null ClassMapping to copy
	 */
	public ClassMapping(ClassMapping mapping) {
		// Copies field references, so the copy shares the same ClassName objects as the original.
		source = mapping.source;
		target = mapping.target;
		forced = mapping.forced;
		enabled = mapping.enabled;
	}
	public ClassMapping(String src, String tgt) {
		// Both names are resolved through ClassName.get.
		source = ClassName.get(src);
		target = ClassName.get(tgt);
	}
	public ClassName getSource() {
		return source;
	}
	public void setSource(ClassName source) {
		this.source = source;
	}
	public ClassName getTarget() {
		return target;
	}
	public void setTarget(ClassName target) {
		this.target = target;
	}
	public boolean isForced() {
		return forced;
	}
	public void setForced(boolean forced) {
		this.forced = forced;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The output is the forced label, a space, the enabled label, a space, then source, a
		// separator and target; the labels and separator are picked from strings.
		sb.append(forced ? strings[4] : strings[1]);
		sb.append(' ');
		sb.append(enabled ? strings[0] : strings[3]);
		sb.append(' ');
		sb.append(source);
		sb.append(strings[2]);
		sb.append(target);
		return sb.toString();
	}
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o instanceof ClassMapping) {
			ClassMapping that = (ClassMapping) o;
			// The forced flag takes no part in equality, so two mappings that differ only in
			// forced are equal.
			return (this.enabled == that.enabled)
					&& this.source.equals(that.source)
					&& this.target.equals(that.target);
		} else {
			return false;
		}
	}
	public int hashCode() {
		// Uses only the two names and leaves out enabled; equal mappings share both names, so they
		// still hash equally.
		return this.source.hashCode() ^ this.target.hashCode();
	}
	private static char[] xorChars(final String text) {
		final char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 113;
		}
		return chars;
	}
	private static String xorToString(final char[] input) {
		final int length = input.length;
		char[] chars = input;
		for (int i = 0; length > i; i++) {
			chars[i] ^= i % 5 == 0 ? 8
					: i % 5 == 1 ? 52
							: i % 5 == 2 ? 62 : i % 5 == 3 ? 126 : 113;
		}
		return new String(chars).intern();
	}
}

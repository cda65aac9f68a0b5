/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.comparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares strings so that runs of digits compare as numbers: "A2" before "A10", "P9" before
 * "P10". Text runs compare ignoring case. Strings equal by these rules are ordered by
 * {@link String#compareTo} so that the order is total. Null sorts first.
 */
public class AlphaIntegerStringComparator implements Comparator<String>, Serializable {

	private static final long serialVersionUID = 1L;

	/** The shared instance. */
	public static final AlphaIntegerStringComparator ALPHA_INTEGER = new AlphaIntegerStringComparator();

	@Override
	public int compare(String s1, String s2) {
		if (s1 == s2) {
			return 0;
		}
		if (s1 == null) {
			return -1;
		}
		if (s2 == null) {
			return 1;
		}
		int i1 = 0;
		int i2 = 0;
		int n1 = s1.length();
		int n2 = s2.length();
		while (i1 < n1 && i2 < n2) {
			boolean digit1 = Character.isDigit(s1.charAt(i1));
			boolean digit2 = Character.isDigit(s2.charAt(i2));
			int end1 = runEnd(s1, i1, digit1);
			int end2 = runEnd(s2, i2, digit2);
			int result;
			if (digit1 && digit2) {
				result = compareNumbers(s1.substring(i1, end1), s2.substring(i2, end2));
			} else {
				result = s1.substring(i1, end1).compareToIgnoreCase(s2.substring(i2, end2));
				if (result != 0 && digit1 != digit2) {
					// a number sorts before text at the same place
					result = digit1 ? -1 : 1;
				}
			}
			if (result != 0) {
				return result;
			}
			i1 = end1;
			i2 = end2;
		}
		if (i1 < n1 || i2 < n2) {
			return i1 < n1 ? 1 : -1;
		}
		return s1.compareTo(s2);
	}

	private static int runEnd(String s, int start, boolean digits) {
		int i = start;
		while (i < s.length() && Character.isDigit(s.charAt(i)) == digits) {
			i++;
		}
		return i;
	}

	private static int compareNumbers(String a, String b) {
		String x = stripZeros(a);
		String y = stripZeros(b);
		if (x.length() != y.length()) {
			return Integer.compare(x.length(), y.length());
		}
		for (int i = 0; i < x.length(); i++) {
			int d = Character.digit(x.charAt(i), 10) - Character.digit(y.charAt(i), 10);
			if (d != 0) {
				return d;
			}
		}
		// equal values: fewer leading zeros first
		return Integer.compare(a.length(), b.length());
	}

	private static String stripZeros(String digits) {
		int i = 0;
		while (i < digits.length() - 1 && Character.digit(digits.charAt(i), 10) == 0) {
			i++;
		}
		return digits.substring(i);
	}
}

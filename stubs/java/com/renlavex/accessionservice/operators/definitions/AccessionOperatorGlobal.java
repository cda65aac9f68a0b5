/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.accessionservice.operators.definitions;

/**
 * How the numbers of a sequence become ids: prefix, the number zero-padded to at least
 * {@code numberOfDigits} digits, suffix; the sequence starts at {@code startValue}.
 */
public class AccessionOperatorGlobal {

	private final String prefix;
	private final String suffix;
	private final int numberOfDigits;
	private final long startValue;

	public AccessionOperatorGlobal(String prefix, String suffix, int numberOfDigits, long startValue) {
		if (numberOfDigits < 1) {
			throw new IllegalArgumentException("numberOfDigits must be at least 1: " + numberOfDigits);
		}
		if (startValue < 0) {
			throw new IllegalArgumentException("startValue must not be negative: " + startValue);
		}
		this.prefix = prefix == null ? "" : prefix;
		this.suffix = suffix == null ? "" : suffix;
		this.numberOfDigits = numberOfDigits;
		this.startValue = startValue;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public int getNumberOfDigits() {
		return numberOfDigits;
	}

	public long getStartValue() {
		return startValue;
	}

	/**
	 * The id for one number of the sequence.
	 */
	public String format(long value) {
		StringBuilder digits = new StringBuilder(Long.toString(value));
		while (digits.length() < numberOfDigits) {
			digits.insert(0, '0');
		}
		return prefix + digits + suffix;
	}
}

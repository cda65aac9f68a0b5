/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.accessionservice.operators.sapio;

import com.renlavex.accessionservice.operators.definitions.AccessionOperatorGlobal;

/**
 * Request ids: exactly {@code numberOfCharacters} digits, zero-padded, counting from 1. A number
 * that no longer fits the width is refused, so the ids keep their length.
 */
public class AccessionRequestId extends AccessionOperatorGlobal {

	private final String mapKey;

	public AccessionRequestId(int numberOfCharacters, String mapKey) {
		super("", "", numberOfCharacters, 1);
		if (numberOfCharacters > 18) {
			throw new IllegalArgumentException("numberOfCharacters too large: " + numberOfCharacters);
		}
		this.mapKey = mapKey;
	}

	public String getMapKey() {
		return mapKey;
	}

	@Override
	public String format(long value) {
		String id = super.format(value);
		if (id.length() > getNumberOfDigits()) {
			throw new IllegalStateException("Request id sequence " + mapKey + " is used up for " + getNumberOfDigits()
					+ " characters (next number " + value + ")");
		}
		return id;
	}
}

package com.renlavex.sapioutils.shared.exceptions;

/**
 * Checked exception for a collection that does not hold what the caller requires, for example
 * exactly one element.
 */
public class IllegalCollectionException extends Exception {

	public IllegalCollectionException(String message) {
		super(message);
	}
}

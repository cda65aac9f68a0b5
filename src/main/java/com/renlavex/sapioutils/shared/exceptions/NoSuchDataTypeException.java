package com.renlavex.sapioutils.shared.exceptions;

/**
 * Checked exception for a data type that the system does not define.
 */
public class NoSuchDataTypeException extends Exception {

	public NoSuchDataTypeException(String message) {
		super(message);
	}
}

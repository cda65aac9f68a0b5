package com.renlavex.sapioutils.shared.exceptions;

/**
 * Checked exception for a data field that the data type does not define.
 */
public class NoSuchDataFieldException extends Exception {

	public NoSuchDataFieldException(String message) {
		super(message);
	}
}

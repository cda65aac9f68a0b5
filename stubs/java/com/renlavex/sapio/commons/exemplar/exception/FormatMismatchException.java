/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.exception;

public class FormatMismatchException extends RuntimeException {

	public FormatMismatchException(String message) {
		super(message);
	}

	public FormatMismatchException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.exception;

public class ExemplarCancelException extends RuntimeException {

	public ExemplarCancelException(String message) {
		super(message);
	}

	public ExemplarCancelException(String message, Throwable cause) {
		super(message, cause);
	}
}

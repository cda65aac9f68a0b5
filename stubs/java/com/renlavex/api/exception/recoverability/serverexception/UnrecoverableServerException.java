/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.exception.recoverability.serverexception;

public class UnrecoverableServerException extends RuntimeException {

	public UnrecoverableServerException(String message) {
		super(message);
	}

	public UnrecoverableServerException(String message, Throwable cause) {
		super(message, cause);
	}
}

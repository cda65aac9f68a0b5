/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.exception.recoverability.serverexception;

public class UserRecoverableServerException extends RuntimeException {

	public UserRecoverableServerException(String message) {
		super(message);
	}

	public UserRecoverableServerException(String message, Throwable cause) {
		super(message, cause);
	}
}

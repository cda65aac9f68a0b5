/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.exception.recoverability.serverexception;

public class UserRequestedCancelServerException extends RuntimeException {

	public UserRequestedCancelServerException(String message) {
		super(message);
	}

	public UserRequestedCancelServerException(String message, Throwable cause) {
		super(message, cause);
	}
}

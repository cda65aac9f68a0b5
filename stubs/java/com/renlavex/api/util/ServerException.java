/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.util;

public class ServerException extends Exception {

	public ServerException(String message) {
		super(message);
	}

	public ServerException(String message, Throwable cause) {
		super(message, cause);
	}
}

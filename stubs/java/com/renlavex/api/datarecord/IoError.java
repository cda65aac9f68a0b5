/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datarecord;

public class IoError extends Exception {

	public IoError(String message) {
		super(message);
	}

	public IoError(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datarecord;

public class InvalidValue extends Exception {

	public InvalidValue(String message) {
		super(message);
	}

	public InvalidValue(String message, Throwable cause) {
		super(message, cause);
	}
}

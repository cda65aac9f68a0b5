/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.datarecord;

public class AlreadyExists extends Exception {

	public AlreadyExists(String message) {
		super(message);
	}

	public AlreadyExists(String message, Throwable cause) {
		super(message, cause);
	}
}

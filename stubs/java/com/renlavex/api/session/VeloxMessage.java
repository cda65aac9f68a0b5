/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.session;

import java.io.Serializable;

/** A message the server sends to a client session. */
public class VeloxMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String message;

	public VeloxMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}

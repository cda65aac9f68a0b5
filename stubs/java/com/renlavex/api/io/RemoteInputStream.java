/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.io;

import java.io.InputStream;
import java.io.Serializable;

/** A stream handed over from the client side; here it wraps a local stream. */
public class RemoteInputStream implements Serializable {
	private static final long serialVersionUID = 1L;

	private final transient InputStream in;

	public RemoteInputStream(InputStream in) {
		this.in = in;
	}

	/** The stream to read the remote content from on this side. */
	public static InputStream localInputStream(RemoteInputStream remote) {
		return remote.in;
	}
}

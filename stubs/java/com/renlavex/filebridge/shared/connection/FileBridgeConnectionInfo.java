/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.filebridge.shared.connection;

/**
 * Names one file bridge connection.
 */
public class FileBridgeConnectionInfo {

	private final String name;

	public FileBridgeConnectionInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "FileBridgeConnectionInfo[" + name + "]";
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.clientapi.datamgmtclient;

/**
 * The old desktop client's manager that a client plug-in ran under; only handed along.
 */
public class ClientManager {

	private final String name;

	public ClientManager(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.portal;

/**
 * The server's portal: its accounts' apps. One per server (the server keeps it in its state).
 */
public class PortalManager {

	private final VeloxAppManager veloxAppManager = new VeloxAppManager();

	public VeloxAppManager getVeloxAppManager() {
		return veloxAppManager;
	}
}

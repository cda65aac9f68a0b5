/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.portal;

/**
 * An app of a portal account on the server.
 */
public class VeloxApp {

	private final String guid;
	private final String accountName;
	private final String appName;

	public VeloxApp(String guid, String accountName, String appName) {
		this.guid = guid;
		this.accountName = accountName;
		this.appName = appName;
	}

	public String getGuid() {
		return guid;
	}

	public String getAccountName() {
		return accountName;
	}

	public String getAppName() {
		return appName;
	}

	@Override
	public String toString() {
		return "VeloxApp[" + accountName + "/" + appName + ", " + guid + "]";
	}
}

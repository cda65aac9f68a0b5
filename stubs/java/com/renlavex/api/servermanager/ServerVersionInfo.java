/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.servermanager;

import java.io.Serializable;

/** The release and build of the server. */
public class ServerVersionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String releaseLabel;
	private final int buildNumber;

	public ServerVersionInfo(String releaseLabel, int buildNumber) {
		this.releaseLabel = releaseLabel;
		this.buildNumber = buildNumber;
	}

	public String getReleaseLabel() {
		return releaseLabel;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	@Override
	public String toString() {
		return releaseLabel + " (build " + buildNumber + ")";
	}
}

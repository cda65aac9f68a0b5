/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.session;

/** The login details of a session to build: user name, password, and an app GUID or a portal login. */
public class SessionBuilder {
	private final SessionManager sessionManager;
	private final SessionCallbackHandler callbackHandler;
	private String username;
	private String password;
	private String appGuid;
	private boolean portal;

	SessionBuilder(SessionManager sessionManager, SessionCallbackHandler callbackHandler) {
		this.sessionManager = sessionManager;
		this.callbackHandler = callbackHandler;
	}

	public SessionBuilder username(String username) {
		this.username = username;
		return this;
	}

	public SessionBuilder password(String password) {
		this.password = password;
		return this;
	}

	public SessionBuilder appGuid(String appGuid) {
		this.appGuid = appGuid;
		this.portal = false;
		return this;
	}

	public SessionBuilder portal() {
		this.portal = true;
		this.appGuid = null;
		return this;
	}

	public String getUsername() {
		return username;
	}

	String getPassword() {
		return password;
	}

	public String getAppGuid() {
		return appGuid;
	}

	public boolean isPortal() {
		return portal;
	}

	SessionManager getSessionManager() {
		return sessionManager;
	}

	SessionCallbackHandler getCallbackHandler() {
		return callbackHandler;
	}
}

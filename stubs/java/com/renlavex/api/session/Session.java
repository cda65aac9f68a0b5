/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.session;

import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;

/** A logged-in session of one user. */
public class Session {
	private final SessionManager sessionManager;
	private final User user;
	private final SessionCallbackHandler callbackHandler;
	private final boolean portal;
	private final String appGuid;
	private boolean ended;

	Session(SessionManager sessionManager, User user, SessionCallbackHandler callbackHandler, boolean portal,
			String appGuid) {
		this.sessionManager = sessionManager;
		this.user = user;
		this.callbackHandler = callbackHandler;
		this.portal = portal;
		this.appGuid = appGuid;
	}

	public User getUser() {
		return user;
	}

	public boolean isPortal() {
		return portal;
	}

	public String getAppGuid() {
		return appGuid;
	}

	public SessionCallbackHandler getCallbackHandler() {
		return callbackHandler;
	}

	public boolean isEnded() {
		return ended;
	}

	/** Ends the session and logs its user out; the server forgets it. */
	public void endSession() throws RemoteException, ServerException {
		if (!ended) {
			ended = true;
			user.logout();
			sessionManager.removeSession(this);
		}
	}
}

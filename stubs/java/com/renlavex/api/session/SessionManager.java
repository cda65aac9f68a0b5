/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.session;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/** Opens sessions on a server: each login checks the user name and password. */
public class SessionManager {
	private final DataMgmtServer server;
	private final List<Session> sessions = new ArrayList<>();

	public SessionManager(DataMgmtServer server) {
		this.server = server;
	}

	public SessionBuilder sessionBuilder(SessionCallbackHandler callbackHandler) {
		return new SessionBuilder(this, callbackHandler);
	}

	/** Logs in with the builder's details; a wrong user name or password is refused with a ServerException. */
	public Session buildSession(SessionBuilder builder) throws RemoteException, ServerException {
		if (builder.getSessionManager() != this) {
			throw new ServerException("Session builder belongs to another server");
		}
		User user = server.login(builder.getUsername(), builder.getPassword());
		Session session = new Session(this, user, builder.getCallbackHandler(), builder.isPortal(), builder.getAppGuid());
		synchronized (sessions) {
			sessions.add(session);
		}
		return session;
	}

	/** The open sessions. */
	public List<Session> getSessions() {
		synchronized (sessions) {
			return new ArrayList<>(sessions);
		}
	}

	void removeSession(Session session) {
		synchronized (sessions) {
			sessions.remove(session);
		}
	}
}

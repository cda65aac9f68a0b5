/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.user;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A user logged in to a server (one object per session). The account itself (name, password,
 * groups) is held by the server; see {@link DataMgmtServer#addUser(String, String, String...)}.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private final transient DataMgmtServer server;
	private final UserInfo info;
	private boolean loggedIn = true;

	/** Host-side: made by the server at login. */
	public User(DataMgmtServer server, UserInfo info) {
		this.server = server;
		this.info = info;
	}

	public String getUsername() throws RemoteException {
		return info.getUsername();
	}

	public String getFirstName() throws RemoteException {
		return info.getFirstName();
	}

	public String getLastName() throws RemoteException {
		return info.getLastName();
	}

	/** First and last name, or the user name when neither is set. */
	public String getFullName() throws RemoteException {
		String full = ((info.getFirstName() == null ? "" : info.getFirstName()) + " "
				+ (info.getLastName() == null ? "" : info.getLastName())).trim();
		return full.isEmpty() ? info.getUsername() : full;
	}

	public String getEmailAddress() throws RemoteException {
		return info.getEmailAddress();
	}

	public UserInfo getUserInfo() {
		return info;
	}

	/** The user's first group, or null when the user is in none. */
	public UserGroup getUserGroup() throws RemoteException {
		List<UserGroup> groups = getUserGroupList();
		return groups.isEmpty() ? null : groups.get(0);
	}

	public List<UserGroup> getUserGroupList() throws RemoteException {
		return server == null ? new ArrayList<>() : server.getUserGroups(info.getUsername());
	}

	/** The user's root directory record. */
	public DataRecord getRootDirectory() throws RemoteException, ServerException {
		checkLoggedIn();
		return server.getRootDirectory(this);
	}

	/** Whether the user may use the named feature or type at that access level (see the server's access rules). */
	public boolean hasAccess(String name, int accessLevel) throws RemoteException, ServerException {
		checkLoggedIn();
		return server.hasAccess(info.getUsername(), name, accessLevel);
	}

	public boolean hasDataTypeAccess(String dataTypeName, int accessLevel) throws RemoteException, ServerException {
		return hasAccess(dataTypeName, accessLevel);
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void logout() throws RemoteException, ServerException {
		loggedIn = false;
	}

	public DataMgmtServer getDataMgmtServer() {
		return server;
	}

	@Override
	public String toString() {
		return "User[" + info.getUsername() + "]";
	}

	private void checkLoggedIn() throws ServerException {
		if (!loggedIn) {
			throw new ServerException("User " + info.getUsername() + " is logged out");
		}
	}
}

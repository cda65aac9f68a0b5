/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.user;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.List;

/** Lists the server's users for one user. */
public class VeloxUserManager {
	private final DataMgmtServer server;

	public VeloxUserManager(DataMgmtServer server, User user) {
		this.server = server;
	}

	/**
	 * The account details of every user of the server. The stand-in has no disabled or locked
	 * accounts, so the two flags change nothing.
	 */
	public List<UserInfo> getUserInfoList(boolean includeDisabled, boolean includeLocked, User user)
			throws RemoteException, ServerException {
		return server.getUserInfoList();
	}
}

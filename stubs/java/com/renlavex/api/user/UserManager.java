/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.user;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.List;

/** Lists the server's users. */
public class UserManager {
	private final DataMgmtServer server;

	public UserManager(DataMgmtServer server) {
		this.server = server;
	}

	/** The account details of every user of the server. */
	public List<UserInfo> getUserInfoList(User user) throws RemoteException, ServerException {
		return server.getUserInfoList();
	}
}

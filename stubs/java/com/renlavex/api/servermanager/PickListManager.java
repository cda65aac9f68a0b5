/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.servermanager;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.List;

/** The server's pick lists, for one user. */
public class PickListManager {
	private final DataMgmtServer server;

	public PickListManager(DataMgmtServer server, User user) {
		this.server = server;
	}

	/** The pick list of that name, or null when there is none. */
	public PickListConfig getPickListConfig(String pickListName) throws RemoteException, ServerException {
		List<String> entries = server.getPickList(pickListName);
		return entries == null ? null : new PickListConfig(pickListName, entries);
	}
}

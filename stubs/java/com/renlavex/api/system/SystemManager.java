/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.system;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.synergy.SynergyData;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Preferences and other system services for one user. Preferences are string maps kept on the
 * server under a scope number and a key (e.g. scope 0 with a user name, 2 with "0" for the
 * system-wide map, 3 with an active workflow id).
 */
public class SystemManager {
	private final DataMgmtServer server;

	public SystemManager(DataMgmtServer server, User user) {
		this.server = server;
	}

	/** A new map holding the preferences stored under the scope and key (empty when none). */
	public Map<String, String> getPreferences(int scope, String key) throws RemoteException, ServerException {
		return server.getPreferences(scope, key);
	}

	/** Replaces the preferences stored under the scope and key. */
	public void setPreferences(int scope, String key, Map<String, String> preferences) throws RemoteException, ServerException {
		server.setPreferences(scope, key, preferences);
	}

	public void deletePreferences(int scope, String key) throws RemoteException, ServerException {
		server.deletePreferences(scope, key);
	}

	public SynergyData createSynergyData(User user) throws RemoteException, ServerException {
		return new SynergyData();
	}

	/** The next number of the server's barcode sequence. */
	public long getNextBarcode(User user) throws RemoteException, ServerException {
		return server.nextBarcode();
	}
}

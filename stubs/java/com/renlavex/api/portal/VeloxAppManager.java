/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.portal;

import com.renlavex.api.user.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The apps of the server's portal and who may use them.
 */
public class VeloxAppManager {

	private final Map<VeloxApp, Set<String>> apps = new LinkedHashMap<>();

	/**
	 * Host-side: adds an app that the named users may use (every user when no name is given).
	 */
	public synchronized VeloxApp addVeloxApp(VeloxApp app, String... usernames) {
		Set<String> names = new LinkedHashSet<>();
		for (String username : usernames) {
			names.add(username);
		}
		apps.put(app, names);
		return app;
	}

	/** The apps the user may use, in the order added. */
	public synchronized List<VeloxApp> getVeloxAppListForUser(User user) throws RemoteException {
		String username = user == null ? null : user.getUsername();
		List<VeloxApp> list = new ArrayList<>();
		for (Map.Entry<VeloxApp, Set<String>> entry : apps.entrySet()) {
			if (entry.getValue().isEmpty() || entry.getValue().contains(username)) {
				list.add(entry.getKey());
			}
		}
		return list;
	}
}

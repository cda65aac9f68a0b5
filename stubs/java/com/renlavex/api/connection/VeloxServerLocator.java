/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.connection;

import com.renlavex.api.datamgmtserver.DataMgmtServer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the server started for a port on this machine. Nothing listens on the network: servers
 * register here when they are created ({@link DataMgmtServer#start(int)}).
 */
public class VeloxServerLocator {
	private static final VeloxServerLocator INSTANCE = new VeloxServerLocator();

	private final Map<Integer, DataMgmtServer> servers = new HashMap<>();

	private VeloxServerLocator() {
	}

	public static VeloxServerLocator getInstance() {
		return INSTANCE;
	}

	/**
	 * The server started for the port. The host must name this machine; any other host, or a
	 * port with no server, fails as a refused connection.
	 */
	public DataMgmtServer getDataMgmtServer(String host, int port) throws RemoteException {
		if (!isLocalHost(host)) {
			throw new java.rmi.ConnectException("Connection refused to host: " + host + " (not this machine)");
		}
		synchronized (servers) {
			DataMgmtServer server = servers.get(port);
			if (server == null) {
				throw new java.rmi.ConnectException("Connection refused to host: " + host + ":" + port + " (no server on that port)");
			}
			return server;
		}
	}

	/** Host-side: registers a server for the port; a port can hold one server at a time. */
	public void register(int port, DataMgmtServer server) {
		synchronized (servers) {
			if (servers.containsKey(port)) {
				throw new IllegalStateException("A server is already started for port " + port);
			}
			servers.put(port, server);
		}
	}

	/** Host-side: forgets the server of the port. */
	public void unregister(int port, DataMgmtServer server) {
		synchronized (servers) {
			servers.remove(port, server);
		}
	}

	private static boolean isLocalHost(String host) {
		if (host == null || host.isEmpty()) {
			return false;
		}
		try {
			InetAddress address = InetAddress.getByName(host);
			return address.isLoopbackAddress() || address.isAnyLocalAddress()
					|| NetworkInterface.getByInetAddress(address) != null;
		} catch (UnknownHostException | SocketException e) {
			return false;
		}
	}
}

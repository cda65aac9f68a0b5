/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.user.User;

import java.util.List;

/**
 * The in-memory server's plug-in manager for one user. The plug-ins and jars are registered on
 * the server ({@code server.area(PluginRegistry.class, ...)}), so every user's manager sees them.
 */
public class HostServerPluginManager implements ServerPluginManager {

	private final DataMgmtServer server;
	private final User user;

	public HostServerPluginManager(DataMgmtServer server, User user) {
		this.server = server;
		this.user = user;
	}

	/** The plug-ins registered on the server. */
	public static PluginRegistry registry(DataMgmtServer server) {
		return server.area(PluginRegistry.class, PluginRegistry::new);
	}

	private PluginRegistry registry() {
		return registry(server);
	}

	/** Registers the plug-in class (read from an instance of it) on the server. */
	public ServerPluginDescriptor registerPlugin(Class<? extends DefaultServerPlugin> pluginClass) {
		return registry().register(ServerPluginDescriptor.of(pluginClass));
	}

	/** Registers a loaded plug-in jar on the server. */
	public void registerPluginContainer(PluginContainer container) {
		registry().addContainer(container);
	}

	/** The descriptors of the registered plug-ins, in the order registered. */
	public List<ServerPluginDescriptor> getPluginDescriptorList() {
		return registry().getDescriptors();
	}

	@Override
	public ServerPluginDescriptor getPluginDescriptor(String pluginName) {
		return registry().get(pluginName);
	}

	@Override
	public List<PluginContainer> getPluginContainerList() {
		return registry().getContainers();
	}

	@Override
	public ServerPluginContext buildServerPluginContext(ServerPluginContextBuilder builder) {
		if (builder.getDataMgmtServer() == null) {
			builder.dataMgmtServer(server);
		}
		if (builder.getUser() == null) {
			builder.user(user);
		}
		return builder.build();
	}

	public DataMgmtServer getDataMgmtServer() {
		return server;
	}

	public User getUser() {
		return user;
	}
}

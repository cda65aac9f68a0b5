/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

import java.util.List;

/**
 * The server's plug-ins as one user sees them: descriptors of the registered plug-ins, the loaded
 * plug-in jars, and plug-in contexts for that user.
 */
public interface ServerPluginManager {

	/** The descriptor of the plug-in registered under the fully qualified class name, or null. */
	ServerPluginDescriptor getPluginDescriptor(String pluginName);

	/** The loaded plug-in jars. */
	List<PluginContainer> getPluginContainerList();

	/**
	 * A context from the builder; where the builder names no server or user, this manager's
	 * server and user are used.
	 */
	ServerPluginContext buildServerPluginContext(ServerPluginContextBuilder builder);
}

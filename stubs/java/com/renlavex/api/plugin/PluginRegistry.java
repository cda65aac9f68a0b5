/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-ins registered on one server (kept in the server's state, see HostServerPluginManager).
 */
public class PluginRegistry {

	private final Map<String, ServerPluginDescriptor> descriptors = new LinkedHashMap<>();
	private final List<PluginContainer> containers = new ArrayList<>();

	public synchronized ServerPluginDescriptor register(ServerPluginDescriptor descriptor) {
		descriptors.put(descriptor.getPluginName(), descriptor);
		return descriptor;
	}

	public synchronized boolean unregister(String pluginName) {
		return descriptors.remove(pluginName) != null;
	}

	public synchronized ServerPluginDescriptor get(String pluginName) {
		return pluginName == null ? null : descriptors.get(pluginName);
	}

	public synchronized List<ServerPluginDescriptor> getDescriptors() {
		return new ArrayList<>(descriptors.values());
	}

	public synchronized void addContainer(PluginContainer container) {
		containers.add(container);
	}

	public synchronized List<PluginContainer> getContainers() {
		return new ArrayList<>(containers);
	}
}

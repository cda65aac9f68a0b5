/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * One loaded plug-in jar: its name and the manifest attributes, keyed by
 * {@link PluginAttribute#ordinal()}.
 */
public class PluginContainer {

	private final String name;
	private final Map<Integer, String> manifestAttributeMap = new HashMap<>();

	public PluginContainer(String name) {
		this.name = name;
	}

	public PluginContainer(String name, Map<PluginAttribute, String> attributes) {
		this.name = name;
		if (attributes != null) {
			for (Map.Entry<PluginAttribute, String> entry : attributes.entrySet()) {
				setAttribute(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Reads the PluginAttribute values from the main attributes of a jar manifest. */
	public PluginContainer(String name, Manifest manifest) {
		this.name = name;
		if (manifest != null) {
			Attributes main = manifest.getMainAttributes();
			for (PluginAttribute attribute : PluginAttribute.values()) {
				String value = main.getValue(attribute.getManifestName());
				if (value != null) {
					setAttribute(attribute, value);
				}
			}
		}
	}

	public String getName() {
		return name;
	}

	public void setAttribute(PluginAttribute attribute, String value) {
		manifestAttributeMap.put(attribute.ordinal(), value);
	}

	public Map<Integer, String> getManifestAttributeMap() {
		return manifestAttributeMap;
	}

	@Override
	public String toString() {
		return "PluginContainer[" + name + "]";
	}
}

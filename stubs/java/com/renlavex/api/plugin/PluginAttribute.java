/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

/**
 * Attributes read from a plug-in jar's manifest. PluginContainer keys its attribute map by the
 * ordinal of these constants.
 */
public enum PluginAttribute {
	BUILD_VERSION("Build-Version"),
	BUILT_BY("Built-By"),
	BUILD_DATE("Build-Date");

	private final String manifestName;

	PluginAttribute(String manifestName) {
		this.manifestName = manifestName;
	}

	/** The manifest main-attribute name. */
	public String getManifestName() {
		return manifestName;
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.plugin.workflows.process.reprocessing;

import com.renlavex.api.plugin.DefaultServerPlugin;

/**
 * The host's selection-list plug-in for the reprocessing table's return point column. The tree
 * only looks up whether it is registered on the server (then, from build 548 on, it shows the
 * table with a selection list column); the host side registers it with
 * {@code HostServerPluginManager.registry(server).register(ServerPluginDescriptor.of(ReprocessSelectionList.class))}.
 */
public class ReprocessSelectionList extends DefaultServerPlugin {

	public ReprocessSelectionList() {
		setSelectionDataField(true);
	}
}

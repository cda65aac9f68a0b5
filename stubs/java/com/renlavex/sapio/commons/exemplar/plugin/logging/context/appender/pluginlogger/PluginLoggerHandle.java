/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.pluginlogger;

import com.renlavex.api.plugin.PluginLogger;

/**
 * What {@link ThreadLocalPluginLogger#pushPluginLogger} hands back; give it to
 * {@link ThreadLocalPluginLogger#popPluginLogger} to take that logger off the thread again.
 */
public final class PluginLoggerHandle {

	private final PluginLogger pluginLogger;
	private final Thread thread;

	PluginLoggerHandle(PluginLogger pluginLogger, Thread thread) {
		this.pluginLogger = pluginLogger;
		this.thread = thread;
	}

	public PluginLogger getPluginLogger() {
		return pluginLogger;
	}

	/** The thread the logger was pushed on. */
	public Thread getThread() {
		return thread;
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

/**
 * The plug-in logger that the host hands to a plug-in through its context. Both argument orders
 * of the message/throwable pairs are used by callers.
 */
public interface PluginLogger {

	void logError(String message);

	void logError(Throwable t);

	void logError(String message, Throwable t);

	void logError(Throwable t, String message);

	void logInfo(String message);

	void logInfo(String message, Throwable t);

	/** Names the class that owns the log lines written after this call. */
	void setOwner(Class<?> owner);
}

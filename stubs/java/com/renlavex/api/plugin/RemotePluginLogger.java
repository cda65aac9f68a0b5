/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

/**
 * The remote-facing view of a plug-in logger: every call goes to the logger it was made for.
 */
public class RemotePluginLogger implements PluginLogger {

	private final PluginLogger target;

	public RemotePluginLogger(PluginLogger target) {
		this.target = target;
	}

	public PluginLogger getTarget() {
		return target;
	}

	@Override
	public void logError(String message) {
		target.logError(message);
	}

	@Override
	public void logError(Throwable t) {
		target.logError(t);
	}

	@Override
	public void logError(String message, Throwable t) {
		target.logError(message, t);
	}

	@Override
	public void logError(Throwable t, String message) {
		target.logError(t, message);
	}

	@Override
	public void logInfo(String message) {
		target.logInfo(message);
	}

	@Override
	public void logInfo(String message, Throwable t) {
		target.logInfo(message, t);
	}

	@Override
	public void setOwner(Class<?> owner) {
		target.setOwner(owner);
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.plugin.logging;

import com.renlavex.api.plugin.PluginLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plug-in logger that writes to an SLF4J logger: errors at error level, info at info level.
 * {@link #setOwner(Class)} switches to the logger named after the owner.
 */
public class PluginLoggerForwarder implements PluginLogger {

	private volatile Logger logger;

	public PluginLoggerForwarder(Logger logger) {
		this.logger = logger != null ? logger : LoggerFactory.getLogger(PluginLoggerForwarder.class);
	}

	/** The SLF4J logger written to. */
	public Logger getLogger() {
		return logger;
	}

	@Override
	public void logError(String message) {
		logger.error(message);
	}

	@Override
	public void logError(Throwable t) {
		logger.error(t == null ? null : t.toString(), t);
	}

	@Override
	public void logError(String message, Throwable t) {
		logger.error(message, t);
	}

	@Override
	public void logError(Throwable t, String message) {
		logger.error(message, t);
	}

	@Override
	public void logInfo(String message) {
		logger.info(message);
	}

	@Override
	public void logInfo(String message, Throwable t) {
		logger.info(message, t);
	}

	@Override
	public void setOwner(Class<?> owner) {
		if (owner != null) {
			logger = LoggerFactory.getLogger(owner);
		}
	}
}

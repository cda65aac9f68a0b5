/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.plugin.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where commons code gets its SLF4J loggers.
 */
public final class CommonsPluginLogging {

	private CommonsPluginLogging() {
	}

	/** The SLF4J logger named after the class. */
	public static Logger getSLF4JLogger(Class<?> type) {
		return LoggerFactory.getLogger(type);
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's plug-in logger: writes through SLF4J under the owner's class name and keeps the
 * lines it wrote, so a test can read them with {@link #getEntries()}.
 */
public class HostPluginLogger implements PluginLogger {

	/** One logged line. */
	public static final class Entry {
		private final String level;
		private final String message;
		private final Throwable throwable;

		Entry(String level, String message, Throwable throwable) {
			this.level = level;
			this.message = message;
			this.throwable = throwable;
		}

		/** "ERROR" or "INFO". */
		public String getLevel() {
			return level;
		}

		public String getMessage() {
			return message;
		}

		public Throwable getThrowable() {
			return throwable;
		}

		@Override
		public String toString() {
			return level + " " + message + (throwable == null ? "" : " (" + throwable + ")");
		}
	}

	private volatile Logger logger;
	private final List<Entry> entries = Collections.synchronizedList(new ArrayList<>());

	public HostPluginLogger() {
		this(HostPluginLogger.class);
	}

	public HostPluginLogger(Class<?> owner) {
		this.logger = LoggerFactory.getLogger(owner);
	}

	public HostPluginLogger(String name) {
		this.logger = LoggerFactory.getLogger(name);
	}

	@Override
	public void logError(String message) {
		entries.add(new Entry("ERROR", message, null));
		logger.error(message);
	}

	@Override
	public void logError(Throwable t) {
		String message = t == null ? null : t.toString();
		entries.add(new Entry("ERROR", message, t));
		logger.error(message, t);
	}

	@Override
	public void logError(String message, Throwable t) {
		entries.add(new Entry("ERROR", message, t));
		logger.error(message, t);
	}

	@Override
	public void logError(Throwable t, String message) {
		logError(message, t);
	}

	@Override
	public void logInfo(String message) {
		entries.add(new Entry("INFO", message, null));
		logger.info(message);
	}

	@Override
	public void logInfo(String message, Throwable t) {
		entries.add(new Entry("INFO", message, t));
		logger.info(message, t);
	}

	@Override
	public void setOwner(Class<?> owner) {
		if (owner != null) {
			logger = LoggerFactory.getLogger(owner);
		}
	}

	/** The SLF4J logger the lines go to now. */
	public Logger getLogger() {
		return logger;
	}

	/** A copy of the lines written so far, oldest first. */
	public List<Entry> getEntries() {
		synchronized (entries) {
			return new ArrayList<>(entries);
		}
	}

	/** The messages of the lines of one level ("ERROR" or "INFO"), oldest first. */
	public List<String> getMessages(String level) {
		List<String> messages = new ArrayList<>();
		for (Entry entry : getEntries()) {
			if (entry.getLevel().equals(level)) {
				messages.add(entry.getMessage());
			}
		}
		return messages;
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.plugin.logging;

import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.clientcallback.ThreadLocalClientCallback;
import com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.pluginlogger.ThreadLocalPluginLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plug-in logger that writes to an SLF4J logger: errors at error level, info at info level.
 * As the host's thread appenders do, each line also goes to the plug-in logger that the running
 * plug-in pushed on this thread, and an error is also shown on the client callback pushed there.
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
		appendOnThread(true, message, null);
	}

	@Override
	public void logError(Throwable t) {
		logger.error(t == null ? null : t.toString(), t);
		appendOnThread(true, t == null ? null : t.toString(), t);
	}

	@Override
	public void logError(String message, Throwable t) {
		logger.error(message, t);
		appendOnThread(true, message, t);
	}

	@Override
	public void logError(Throwable t, String message) {
		logger.error(message, t);
		appendOnThread(true, message, t);
	}

	@Override
	public void logInfo(String message) {
		logger.info(message);
		appendOnThread(false, message, null);
	}

	@Override
	public void logInfo(String message, Throwable t) {
		logger.info(message, t);
		appendOnThread(false, message, t);
	}

	@Override
	public void setOwner(Class<?> owner) {
		if (owner != null) {
			logger = LoggerFactory.getLogger(owner);
		}
	}

	/** The thread appenders: the pushed plug-in logger (unless another forwarder) and, for errors, the pushed client. */
	private void appendOnThread(boolean error, String message, Throwable t) {
		PluginLogger pluginLogger = ThreadLocalPluginLogger.getPluginLogger();
		if (pluginLogger != null && !(pluginLogger instanceof PluginLoggerForwarder)) {
			if (error) {
				pluginLogger.logError(message, t);
			} else {
				pluginLogger.logInfo(message, t);
			}
		}
		ClientCallbackOperations clientCallback = ThreadLocalClientCallback.getClientCallback();
		if (error && clientCallback != null) {
			try {
				clientCallback.displayError(message != null ? message : String.valueOf(t));
			} catch (Exception e) {
				logger.error("Cannot show the error on the client", e);
			}
		}
	}
}

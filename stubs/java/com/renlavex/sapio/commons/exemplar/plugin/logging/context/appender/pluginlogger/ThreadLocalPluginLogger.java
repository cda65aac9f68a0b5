/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.pluginlogger;

import com.renlavex.api.plugin.PluginLogger;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * A stack of plug-in loggers per thread: the plug-in that runs on a thread pushes its logger, so
 * code on that thread can log to the running plug-in ({@link #getPluginLogger()}), and pops it
 * with the handle when it is done.
 */
public final class ThreadLocalPluginLogger {

	private static final ThreadLocal<Deque<PluginLoggerHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	private ThreadLocalPluginLogger() {
	}

	/** Puts the logger on top of this thread's stack. */
	public static PluginLoggerHandle pushPluginLogger(PluginLogger pluginLogger) {
		if (pluginLogger == null) {
			throw new IllegalArgumentException("pluginLogger is null");
		}
		PluginLoggerHandle handle = new PluginLoggerHandle(pluginLogger, Thread.currentThread());
		STACK.get().push(handle);
		return handle;
	}

	/**
	 * Takes the handle's logger off this thread's stack (and any pushed above it and not popped).
	 *
	 * @throws IllegalStateException if the handle was pushed on another thread or was popped already
	 */
	public static void popPluginLogger(PluginLoggerHandle handle) {
		if (handle == null) {
			throw new IllegalArgumentException("handle is null");
		}
		if (handle.getThread() != Thread.currentThread()) {
			throw new IllegalStateException("The plug-in logger was pushed on thread " + handle.getThread().getName()
					+ ", not on " + Thread.currentThread().getName());
		}
		Deque<PluginLoggerHandle> stack = STACK.get();
		if (!stack.contains(handle)) {
			throw new IllegalStateException("The plug-in logger is not on this thread's stack");
		}
		Iterator<PluginLoggerHandle> it = stack.iterator();
		while (it.hasNext()) {
			PluginLoggerHandle top = it.next();
			it.remove();
			if (top == handle) {
				break;
			}
		}
		if (stack.isEmpty()) {
			STACK.remove();
		}
	}

	/** The logger on top of this thread's stack, or null. */
	public static PluginLogger getPluginLogger() {
		PluginLoggerHandle top = STACK.get().peek();
		return top == null ? null : top.getPluginLogger();
	}

	/** How many loggers are on this thread's stack. */
	public static int depth() {
		return STACK.get().size();
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.plugin.logging;

import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.plugin.ServerPluginContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The handler of a ServerPluginContext proxy that hands out the given plug-in logger from
 * {@code getPluginLogger()} and passes every other call to the original context.
 */
public class ServerPluginContextLoggingHandler implements InvocationHandler {

	private final ServerPluginContext original;
	private final PluginLogger pluginLogger;

	public ServerPluginContextLoggingHandler(ServerPluginContext original, PluginLogger pluginLogger) {
		this.original = original;
		this.pluginLogger = pluginLogger;
	}

	public ServerPluginContext getOriginal() {
		return original;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if ("getPluginLogger".equals(method.getName()) && method.getParameterCount() == 0) {
			return pluginLogger;
		}
		if (method.getDeclaringClass() == Object.class) {
			switch (method.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "ServerPluginContext(logging to " + pluginLogger + ") over " + original;
			default:
				break;
			}
		}
		try {
			return method.invoke(original, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}

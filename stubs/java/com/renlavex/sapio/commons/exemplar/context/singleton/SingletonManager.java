/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.context.singleton;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

/**
 * Hands out the one instance per class of a context (see {@link ExemplarContext#getInstance}).
 */
public class SingletonManager {

	private final ExemplarContext context;

	public SingletonManager(ExemplarContext context) {
		this.context = context;
	}

	public <T> T getInstance(Class<T> type) {
		return context.getInstance(type);
	}
}

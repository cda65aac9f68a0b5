/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.context.wrappable;

import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

/**
 * Base of the classes made by {@link ExemplarContext#wrap(Class)}: a context that shares the
 * state of the root it wraps and adds its own view of it.
 */
public abstract class AbstractExemplarContextWrapper extends ExemplarContext {

	protected AbstractExemplarContextWrapper(ExemplarContext rootContext) {
		super(rootContext);
	}
}

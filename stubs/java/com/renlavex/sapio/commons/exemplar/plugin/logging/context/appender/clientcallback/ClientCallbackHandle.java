/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.clientcallback;

import com.renlavex.api.util.ClientCallbackOperations;

/**
 * What {@link ThreadLocalClientCallback#pushClientCallback} hands back; give it to
 * {@link ThreadLocalClientCallback#popClientCallback} to take that callback off the thread again.
 */
public final class ClientCallbackHandle {

	private final ClientCallbackOperations clientCallback;
	private final Thread thread;

	ClientCallbackHandle(ClientCallbackOperations clientCallback, Thread thread) {
		this.clientCallback = clientCallback;
		this.thread = thread;
	}

	public ClientCallbackOperations getClientCallback() {
		return clientCallback;
	}

	/** The thread the callback was pushed on. */
	public Thread getThread() {
		return thread;
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.clientcallback;

import com.renlavex.api.util.ClientCallbackOperations;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * A stack of client callbacks per thread: a plug-in that wants its log shown to the user pushes
 * its callback, so code on that thread can reach it ({@link #getClientCallback()}), and pops it
 * with the handle when it is done.
 */
public final class ThreadLocalClientCallback {

	private static final ThreadLocal<Deque<ClientCallbackHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	private ThreadLocalClientCallback() {
	}

	/** Puts the callback on top of this thread's stack. */
	public static ClientCallbackHandle pushClientCallback(ClientCallbackOperations clientCallback) {
		if (clientCallback == null) {
			throw new IllegalArgumentException("clientCallback is null");
		}
		ClientCallbackHandle handle = new ClientCallbackHandle(clientCallback, Thread.currentThread());
		STACK.get().push(handle);
		return handle;
	}

	/**
	 * Takes the handle's callback off this thread's stack (and any pushed above it and not popped).
	 *
	 * @throws IllegalStateException if the handle was pushed on another thread or was popped already
	 */
	public static void popClientCallback(ClientCallbackHandle handle) {
		if (handle == null) {
			throw new IllegalArgumentException("handle is null");
		}
		if (handle.getThread() != Thread.currentThread()) {
			throw new IllegalStateException("The client callback was pushed on thread " + handle.getThread().getName()
					+ ", not on " + Thread.currentThread().getName());
		}
		Deque<ClientCallbackHandle> stack = STACK.get();
		if (!stack.contains(handle)) {
			throw new IllegalStateException("The client callback is not on this thread's stack");
		}
		Iterator<ClientCallbackHandle> it = stack.iterator();
		while (it.hasNext()) {
			ClientCallbackHandle top = it.next();
			it.remove();
			if (top == handle) {
				break;
			}
		}
		if (stack.isEmpty()) {
			STACK.remove();
		}
	}

	/** The callback on top of this thread's stack, or null. */
	public static ClientCallbackOperations getClientCallback() {
		ClientCallbackHandle top = STACK.get().peek();
		return top == null ? null : top.getClientCallback();
	}

	/** How many callbacks are on this thread's stack. */
	public static int depth() {
		return STACK.get().size();
	}
}

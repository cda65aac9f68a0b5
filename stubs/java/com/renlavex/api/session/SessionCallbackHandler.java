/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.session;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * The client end of a session's callbacks: holds the listeners and the last display message.
 * The server side calls {@link #displayMessage(String)} and {@link #sessionKilled()}.
 */
public class SessionCallbackHandler {
	private final List<SessionClientListener> listeners = new ArrayList<>();
	private String lastMessage;
	private boolean connected = true;

	public SessionCallbackHandler() {
	}

	public synchronized void addSessionClientListener(SessionClientListener listener) {
		listeners.add(listener);
	}

	/** The text of the last message displayed, or null. */
	public synchronized String getLastMessage() {
		return lastMessage;
	}

	/** Stops delivery to the listeners. */
	public synchronized void disconnect() {
		connected = false;
	}

	public synchronized boolean isConnected() {
		return connected;
	}

	/** Host-side: shows a message to the client's listeners. */
	public void displayMessage(String message) {
		List<SessionClientListener> targets;
		synchronized (this) {
			lastMessage = message;
			if (!connected) {
				return;
			}
			targets = new ArrayList<>(listeners);
		}
		for (SessionClientListener listener : targets) {
			listener.displayMessageReceived(new EventObject(this));
		}
	}

	/** Host-side: tells the client's listeners that the session ended on the server. */
	public void sessionKilled() {
		List<SessionClientListener> targets;
		synchronized (this) {
			if (!connected) {
				return;
			}
			targets = new ArrayList<>(listeners);
		}
		for (SessionClientListener listener : targets) {
			listener.sessionKilled();
		}
	}
}

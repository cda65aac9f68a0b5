/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.conversation;

import java.io.Serializable;

/** A chat message between users, as pushed to client sessions. */
public class VeloxConversationMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String fromUsername;
	private final String message;
	private final long timestamp;

	public VeloxConversationMessage(String fromUsername, String message, long timestamp) {
		this.fromUsername = fromUsername;
		this.message = message;
		this.timestamp = timestamp;
	}

	public String getFromUsername() {
		return fromUsername;
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}
}

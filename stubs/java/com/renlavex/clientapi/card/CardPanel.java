/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.clientapi.card;

/**
 * The card of the old desktop client that a client plug-in ran in; only handed along.
 */
public class CardPanel {

	private final String name;

	public CardPanel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

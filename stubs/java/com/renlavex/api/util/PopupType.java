/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.util;

/**
 * The look of a popup shown on the client.
 */
public enum PopupType {
	Success,
	Info,
	Warning,
	Error;
}

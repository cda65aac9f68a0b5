/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small helpers for throwables.
 */
public final class ThrowableHelper {

	private ThrowableHelper() {
	}

	/**
	 * The full stack trace (with causes) as printed by {@link Throwable#printStackTrace()}; "null"
	 * for a null throwable.
	 */
	public static String printStackTraceAsString(Throwable throwable) {
		if (throwable == null) {
			return "null";
		}
		StringWriter out = new StringWriter();
		try (PrintWriter writer = new PrintWriter(out)) {
			throwable.printStackTrace(writer);
		}
		return out.toString();
	}
}

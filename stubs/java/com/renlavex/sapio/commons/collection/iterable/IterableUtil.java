/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.collection.iterable;

import java.util.Collection;

/**
 * Iterable helpers.
 */
public final class IterableUtil {

	private IterableUtil() {
	}

	/**
	 * True for a null iterable or one without elements.
	 */
	public static boolean isBlank(Iterable<?> iterable) {
		if (iterable == null) {
			return true;
		}
		if (iterable instanceof Collection) {
			return ((Collection<?>) iterable).isEmpty();
		}
		return !iterable.iterator().hasNext();
	}
}

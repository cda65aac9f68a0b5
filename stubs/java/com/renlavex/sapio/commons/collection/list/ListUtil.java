/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.collection.list;

import java.util.List;

/**
 * List helpers.
 */
public final class ListUtil {

	private ListUtil() {
	}

	/**
	 * True for a null or empty list.
	 */
	public static boolean isBlank(List<?> list) {
		return list == null || list.isEmpty();
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.context;

import java.util.Objects;

/**
 * The name of a value kept on an {@link ExemplarContext} (see {@link ExemplarContext#set}); the
 * type parameter is the type of the value.
 */
public final class ContextProperty<T> {

	private final String key;

	public ContextProperty(String key) {
		this.key = Objects.requireNonNull(key, "key");
	}

	public static <T> ContextProperty<T> of(String key) {
		return new ContextProperty<>(key);
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ContextProperty && ((ContextProperty<?>) o).key.equals(key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}

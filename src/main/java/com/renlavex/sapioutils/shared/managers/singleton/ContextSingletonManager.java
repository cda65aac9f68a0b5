/*
 * Declares a lookup that returns an instance typed by the requested class.
 */
package com.renlavex.sapioutils.shared.managers.singleton;

public interface ContextSingletonManager {
	public <T> T getInstance(Class<T> clazz);
}

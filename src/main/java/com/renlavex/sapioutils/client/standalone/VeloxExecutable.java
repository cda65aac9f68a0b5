/*
 * Runs one task with a given VeloxConnection and returns its T result.
 */
package com.renlavex.sapioutils.client.standalone;

public interface VeloxExecutable<T> {
	public T execute(VeloxConnection connection) throws VeloxStandaloneException;
}

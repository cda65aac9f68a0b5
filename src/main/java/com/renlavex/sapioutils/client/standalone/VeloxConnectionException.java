/*
 * Checked exception subtype of VeloxStandaloneException, so a catch of the base type also catches
 * it, while callers can still catch this one alone.
 */
package com.renlavex.sapioutils.client.standalone;

public class VeloxConnectionException extends VeloxStandaloneException {

	public VeloxConnectionException(String message) {
		super(message);
	}

	public VeloxConnectionException(Throwable cause) {
		super(cause);
	}

	public VeloxConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}

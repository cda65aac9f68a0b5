/*
 * Checked base exception for this package; each constructor passes its message, cause or both
 * straight to Exception.
 */
package com.renlavex.sapioutils.client.standalone;

public class VeloxStandaloneException extends Exception {
	public VeloxStandaloneException(String message) {
		super(message);
	}

	public VeloxStandaloneException(Throwable cause) {
		super(cause);
	}

	public VeloxStandaloneException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.recordmodel.record;

/**
 * Unchecked wrapper for a failure of the record layer beneath a record model.
 */
public class RecordModelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RecordModelException(String message) {
		super(message);
	}

	public RecordModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Runtime exceptions pass unchanged; checked ones are wrapped.
	 */
	public static RuntimeException wrap(String message, Exception e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new RecordModelException(message + ": " + e.getMessage(), e);
	}
}

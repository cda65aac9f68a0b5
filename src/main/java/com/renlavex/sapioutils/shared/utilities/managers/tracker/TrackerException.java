package com.renlavex.sapioutils.shared.utilities.managers.tracker;

/**
 * Checked exception for a failure while tracking samples through processes.
 */
public class TrackerException extends Exception {

	public TrackerException(String message) {
		super(message);
	}

	/**
	 * The message is taken from the cause, as {@link Exception#Exception(Throwable)} does.
	 */
	public TrackerException(Throwable cause) {
		super(cause);
	}
}

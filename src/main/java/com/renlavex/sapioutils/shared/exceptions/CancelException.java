package com.renlavex.sapioutils.shared.exceptions;

/**
 * Checked exception thrown when the user cancels an operation, for example by closing a dialog.
 */
public class CancelException extends Exception {

	public CancelException() {
		super();
	}

	public CancelException(String message) {
		super(message);
	}
}

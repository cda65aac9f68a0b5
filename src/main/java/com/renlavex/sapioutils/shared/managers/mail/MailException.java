package com.renlavex.sapioutils.shared.managers.mail;

/**
 * Checked exception for an email that cannot be built or sent.
 */
public class MailException extends Exception {

	public MailException(String message) {
		super(message);
	}

	/**
	 * The message is taken from the cause, as {@link Exception#Exception(Throwable)} does.
	 */
	public MailException(Throwable cause) {
		super(cause);
	}
}

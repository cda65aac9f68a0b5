package com.renlavex.sapioutils.shared.exceptions;

/**
 * Checked exception for a workflow, task or process tracking step that cannot go on.
 */
public class WorkflowException extends Exception {

	public WorkflowException(String message) {
		super(message);
	}

	public WorkflowException(String message, Throwable cause) {
		super(message, cause);
	}
}

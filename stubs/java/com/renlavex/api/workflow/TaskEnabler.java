/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import java.io.Serializable;

/**
 * A dependency of a task usage: the id of the task usage that must be complete first.
 */
public class TaskEnabler implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long taskEnablerId;

	public TaskEnabler(long taskEnablerId) {
		this.taskEnablerId = taskEnablerId;
	}

	/**
	 * The task usage id of the enabling task.
	 */
	public long getTaskEnablerId() {
		return taskEnablerId;
	}

	@Override
	public String toString() {
		return "TaskEnabler[" + taskEnablerId + "]";
	}
}

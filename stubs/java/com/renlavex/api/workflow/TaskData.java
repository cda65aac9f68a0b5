/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import java.io.Serializable;

/**
 * Summary of a task definition: its id and name.
 */
public class TaskData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long taskId;
	private final String taskName;

	public TaskData(long taskId, String taskName) {
		this.taskId = taskId;
		this.taskName = taskName;
	}

	public TaskData(Task task) {
		this(task.getTaskId(), task.getTaskName());
	}

	public long getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One place of a task in a workflow, with its enablers: the usage ids of the tasks that must be
 * complete before this one is ready.
 */
public class TaskUsage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long taskUsageId;
	private final Task task;
	private final List<TaskEnabler> taskEnablerList = new ArrayList<>();

	public TaskUsage(long taskUsageId, Task task) {
		this.taskUsageId = taskUsageId;
		this.task = task;
	}

	/**
	 * A copy on the given task, with the same id and enablers.
	 */
	public TaskUsage copy(Task onTask) {
		TaskUsage copy = new TaskUsage(taskUsageId, onTask);
		copy.taskEnablerList.addAll(taskEnablerList);
		return copy;
	}

	public long getTaskUsageId() {
		return taskUsageId;
	}

	public Task getTask() {
		return task;
	}

	/**
	 * The live enabler list.
	 */
	public List<TaskEnabler> getTaskEnablerList() {
		return taskEnablerList;
	}

	public void addTaskEnabler(long enablingTaskUsageId) {
		taskEnablerList.add(new TaskEnabler(enablingTaskUsageId));
	}

	public void removeAllTaskEnablers() {
		taskEnablerList.clear();
	}
}

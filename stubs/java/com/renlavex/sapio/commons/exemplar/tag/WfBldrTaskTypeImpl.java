/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag;

import com.renlavex.sapio.commons.exemplar.tag.interfaces.WfBldrTaskType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType;

import java.util.EnumSet;

/**
 * A task set with the task types allowed inside it. The set is held as given.
 */
public class WfBldrTaskTypeImpl implements WfBldrTaskType {

	private TaskSetType taskSet;
	private EnumSet<TaskType> taskTypesWithinTaskSet;

	public WfBldrTaskTypeImpl(TaskSetType taskSet, EnumSet<TaskType> taskTypesWithinTaskSet) {
		this.taskSet = taskSet;
		this.taskTypesWithinTaskSet = taskTypesWithinTaskSet;
	}

	@Override
	public TaskSetType getTaskSet() {
		return taskSet;
	}

	public EnumSet<TaskType> getTaskTypesWithinTaskSet() {
		return taskTypesWithinTaskSet;
	}

	public void setTaskSet(TaskSetType taskSet) {
		this.taskSet = taskSet;
	}

	public void setTaskTypesWithinTaskSet(EnumSet<TaskType> taskTypesWithinTaskSet) {
		this.taskTypesWithinTaskSet = taskTypesWithinTaskSet;
	}
}

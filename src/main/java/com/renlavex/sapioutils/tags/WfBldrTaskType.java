/*
 * Holds a workflow builder location as a util-package task-set type and the set of task types
 * within it, both replaceable through setters. The getter returns the stored EnumSet itself, so
 * changes made by callers show here, and nothing here translates these util enums to the commons
 * ones that TaskKey stores.
 */
package com.renlavex.sapioutils.tags;

import com.renlavex.sapioutils.tags.support.enums.TaskSetType;
import com.renlavex.sapioutils.tags.support.enums.TaskType;

import java.util.EnumSet;

public class WfBldrTaskType implements com.renlavex.sapio.commons.exemplar.tag.interfaces.WfBldrTaskType {

    private TaskSetType taskSet;
    private EnumSet<TaskType> taskTypesWithinSet;

    public WfBldrTaskType(TaskSetType taskSet, EnumSet<TaskType> taskTypesWithinSet) {
        this.setTaskSet(taskSet);
        this.setTaskTypesWithinTaskSet(taskTypesWithinSet);
    }

    @Override
    public TaskSetType getTaskSet() {
        return taskSet;
    }

    public EnumSet<TaskType> getTaskTypesWithinTaskSet() {
        return taskTypesWithinSet;
    }

    public void setTaskSet(TaskSetType newVal) {
        this.taskSet = newVal;
    }

    public void setTaskTypesWithinTaskSet(EnumSet<TaskType> newVal) {
        this.taskTypesWithinSet = newVal;
    }

}

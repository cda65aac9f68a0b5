/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

/**
 * A task set of the workflow builder, with the task types allowed inside it.
 */
public interface WfBldrTaskType {

	TaskSetTypeSup getTaskSet();
}

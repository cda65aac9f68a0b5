/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.tag.interfaces;

import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskSetType;
import com.renlavex.sapio.commons.exemplar.tag.support.enums.TaskType;

import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A key among the options of a task, with its values and the workflow builder places where it
 * may be used.
 */
public interface TaskKey extends AbstractTagComponent {

	List<TagValue> getTagValues();

	List<WfBldrTaskType> getValidWfBldrTaskTypesList();

	void addTagValue(TagValue tagValue);

	TagValue addTagValue(String... permutation);

	TagValue addTagValue(Pattern regex);

	TagValue addTagValue(Pattern regex, String... permutation);

	void addValidWfBldrTaskType(TaskSetType type, EnumSet<TaskType> taskTypesWithinTaskSet);

	void addValidWfBldrTaskType(WfBldrTaskType newVal);
}

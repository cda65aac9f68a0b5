/*
 * Declares read-only accessors for a tag: its id, name, help and documentation text, category,
 * visibility, and the task, field, workflow, plugin and notebook options it lists.
 */
package com.renlavex.sapioutils.tags;

import java.util.List;

public interface Tag {
	public String getId();
	public String getTagName();
	public String getWorkflowBuilderHelpText();
	public String getTagDocumentation();
	public String getCategory();
	public List<TaskKey> getTaskOptions();
	public List<FieldTag> getFieldTags();
	public List<WorkflowKey> getWorkflowOptions();
	public List<String> getPluginNames();
	/**
	 * Returns a list despite the singular method name, as does the next method.
	 */
	public List<NotebookExperimentKey> getNotebookExperimentKey();
	public List<NotebookExperimentEntryKey> getNotebookExperimentEntryKey();
	/** Whether this tag is hidden from the list of available tags. */
	public boolean isHidden();
	
}

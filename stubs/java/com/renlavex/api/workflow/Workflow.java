/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A workflow definition: name, version, workflow options and its tasks in order. Several
 * workflows may share a name with different versions. Made by the workflow manager's
 * createWorkflow; tasks are added with {@link #addTask(Task)}.
 */
public class Workflow implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long workflowId;
	private String workflowName;
	private long version = 1;
	private String longDesc;
	private byte[] icon;
	private final Map<String, String> workflowOptions = new LinkedHashMap<>();
	private final List<TaskUsage> taskUsageList = new ArrayList<>();
	private long nextTaskUsageId = 1;

	public Workflow(long workflowId) {
		this.workflowId = workflowId;
	}

	public long getWorkflowId() {
		return workflowId;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getLongDesc() {
		return longDesc;
	}

	public void setLongDesc(String longDesc) {
		this.longDesc = longDesc;
	}

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	/**
	 * The live workflow option map (key to value).
	 */
	public Map<String, String> getWorkflowOptions() {
		return workflowOptions;
	}

	/**
	 * The task usages of this workflow in order.
	 */
	public List<TaskUsage> getTaskUsageList() {
		return new ArrayList<>(taskUsageList);
	}

	/**
	 * Appends a task. It is enabled by the task before it (the first task has no enabler); change
	 * that on the returned usage. Usage ids are numbered 1, 2, ... within the workflow.
	 */
	public TaskUsage addTask(Task task) {
		TaskUsage usage = new TaskUsage(nextTaskUsageId++, task);
		if (!taskUsageList.isEmpty()) {
			usage.addTaskEnabler(taskUsageList.get(taskUsageList.size() - 1).getTaskUsageId());
		}
		taskUsageList.add(usage);
		return usage;
	}

	@Override
	public String toString() {
		return "Workflow[" + workflowId + ", " + workflowName + " v" + version + "]";
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import java.io.Serializable;

/**
 * Summary of a workflow definition: id, name and version.
 */
public class WorkflowData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long workflowId;
	private final String workflowName;
	private final long version;

	public WorkflowData(long workflowId, String workflowName, long version) {
		this.workflowId = workflowId;
		this.workflowName = workflowName;
		this.version = version;
	}

	public WorkflowData(Workflow workflow) {
		this(workflow.getWorkflowId(), workflow.getWorkflowName(), workflow.getVersion());
	}

	public long getWorkflowId() {
		return workflowId;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public long getVersion() {
		return version;
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import java.io.Serializable;

/**
 * Summary of an active workflow: its id and name, the workflow it runs, and its status
 * (see {@link ActiveWorkflow#STATUS_IN_PROCESS} and the other status codes).
 */
public class ActiveWorkflowData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long activeWorkflowId;
	private final String activeWorkflowName;
	private final long workflowId;
	private final int status;

	public ActiveWorkflowData(long activeWorkflowId, String activeWorkflowName, long workflowId, int status) {
		this.activeWorkflowId = activeWorkflowId;
		this.activeWorkflowName = activeWorkflowName;
		this.workflowId = workflowId;
		this.status = status;
	}

	public ActiveWorkflowData(ActiveWorkflow activeWorkflow) {
		this(activeWorkflow.getActiveWorkflowId(), activeWorkflow.getActiveWorkflowName(),
				activeWorkflow.getWorkflow().getWorkflowId(), activeWorkflow.getStatus());
	}

	public long getActiveWorkflowId() {
		return activeWorkflowId;
	}

	public String getActiveWorkflowName() {
		return activeWorkflowName;
	}

	public long getWorkflowId() {
		return workflowId;
	}

	public int getStatus() {
		return status;
	}
}

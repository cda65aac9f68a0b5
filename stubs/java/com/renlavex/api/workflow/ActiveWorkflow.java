/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflow;

import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * A running instance of a workflow: its active tasks in a chain (prev/next in task order) and a
 * status ({@link #STATUS_IN_PROCESS}, {@link #STATUS_COMPLETE}, {@link #STATUS_CANCELLED}).
 * Made by the workflow manager's createActiveWorkflow.
 */
public class ActiveWorkflow implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int STATUS_IN_PROCESS = 0;
	public static final int STATUS_COMPLETE = 1;
	public static final int STATUS_CANCELLED = 2;

	private final long activeWorkflowId;
	private String activeWorkflowName;
	private final Workflow workflow;
	private int status = STATUS_IN_PROCESS;
	private int committedStatus = STATUS_IN_PROCESS;
	private final List<ActiveTask> activeTaskList = new ArrayList<>();

	public ActiveWorkflow(long activeWorkflowId, String activeWorkflowName, Workflow workflow) {
		this.activeWorkflowId = activeWorkflowId;
		this.activeWorkflowName = activeWorkflowName;
		this.workflow = workflow;
	}

	/**
	 * Appends an active task to the end of the chain.
	 */
	public void addActiveTask(ActiveTask activeTask) {
		if (!activeTaskList.isEmpty()) {
			ActiveTask last = activeTaskList.get(activeTaskList.size() - 1);
			last.next = activeTask;
			activeTask.prev = last;
		}
		activeTaskList.add(activeTask);
	}

	public long getActiveWorkflowId() {
		return activeWorkflowId;
	}

	public String getActiveWorkflowName() {
		return activeWorkflowName;
	}

	public void setActiveWorkflowName(String activeWorkflowName) {
		this.activeWorkflowName = activeWorkflowName;
	}

	/**
	 * The workflow definition this active workflow runs.
	 */
	public Workflow getWorkflow() {
		return workflow;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The active tasks in chain order (a new list each call).
	 */
	public List<ActiveTask> getActiveTaskList() {
		return new ArrayList<>(activeTaskList);
	}

	/**
	 * The task after the given one in this workflow, or null at the end (or for a task not in it).
	 */
	public ActiveTask getNext(ActiveTask activeTask) {
		ActiveTask own = find(activeTask);
		return own == null ? null : own.next;
	}

	/**
	 * The task before the given one in this workflow, or null at the start (or for a task not in
	 * it).
	 */
	public ActiveTask getPrev(ActiveTask activeTask) {
		ActiveTask own = find(activeTask);
		return own == null ? null : own.prev;
	}

	private ActiveTask find(ActiveTask activeTask) {
		if (activeTask == null) {
			return null;
		}
		for (ActiveTask own : activeTaskList) {
			if (own.id() == activeTask.id()) {
				return own;
			}
		}
		return null;
	}

	/**
	 * Sets the workflow status from its tasks: complete when every task is complete, otherwise in
	 * process. A cancelled workflow stays cancelled. The status is committed.
	 */
	public void updateStatus(User user) throws RemoteException, ServerException {
		if (status != STATUS_CANCELLED) {
			boolean allComplete = !activeTaskList.isEmpty();
			for (ActiveTask activeTask : activeTaskList) {
				if (activeTask.getStatus() != ActiveTask.COMPLETE) {
					allComplete = false;
					break;
				}
			}
			status = allComplete ? STATUS_COMPLETE : STATUS_IN_PROCESS;
		}
		committedStatus = status;
	}

	/**
	 * Cancels this workflow; the status is committed.
	 */
	public void cancel(User user) throws RemoteException, ServerException {
		status = STATUS_CANCELLED;
		committedStatus = status;
	}

	/**
	 * Commits the workflow status and every task's changes.
	 */
	public void commitChanges(User user) throws RemoteException, ServerException {
		committedStatus = status;
		for (ActiveTask activeTask : activeTaskList) {
			activeTask.commit();
		}
	}

	/**
	 * Returns the workflow status and every task to their committed state.
	 */
	public void rollback() {
		status = committedStatus;
		for (ActiveTask activeTask : activeTaskList) {
			activeTask.rollback();
		}
	}

	@Override
	public String toString() {
		return "ActiveWorkflow[" + activeWorkflowId + ", " + activeWorkflowName + ", status " + status + "]";
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflowmanager;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.ActiveWorkflowData;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.TaskData;
import com.renlavex.api.workflow.TaskUsage;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflow.WorkflowData;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's workflow manager for one user. Definitions and active workflows live in the
 * server's per-server state ({@link Store}), so every manager of one server sees the same ones.
 * <p>
 * Making a workflow on the host side:
 * <pre>
 * Workflow wf = manager.createWorkflow(user);
 * wf.setWorkflowName("Extraction"); wf.setVersion(2);
 * Task task = manager.createTask(user);
 * task.setTaskName("Pick Samples"); task.setInputDataTypeName("Sample");
 * task.getTaskOptions().put("ATTACH PROTOCOLS", "");
 * wf.addTask(task);                        // enabled by the task before it
 * ActiveWorkflow run = manager.createActiveWorkflow(user, wf);
 * </pre>
 */
public class HostWorkflowManager implements WorkflowManager {

	/**
	 * Per-server workflow state.
	 */
	public static final class Store {
		private long nextId = 1;
		private final Map<Long, Workflow> workflows = new LinkedHashMap<>();
		private final Map<Long, Task> tasks = new LinkedHashMap<>();
		private final Map<Long, ActiveWorkflow> activeWorkflows = new LinkedHashMap<>();

		synchronized long nextId() {
			return nextId++;
		}
	}

	private final DataMgmtServer server;
	private final User user;

	public HostWorkflowManager(DataMgmtServer server, User user) {
		this.server = server;
		this.user = user;
	}

	private Store store() {
		return server.area(Store.class, Store::new);
	}

	public User getUser() {
		return user;
	}

	@Override
	public List<Workflow> getWorkflowList(User authorizingUser) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			return new ArrayList<>(store.workflows.values());
		}
	}

	/**
	 * A new, empty workflow at version 1, kept by the server.
	 */
	@Override
	public Workflow createWorkflow(User authorizingUser) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			Workflow workflow = new Workflow(store.nextId());
			store.workflows.put(workflow.getWorkflowId(), workflow);
			return workflow;
		}
	}

	@Override
	public void deleteWorkflow(User authorizingUser, Workflow workflow) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			if (store.workflows.remove(workflow.getWorkflowId()) == null) {
				throw new ServerException("No workflow with id " + workflow.getWorkflowId());
			}
		}
	}

	@Override
	public List<Task> getTaskList(User authorizingUser) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			return new ArrayList<>(store.tasks.values());
		}
	}

	/**
	 * A new, empty task definition, kept by the server.
	 */
	@Override
	public Task createTask(User authorizingUser) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			Task task = new Task(store.nextId());
			store.tasks.put(task.getTaskId(), task);
			return task;
		}
	}

	@Override
	public void deleteTask(User authorizingUser, Task task) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			for (Workflow workflow : store.workflows.values()) {
				for (TaskUsage usage : workflow.getTaskUsageList()) {
					if (usage.getTask().getTaskId() == task.getTaskId()) {
						throw new ServerException("Task " + task.getTaskId() + " is used by workflow "
								+ workflow.getWorkflowName() + " (" + workflow.getWorkflowId() + ")");
					}
				}
			}
			if (store.tasks.remove(task.getTaskId()) == null) {
				throw new ServerException("No task with id " + task.getTaskId());
			}
		}
	}

	@Override
	public Task getTask(User user, long taskId) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			return store.tasks.get(taskId);
		}
	}

	@Override
	public List<TaskData> getTaskDataList(User authorizingUser) throws ServerException, RemoteException {
		List<TaskData> result = new ArrayList<>();
		for (Task task : getTaskList(authorizingUser)) {
			result.add(new TaskData(task));
		}
		return result;
	}

	@Override
	public Workflow getWorkflow(User user, long workflowId) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			return store.workflows.get(workflowId);
		}
	}

	@Override
	public List<WorkflowData> getWorkflowDataList(User user) throws ServerException, RemoteException {
		List<WorkflowData> result = new ArrayList<>();
		for (Workflow workflow : getWorkflowList(user)) {
			result.add(new WorkflowData(workflow));
		}
		return result;
	}

	/**
	 * The highest version of each workflow name (the first one met on a tie), in the order the
	 * names were first made.
	 */
	@Override
	public List<Workflow> getLatestWorkflowList(User authorizingUser) throws ServerException, RemoteException {
		Map<String, Workflow> latest = new LinkedHashMap<>();
		for (Workflow workflow : getWorkflowList(authorizingUser)) {
			Workflow known = latest.get(workflow.getWorkflowName());
			if (known == null || known.getVersion() < workflow.getVersion()) {
				latest.put(workflow.getWorkflowName(), workflow);
			}
		}
		return new ArrayList<>(latest.values());
	}

	@Override
	public List<WorkflowData> getLatestWorkflowDataList(User user) throws ServerException, RemoteException {
		List<WorkflowData> result = new ArrayList<>();
		for (Workflow workflow : getLatestWorkflowList(user)) {
			result.add(new WorkflowData(workflow));
		}
		return result;
	}

	/**
	 * Starts a workflow: each task usage becomes an active task on its own copy of the task and
	 * usage, chained in task order. Tasks without enablers start READY (1), the others DISABLED
	 * (0). The new state is committed.
	 */
	@Override
	public ActiveWorkflow createActiveWorkflow(User authorizingUser, Workflow workflow) throws ServerException, RemoteException {
		if (workflow == null) {
			throw new ServerException("No workflow given.");
		}
		Store store = store();
		synchronized (store) {
			ActiveWorkflow activeWorkflow = new ActiveWorkflow(store.nextId(), workflow.getWorkflowName(), workflow);
			for (TaskUsage usage : workflow.getTaskUsageList()) {
				Task taskCopy = usage.getTask().copy();
				TaskUsage usageCopy = usage.copy(taskCopy);
				int status = usageCopy.getTaskEnablerList().isEmpty() ? ActiveTask.READY : ActiveTask.DISABLED;
				activeWorkflow.addActiveTask(new ActiveTask(store.nextId(), activeWorkflow.getActiveWorkflowId(),
						taskCopy, usageCopy, status, server));
			}
			store.activeWorkflows.put(activeWorkflow.getActiveWorkflowId(), activeWorkflow);
			return activeWorkflow;
		}
	}

	@Override
	public void deleteActiveWorkflow(User authorizingUser, ActiveWorkflow activeWorkflow) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			if (store.activeWorkflows.remove(activeWorkflow.getActiveWorkflowId()) == null) {
				throw new ServerException("No active workflow with id " + activeWorkflow.getActiveWorkflowId());
			}
		}
	}

	@Override
	public List<ActiveWorkflow> getActiveWorkflowList(User authorizingUser) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			return new ArrayList<>(store.activeWorkflows.values());
		}
	}

	/**
	 * The most recently started active workflows, newest first, at most limitRecent of them.
	 */
	@Override
	public List<ActiveWorkflow> getActiveWorkflowList(User authorizingUser, int limitRecent) throws ServerException, RemoteException {
		List<ActiveWorkflow> all = getActiveWorkflowList(authorizingUser);
		Collections.reverse(all);
		return new ArrayList<>(all.subList(0, Math.max(0, Math.min(limitRecent, all.size()))));
	}

	@Override
	public ActiveWorkflow getActiveWorkflow(User authorizingUser, long activeWorkflowId) throws ServerException, RemoteException {
		Store store = store();
		synchronized (store) {
			return store.activeWorkflows.get(activeWorkflowId);
		}
	}

	@Override
	public List<ActiveWorkflowData> getActiveWorkflowDataList(User user) throws ServerException, RemoteException {
		return toData(getActiveWorkflowList(user), null);
	}

	@Override
	public List<ActiveWorkflowData> getActiveWorkflowDataList(User user, int limitRecent) throws ServerException, RemoteException {
		return toData(getActiveWorkflowList(user, limitRecent), null);
	}

	/**
	 * The active workflows whose status is in the list (all of them for a null list).
	 */
	@Override
	public List<ActiveWorkflowData> getActiveWorkflowDataList(User user, List<Integer> activeWorkflowStatusList)
			throws ServerException, RemoteException {
		return toData(getActiveWorkflowList(user), activeWorkflowStatusList);
	}

	/**
	 * Newest first: the first limitRecent active workflows whose status is in the list.
	 */
	@Override
	public List<ActiveWorkflowData> getActiveWorkflowDataList(User user, int limitRecent, List<Integer> activeWorkflowStatusList)
			throws ServerException, RemoteException {
		List<ActiveWorkflow> all = getActiveWorkflowList(user);
		Collections.reverse(all);
		List<ActiveWorkflowData> matching = toData(all, activeWorkflowStatusList);
		return new ArrayList<>(matching.subList(0, Math.max(0, Math.min(limitRecent, matching.size()))));
	}

	private static List<ActiveWorkflowData> toData(List<ActiveWorkflow> activeWorkflows, List<Integer> statuses) {
		List<ActiveWorkflowData> result = new ArrayList<>();
		for (ActiveWorkflow activeWorkflow : activeWorkflows) {
			if (statuses == null || statuses.contains(activeWorkflow.getStatus())) {
				result.add(new ActiveWorkflowData(activeWorkflow));
			}
		}
		return result;
	}

	/**
	 * A task passes when it belongs to the workflow and, if its task requires an attachment, has
	 * at least one.
	 */
	@Override
	public PluginResult validateActiveTask(User authorizingUser, ActiveWorkflow activeWorkflow, ActiveTask activeTask,
			ClientCallbackRMI clientCallbackRMI) throws ServerException, RemoteException {
		checkMember(activeWorkflow, activeTask);
		boolean attachmentRequired = Boolean.TRUE.equals(activeTask.getTask().isAttachmentRequired());
		return new PluginResult(!attachmentRequired || !activeTask.getTaskAttachmentList().isEmpty());
	}

	/**
	 * A task may be entered when it belongs to a workflow that is in process and its status is
	 * READY (1) or FORCEREADY (4).
	 */
	@Override
	public PluginResult validateActiveTaskEntry(User authorizingUser, ActiveWorkflow activeWorkflow, ActiveTask activeTask,
			ClientCallbackRMI clientCallbackRMI) throws ServerException, RemoteException {
		checkMember(activeWorkflow, activeTask);
		int status = activeTask.getStatus();
		return new PluginResult(activeWorkflow.getStatus() == ActiveWorkflow.STATUS_IN_PROCESS
				&& (status == ActiveTask.READY || status == ActiveTask.FORCEREADY));
	}

	private static void checkMember(ActiveWorkflow activeWorkflow, ActiveTask activeTask) throws ServerException {
		if (activeWorkflow == null || activeTask == null
				|| activeTask.getActiveWorkflowId() != activeWorkflow.getActiveWorkflowId()) {
			throw new ServerException("The active task is not part of the given active workflow.");
		}
	}

	/** The stand-in holds no licence, so it always answers that none is held. */
	@Override
	public boolean isWorkflowManagerLicensed() throws ServerException, RemoteException {
		return false;
	}

	/**
	 * Returns the workflow and its tasks to their last committed state.
	 */
	@Override
	public void rollbackChanges(ActiveWorkflow activeWorkflow, User user) throws ServerException, RemoteException {
		activeWorkflow.rollback();
	}

	/**
	 * The icons of the given workflows, index by index (null where a workflow has none or is
	 * unknown).
	 */
	@Override
	public List<byte[]> getWorkflowIconList(List<Long> workflowIdList, User user) throws ServerException, RemoteException {
		List<byte[]> icons = new ArrayList<>(workflowIdList.size());
		for (Long workflowId : workflowIdList) {
			Workflow workflow = workflowId == null ? null : getWorkflow(user, workflowId);
			icons.add(workflow == null ? null : workflow.getIcon());
		}
		return icons;
	}
}

/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.workflowmanager;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.ActiveWorkflowData;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.TaskData;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflow.WorkflowData;

import java.rmi.RemoteException;
import java.util.List;

/**
 * The host's workflow definitions, task definitions and active workflows.
 */
public interface WorkflowManager {

	List<Workflow> getWorkflowList(User authorizingUser) throws ServerException, RemoteException;

	Workflow createWorkflow(User authorizingUser) throws ServerException, RemoteException;

	void deleteWorkflow(User authorizingUser, Workflow workflow) throws ServerException, RemoteException;

	List<Task> getTaskList(User authorizingUser) throws ServerException, RemoteException;

	Task createTask(User authorizingUser) throws ServerException, RemoteException;

	void deleteTask(User authorizingUser, Task task) throws ServerException, RemoteException;

	void deleteActiveWorkflow(User authorizingUser, ActiveWorkflow activeWorkflow) throws ServerException, RemoteException;

	List<ActiveWorkflow> getActiveWorkflowList(User authorizingUser) throws ServerException, RemoteException;

	ActiveWorkflow getActiveWorkflow(User authorizingUser, long activeWorkflowId) throws ServerException, RemoteException;

	ActiveWorkflow createActiveWorkflow(User authorizingUser, Workflow workflow) throws ServerException, RemoteException;

	PluginResult validateActiveTask(User authorizingUser, ActiveWorkflow activeWorkflow, ActiveTask activeTask,
			ClientCallbackRMI clientCallbackRMI) throws ServerException, RemoteException;

	PluginResult validateActiveTaskEntry(User authorizingUser, ActiveWorkflow activeWorkflow, ActiveTask activeTask,
			ClientCallbackRMI clientCallbackRMI) throws ServerException, RemoteException;

	List<WorkflowData> getWorkflowDataList(User user) throws ServerException, RemoteException;

	List<ActiveWorkflowData> getActiveWorkflowDataList(User user) throws ServerException, RemoteException;

	Workflow getWorkflow(User user, long workflowId) throws ServerException, RemoteException;

	List<ActiveWorkflow> getActiveWorkflowList(User authorizingUser, int limitRecent) throws ServerException, RemoteException;

	List<ActiveWorkflowData> getActiveWorkflowDataList(User user, int limitRecent) throws ServerException, RemoteException;

	boolean isWorkflowManagerLicensed() throws ServerException, RemoteException;

	void rollbackChanges(ActiveWorkflow activeWorkflow, User user) throws ServerException, RemoteException;

	List<WorkflowData> getLatestWorkflowDataList(User user) throws ServerException, RemoteException;

	List<Workflow> getLatestWorkflowList(User authorizingUser) throws ServerException, RemoteException;

	List<TaskData> getTaskDataList(User authorizingUser) throws ServerException, RemoteException;

	Task getTask(User user, long taskId) throws ServerException, RemoteException;

	List<ActiveWorkflowData> getActiveWorkflowDataList(User user, List<Integer> activeWorkflowStatusList)
			throws ServerException, RemoteException;

	List<ActiveWorkflowData> getActiveWorkflowDataList(User user, int limitRecent, List<Integer> activeWorkflowStatusList)
			throws ServerException, RemoteException;

	List<byte[]> getWorkflowIconList(List<Long> workflowIdList, User user) throws ServerException, RemoteException;
}

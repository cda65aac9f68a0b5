package com.renlavex.sapioutils.shared.managers;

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
import com.renlavex.api.workflowmanager.WorkflowManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class allows for searching the current list of user accessible {@link Workflow}s for the highest version of
 * each {@link Workflow}. All {@link WorkflowManager} calls are delegated to the wrapped manager.
 */
@Deprecated
public class WorkflowManagerExtender extends ManagerBase implements WorkflowManager {
    /**
     * The WorkflowManager all calls are delegated to.
     */
    WorkflowManager wfManager;

    /**
     * @param managerContext Current Manager Context
     * @param wfManager      WorkflowManager to be extended
     */
    @Deprecated
    public WorkflowManagerExtender(ManagerContext managerContext, WorkflowManager wfManager) {
        this.wfManager = wfManager;
        setManagerContext(managerContext);
    }

    /**
     * Determines the highest {@link Workflow} version for a given {@link Workflow} name and returns it.
     *
     * @param nextWorkflowName {@link Workflow} name to look up
     * @param user             the current user
     *
     * @return the highest version of the {@link Workflow} or null if none is found
     *
     * @throws RemoteException thrown if any network failure
     * @throws ServerException thrown if any server failure
     */
    @Deprecated
    public Workflow getNextWorkflow(String nextWorkflowName, User user) throws RemoteException, ServerException {
        // This stays null when no visible workflow has a matching name, and that null is the
        // return value.
        Workflow nextWorkflow = null;
        Long highestVersionFound = null;

        // This goes through this class's own getWorkflowList, which delegates to the wrapped
        // manager. Only workflows visible to the given user are searched.
        for (Workflow workflow : getWorkflowList(user)) {
            // A null nextWorkflowName throws NullPointerException here once the list is non-empty.
            // With an empty list the method returns null without touching the name.
            if (nextWorkflowName.equals(workflow.getWorkflowName())) {
                // The strict greater-than keeps the first of two workflows that share the highest
                // version. For versions 1, 3, 3, 2 of one name, the first 3 found is returned.
                if (highestVersionFound == null || workflow.getVersion() > highestVersionFound) {
                    nextWorkflow = workflow;
                    highestVersionFound = workflow.getVersion();
                }
            }
        }

        return nextWorkflow;
    }

    /**
     * Returns the latest version of each available {@link Workflow} to a {@link User}
     *
     * @param user a {@link User}
     *
     * @return a list of the latest versions of {@link Workflow}s
     */
    @Deprecated
    public List<Workflow> getWorkflowLatestVersionList(User user) throws RemoteException, ServerException {
        List<Workflow> latestWorkflows = new ArrayList<Workflow>();
        // This calls the wrapped manager directly rather than this class's getWorkflowList. Both
        // give the same list because that method only delegates.
        List<Workflow> workflowsAvailableToUser = wfManager.getWorkflowList(user);
        Map<String, Workflow> latestWorkflowMapByName = new HashMap<>();

        for (Workflow wf : workflowsAvailableToUser) {
            String workflowName = wf.getWorkflowName();
            // One map entry is kept per workflow name. For "A" at versions 1, 3, 2 the entry ends
            // as version 3, and the 2 is ignored.
            if (latestWorkflowMapByName.containsKey(workflowName)) {
                Workflow previouslyAddedWorkflow = latestWorkflowMapByName.get(workflowName);

                // Only a strictly higher version replaces the entry, so on a version tie the
                // workflow met first wins.
                if (previouslyAddedWorkflow.getVersion() < wf.getVersion()) {
                    latestWorkflowMapByName.put(workflowName, wf);
                }
            } else {
                latestWorkflowMapByName.put(workflowName, wf);
            }
        }

        // HashMap key order is unspecified, so the returned list has no set order. An empty source
        // list gives an empty result.
        for (String workflowName : latestWorkflowMapByName.keySet()) {
            latestWorkflows.add(latestWorkflowMapByName.get(workflowName));
        }

        return latestWorkflows;
    }

    /**
     * Returns the latest version of each available {@link Workflow} to a {@link User}
     *
     * @param user a {@link User}
     *
     * @return a list of the latest versions of {@link WorkflowData}
     */
    @Deprecated
    public List<WorkflowData> getWorkflowDataLatestVersionList(User user) throws RemoteException, ServerException {
        // Places to store the results
        List<WorkflowData> workflowDatasAvailableToUser = wfManager.getWorkflowDataList(user);
        // This is keyed by workflow name. The result therefore holds exactly one WorkflowData per
        // distinct name, with the same tie rule as the Workflow version: equal versions keep the
        // one met first.
        Map<String, WorkflowData> latestWorkflowDatasByName = new HashMap<>();

        // Loop over all the workflowDatas found
        for (WorkflowData workflowData : workflowDatasAvailableToUser) {
            String workflowDataName = workflowData.getWorkflowName();

            if (latestWorkflowDatasByName.containsKey(workflowDataName)) {
                // If we have a duplicate then see which one is more recent and keep that one
                WorkflowData currentLatestWorkflowData = latestWorkflowDatasByName.get(workflowDataName);
                // For "B" at versions 2 and 5 in either order, the entry ends as version 5.
                if (currentLatestWorkflowData.getVersion() < workflowData.getVersion()) {
                    latestWorkflowDatasByName.put(workflowDataName, workflowData);
                }
            } else {
                // Otherwise just add this new one
                latestWorkflowDatasByName.put(workflowData.getWorkflowName(), workflowData);
            }
        }

        // Return the list of workflows
        return new ArrayList<WorkflowData>(latestWorkflowDatasByName.values());
    }

    /**
     * Given a {@link String workflowName} find the user accessible {@link Workflow} with the latest version.
     *
     * @param workflowName the name of the {@link Workflow} to find the latest version
     * @param user         the current User
     *
     * @return the latest {@link Workflow} version or null if none is found
     *
     * @throws RemoteException thrown if network error has occured
     * @throws ServerException thrown if server error has occured
     */
    @Deprecated
    public Workflow getLatestVersionOfWorkflow(String workflowName, User user) throws RemoteException, ServerException {
        Workflow latestWf = null;

        // This check comes before any remote call, so a null name fails fast with
        // UnsupportedOperationException.
        if (workflowName == null) {
            throw new UnsupportedOperationException("workflowName can't be null");
        }

        // The lookup runs in two steps. It first picks the highest-version WorkflowData, then
        // fetches the full Workflow by its id, which costs a second call to the wrapped manager.
        WorkflowData wfData = getLatestVersionOfWorkflowData(workflowName, user);

        // When no matching data is visible, getWorkflow is never called and null is returned.
        if (wfData != null) {
            latestWf = wfManager.getWorkflow(user, wfData.getWorkflowId());
        }

        return latestWf;
    }

    /**
     * Given a {@link String workflowName} find the user accessible {@link WorkflowData} with the latest version.
     *
     * @param workflowName the name of the {@link Workflow} to find the latest version
     * @param user         the current User
     *
     * @return the latest {@link WorkflowData} version or null if none is found
     *
     * @throws RemoteException thrown if network error occurred
     * @throws ServerException thrown if server error occurred
     */
    @Deprecated
    public WorkflowData getLatestVersionOfWorkflowData(String workflowName, User user) throws RemoteException,
            ServerException {
        WorkflowData latestWfData = null;
        // Starting at Long.MIN_VALUE means the first matching entry is always higher than the
        // start value and gets taken.
        long latestWfDataVersion = Long.MIN_VALUE;

        if (workflowName == null) {
            throw new UnsupportedOperationException("workflowName can't be null");
        } else {
            List<WorkflowData> workflowDatasAvailableToUser = wfManager.getWorkflowDataList(user);

            for (WorkflowData workflowData : workflowDatasAvailableToUser) {
                // Names are compared exactly with equals, so the match is case-sensitive.
                if (!workflowName.equals(workflowData.getWorkflowName())) {
                    continue;
                }

                long workflowVersion = workflowData.getVersion();
                // Greater-or-equal skips equal versions, so the first entry at the top version is
                // kept. For versions 4, 7, 7 the first 7 is returned.
                if (latestWfDataVersion >= workflowVersion) {
                    continue;
                }

                latestWfData = workflowData;
                latestWfDataVersion = workflowVersion;
            }
        }

        return latestWfData;
    }


    /**
     * Every method from here on passes the call straight to the wrapped manager. None of them adds
     * caching, filtering or checks of its own.
     */
    @Override
    @Deprecated
    public List<Workflow> getWorkflowList(User authorizingUser) throws ServerException, RemoteException {
        return wfManager.getWorkflowList(authorizingUser);
    }

    @Override
    @Deprecated
    public Workflow createWorkflow(User authorizingUser) throws ServerException, RemoteException {
        return wfManager.createWorkflow(authorizingUser);
    }

    @Override
    @Deprecated
    public void deleteWorkflow(User authorizingUser, Workflow workflow) throws ServerException, RemoteException {
        wfManager.deleteWorkflow(authorizingUser, workflow);
    }

    @Override
    @Deprecated
    public List<Task> getTaskList(User authorizingUser) throws ServerException, RemoteException {
        return wfManager.getTaskList(authorizingUser);
    }

    @Override
    @Deprecated
    public Task createTask(User authorizingUser) throws ServerException, RemoteException {
        return wfManager.createTask(authorizingUser);
    }

    @Override
    @Deprecated
    public void deleteTask(User authorizingUser, Task task) throws ServerException, RemoteException {
        wfManager.deleteTask(authorizingUser, task);
    }

    @Override
    @Deprecated
    public void deleteActiveWorkflow(User authorizingUser, ActiveWorkflow activeWorkflow)
            throws ServerException, RemoteException {
        wfManager.deleteActiveWorkflow(authorizingUser, activeWorkflow);
    }

    @Override
    @Deprecated
    public List<ActiveWorkflow> getActiveWorkflowList(User authorizingUser) throws ServerException, RemoteException {
        return wfManager.getActiveWorkflowList(authorizingUser);
    }

    @Override
    @Deprecated
    public ActiveWorkflow getActiveWorkflow(User authorizingUser, long activeWorkflowId)
            throws ServerException, RemoteException {
        return wfManager.getActiveWorkflow(authorizingUser, activeWorkflowId);
    }

    @Override
    @Deprecated
    public ActiveWorkflow createActiveWorkflow(User authorizingUser, Workflow workflow)
            throws ServerException, RemoteException {
        return wfManager.createActiveWorkflow(authorizingUser, workflow);
    }

    @Override
    @Deprecated
    public PluginResult validateActiveTask(User authorizingUser, ActiveWorkflow activeWorkflow, ActiveTask activeTask,
                                           ClientCallbackRMI clientCallbackRMI) throws ServerException, RemoteException {
        return wfManager.validateActiveTask(authorizingUser, activeWorkflow, activeTask, clientCallbackRMI);
    }

    @Override
    @Deprecated
    public PluginResult validateActiveTaskEntry(User authorizingUser, ActiveWorkflow activeWorkflow,
                                                ActiveTask activeTask, ClientCallbackRMI clientCallbackRMI)
            throws ServerException, RemoteException {
        return wfManager.validateActiveTaskEntry(authorizingUser, activeWorkflow, activeTask, clientCallbackRMI);
    }

    @Override
    @Deprecated
    public List<WorkflowData> getWorkflowDataList(User user) throws ServerException, RemoteException {
        return wfManager.getWorkflowDataList(user);
    }

    @Override
    @Deprecated
    public List<ActiveWorkflowData> getActiveWorkflowDataList(User user) throws ServerException, RemoteException {
        return wfManager.getActiveWorkflowDataList(user);
    }

    @Override
    @Deprecated
    public Workflow getWorkflow(User user, long workflowId) throws ServerException, RemoteException {
        return wfManager.getWorkflow(user, workflowId);
    }

    @Override
    @Deprecated
    public List<ActiveWorkflow> getActiveWorkflowList(User authorizingUser, int limitRecent)
            throws ServerException, RemoteException {
        return wfManager.getActiveWorkflowList(authorizingUser, limitRecent);
    }

    @Override
    @Deprecated
    public List<ActiveWorkflowData> getActiveWorkflowDataList(User user, int limitRecent) throws ServerException,
            RemoteException {
        return wfManager.getActiveWorkflowDataList(user, limitRecent);
    }

    @Override
    @Deprecated
    public boolean isWorkflowManagerLicensed() throws ServerException, RemoteException {
        return wfManager.isWorkflowManagerLicensed();
    }

    @Override
    @Deprecated
    public void rollbackChanges(ActiveWorkflow activeWorkflow, User user) throws ServerException, RemoteException {
        wfManager.rollbackChanges(activeWorkflow, user);
    }

    @Override
    @Deprecated
    public List<WorkflowData> getLatestWorkflowDataList(User user) throws ServerException, RemoteException {
        return wfManager.getLatestWorkflowDataList(user);
    }

    @Override
    @Deprecated
    public List<Workflow> getLatestWorkflowList(User authorizingUser) throws ServerException, RemoteException {
        return wfManager.getLatestWorkflowList(authorizingUser);
    }

    @Override
    @Deprecated
    public List<TaskData> getTaskDataList(User authorizingUser) throws ServerException, RemoteException {
        return wfManager.getTaskDataList(authorizingUser);
    }

    @Override
    @Deprecated
    public Task getTask(User user, long taskId) throws ServerException, RemoteException {
        return wfManager.getTask(user, taskId);
    }

    @Override
    @Deprecated
    public List<ActiveWorkflowData> getActiveWorkflowDataList(User user, List<Integer> activeWorkflowStatusList)
            throws ServerException, RemoteException {
        return wfManager.getActiveWorkflowDataList(user, activeWorkflowStatusList);
    }

    @Override
    @Deprecated
    public List<ActiveWorkflowData> getActiveWorkflowDataList(User user, int limitRecent,
                                                              List<Integer> activeWorkflowStatusList)
            throws ServerException, RemoteException {
        return wfManager.getActiveWorkflowDataList(user, limitRecent, activeWorkflowStatusList);
    }

    @Override
    @Deprecated
    public List<byte[]> getWorkflowIconList(List<Long> workflowIdList, User user)
            throws ServerException, RemoteException {
        return wfManager.getWorkflowIconList(workflowIdList, user);
    }
}

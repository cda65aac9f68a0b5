package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.api.workflow.WorkflowData;
import com.renlavex.api.workflowmanager.WorkflowManager;
import com.renlavex.sapioutils.shared.managers.singleton.IgnoreAccessRestriction;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowHelper extends ManagerBase{
	
	/**
	 * This is looked up once from the context in the constructor and reused for every query.
	 */
	WorkflowManager wfManager;

	/**
	 * The constructor is private, so instances come only through the manager context.
	 */
	@IgnoreAccessRestriction
	private WorkflowHelper(ManagerContext managerContext) {
		wfManager = managerContext.getManager(WorkflowManager.class);
		setManagerContext(managerContext);
	}

    /**
     * Use this method to get the latest version of nextworkflowname, as opposed to a specific one
     * @return Workflow
     * @throws RemoteException
     * @throws ServerException
     */
    public Workflow getNextWorkflow(String nextWorkflowName, User user) throws RemoteException, ServerException {
        Workflow nextWorkflow = null;
        Long highestVersionFound = null;
        //the workflow list contains the workflows that are available to the user only
        for (Workflow workflow : wfManager.getWorkflowList(user)) {
            // The strict greater-than keeps the first workflow seen when versions tie. For
            // versions 1, 3, 2 the result is 3.
            if (nextWorkflowName.equals(workflow.getWorkflowName()) && (highestVersionFound == null || workflow.getVersion() > highestVersionFound)) {
                nextWorkflow = workflow;
                highestVersionFound = workflow.getVersion();
            }
        }
        // This returns null when no workflow with that name is visible to the user.
        return nextWorkflow;
    }

    /**
     * Gets all unique workflows by name and only returns the latest versions
     */
    public List<Workflow> getWorkflowLatestVersionList(User user) throws RemoteException, ServerException {
        List<Workflow> latestWorkflows = new ArrayList<>();

        //this list contain the workflows that are available to the user only
        List<Workflow> workflowsAvailableToUser = wfManager.getWorkflowList(user);
        Map<String, Workflow> latestWorkflowMapByName = new HashMap<String, Workflow>();

        for (Workflow wf : workflowsAvailableToUser) {
            String workflowName = wf.getWorkflowName();
            // Entries are replaced only by a strictly higher version, so the first entry seen wins
            // a tie.
            if (latestWorkflowMapByName.containsKey(workflowName)) {
                Workflow previouslyAddedWorkflow = latestWorkflowMapByName.get(workflowName);
                if (previouslyAddedWorkflow.getVersion() < wf.getVersion()) {
                    latestWorkflowMapByName.put(workflowName, wf);
                }
            } else {
                latestWorkflowMapByName.put(workflowName, wf);
            }
        }

        //Now that we have the unique set of latest versions. Add them in
        for (String workflowName : latestWorkflowMapByName.keySet()) {
            latestWorkflows.add(latestWorkflowMapByName.get(workflowName));
        }

        return latestWorkflows;
    }

    /**
     * Get the unique set of latest workflow data
     * @throws RemoteException
     * @throws ServerException
     */
    public List<WorkflowData> getWorkflowDataLatestVersionList(User user) throws RemoteException, ServerException {

        //this list contain the workflows that are available to the user only
        List<WorkflowData> workflowDatasAvailableToUser = wfManager.getWorkflowDataList(user);
        Map<String, WorkflowData> latestWorkflowDatasByName = new HashMap<String, WorkflowData>();

        for (WorkflowData workflowData : workflowDatasAvailableToUser) {
            String workflowDataName = workflowData.getWorkflowName();
            if (latestWorkflowDatasByName.containsKey(workflowDataName)) {
                WorkflowData currentLatestWorkflowData = latestWorkflowDatasByName.get(workflowDataName);
                if (currentLatestWorkflowData.getVersion() < workflowData.getVersion()) {
                    latestWorkflowDatasByName.put(workflowDataName, workflowData);
                }
            } else {
                latestWorkflowDatasByName.put(workflowData.getWorkflowName(), workflowData);
            }
        }

        // Like getWorkflowLatestVersionList, this holds one entry per name, and the order is
        // unspecified.
        return new ArrayList<>(latestWorkflowDatasByName.values());
    }

    /**
     * Gets the latest version of the workflow
     * @throws RemoteException
     * @throws ServerException
     */
    public Workflow getLatestVersionOfWorkflow(String workflowName, User user) throws RemoteException, ServerException {

        if(workflowName==null){
            // A null name is rejected up front, because the equals call in the lookup would fail
            // on it.
            throw new UnsupportedOperationException("workflowName can't be null");
        }

        WorkflowData wfData = getLatestVersionOfWorkflowData(workflowName, user);
        if(wfData!=null) {
            // The full Workflow is loaded by the id of the newest WorkflowData, so the returned
            // version matches getLatestVersionOfWorkflowData.
            return wfManager.getWorkflow(user, wfData.getWorkflowId());
        }

        return null;
    }

    /**
     * Gets the last version of a workflowData
     * @throws RemoteException
     * @throws ServerException
     */
    public WorkflowData getLatestVersionOfWorkflowData(String workflowName, User user) throws RemoteException, ServerException {
        if(workflowName==null){
            throw new UnsupportedOperationException("workflowName can't be null");
        }

        WorkflowData latestWfData = null;
        // Starting at Long.MIN_VALUE means the first matching entry is always taken.
        long latestWfDataVersion = Long.MIN_VALUE;

        //this list contain the workflows that are available to the user only
        List<WorkflowData> workflowDatasAvailableToUser = wfManager.getWorkflowDataList(user);


        for(WorkflowData workflowData :workflowDatasAvailableToUser){
            //if it's not the name we were looking for then skip it
            if(!workflowName.equals(workflowData.getWorkflowName())){
                continue;
            }

            long workflowVersion = workflowData.getVersion();
            //we just keep track of the latest version
            if(latestWfDataVersion < workflowVersion){
                latestWfData = workflowData;
                latestWfDataVersion = workflowVersion;
            }
        }

        // This returns null when no workflow data with that name is visible to the user.
        return latestWfData;
    }

}

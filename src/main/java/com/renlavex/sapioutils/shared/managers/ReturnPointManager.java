package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ReturnPointManager extends ManagerBase {

    public ReturnPointManager(ManagerContext managerContext) {
        setManagerContext(managerContext);
    }

    /**
     * Convenience method to create a set of ReturnPoints for the given Samples.
     * 
     * @param samples
     *        the List of Samples to create the ReturnPoints for.
     * @param attachPointId
     *        the attach point ID of the ReturnPoints.
     * @return the List of newly created ReturnPoints in the same Lists as the AssignedProcesses
     *         they belong to which have a list of ReturnPoints corresponding to each Sample, in
     *         their turn.
     * @throws RemoteException
     *         if there's a remote issue.
     * @throws ServerException
     *         if there's a server issue.
     * @throws IoError
     *         if there's an IO error.
     * @throws NotFound
     *         if a record wasn't found.
     * @throws AlreadyExists
     *         if a record already exists.
     * @throws InvalidValue
     *         if there's an invalid value in the ReturnPoint.
     */
    public List<List<List<DataRecord>>> createReturnPoints(List<DataRecord> samples, String attachPointId)
            throws RemoteException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue {
        // Loads sample fields and AssignedProcess parents in bulk, keeping the per-sample lists in
        // sample order.
        return createReturnPoints(dataRecordManager.getFieldsForRecords(samples, user),
                dataRecordManager.getParentsOfType(samples, "AssignedProcess", user), attachPointId);
    }

    /**
     * Convenience method to create a set of ReturnPoints for the given Samples.
     * 
     * @param samples
     *        the List of Samples to create the ReturnPoints for.
     * @param assignedProcessLists
     *        the List of Lists of AssignedProcesses corresponding to the Samples.
     * @return the List of newly created ReturnPoints in the same Lists as the AssignedProcesses
     *         they belong to which have a list of ReturnPoints corresponding to each Sample, in
     *         their turn.
     * @throws RemoteException
     *         if there's a remote issue.
     * @throws ServerException
     *         if there's a server issue.
     * @throws IoError
     *         if there's an IO error.
     * @throws NotFound
     *         if a record wasn't found.
     * @throws AlreadyExists
     *         if a record already exists.
     * @throws InvalidValue
     *         if there's an invalid value in the ReturnPoint.
     */

    public List<List<List<DataRecord>>> createReturnPoints(List<DataRecord> samples,
            List<List<DataRecord>> assignedProcessLists) throws RemoteException, ServerException, IoError, NotFound,
            AlreadyExists, InvalidValue {
        // No attach point is passed, so the duplicate check below matches only existing
        // ReturnPoints that also have a null attach point.
        return createReturnPoints(dataRecordManager.getFieldsForRecords(samples, user),
                assignedProcessLists, null);
    }

    /**
     * Given a List of Samples, a List of AssignedProcess Lists parallel to the Samples and the
     * desired attach point, creates ReturnPoints for sample/AssignedProcess combinations that
     * don't already have a ReturnPoint with the same workflow, step number and attach point.
     * 
     * @param sampleFieldMapList
     *        the List of field maps of Samples to create the ReturnPoints for.
     * @param assignedProcessLists
     *        the List of Lists of AssignedProcesses corresponding to the Samples.
     * @param attachPointId
     *        the attach point ID of the ReturnPoint; it is only set when not blank.
     * @return the ReturnPoint List Lists Lists corresponding to the AssignedProcess List Lists for
     *         each Sample and its AssignedProcesses. The AssignedProcesses that already have a
     *         matching ReturnPoint get an empty List of ReturnPoints anyway, to keep the higher
     *         Lists aligned.
     * @throws RemoteException
     *         if there's a remote issue.
     * @throws ServerException
     *         if there's a server issue.
     * @throws IoError
     *         if there's an IO error.
     * @throws NotFound
     *         if a record wasn't found.
     * @throws AlreadyExists
     *         if a record already exists.
     * @throws InvalidValue
     *         if there's an invalid value in the ReturnPoint.
     */
    public List<List<List<DataRecord>>> createReturnPoints(List<Map<String, Object>> sampleFieldMapList,
            List<List<DataRecord>> assignedProcessLists, String attachPointId) throws RemoteException, ServerException,
            IoError, NotFound, AlreadyExists, InvalidValue {
        // All lists built here are indexed [sample][process], in the same shape as
        // assignedProcessLists, and the returned list keeps that shape.
        DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);

        List<List<Map<String, Object>>> assignedProcessMapLists = dataRecordUtils
                .getFieldsForRecords(assignedProcessLists);
        List<List<List<DataRecord>>> processReturnPointLists = dataRecordUtils.getChildrenOfType(assignedProcessLists,
                "ReturnPoint");
        List<List<List<Object>>> processReturnPointNumberLists = dataRecordUtils
                .getValueListsForRecordsLists(processReturnPointLists, "ProcessPointNumber");
        List<List<Long>> assignedProcessPointNumberLists = new ArrayList<List<Long>>(assignedProcessLists.size());

        // Builds assignedProcessPointNumberLists one sample row at a time; row i must match sample
        // i for the lookup further down.
        for (int sampleIndex = 0; sampleIndex < assignedProcessLists.size(); sampleIndex++) {
            List<List<Object>> returnPointNumberList = processReturnPointNumberLists.get(sampleIndex);
            TrackerManager.addProcessPointNumbersList(assignedProcessPointNumberLists, returnPointNumberList);
        }

        List<List<List<Map<String, Object>>>> returnPointMapListsList = new ArrayList<List<List<Map<String, Object>>>>(
                sampleFieldMapList.size());
        FieldDefinitions returnPointDefs = new FieldDefinitions("ReturnPoint", managerContext);
        // ProcessName is written only when the ReturnPoint type defines that field, so setting a
        // field the type lacks is avoided.
        boolean processNameFieldExists = returnPointDefs.isFieldExist("ProcessName");

        for (int sampleIndex = 0; sampleIndex < sampleFieldMapList.size(); sampleIndex++) {
            List<List<Map<String, Object>>> returnPointMapLists = new ArrayList<List<Map<String, Object>>>();
            List<DataRecord> assignedProcesses = assignedProcessLists.get(sampleIndex);
            Map<String, Object> sampleFields = sampleFieldMapList.get(sampleIndex);

            // The row is added before it is filled so the outer list stays aligned with the
            // samples, even when a sample has no processes.
            returnPointMapListsList.add(returnPointMapLists);

            // The Sample is not already a descendant?
            List<List<DataRecord>> returnPointChildrenList = dataRecordManager.getChildrenOfType(assignedProcesses,
                    "ReturnPoint", user);
            List<DataRecord> returnPointChildren = null;
            List<Map<String, Object>> returnPointChildrenFieldMapList = null;

            assignedProcessLoop: for (int processIndex = 0; processIndex < assignedProcesses.size(); processIndex++) {
                Map<String, Object> assignedProcessFields = assignedProcessMapLists.get(sampleIndex).get(processIndex);
                Map<String, Object> returnPointFields = new HashMap<String, Object>();
                String sampleId = (String)sampleFields.get("SampleId");
                String sampleType = (String)sampleFields.get("ExemplarSampleType");
                String status = (String)assignedProcessFields.get("Status");
                String workflowName = null;
                String processName = (String)assignedProcessFields.get("ProcessName");

                Long recordId = (Long)sampleFields.get("RecordId");

                // The workflow name is the text after the first " - ", e.g. "Ready for - Library
                // Prep" gives "Library Prep"; other statuses leave it null.
                if (status != null && (status.startsWith("Ready for - ") || status.startsWith("In Process - "))) {
                    workflowName = status.substring(status.indexOf(" - ") + " - ".length());
                }

                Long processStepNumber = (Long)assignedProcessFields.get("ProcessStepNumber");
                Long processPointNumber = assignedProcessPointNumberLists.get(sampleIndex).get(processIndex);

                returnPointChildren = returnPointChildrenList.get(processIndex);

                returnPointChildrenFieldMapList = dataRecordManager.getFieldsForRecords(returnPointChildren, user);

                if (returnPointChildren.isEmpty()) {
                    // Unfortunately, no - wherefore we need to make returnPoints
                } else {
                    returnPointChildrenFieldMapList = dataRecordManager.getFieldsForRecords(returnPointChildren, user);

                    Map<String, Object> returnPointFieldMap = null;
                    String otherWorkflowName = null;
                    Long otherProcessStepNumber = null;
                    String otherAttachPointId = null;

                    for (int i = 0; i < returnPointChildrenFieldMapList.size(); i++) {
                        returnPointFieldMap = returnPointChildrenFieldMapList.get(i);
                        otherWorkflowName = (String)returnPointFieldMap.get("NextWorkflow");
                        otherProcessStepNumber = (Long)returnPointFieldMap.get("ProcessStepNumber");
                        otherAttachPointId = (String)returnPointFieldMap.get("AttachPointId");

                        // A null workflow name is an error only when ReturnPoints already exist;
                        // with no children a ReturnPoint is still created with a null
                        // NextWorkflow.
                        if (workflowName == null) {
                            throw new NullPointerException("A sample with an invalid AssignedProcess.Status was"
                                    + " passed in - this is expected to begin with either 'Ready for - '"
                                    + " or 'In process - '. The given status was \""
                                    + status + "\".");
                        }

                        // The workflow name comparison ignores case, while step numbers must be
                        // equal or both null.
                        if (workflowName.equalsIgnoreCase(otherWorkflowName)
                                && Objects.equals(processStepNumber, otherProcessStepNumber)) {
                            // Attach points match when both are null or both equal after trimming;
                            // an empty list is added so later processes keep their index
                            // positions.
                            if (attachPointId == null && otherAttachPointId == null) {
                                returnPointMapLists.add(new ArrayList<Map<String, Object>>());

                                continue assignedProcessLoop;
                            } else if (attachPointId != null && otherAttachPointId != null
                                    && attachPointId.trim().equals(otherAttachPointId.trim())) {
                                returnPointMapLists.add(new ArrayList<Map<String, Object>>());

                                continue assignedProcessLoop;
                            } // else the two do not evaluate to be equal - we don't care
                        } // else the two do not evaluate to be equal - we don't care
                    } // end loop for possible return points in DB
                } // end else branch for possible returnpoints in DB

                returnPointFields.put("SampleId", sampleId);
                returnPointFields.put("ExemplarSampleType", sampleType);
                returnPointFields.put("SampleRecordId", recordId);
                returnPointFields.put("NextWorkflow", workflowName);
                returnPointFields.put("ProcessStepNumber", processStepNumber);
                returnPointFields.put("ProcessPointNumber", processPointNumber);

                if (processNameFieldExists) {
                    returnPointFields.put("ProcessName", processName);
                }

                // A blank attach point is not stored, yet the duplicate check above trims only and
                // compares it to existing values, so a blank value can fail to match an existing
                // null one.
                if (attachPointId != null && !"".equals(attachPointId.trim())) {
                    returnPointFields.put("AttachPointId", attachPointId);
                }

                // A single new ReturnPoint map per process that has no match;
                // addChildListsWithFields then creates the records under each AssignedProcess.
                returnPointMapLists.add(Collections.singletonList(returnPointFields));
            } // end inner for loop - assigned Process
        } // end outer for loop - sample

        return dataRecordUtils.addChildListsWithFields("ReturnPoint", assignedProcessLists, returnPointMapListsList);
    }
}

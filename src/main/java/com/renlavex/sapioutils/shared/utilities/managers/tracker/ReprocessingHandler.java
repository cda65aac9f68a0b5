/*
 * Handles QC failure and reprocessing of sample records, whether the handler runs inside a
 * workflow task or an ELN experiment entry; isElnExecution, fixed in the constructor, picks where
 * workflow names and ids come from. reprocess first asks the user to confirm. It then passes
 * samples to a ReprocessingTable and marks the failed samples and their parent AssignedProcess
 * records as "Failed - <workflow>" through failRecords. When removal applies, it detaches failed
 * samples and their protocols from the current task and every later task. failRecords also
 * recomputes the status of related in-process samples found through the ANCESTORS table, then
 * refreshes the status of their parent plates. reprocessAssignedProcess rewinds an AssignedProcess
 * to a chosen return point and deletes later return points. Protocol lookups share a cached
 * protocol list, and return-point prompts share a set of earlier selections.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker;

import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookexperiment.TemplateExperiment;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.Function;
import com.renlavex.sapioutils.shared.utilities.MapKeyGen;
import com.renlavex.sapioutils.shared.utilities.NumberUtil;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.filter.FilterableList;
import com.renlavex.sapioutils.shared.utilities.recpairs.DataRecordException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Uses context fields it does not declare (user, activeTask, activeWorkflow, clientCallback,
 * dataRecordManager, notebookExperiment, experimentEntry). The constructor calls setManagerContext
 * before it reads experimentEntry.
 */
public class ReprocessingHandler extends ManagerBase {

    /**
     * Built with a reference back to this handler; every handleReprocessing overload ends up here.
     */
    private ReprocessingTable reprocessingTable;
    /**
     * Used only to find an earlier task that carries the CREATE PROTOCOLS option.
     */
    private TaskUtilManager tum;
    /**
     * Created lazily by getDataFieldDefManager; read it through that method, not directly.
     */
    private DataFieldDefinitionManager dfdMan;
    /**
     * Cached serialized copy of the AssignedProcess field definitions, filled on first use by
     * getAssignedProcessDefs.
     */
    private DataFieldDefinitions assignedProcDefs;

    /**
     * Null means the experiment-name lookup has not run yet. An empty list stops that lookup from
     * repeating, but the CREATE PROTOCOLS fallback still runs on every call while the list stays
     * empty.
     */
    List<DataRecord> protocolsInWorkflow = null;     // A list of protocols in this workflow, so we can avoid querying it more than once.

    /**
     * Marker searched for in the task's long description. Only workflow tasks are checked; ELN
     * entries have no description here.
     */
    public final static String REMOVE_FAILED_QC_TAG = "<!-- REMOVE FAILED QC -->";
    /**
     * Key looked for in the task options or the ELN entry options. Only its presence matters, not
     * its value.
     */
    public final static String REMOVE_FAILED_QC_TASK_OPTION = "REMOVE FAILED QC";
    /**
     * The active data type must define this field before failed records can be removed, even when
     * the tag is present.
     */
    public final static String QC_STATUS_FIELD_NAME = "QCStatus";

    /**
     * Maps QC outcomes to the short codes stored on records. UNKNOWN holds null and stands for any
     * code that is not mapped.
     */
    public enum QCStatus {
        PASS((short)0),
        FAIL((short)1),
        FAIL_REPROCESS((short)2),
        UNKNOWN(null);

        private Short value;

        QCStatus(Short value) {
            this.value = value;
        }

        public Short shortValue() {
            return value;
        }

        /**
         * Linear scan over the constants, skipping UNKNOWN because its value is null. A null or
         * unmapped code falls through to UNKNOWN, so 2 gives FAIL_REPROCESS and 7 gives UNKNOWN.
         */
        public static QCStatus getQCStatusForValue(Short value) {
            for (QCStatus status : QCStatus.values()) {
                if (status.value != null && status.value.equals(value)) {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }

    // These are the valid parents for a sample when queried from the assigned process. 
    public static final String[] VALID_PARENTS = {"Sample"};

    /**
     * Set again on every call to the four-argument reprocess and read later in the same call; null
     * until reprocess first runs.
     */
    Boolean assignedProcessDataTypeExists;

    /**
     * When true, names and ids come from notebookExperiment, and activeWorkflow/activeTask are not
     * read in failRecords or shouldRemoveFailedRecords.
     */
    private boolean isElnExecution = false;

    /**
     * setManagerContext must run first, because the ELN flag below and the TaskUtilManager both
     * depend on the context it supplies.
     */
    public ReprocessingHandler(ManagerContext managerContext) throws RemoteException, ServerException {
        setManagerContext(managerContext);

        this.reprocessingTable = new ReprocessingTable(this);

        this.tum = new TaskUtilManager(managerContext);
        this.isElnExecution = experimentEntry != null;
    }

    /**
     * Same as the four-argument form, with no extra samples whose assigned processes are cloned.
     */
    public void reprocess(List<DataRecord> failed, List<DataRecord> reprocess, Boolean removeFailed) throws RemoteException, ServerException, IoError, InvalidValue, NotFound, MapKeyGen.MapKeyGenException, DataRecordException, FilterException, AlreadyExists, Function.FunctionException, InterruptedException, ExecutionException, CancelException, WorkflowException, TrackerException {
        reprocess(failed, reprocess, null, removeFailed);              // Pass null, since we aren't choosing Samples other than the ones requested.
    }

    // Reprocesses the given samples and fails the failed ones, optionally removing failures from the workflow.
    public void reprocess(List<DataRecord> failed, List<DataRecord> reprocess, List<DataRecord> passReprocessSamples, Boolean removeFailed) throws RemoteException, ServerException, IoError, InvalidValue, NotFound, MapKeyGen.MapKeyGenException, DataRecordException, FilterException, AlreadyExists, Function.FunctionException, InterruptedException, ExecutionException, CancelException, WorkflowException, TrackerException {

        // Computed before any dialog. removeFailed is unboxed, so it must not be null. When it is
        // true, the short-circuit skips shouldRemoveFailedRecords. Removal also needs at least one
        // failed or reprocessed sample.
        boolean samplesAvailableToRemove = (removeFailed || shouldRemoveFailedRecords()) && (!reprocess.isEmpty() || !failed.isEmpty());

        // Checked on each call, so a data type added while the server is running is picked up.
        assignedProcessDataTypeExists = this.managerContext.getDataMgmtServer().getDataTypeManager(this.user).getDataTypeDefinition("AssignedProcess") != null;

        // If the user continues without the type, reprocessing is skipped further down with a
        // message, but failing and removal still run.
        if (!assignedProcessDataTypeExists) {
            Boolean response = clientCallback.showOkCancelDialog("Cannot Reprocess.", "Assigned Process data type is missing. Continue?");
            if (!response) {
                throw new CancelException("User canceled reprocessing because assigned process data type was missing.");
            }
        }

        // The confirmation appears only when removal would actually run; cancelling throws before
        // any record changes.
        if (samplesAvailableToRemove) {
            Boolean response = clientCallback.showOkCancelDialog("Removing failures", "Failed samples will be removed from the workflow. Continue?");
            if (!response) {
                throw new CancelException("User canceled the sample failures.");
            }
        }

        logInfo("Reprocessing samples: ");
        // Both value lists run parallel to reprocess, so index i in each belongs to the same
        // sample in the log below.
        List<Object> recordIds = dataRecordManager.getValueList(reprocess, "RecordId", user);
        List<Object> sampleIds = dataRecordManager.getValueList(reprocess, "SampleId", user);

        StringBuilder sb = new StringBuilder("Reprocessing the following records:");
        for (int i=0; i<reprocess.size(); i++) {
            sb.append("\n" + "SampleId: " + sampleIds.get(i) + " " + "recordId: " + recordIds.get(i));
        }
        logInfo(sb.toString());

        // A set, so a record id reached twice, for example a sample in both lists with a failed QC
        // datum, is detached only once.
        Set<Long> recordIdsToRemove = new HashSet<Long>();

        // Extra samples alone can trigger reprocessing even when reprocess is empty. They go to
        // the table as the samples whose assigned processes are cloned, with no result data type.
        if (!reprocess.isEmpty() || (passReprocessSamples != null && !passReprocessSamples.isEmpty())) {
            if (!assignedProcessDataTypeExists) {
                clientCallback.displayMessage("No Assigned Process DataType found, cannot reprocess samples.");
            } else {
                logInfo("Running reprocessing on samples.");
                handleReprocessing(reprocess, passReprocessSamples, null);
            }
        }

        logInfo("Running failRecords on samplesToReprocess/failedRecords.");

        // Only the failed list gets the Failed status. Samples being reprocessed are not failed
        // here, even if they are later detached below.
        List<DataRecord> fullList = new ArrayList<DataRecord>();

        fullList.addAll(failed);

        failRecords(fullList);

        // Collect the records to remove from the remaining tasks of the workflow.
        if (samplesAvailableToRemove) {
            // Starts from every failed sample; reprocessed samples join only when their QC data
            // marks them as failed.
            List<DataRecord> recordsToRemove = new ArrayList<DataRecord>(failed);
            // QC data is read only from the current task's attachments, so QC results stored on
            // other tasks do not count.
            List<DataRecord> qcDatum = activeTask.getAttachedDataRecords("QCDatum", user);

            // A reprocessed sample joins when any QCDatum with the same SampleId has a
            // SampleFinalQCStatus containing "failed" in any case, such as "QC Failed". The check
            // compares each sample against every datum.
            for (DataRecord reprocessSample : reprocess) {
                for (DataRecord qcData : qcDatum) {
                    if (qcData.getStringVal("SampleId", user).equals(
                            reprocessSample.getStringVal("SampleId", user))) {
                        if (StringUtils.containsIgnoreCase(
                                qcData.getStringVal("SampleFinalQCStatus", user), "failed")) {
                            recordsToRemove.add(reprocessSample);
                        }
                    }
                }
            }

            List<String> sampleIdsNoProtocol = new ArrayList<String>();
            // Parallel to recordsToRemove, so index i gives that record's SampleId.
            List<Object> recordsToRemoveSampleIds = dataRecordManager.getValueList(
                    recordsToRemove, "SampleId", user);
            for (int i = 0; i < recordsToRemove.size(); i++) {
                // Each call may take one protocol from the workflow's protocol list (see
                // getProtocolForSample).
                DataRecord protocol = getProtocolForSample((String) recordsToRemoveSampleIds.get(i));

                // Samples with a known protocol have that protocol detached by id. Samples without
                // one are handed to a scan that matches attached protocol records by SampleId
                // instead.
                if (protocol != null) {
                    recordIdsToRemove.add(protocol.getRecordId());
                } else {
                    // Add to the list of SampleIds that should have Protocols removed
                    sampleIdsNoProtocol.add((String)recordsToRemoveSampleIds.get(i));
                }

                recordIdsToRemove.add(recordsToRemove.get(i).getRecordId());
            }

            if (!recordIdsToRemove.isEmpty() || !sampleIdsNoProtocol.isEmpty()) {
                List<ActiveTask> tasksToRemoveRecordsFrom = new ArrayList<ActiveTask>();

                // Walks from the current task forward with getNext until it returns null, so the
                // current task and all later ones are collected; earlier tasks keep their
                // attachments.
                ActiveTask currentTask = activeTask;
                while (currentTask != null) {
                    tasksToRemoveRecordsFrom.add(currentTask);
                    currentTask = activeWorkflow.getNext(currentTask);
                }

                if (!recordIdsToRemove.isEmpty()) {
                    // The same id list is removed from every collected task, whether or not that
                    // task holds each id.
                    List<Long> recordIdsToRemoveList = new ArrayList<Long> (recordIdsToRemove);
                    for (ActiveTask task : tasksToRemoveRecordsFrom) {
                        task.removeTaskAttachments(recordIdsToRemoveList);
                    }
                }

                if (!sampleIdsNoProtocol.isEmpty()) {
                   removeAllProtocolsFromTasks(tasksToRemoveRecordsFrom, sampleIdsNoProtocol);
                }
            }
        }
    }

    // Fails all samples in records. Intended for use with samples that did not pass QC and will not be reprocessed.
    // Also handles failing related samples in process, fails the assigned processes and skips unfinished Assigned Processes.
    // WARNING - this will fail ALL samples in records, whether sample has actively been queried for or not.  Careful when using.
    public void failRecords(List<DataRecord> failedRecords) throws RemoteException, NotFound, IoError, ServerException, FilterException, TrackerException, AlreadyExists {
        // A null or empty list changes nothing and skips every query below.
        if (failedRecords == null || failedRecords.isEmpty()) {
            return;
        }

        // Parallel lists; both are used only to build the log text.
        List<Object> sampleIds = dataRecordManager.getValueList(failedRecords, "SampleId", user);
        List<Object> recordIds = dataRecordManager.getValueList(failedRecords, "RecordId", user);

        StringBuilder sb = new StringBuilder("**Running failedRecords on samples:\n");
        for (int i=0; i<sampleIds.size(); i++) {
            sb.append("SampleId: " + sampleIds.get(i) + "   RecordId:" + recordIds.get(i) + "\n");
        }
        logInfo(sb.toString());


        DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
        TrackerManager trackerManager = new TrackerManager(managerContext);

        // Set the failed samples' status.
        List<DataRecord> assignedProcesses = new ArrayList<DataRecord>();
        for (DataRecord failedRecord : failedRecords) {
            // Every AssignedProcess parent of every failed record is collected. A process shared
            // by two failed records appears once for each.
            List<DataRecord> parentProcesses = failedRecord.getParentsOfType("AssignedProcess", user);
            assignedProcesses.addAll(parentProcesses);
        }
        // Skip processes that did not finish.
        List<Map<String, Object>> parentProcessFields = dataRecordManager.getFieldsForRecords(assignedProcesses, user);

        // procNum counts original positions and is not reset by iterator removal, so it stays
        // aligned with parentProcessFields. With statuses ["In Process", "Did not finish X",
        // "Ready"], the second is removed and the third is still read at index 2.
        int procNum = 0;
        for (Iterator<DataRecord> procIter = assignedProcesses.iterator(); procIter.hasNext();) {
            procIter.next();
            Map<String, Object> fields = parentProcessFields.get(procNum);
            String procStatus = (String)fields.get("Status");
            procStatus = procStatus == null ? "" : procStatus;
            // A null status counts as empty. The match is a case-insensitive prefix, so "Did Not
            // Finish - Seq" is skipped and keeps its status.
            if (procStatus.toLowerCase().startsWith("did not finish")) {
                procIter.remove();
            }
            procNum++;
        }
        String activeWorkflowName = this.isElnExecution
                ? this.getElnWorkflowName(this.notebookExperiment)
                : activeWorkflow.getWorkflow().getWorkflowName();
        // For a workflow named "DNA Prep", failed samples and their processes both get "Failed -
        // DNA Prep".
        String failedStatus = "Failed - " + activeWorkflowName;
        // fieldsToSet and recordsToSet are parallel lists; each later append adds to both so the
        // batch write at the end pairs them by index.
        List<Map<String, Object>> fieldsToSet = new ArrayList<Map<String, Object>>();
        List<Object> failedRecordIds = new ArrayList<Object>(failedRecords.size());

        for (int recordIndex=0; recordIndex<failedRecords.size(); recordIndex++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ExemplarSampleStatus", failedStatus);
            fieldsToSet.add(map);
            // These ids feed the ANCESTORS subqueries and the RecordId condition in the query
            // below.
            failedRecordIds.add(failedRecords.get(recordIndex).getRecordId());
        }
        List<DataRecord> recordsToSet = new ArrayList<DataRecord>(failedRecords);

        // Now, check for any other samples in process which may be related and set the statuses for those.

        // It's ok to look at the other samples and see if they should...

        // ..but we need to remove others that we know we are failing from this query...
        String escapedWorkflowName = activeWorkflowName.replaceAll("'", "''");
        StringBuilder whereBuilder = new StringBuilder();
        // In ELN mode the experiment record id serves as the active workflow id. Resulting shape:
        // same workflow AND status 'In Process - <name>' AND (RecordId among descendants of the
        // failed records OR among their ancestors) AND a further RecordId condition over the
        // failed ids.
        whereBuilder.append("SAMPLE.ActiveWorkflowId = ")
                .append(this.isElnExecution
                        ? getElnActiveWorkflowId(this.notebookExperiment)
                        : activeWorkflow.getActiveWorkflowId());
        whereBuilder.append(" AND SAMPLE.ExemplarSampleStatus = 'In Process - ").append(escapedWorkflowName).append("'");
        whereBuilder.append(" AND (");
        whereBuilder.append("SAMPLE.RecordId IN (");
        whereBuilder.append("SELECT RecordId ");
        whereBuilder.append("FROM ANCESTORS ");
        whereBuilder.append("WHERE ").append(dataRecordUtils.asWhereClause("AncestorId", failedRecordIds));
        whereBuilder.append(") OR SAMPLE.RecordId IN (");
        whereBuilder.append("SELECT AncestorId ");
        whereBuilder.append("FROM ANCESTORS ");
        whereBuilder.append("WHERE ").append(dataRecordUtils.asWhereClause("RecordId", failedRecordIds));
        whereBuilder.append(")) AND ").append(dataRecordUtils.asWhereClause("SAMPLE.RecordId", failedRecordIds, true));
        String whereClause = whereBuilder.toString();
        List<DataRecord> othersInProcess = dataRecordManager.queryDataRecords("Sample", whereClause, user);

        if (!othersInProcess.isEmpty()) {
            // For these other samples, if there are any other processes in the workflow that are still in progress, it should stay
            // in 'In Process' - otherwise it should be completed.
            List<List<DataRecord>> assignedProcessLists = dataRecordManager.getParentsOfType(othersInProcess, "AssignedProcess", user);
            List<List<Object>> processStatusLists = dataRecordUtils.getValueLists(assignedProcessLists, "Status");
            String completedStatus = "Completed - " + activeWorkflowName;

            for (int index=0; index<othersInProcess.size(); index++) {
                List<Object> processStatuses = processStatusLists.get(index);
                String status;
                // A related sample with no AssignedProcess parents is treated as done with this
                // workflow. Otherwise its status comes from the distinct set of its process
                // statuses.
                if (processStatuses.isEmpty()) {
                    status = completedStatus;
                } else {
                    status = TrackerManager.getStatus(new HashSet<String>((Collection) processStatuses));
                }

                Map<String, Object> fields = new HashMap<String, Object>();
                fields.put("ExemplarSampleStatus", status);
                // Appended as a pair so the record and its field map share an index.
                recordsToSet.add(othersInProcess.get(index));
                fieldsToSet.add(fields);
            }
        }

        // Taken before the AssignedProcess records are appended, so only failed and related
        // samples are looked up. Samples without a plate give null, which the set drops along with
        // duplicate plates.
        List<DataRecord> plates = dataRecordUtils.getParentOfType(recordsToSet, "Plate");
        Set<DataRecord> plateSet = new HashSet<DataRecord>(plates);
        plateSet.remove(null);
        plates = new ArrayList<DataRecord>(plateSet);

        // Also set the status of the parent process.
        for (DataRecord assignedProcess : assignedProcesses) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("Status", failedStatus);
            fieldsToSet.add(map);
            recordsToSet.add(assignedProcess);
        }

        // One batched write of the sample statuses, related-sample statuses and process statuses,
        // matched by index.
        dataRecordManager.setFieldsForRecords(recordsToSet, fieldsToSet, user);

        if (!plateSet.isEmpty()) {
            // Runs after the batch write, so any recalculation reads the new sample statuses.
            trackerManager.updatePlateStatus(plates);    // Need to update plates from the failed records.
        }

        String workflowName = this.isElnExecution
                ? this.getElnWorkflowName(this.notebookExperiment)
                : activeWorkflow.getWorkflow().getWorkflowName();
        // In ELN mode the version is always 0 (see getElnWorkflowVersion).
        Long workflowVersion = this.isElnExecution
                ? this.getElnWorkflowVersion(this.notebookExperiment)
                : activeWorkflow.getWorkflow().getVersion();
        Long workflowId = this.isElnExecution
                ? this.getElnActiveWorkflowId(this.notebookExperiment)
                : activeWorkflow.getActiveWorkflowId();
        // Only the failed records are passed on; related samples whose status was recomputed are
        // not included.
        trackerManager.populateWorkflowInfoForProcessWorkflowTracking(workflowName, workflowVersion,
                workflowId, failedRecords);
    }
    
    // This function can be overridden by extensions if they want to look for different parent relationships
    // for the failed sample records.
    public List<DataRecord> getRelevantParents(DataRecord datum) throws RemoteException, IoError, ServerException {
        // Gathers parents of each type in VALID_PARENTS in order. With the single "Sample" entry,
        // this returns the direct Sample parents of datum.
        List<DataRecord> parents = new ArrayList<DataRecord>();
        for (String dataType : VALID_PARENTS) {
            parents.addAll(datum.getParentsOfType(dataType, user));
        }
        return parents;
    }

    public void handleReprocessing(List<DataRecord> samplesToReprocess) throws RemoteException, IoError,
            ServerException, FilterException, NotFound, AlreadyExists, Function.FunctionException, InterruptedException,
            ExecutionException, InvalidValue, MapKeyGen.MapKeyGenException, CancelException, WorkflowException {
        // No result data type and no extra clone samples.
        handleReprocessing(samplesToReprocess, null);
    }

    public void handleReprocessing(List<DataRecord> samplesToReprocess, String resultDataType) throws RemoteException, IoError,
            ServerException, FilterException, NotFound, AlreadyExists, Function.FunctionException, InterruptedException,
            ExecutionException, InvalidValue, MapKeyGen.MapKeyGenException, CancelException, WorkflowException {
        // No samples whose assigned processes are cloned.
        handleReprocessing(samplesToReprocess, null, resultDataType);
    }
    
    public void handleReprocessing(List<DataRecord> samplesToReprocess, List<DataRecord> cloneAssignedProcessSamples,
                                   String resultDataType) throws RemoteException, IoError,
            ServerException, FilterException, NotFound, AlreadyExists, Function.FunctionException, InterruptedException,
            ExecutionException, InvalidValue, MapKeyGen.MapKeyGenException, CancelException, WorkflowException {

        // All reprocessing work is done by the table, which was given this handler in the
        // constructor.
        reprocessingTable.handleProcessingWithTable(samplesToReprocess, resultDataType, cloneAssignedProcessSamples);
    }
    
    /**
     * For each sample, sets ExemplarSampleStatus from the distinct statuses of its AssignedProcess
     * parents, writing each sample separately. Then refreshes the status of their parent plates,
     * with nulls and duplicate plates removed.
     */
    public void updateReturnPointSamples(Set<DataRecord> samplesWithStatusUpdate) throws RemoteException, IoError, ServerException, InvalidValue, NotFound {
        TrackerManager tram = new TrackerManager(managerContext);
        
        for (DataRecord sample : samplesWithStatusUpdate) {
            List<DataRecord> assignedProcesses = sample.getParentsOfType("AssignedProcess", user);
            List<Object> statuses = dataRecordManager.getValueList(assignedProcesses, "Status", user);
            
            Set<String> statusSet = new HashSet<String>();
            for (Object status : statuses) {
                statusSet.add((String)status);
            }
            // Unlike failRecords, a sample with no processes passes an empty set here instead of
            // getting a Completed status.
            String sampleStatus = TrackerManager.getStatus(statusSet);
            sample.setDataField("ExemplarSampleStatus", sampleStatus, user);
        }

        DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);
        List<DataRecord> plates = drum.getParentOfType(new ArrayList<DataRecord>(samplesWithStatusUpdate), "Plate");
        Set<DataRecord> plateSet = new HashSet<DataRecord>(plates);
        plateSet.remove(null);
        plates = new ArrayList<DataRecord>(plateSet);
    
        if (!plateSet.isEmpty()) {
            tram.updatePlateStatus(plates);    // Need to update plates from the failed records.
        }
    }
    
    public void reprocessAssignedProcess(DataRecord failedSample, DataRecord assignedProcess, List<DataRecord> returnPoints, DataRecord chosenPoint, DataRecord chosenSample, boolean removePoint) throws IoError, NotFound, RemoteException, FilterException, InvalidValue, AlreadyExists, ServerException {
        // The failed sample is detached from the process only when reprocessing continues from a
        // different sample. failedSample must be non-null because equals is called on it.
        reprocessAssignedProcess(failedSample, assignedProcess, returnPoints, chosenPoint, chosenSample, removePoint, !failedSample.equals(chosenSample));
    }
    
    public void reprocessAssignedProcess(DataRecord assignedProcess, List<DataRecord> returnPoints, DataRecord chosenPoint, DataRecord chosenSample, boolean removePoint) throws IoError, NotFound, RemoteException, FilterException, InvalidValue, AlreadyExists, ServerException {
        // No failed sample, so removeFromProcess is false and the null is never dereferenced.
        reprocessAssignedProcess(null, assignedProcess, returnPoints, chosenPoint, chosenSample, removePoint, false);
    }

    /**
     * Steps: optionally detach the failed sample, optionally delete the chosen point, delete every
     * return point after it, rewind the process fields, then make sure the chosen sample is a
     * child.
     */
    public void reprocessAssignedProcess(DataRecord failedSample, DataRecord assignedProcess, List<DataRecord> returnPoints, DataRecord chosenPoint, DataRecord chosenSample, boolean removePoint, boolean removeFromProcess) throws IoError, NotFound, RemoteException, FilterException, InvalidValue, AlreadyExists, ServerException {
        if (removeFromProcess) {
            assignedProcess.removeChild(failedSample, null, user);
        }
        
        if (removePoint) {
            chosenPoint.delete(null, user, false);
        }
        
        final Map<String, Object> returnPointFields = chosenPoint.getFields(user);
        // Unboxed in the filter below, so the chosen point must have a ProcessPointNumber.
        final Long selectedProcessPoint = (Long)returnPointFields.get("ProcessPointNumber");
        // Built from the point's NextWorkflow, so NextWorkflow "Library Prep" gives "Ready for -
        // Library Prep".
        String nextStatus = "Ready for - " + returnPointFields.get("NextWorkflow");
        final Long processStepNumber = (Long)returnPointFields.get("ProcessStepNumber");
        FilterableList<DataRecord> filterableReturnPoints = new FilterableList<DataRecord>(returnPoints);
        
        // Now, delete all return points after the selected process point
        filterableReturnPoints.filter(new Filter<DataRecord>() {
            public boolean shouldRemove(DataRecord returnPoint) throws FilterException {
                try {
                    long thisProcessPoint = returnPoint.getLongVal("ProcessPointNumber", user);
                    return thisProcessPoint <= selectedProcessPoint;
                } catch (Exception e) {
                    throw new FilterException(e.getMessage(), e);
                }
            }
        });
        
        for (DataRecord greaterReturnPoint : filterableReturnPoints) {
            greaterReturnPoint.delete(null, user, false);
        }
        
        // The process step number goes back to the return point's step, and the Reprocessing flag
        // is set.
        Map<String, Object> fieldsToSet = new HashMap<String, Object>();
        fieldsToSet.put("ProcessStepNumber", processStepNumber);
        fieldsToSet.put("Status", nextStatus);
        fieldsToSet.put("Reprocessing", true);
        
        // Set only when the AssignedProcess type defines the field, so types without it still
        // accept the write.
        if (getAssignedProcessDefs().get("HasBeenReprocessed") != null) {
            fieldsToSet.put("HasBeenReprocessed", true);
        }
        assignedProcess.setFields(fieldsToSet, user);
        
        // Adds the chosen sample as a child only if it is not already one, so repeated calls add
        // no duplicate links.
        if (!Arrays.asList(assignedProcess.getChildren(user)).contains(chosenSample)) {
            assignedProcess.addChild(chosenSample, user);
        }
    }
    
    // Show a dialog asking the user which return point the sample follows (helps the user see all the different options)
    private DataRecord promptForReturnPoint(String sampleName, List<DataRecord> returnPoints) throws MapKeyGen.MapKeyGenException, RemoteException, NotFound, IoError, ServerException {
        // Pairs are built from the full list before the volume check below.
        List<DataRecordMapPair> returnPointPairs = DataRecordMapPair.toDataRecordMapPairList(returnPoints, managerContext);
        
        // Removes points whose sample volume is zero or less from the caller's list. An unknown
        // (null) volume keeps the point.
        Iterator<DataRecord> rpIter = returnPoints.iterator();
        while (rpIter.hasNext()) {
            DataRecord returnPoint = rpIter.next();
            DataRecord sample = getSampleForReturnPoint(returnPoint);
            Double volume = sample.getDoubleVal("Volume", user);
            if (volume != null && volume <= 0d) {
                rpIter.remove();
            }
        }
        
        List<String> options = new ArrayList<String>();
        // If any pair matches a key chosen earlier in this handler, that point is returned at once
        // with no prompt. Otherwise each pair adds one option, so options and pairs keep the same
        // order.
        for (DataRecordMapPair returnPointPair : returnPointPairs) {
            if (hasBeenQueried(returnPointPair) == null) {
                Map<String, Object> returnPointFields = returnPointPair.getFields();
                String sampleId = (String)returnPointFields.get("SampleId");
                String sampleType = (String)returnPointFields.get("ExemplarSampleType");
                String nextWorkflow = (String)returnPointFields.get("NextWorkflow");
                String attachPointId = (String)returnPointFields.get("AttachPointId");
                sampleType = sampleType == null ? "" : sampleType;
                // Option text like "Library Prep: A1 (S1 - DNA)". The attach point and sample type
                // parts are left out when blank, giving "Library Prep (S1)".
                String option = nextWorkflow;
                if (!StringUtils.isBlank(attachPointId)) {
                    option += ": " + attachPointId;
                }
                
                option +=  " (" + sampleId;
                if (!StringUtils.isBlank(sampleType)) {
                    option += " - " + sampleType;
                }
                option += ")";
                options.add(option);
            } else {
                return returnPointPair.getDataRecord();
            }
        }
        
        List<?> returnPointSelection = clientCallback.showListDialog("Select Return Point for " + sampleName, options, false, user);
        // Cancelling or choosing nothing throws instead of returning null.
        if (returnPointSelection == null || returnPointSelection.isEmpty()) {
            throw new NullPointerException("User cancelled...");
        }
        
        // Maps the chosen text back to its pair by position; if two options have identical text,
        // indexOf picks the first.
        int index = options.indexOf(returnPointSelection.get(0));
        DataRecordMapPair selectedPair = returnPointPairs.get(index);
        DataRecord selectedReturnPoint = selectedPair.getDataRecord();
        // Remembering the key makes later prompts with the same SampleId, type, sample record,
        // next workflow and point number choose this point without asking.
        hasBeenSelected.add(AP_KEY_GEN.getKey(selectedPair));
        return selectedReturnPoint;
    }
    
    /**
     * Returns a new list; the input list is not changed.
     */
    private List<DataRecord> filterValidReturnPoints(List<DataRecord> returnPoints) throws FilterException, Function.FunctionException, RemoteException, NotFound, IoError, ServerException {
        FilterableList<DataRecord> rpList = new FilterableList<DataRecord>(returnPoints);
        List<DataRecord> validReturnPoints = new ArrayList<DataRecord>();
        for (DataRecord returnPoint : rpList) {
            Map<String, Object> returnPointFields = returnPoint.getFields(user);
            // Check for the sample Volume, Concentration and the Return Point RequiredTotalMass.
            DataRecord sample = getSampleForReturnPoint(returnPoint);
            Map<String, Object> sampleFields = sample.getFields(user);
            Double volume = (Double)sampleFields.get("Volume");
            Double concentration = (Double)sampleFields.get("Concentration");
            Double requiredMass = (Double)returnPointFields.get("RequiredTotalMass");
            // With all three values present the sample must hold enough mass: volume 20 at
            // concentration 5 gives 100, which passes a required mass of 80. If any value is
            // missing, the point is kept when volume is unknown or above EPSILON.
            if (requiredMass != null && concentration != null && volume != null) {
                if (volume * concentration >= requiredMass) {
                    validReturnPoints.add(returnPoint);
                }
            } else if (volume == null || volume > NumberUtil.EPSILON) {
                validReturnPoints.add(returnPoint);
            }
        }

        return validReturnPoints;
    }
    
    private DataRecord getSampleForReturnPoint(DataRecord returnPoint) throws RemoteException, NotFound, IoError, ServerException {
        // Read as a primitive long, so the return point must have a SampleRecordId.
        long sampleRecordId = returnPoint.getLongVal("SampleRecordId", user);
        String whereClause = "SAMPLE.RecordId = " + sampleRecordId;
        List<DataRecord> samples = dataRecordManager.queryDataRecords("Sample", whereClause, user);
        // The first matching sample is used; none found throws NullPointerException with
        // instructions.
        if (!samples.isEmpty()) {
            return samples.get(0);
        }
        
        throw new NullPointerException("No Sample found with Record ID " + sampleRecordId + ". Please delete the ReturnPoint record containing this SampleRecordId.");
    }
    
    private DataRecord hasBeenQueried(DataRecordMapPair pair) throws MapKeyGen.MapKeyGenException {
        // Keys are value maps, so two pairs with equal field values match even if they are
        // different record objects.
        Map<String, Object> key = AP_KEY_GEN.getKey(pair);
        if (hasBeenSelected.contains(key)) {
            return pair.getDataRecord();
        }
        return null;
    }
    
    /**
     * Key of five return-point fields; HashMap equality makes the key compare by these values
     * only.
     */
    private MapKeyGen<Map<String, Object>, DataRecordMapPair> AP_KEY_GEN = new MapKeyGen<Map<String, Object>, DataRecordMapPair>() {
        public Map<String, Object> getKey(DataRecordMapPair object) throws MapKeyGen.MapKeyGenException {
            Map<String, Object> fields = object.getFields();
            Map<String, Object> keyMap = new HashMap<String, Object>();
            keyMap.put("SampleId", fields.get("SampleId"));
            keyMap.put("ExemplarSampleType", fields.get("ExemplarSampleType"));
            keyMap.put("SampleRecordId", fields.get("SampleRecordId"));
            keyMap.put("NextWorkflow", fields.get("NextWorkflow"));
            keyMap.put("ProcessPointNumber", fields.get("ProcessPointNumber"));
            return keyMap;
        }
    };
    
    /**
     * Lasts as long as this handler, so selections carry across prompts but not across handler
     * instances.
     */
    private Set<Map<String, Object>> hasBeenSelected = new HashSet<Map<String, Object>>();

    /**
     * True only when the removal tag is present and the active data type (dataTypeName) defines
     * QCStatus. For example, the option key "REMOVE FAILED QC" counts only if the QCStatus field
     * exists.
     */
    public boolean shouldRemoveFailedRecords() throws RemoteException, ServerException {
        List<String> dataTypeFields = this.dataMgmtServer.getDataFieldDefManager(this.user).getDataFieldDefinitions(dataTypeName).getDataFieldNameList();
        Set<String> qcFields = new HashSet<String>(dataTypeFields);

        String longDescription = "";

        Map<String, String> options = null;
        // ELN entries only check entry options; the description stays empty, so the description
        // marker cannot match there.
        if (this.isElnExecution) {
            options = this.notebookExperiment.getEntryOptions(this.experimentEntry, this.user);
        } else {
            Task thisTask = this.activeTask.getTask();

            // Check for the string REMOVE_FAILED_QC in the description
            longDescription = thisTask.getLongDesc();
            longDescription = longDescription == null ? "" : longDescription.trim();

            // Check for the task option REMOVE FAILED QC
            options = thisTask.getTaskOptions();
        }

        // options must not be null, because containsKey is called on it.
        boolean hasTaskOptionTag = options.containsKey(REMOVE_FAILED_QC_TASK_OPTION);
        boolean hasTaskDescriptionTag = longDescription.contains(REMOVE_FAILED_QC_TAG);

        boolean hasTag = hasTaskDescriptionTag || hasTaskOptionTag;
        boolean hasQCStatusField = qcFields.contains(QC_STATUS_FIELD_NAME);

        return hasTag && hasQCStatusField;
    }

    private List<DataRecord> getProtcolsInWorkflow(ActiveWorkflow workflow, String protocolDataTypeName)
            throws RemoteException, ServerException {
        // For type "PcrProtocol" and id 42 this builds "PCRPROTOCOL.ActiveWorkflowId = '42'".
        String whereClause = protocolDataTypeName.toUpperCase() + ".ActiveWorkflowId"
                + " = '" + workflow.getActiveWorkflowId() + "'";

        try {

            return dataRecordManager.queryDataRecords(
                    protocolDataTypeName, whereClause, user);
        } catch (Throwable t) {
            // It may be the case that we are handling an old workflow that does not
            //  contain an activeworkflowid, but now contains a WorkflowId ...
            whereClause = protocolDataTypeName.toUpperCase() + ".WorkflowId"
                    + " = '" + activeWorkflow.getActiveWorkflowId() + "'";

            try {
                logError("Cannot find any protocols in this workflow. This protocol does not contain the field ActiveWorkflowId");
                return dataRecordManager.queryDataRecords(
                        protocolDataTypeName, whereClause, user);
            } catch (Throwable z) {
                return new ArrayList<DataRecord>();
            }

        }
    }

    // Maps that allow protocols to be removed from the list as they are needed so we avoid assigning multiple protocols
    Multimap<String, DataRecordMapPair> protocolIdAndPair = null;

    // Match a protocol data type tag contained in the create protocols task option
    private final static Pattern PROTOCOL_DATA_TYPE = Pattern.compile(".* ?PROTOCOL DATA TYPE (\\w+) ?.*");
    private final static String CREATE_PROTOCOLS = "CREATE PROTOCOLS";

    @SuppressWarnings("unchecked")
    public DataRecord getProtocolForSample(String failedSampleId) throws RemoteException, NotFound, ServerException, IoError {

        if (protocolsInWorkflow == null) {
            // We haven't checked for any protocols, so we query the workflow to see if we can find one.

            /*
             This currently works by building the name of the protocol based on the name of the experiment
             */
            DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);

            DataRecord experiment = drum.getExperiment();
            // Strips the suffix to get a prefix, so "PcrExperiment" becomes "Pcr" and the query
            // targets "PcrProtocol". replace removes every occurrence, not only the trailing one.
            String experimentName = experiment.getDataTypeName();
            if (experimentName.endsWith("Experiment")) {
                experimentName = experimentName.replace("Experiment", "");
            } else if (experimentName.endsWith("Exp")) {
                experimentName = experimentName.replace("Exp", "");
            }

            // Returns before caching, so protocolsInWorkflow stays null for QC and this check
            // repeats on each call.
            if (experimentName.equals("QC")) {
                return null;    // QC will have no protocols because their entire process is different and includes no samples
            }

            logInfo("Searching for protocol type:" + experimentName + "Protocol");

            // Standard procedure to get protocols with a standardized activeworkflowId field
            protocolsInWorkflow = getProtcolsInWorkflow(activeWorkflow, experimentName + "Protocol");
        }

        if (protocolsInWorkflow == null || protocolsInWorkflow.size() == 0) {

            // No protocols found by experiment name, so fall back to the CREATE PROTOCOLS task option.

            /*
             This works by checking if a previous task has the "CREATE PROTOCOLS" task option with
             a defined protocol data type name in it
             */
            ActiveTask createProtocolsTask = tum.getPreviousTaskWithOption(CREATE_PROTOCOLS);

            if (createProtocolsTask != null) {
                // Uses the option's value, not its key; a missing value or text without the data
                // type tag leaves the list empty.
                String createProtocolsOptions = createProtocolsTask.getTask().getTaskOptions().get(CREATE_PROTOCOLS);
                if (createProtocolsOptions != null) {
                    Matcher createProtocolsDataTypeMatcher = PROTOCOL_DATA_TYPE.matcher(createProtocolsOptions);
                    if (createProtocolsDataTypeMatcher.matches()) {
                        String protocolDataTypeName = createProtocolsDataTypeMatcher.group(1);
                        logInfo("Searching for protocol type \"" + protocolDataTypeName + "\" from CREATE PROTOCOLS tag");
                        protocolsInWorkflow = getProtcolsInWorkflow(activeWorkflow, protocolDataTypeName);
                    }
                }
            }
        }

        if (protocolsInWorkflow == null || protocolsInWorkflow.size() == 0) {
            logError("Did not find any protocols in this workflow. Make sure the protocol contains the field ActiveWorkflowId");
            return null;
        }

        // Map the protocols by SampleId for retrieval
        protocolIdAndPair = DataRecordMapPair.toMultimapFieldAndPair("SampleId", protocolsInWorkflow, managerContext);
        // Keys are copied before any removal, so each key still has at least one protocol when it
        // is read in the loop below.
        List<String> sampleIds = new ArrayList<String>(protocolIdAndPair.keySet());

        // Order the SampleIds so the prefix matching below is checked in sorted order
        Collections.sort(sampleIds);

        // Easiest case: there is a protocol for this sample.
        Collection<DataRecordMapPair> protocols = protocolIdAndPair.get(failedSampleId);
        // When several protocols share the id, the first one in the collection is returned.
        if (protocols != null && protocols.size() != 0) {
            DataRecordMapPair protocol = protocols.iterator().next();
            protocolIdAndPair.remove(failedSampleId, protocol);
            return protocol.getDataRecord();
        }

        /*
        It is conceivable that failedSampleId may be the child of a previous sampleId
         */
        for (String sampleId : sampleIds) {
            // A protocol SampleId that the failed id is derived from, as "S1" for "S1_1" but not
            // for "S10", counts as an ancestor match.
            if (DropSampleManager.isSameOrDerivedSampleId(failedSampleId, sampleId)) {
                Iterator<DataRecordMapPair> itr = protocolIdAndPair.get(sampleId).iterator();
                DataRecordMapPair protocol = itr.next();
                protocolIdAndPair.remove(sampleId, protocol);
                return protocol.getDataRecord();
            }
        }

        return null;

   }

    private void removeAllProtocolsFromTasks(List<ActiveTask> tasks, List<String> sampleIds) throws RemoteException, ServerException {
        // Null or empty input returns before any task is read.
        if (sampleIds == null || sampleIds.size() == 0) {
            return;
        }

        logInfo("Searching though all tasks for protocols for sampleIds:");
        for (String sampleId : sampleIds) {
            logInfo(sampleId);
        }

        // A set, so a record attached to several tasks is checked once.
        Set<DataRecord> allAttachedDataRecords = new HashSet<DataRecord>();

        for (ActiveTask task : tasks) {
            allAttachedDataRecords.addAll(task.getAllAttachedDataRecords(user));
        }

        List<DataRecord> allAttachedDataRecordsList = new ArrayList<DataRecord>(allAttachedDataRecords);
        List<String> attachedRecordsDataTypeName = dataRecordManager.getDataTypeNameList(allAttachedDataRecordsList, user);

        List<DataRecord> attachedProtocolRecords = new ArrayList<DataRecord>();

        for (int i = 0; i < allAttachedDataRecordsList.size(); i++) {
            // Case-sensitive substring test, so any type whose name contains "Protocol" counts,
            // such as "PcrProtocol".
            if (attachedRecordsDataTypeName.get(i).contains("Protocol")) {
                attachedProtocolRecords.add(allAttachedDataRecordsList.get(i));
            }
        }

        if (attachedProtocolRecords.isEmpty()) {
            return;
        }

        Set<String> sampleIdsSet = new HashSet<String>(sampleIds);
        List<Long> recordIdsToRemoveList = new ArrayList<Long>();

        List<Object> attachedProtocolSampleIds = dataRecordManager.getValueList(attachedProtocolRecords, "SampleId", user);

        for (int i = 0; i < attachedProtocolRecords.size(); i++) {
            // Protocols without a SampleId are never removed.
            if (attachedProtocolSampleIds.get(i) != null && sampleIdsSet.contains(attachedProtocolSampleIds.get(i))) {
                recordIdsToRemoveList.add(attachedProtocolRecords.get(i).getRecordId());
            }
        }

        for (ActiveTask task : tasks) {
            // Every task gets the same list, even tasks that hold none of these records.
            TaskUtilManager.removeTaskAttachments(task, recordIdsToRemoveList);
        }
    }

    protected DataFieldDefinitionManager getDataFieldDefManager() throws RemoteException, ServerException {
        // Fetched once per handler and reused.
        if (dfdMan == null) {
            dfdMan = dataMgmtServer.getDataFieldDefManager(user);
        }

        return dfdMan;
    }

    protected DataFieldDefinitions getAssignedProcessDefs() throws RemoteException, ServerException {
        if (assignedProcDefs == null) {
            // SerializationUtils.clone makes a deep copy, and the copy is cached for the handler's
            // lifetime.
            assignedProcDefs = SerializationUtils.clone(getDataFieldDefManager().getDataFieldDefinitions("AssignedProcess"));
        }

        return assignedProcDefs;
    }

    public TemplateExperiment getTemplate(NotebookExperiment experiment) throws RemoteException, ServerException {
        // Reads the handler's own notebookExperiment, not the argument. A null template id gives
        // null.
        Long templateId = this.notebookExperiment.getSourceTemplateId();
        if (templateId != null) {
            return this.dataMgmtServer.getNotebookExperimentManager(this.user).getTemplateExperiment(templateId, this.user);
        }

        return null;
    }

    public String getTemplateName(NotebookExperiment experiment) throws RemoteException, ServerException {
        TemplateExperiment template = this.getTemplate(experiment);
        if (template != null) {
            return template.getTemplateName();
        }

        return null;
    }

    public String getElnWorkflowName(NotebookExperiment experiment) throws RemoteException, ServerException {
        String elnWfName = this.getTemplateName(experiment);
        // Falls back to the experiment's name when there is no template or its name is blank.
        return StringUtils.isBlank(elnWfName)
                ? experiment.getNotebookExperimentName(this.user)
                : elnWfName;
    }

    public long getElnActiveWorkflowId(NotebookExperiment experiment) throws RemoteException {
        // The experiment's record id is used as the workflow id in ELN mode, in both the
        // in-process query and workflow tracking.
        return experiment.getElnExperimentRecordId();
    }

    public long getElnWorkflowVersion(NotebookExperiment experiment) {
        // ELN executions always report version 0 to tracking.
        return 0;
    }
}

package com.renlavex.sapioutils.shared.utilities.managers.tracker;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.NumberUtil;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.reprocessing.display.ReprocessingTable710;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.reprocessing.display.ReprocessingTable711;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.reprocessing.display.ReprocessingTableDisplayBase;
import com.renlavex.sapioutils.shared.utilities.recpairs.RecMapPairManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReprocessingTable extends ManagerBase {

    protected ReprocessingHandler reprocessingHandler;
    protected DataFieldDefinitionManager dataFieldDefManager;

    /**
     * initializes the ReprocessingTable object.
     *
     * @param reprocessingHandler associated reprocessingHandler, this class is dependent on it
     * @throws IllegalStateException If we failed to get the dataFieldDefManager
     */
    public ReprocessingTable(ReprocessingHandler reprocessingHandler) {
        super();
        setManagerContext(reprocessingHandler.getManagerContext());

        this.reprocessingHandler = reprocessingHandler;

        try {
            // The field definition manager is fetched once, here. A failure makes construction
            // throw instead of leaving a half-built object.
            this.dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(this.user);
        } catch (RemoteException | ServerException exception) {
            throw new IllegalStateException("Failed to intialize ReprocessingTable", exception);
        }
    }

    /**
     * Gets a list of lists of maps based on the lists of DataRecordMap Pairs.
     *
     * @param recordPairsLists list of list of DataRecordMapPairs
     * @return list of list of maps of the DataRecordMapPair object fields
     */
    private List<List<Map<String, Object>>> getFieldListList(List<List<DataRecordMapPair>> recordPairsLists) {
        List<List<Map<String, Object>>> retFields = new ArrayList<List<Map<String, Object>>>();
        for (List<DataRecordMapPair> recordPairs : recordPairsLists) {
            retFields.add(DataRecordMapPair.getFieldList(recordPairs));
        }
        return retFields;
    }

    /**
     * Removes the fields that aren't on the whitelist from all nested containers of maps. Recursively called on nested collections.
     *
     * @param fieldWhitelist the list of whitelist fields
     * @param fieldsList     the collection of field maps to filter
     * @return the given collection, holding only whitelisted fields
     * @throws WorkflowException when fieldsList contains non supported types
     */
    private <T extends Collection<?>> T getFieldsOnWhitelist(List<String> fieldWhitelist, T fieldsList) throws
            WorkflowException {
        // Maps are changed in place and nested collections are walked recursively. The collection
        // that was passed in is returned, not a copy.
        Iterator<?> fieldListItr = fieldsList.iterator();
        while (fieldListItr.hasNext()) {
            Object fields = fieldListItr.next();
            if (fields instanceof Collection<?>) {
                getFieldsOnWhitelist(fieldWhitelist, (Collection<?>) fields);
            } else if (fields instanceof Map) {
                // The keys to remove are collected before any are removed, so the key set isn't
                // changed while it is being iterated.
                List<Object> fieldKeysToRemove = new ArrayList<Object>();
                for (Object fieldKey : ((Map<?, ?>) fields).keySet()) {
                    if (!fieldWhitelist.contains(fieldKey)) {
                        fieldKeysToRemove.add(fieldKey);
                    }
                }
                for (Object fieldKeyToRemove : fieldKeysToRemove) {
                    ((Map<?, ?>) fields).remove(fieldKeyToRemove);
                }
            } else {
                // Only collections and maps are allowed at any depth. Any other element, including
                // a null, stops the filtering.
                throw new WorkflowException("Unsupported type: " + fields.getClass());
            }
        }

        return fieldsList;
    }

    /**
     * Gets the data field definitions of the given data type, without the system fields
     *
     * @param dataType the type to get data field definitions of
     * @return the DataFieldDefinitions of the given dataType without the system fields
     * @throws RemoteException RemoteException
     * @throws ServerException ServerException
     */
    private DataFieldDefinitions getDefsWithSystemFieldsRemoved(String dataType) throws RemoteException,
            ServerException {
        // The definitions are copied before the system fields are removed, so the definitions from
        // the manager are left unchanged.
        return FormBuilder.copyAndRemoveSystemFields(this.dataFieldDefManager.getDataFieldDefinitions(dataType));
    }

    /**
     * Clone assigned process and return points and associates samples with the
     * assigned process with them
     *
     * @param assignedProcessesToClone assigned processes to clone
     * @throws RemoteException                RemoteException
     * @throws ServerException                ServerException
     * @throws WorkflowException              Workflow exception
     * @throws AlreadyExists                  When something already exists, when it shouldn't.
     * @throws NotFound                       When expected data records aren't found.
     * @throws IoError                        Generic io error
     * @throws InvalidValue                   When an invalid field type is set
     */
    private void cloneAssignedProcessAndReturnPoints(List<DataRecordMapPair> assignedProcessesToClone) throws
            RemoteException, ServerException, WorkflowException, AlreadyExists, NotFound, IoError, InvalidValue {
        // With nothing to clone, this returns early and makes no server calls.
        if (assignedProcessesToClone.isEmpty()) {
            return;
        }

        List<List<DataRecordMapPair>> assignedProcessesToCloneReturnPoints =
                DataRecordMapPair.toDataRecordMapPairListList(
                        this.dataRecordManager.getChildrenOfType(
                                DataRecordMapPair.getDataRecordList(assignedProcessesToClone),
                                "ReturnPoint", this.user),
                        this.managerContext);

        List<List<DataRecord>> assignedProcessSamples =
                this.dataRecordManager.getChildrenOfType(
                        DataRecordMapPair.getDataRecordList(assignedProcessesToClone),
                        "Sample", this.user);
        // The sample lists are matched to the assigned processes by position, so the two lists
        // must be the same size before the cloned records receive their children.
        if (assignedProcessSamples.size() != assignedProcessesToClone.size()) {
            throw new WorkflowException(
                    "The number of assigned processes and their children samples aren't the same, critical error!");
        }

        List<Map<String, Object>> newAssignedProcessFieldsList =
                new ArrayList<Map<String, Object>>(assignedProcessesToClone.size());

        for (DataRecordMapPair assignedProc : assignedProcessesToClone) {
            // The fields are copied so that setting HasBeenReprocessed and whitelisting the keys
            // later do not change the map held by the original pair.
            Map<String, Object> assignedProcFields = new HashMap<>(assignedProc.getFields());
            // The flag is only set when the AssignedProcess type defines the field, so that the
            // field whitelist keeps it.
            if (reprocessingHandler.getAssignedProcessDefs().get("HasBeenReprocessed") != null) {
                assignedProcFields.put("HasBeenReprocessed", true);
            }

            newAssignedProcessFieldsList.add(assignedProcFields);
        }

        // System fields are filtered out before the records are created, so the clones only carry
        // fields the user can set.
        List<DataRecord> createdClonedAssignedProcesses =
                this.dataRecordManager.addDataRecords("AssignedProcess",
                        getFieldsOnWhitelist(getDefsWithSystemFieldsRemoved("AssignedProcess").getDataFieldNameList(),
                                newAssignedProcessFieldsList),
                        this.user);

        // The children are added by position: the n-th clone receives the samples of the n-th
        // original, and then copies of that original's return points.
        this.dataRecordManager.addChildren(createdClonedAssignedProcesses, assignedProcessSamples, this.user);
        this.dataRecordManager.addChildren("ReturnPoint", createdClonedAssignedProcesses,
                getFieldsOnWhitelist(getDefsWithSystemFieldsRemoved("ReturnPoint").getDataFieldNameList(),
                        getFieldListList(assignedProcessesToCloneReturnPoints)),
                this.user);
    }

    /**
     * Updates samples from the given user selection from the ReprocessingTable.
     *
     * @param assignedProcsBySample         a map of samples as key that has the values of associated assigned processes
     * @param returnPointsByAssignedProc    a map of assigned processes as key that has the value of return points that can be associated with assigned process
     * @param selectedReturnPointByAssignedProc a map of assigned processes as key that has user selected return point for that key, has null if nothing is
     *                                      selected
     * @param returnPointSamples            a map of the selected return points as key and the value is that
     *                                      returnPoint's associated sample
     * @param samplesToClone                List of samples where from it's associated assigned processes we want to clone
     * @throws WorkflowException   Workflow exception
     * @throws IoError             Generic IOError
     * @throws InvalidValue        when an audit error occurs
     * @throws AlreadyExists       When something already exists, when it shouldn't.
     * @throws RemoteException     RemoteException
     * @throws ServerException     ServerException
     * @throws NotFound            When expected data records aren't found.
     * @throws FilterException     When an exception occurs when attempting to filter.
     */
    private void updateSamplesFromSelection(Multimap<DataRecordMapPair, DataRecordMapPair> assignedProcsBySample,
                                            Multimap<DataRecordMapPair, DataRecordMapPair> returnPointsByAssignedProc,
                                            Map<DataRecordMapPair, DataRecordMapPair> selectedReturnPointByAssignedProc,
                                            Map<DataRecordMapPair, DataRecordMapPair> returnPointSamples,
                                            List<DataRecordMapPair> samplesToClone) throws RemoteException,
            IoError, ServerException, InvalidValue, NotFound, FilterException, AlreadyExists, WorkflowException {

        //Go through assigned processes and return points and reprocess
        Set<DataRecord> samplesWithUpdates = new HashSet<DataRecord>();
        Set<DataRecordMapPair> updatedAssignedProcesses = new HashSet<DataRecordMapPair>();

        List<DataRecordMapPair> assignedProcessesToClone = new ArrayList<DataRecordMapPair>();
        for (Entry<DataRecordMapPair, Collection<DataRecordMapPair>> assignedProcsEntry : assignedProcsBySample.asMap().entrySet()) {
            DataRecordMapPair sample = assignedProcsEntry.getKey();
            // contains uses the pair's equals on a list, so this costs one scan of samplesToClone
            // for each sample.
            if (samplesToClone.contains(sample)) {
                assignedProcessesToClone.addAll(assignedProcsEntry.getValue());
            }
        }

        //Clone assigned processes and associated return points
        cloneAssignedProcessAndReturnPoints(assignedProcessesToClone);

        updatedAssignedProcesses.clear();
        for (Entry<DataRecordMapPair, Collection<DataRecordMapPair>> assignedProcBySampleEntry : assignedProcsBySample.asMap().entrySet()) {
            DataRecordMapPair failedSampleRecord = assignedProcBySampleEntry.getKey();
            for (DataRecordMapPair assignedProc : assignedProcBySampleEntry.getValue()) {
                DataRecordMapPair chosenReturnPoint = selectedReturnPointByAssignedProc.get(assignedProc);
                if (chosenReturnPoint == null) {
                    continue;
                }

                //Get all the return points of the assigned process
                List<DataRecord> returnPointsRecords = DataRecordMapPair.getDataRecordList(
                        new ArrayList<DataRecordMapPair>(returnPointsByAssignedProc.get(assignedProc)));

                // The add on the set makes sure each assigned process is reprocessed only once,
                // even if it appears under more than one sample.
                if (updatedAssignedProcesses.add(assignedProc)) {
                    boolean removePoint = true;

                    // A return point that has an AttachPointId is kept. Only return points without
                    // one are asked to be removed.
                    if (StringUtils.isNotBlank((String) chosenReturnPoint.get("AttachPointId"))) {
                        removePoint = false;
                    }

                    DataRecordMapPair chosenReturnPointSample = returnPointSamples.get(chosenReturnPoint);
                    // The return point sample map only holds return points that passed
                    // filterValidReturnPoints, so a selection without a sample stops the whole
                    // update.
                    if (chosenReturnPointSample == null) {
                        throw new WorkflowException(
                                "Return point with record id: " + chosenReturnPoint.getDataRecord().getRecordId()
                                        + " isn't associated with a Sample");
                    }

                    this.reprocessingHandler.reprocessAssignedProcess(
                            failedSampleRecord.getDataRecord(),
                            assignedProc.getDataRecord(), returnPointsRecords,
                            chosenReturnPoint.getDataRecord(),
                            chosenReturnPointSample.getDataRecord(),
                            removePoint);
                    samplesWithUpdates.add(chosenReturnPointSample.getDataRecord());
                }
            }
        }

        // The return point samples are updated once, in a batch, after all assigned processes have
        // been reprocessed.
        this.reprocessingHandler.updateReturnPointSamples(samplesWithUpdates);
    }

    /**
     * Marks given sample's result object of the given type as failed.
     *
     * @param samples        Samples to mark result object of given type to be failed of
     * @param resultDataType data type to mark as failed of the given samples
     * @throws RemoteException RemoteException
     * @throws ServerException ServerException
     * @throws NotFound        When expected data records aren't found.
     * @throws IoError         Generic IOError
     */
    private void setQCStatusToFailedOfDataType(List<DataRecordMapPair> samples, String resultDataType) throws
            RemoteException, ServerException, NotFound, IoError {
        if (samples.size() == 0) {
            return;
        }

        List<DataRecord> changedRecords = new ArrayList<DataRecord>();
        List<Map<String, Object>> changedFields = new ArrayList<Map<String, Object>>();

        for (DataRecordMapPair sample : samples) {
            // Each sample runs its own query. The filter uses the type name in upper case as the
            // table prefix and is limited to results from the current active task.
            String whereClause = String.format(resultDataType.toUpperCase() + ".SampleRecordId = '%d' AND " +
                    resultDataType.toUpperCase() + ".ActiveTaskId = '%d'", sample.getDataRecord().getRecordId(),
                    this.activeTask.getActiveTaskId());
            List<DataRecord> resultRecords = this.dataRecordManager.queryDataRecords(resultDataType, whereClause,
                    this.user);
            // A result is only marked failed when exactly one record matches. Zero or several
            // matches leave the sample unchanged.
            if (resultRecords.size() == 1) {
                changedRecords.add(resultRecords.get(0));
                Map<String, Object> fields = new HashMap<String, Object>();
                fields.put("QCStatus", ReprocessingHandler.QCStatus.FAIL.shortValue());
                changedFields.add(fields);
            }

        }

        // The records and the fields are paired by index, so both lists grow together in the loop
        // above.
        this.dataRecordManager.setFieldsForRecords(changedRecords, changedFields, this.user);
    }

    /**
     * Handles repeating workflows using the ReprocessingTable
     *
     * @param samplesToReprocess                   Samples associated with the assigned processes to reprocess and the samples that user provided the
     *                                             field values
     * @param assignedProcessesToReprocess         Assigned processes to reprocess, if empty defaults to all
     *                                             associated with samplesToReprocess
     * @param resultDataType                       result data type
     * @param cloneSamplesAssignedProcessesRecords user
     *                                             selected list of samples who's assigned processes should be cloned
     * @throws RemoteException RemoteException
     * @throws ServerException ServerException
     * @throws NotFound        When expected data records aren't found.
     * @throws IoError         Generic IOError
     * @throws FilterException    When an exception occurs when attempting to filter.
     * @throws AlreadyExists      When something already exists, when it shouldn't.
     * @throws InvalidValue       When an invalid field type is set
     * @throws WorkflowException  Workflow exception
     * @throws CancelException Thrown when the action should be canceled
     */
    public void handleReprocessingWithTable(List<DataRecord> samplesToReprocess,
                                            List<List<DataRecord>> assignedProcessesToReprocess,
                                            String resultDataType,
                                            List<DataRecord> cloneSamplesAssignedProcessesRecords) throws
            RemoteException, ServerException, WorkflowException, NotFound, IoError, CancelException, FilterException,
            InvalidValue, AlreadyExists {
        List<DataRecordMapPair> cloneSamplesAssignedProcesses = null;
        // A null or empty clone list is treated the same way, as "clone nothing", so later code
        // can always call contains and removeAll on it.
        if (cloneSamplesAssignedProcessesRecords == null || cloneSamplesAssignedProcessesRecords.size() == 0) {
            cloneSamplesAssignedProcesses = new ArrayList<DataRecordMapPair>();
        } else {
            cloneSamplesAssignedProcesses = DataRecordMapPair.toDataRecordMapPairList(cloneSamplesAssignedProcessesRecords, this.managerContext);
        }

        List<DataRecordMapPair> samples = DataRecordMapPair.toDataRecordMapPairList(samplesToReprocess, this.managerContext);

        // Samples that were only picked for cloning are added to the working list, so their
        // assigned processes are also fetched and shown in the table. The contains check keeps
        // each sample in the list only once.
        if (cloneSamplesAssignedProcesses.size() > 0) {
            for (DataRecordMapPair cloneSample : cloneSamplesAssignedProcesses) {
                if (!samples.contains(cloneSample)) {
                    samples.add(cloneSample);
                }
            }
        }

        //Get a list of assigned processes per sample
        List<List<DataRecordMapPair>> samplesAssignedProcs = null;

        //If the user didn't provide assigned processes to reprocess, use the assigned processes of given samples
        if (assignedProcessesToReprocess.isEmpty()) {
            samplesAssignedProcs =
                    DataRecordMapPair.toDataRecordMapPairListList(
                            this.dataRecordManager.getParentsOfType(
                                    DataRecordMapPair.getDataRecordList(samples),
                                    "AssignedProcess", this.user),
                            this.managerContext);
        } else {
            samplesAssignedProcs = new ArrayList<List<DataRecordMapPair>>(
                    DataRecordMapPair.toDataRecordMapPairListList(assignedProcessesToReprocess, this.managerContext));
            // Samples added only for cloning get their own assigned processes, so every sample has a list.
            if (samples.size() > samplesAssignedProcs.size()) {
                samplesAssignedProcs.addAll(DataRecordMapPair.toDataRecordMapPairListList(
                        this.dataRecordManager.getParentsOfType(
                                DataRecordMapPair.getDataRecordList(
                                        samples.subList(samplesAssignedProcs.size(), samples.size())),
                                "AssignedProcess", this.user),
                        this.managerContext));
            }
        }

        //Map of samples and assigned processes the user wanted reprocessed
        Multimap<DataRecordMapPair, DataRecordMapPair> assignedProcsBySample = mapListsByList(samples, samplesAssignedProcs);

        //Get returnpoints of assigned processes
        List<DataRecordMapPair> assignedProcsList = new ArrayList<DataRecordMapPair>(assignedProcsBySample.values());
        // The return points are lined up with assignedProcsList by index, so that list must keep
        // the same order that was passed to getChildrenOfType.
        Multimap<DataRecordMapPair, DataRecordMapPair> returnPointsByAssignedProc = mapListsByList(assignedProcsList,
                DataRecordMapPair.toDataRecordMapPairListList(
                        this.dataRecordManager.getChildrenOfType(
                                DataRecordMapPair.getDataRecordList(assignedProcsList), "ReturnPoint",
                                this.user),
                        this.managerContext));

        //Get samples for returnPoints and drop the return points that can't be used
        Map<DataRecordMapPair, DataRecordMapPair> returnPointSmaples =
                getSamplesForReturnPoints(new HashSet<DataRecordMapPair>(returnPointsByAssignedProc.values()));
        // This must run after the samples are fetched, because validity depends on each sample's
        // Volume and Concentration. The multimap and the map are both changed in place.
        filterValidReturnPoints(returnPointsByAssignedProc, returnPointSmaples);

        //Get assigned process with no available return points and mark the qc statuses failed
        List<DataRecordMapPair> assignedProcsWithNoValidReturnPoints = getAssignedProcessesWithNoReturnPoints
                (returnPointsByAssignedProc);
        // Assigned processes without any return point have no key left in the multimap.
        for (DataRecordMapPair assignedProc : assignedProcsList) {
            if (!returnPointsByAssignedProc.containsKey(assignedProc)) {
                assignedProcsWithNoValidReturnPoints.add(assignedProc);
            }
        }

        //set qc status failed if the assigned process has no validReturnPoints
        if (!StringUtils.isEmpty(resultDataType)) {
            List<DataRecordMapPair> samplesToMarkFailed = new ArrayList<DataRecordMapPair>();
            // This loop pairs each sample with the assigned process list at the same index, so
            // samplesAssignedProcs must have at least as many lists as samples.
            for (int i = 0; i < samples.size(); i++) {
                DataRecordMapPair sample = samples.get(i);
                List<DataRecordMapPair> assignedProcs = samplesAssignedProcs.get(i);
                for (int j = 0; j < assignedProcs.size(); j++) {
                    DataRecordMapPair assignedProc = assignedProcs.get(j);
                    if (assignedProcsWithNoValidReturnPoints.contains(assignedProc)) {
                        samplesToMarkFailed.add(sample);
                    }
                }
            }
            // Samples whose assigned processes are being cloned are never marked failed, even when
            // they have no valid return point.
            samplesToMarkFailed.removeAll(cloneSamplesAssignedProcesses);
            setQCStatusToFailedOfDataType(samplesToMarkFailed, resultDataType);
        }

        //Check for the selection list plugin and the server build number
        boolean selectionListPluginPresent = this.dataMgmtServer.getServerPluginManager(
                this.user).getPluginDescriptor("com.renlavex.plugin.workflows.process.reprocessing" +
                ".ReprocessSelectionList") != null;
        int buildNum = this.dataMgmtServer.getServerVersionInfo().getBuildNumber();

        // With no assigned processes, the table is skipped. OK ends the action with nothing
        // changed, and Cancel throws CancelException.
        if (assignedProcsBySample.isEmpty()) {
            boolean noAssignedProcConfirm = this.clientCallback.showOkCancelDialog("No Assigned Processes Present",
                    "No assigned processes present on the samples being reprocessed");

            if (!noAssignedProcConfirm) {
                throw new CancelException();
            }

            return;
        }

        ReprocessingTableDisplayBase<DataRecordMapPair, DataRecordMapPair, DataRecordMapPair> reprocessingTable;

        //Use the selection list table if the build is recent enough and selection list handling is enabled on the server
        if (buildNum >= 548 && selectionListPluginPresent) {
            reprocessingTable = new ReprocessingTable711<DataRecordMapPair, DataRecordMapPair, DataRecordMapPair>(assignedProcsBySample,
                    returnPointsByAssignedProc,
                    this.managerContext);
        } else {
            reprocessingTable = new ReprocessingTable710<DataRecordMapPair, DataRecordMapPair, DataRecordMapPair>(assignedProcsBySample,
                    returnPointsByAssignedProc,
                    this.managerContext);
        }

        // Any failure while the table is shown, including Errors, is wrapped in a
        // WorkflowException so that callers only deal with the declared exception types.
        try {
            reprocessingTable.display(true);
        } catch (Throwable exception) {
            throw new WorkflowException("Failed to display reprocessing table", exception);
        }

        Map<DataRecordMapPair, DataRecordMapPair> selectedReturnPointsByAssignedProcs =
                reprocessingTable.getSelectedReturnPointsByAssignedProccess();
        // A null selection means the user closed or cancelled the table, so nothing gets
        // reprocessed.
        if (selectedReturnPointsByAssignedProcs == null) {
            throw new CancelException();
        }
        updateSamplesFromSelection(assignedProcsBySample, returnPointsByAssignedProc, reprocessingTable
                .getSelectedReturnPointsByAssignedProccess(), returnPointSmaples, cloneSamplesAssignedProcesses);
    }

    /**
     * Handles processing with a table of return points and assigned processes associated with samples.
     *
     * @param samplesToReprocess                   Samples associated with the assigned processes to reprocess
     * @param resultDataType                       result data types associated with given samples
     * @param cloneSamplesAssignedProcessesRecords user
     *                                             selected list of samples who's assigned processes should be cloned
     * @throws RemoteException RemoteException
     * @throws ServerException ServerException
     * @throws CancelException Thrown when the action should be canceled
     * @throws NotFound        When expected data records aren't found.
     * @throws IoError         Generic IOError
     * @throws FilterException    When an exception occurs when attempting to filter.
     * @throws AlreadyExists      When something already exists, when it shouldn't.
     * @throws InvalidValue       When an invalid field type is set
     * @throws WorkflowException  Workflow exception
     */
    public void handleProcessingWithTable(List<DataRecord> samplesToReprocess, String resultDataType,
                                          List<DataRecord> cloneSamplesAssignedProcessesRecords) throws RemoteException, NotFound, IoError, ServerException, CancelException, FilterException,
            InvalidValue, AlreadyExists, WorkflowException {
        List<List<DataRecord>> assignedProcessesToReprocess = new ArrayList<List<DataRecord>>();
        handleReprocessingWithTable(samplesToReprocess, assignedProcessesToReprocess, resultDataType,
                cloneSamplesAssignedProcessesRecords);
    }

    /**
     * Given maps of assigned processes, return points and return point samples remove elements of assigned processes and return point samples from maps that
     * don't satify criteria to be return points for that assigned process
     *
     * @param returnPointsByAssignedProc a map with the key as the assigned process and the values as return point possible return points
     * @param returnPointSamples         a map with the key as the return point and the value as the associated sample
     * @param <AP>                       type of assigned process map extends record map pair
     * @param <RP>                       type of return point record map pair extends record map pair
     * @param <SP>                       type of sample, map extends record map pair
     * @throws WorkflowException   Workflow exception
     */
    private <AP extends RecMapPair, RP extends RecMapPair, SP extends RecMapPair> void filterValidReturnPoints
            (Multimap<AP, RP> returnPointsByAssignedProc, Map<RP, SP> returnPointSamples)
            throws WorkflowException {

        Iterator<Entry<AP, RP>> assignedProcReturnPointItr = returnPointsByAssignedProc.entries().iterator();
        while (assignedProcReturnPointItr.hasNext()) {
            Entry<AP, RP> assignedProcReturnPointEntry = assignedProcReturnPointItr.next();
            RP returnPoint = assignedProcReturnPointEntry.getValue();

            // Every return point has an entry here because getSamplesForReturnPoints throws
            // instead of leaving a return point unmapped, so the lookup is not expected to give
            // null.
            SP returnPointSample = returnPointSamples.get(returnPoint);

            // The sample's record id is boxed into a Long before the comparison because equals on
            // a Long only matches another Long, so the SampleRecordId field value must also come
            // back as a Long for a return point to pass this check.
            if (!Long.valueOf(returnPointSample.getDataRecord().getRecordId()).equals(returnPoint.get
                    ("SampleRecordId"))) {
                throw new WorkflowException("ReturnPoint SampleRecordId (" + returnPoint.get("SampleRecordId") +
                        ")  doesn't equal given Sample RecordId (" + returnPointSample.getDataRecord().getRecordId() +
                        ")");
            }

            Double volume = (Double) returnPointSample.get("Volume");
            Double concentration = (Double) returnPointSample.get("Concentration");
            Double requiredMass = (Double) returnPoint.get("RequiredTotalMass");

            boolean valid = false;

            //If all fields required to calculate the total used mass isn't present, set it to be valid if the volume
            // field isn't present or
            //the volume field is greater than 0
            if (requiredMass != null && concentration != null && volume != null) {
                // The volume times the concentration is the mass the sample still has. For
                // example, a volume of 20 and a concentration of 2.5 give 50, which is enough for
                // a required mass of 40 but not for 60.
                if (volume * concentration >= requiredMass) {
                    valid = true;
                }
            } else {
                //If volume is not present or volume is greater than 0 we can reprocess
                if (volume == null || volume > NumberUtil.EPSILON) {
                    valid = true;
                }
            }

            //If there isn't enough mass
            if (!valid) {
                //Remove this assigned processes return point,
                //the return point becomes unavailable for the assigned process
                assignedProcReturnPointItr.remove();
                //remove the associated sample of the return point
                returnPointSamples.remove(returnPoint);
            }

        }
    }

    /**
     * For the given return points, associate them with the sample used to calculate the return points total used mass eg. a
     * ReturnPoint's SampleRecordId field's value will match the associated sample's RecordId field's value
     *
     * @param returnPoints the return point maps to find samples for
     * @return map of the return points and their associated samples
     * @throws RemoteException    RemoteException
     * @throws IoError            Generic IO error
     * @throws ServerException    ServerException
     * @throws NotFound           Not found exception
     * @throws WorkflowException  if the given return point has no record id attached to it
     */
    private Map<DataRecordMapPair, DataRecordMapPair> getSamplesForReturnPoints(Collection<DataRecordMapPair> returnPoints)
            throws RemoteException, NotFound, IoError, ServerException, WorkflowException {
        Map<DataRecordMapPair, DataRecordMapPair> mappedSamples = new HashMap<DataRecordMapPair, DataRecordMapPair>();

        // Return points with no SampleRecordId are left out of the query, but the loop below still
        // reports them as errors.
        List<Object> sampleRecordIds = ListUtils.removeNullValues(RecMapPairManager.getValueList(returnPoints, "SampleRecordId"));
        List<DataRecord> sampleRecords = this.dataRecordManager.queryDataRecords("Sample", "RecordId",
                sampleRecordIds, this.user);
        Map<Long, DataRecordMapPair> recordIdSamples = DataRecordMapPair.toMapFieldAndPair("RecordId", sampleRecords, this.managerContext);

        List<String> errors = new ArrayList<String>();

        for (DataRecordMapPair returnPoint : returnPoints) {
            // The lookup key is the field value as it is stored, so it has to be a Long to match
            // the keys of this map.
            DataRecordMapPair returnPointSample = recordIdSamples.get(returnPoint.get("SampleRecordId"));
            if (returnPointSample != null) {
                mappedSamples.put(returnPoint, returnPointSample);
            } else {
                StringBuilder errorMessage = new StringBuilder("");
                errorMessage.append("ReturnPoint: ");
                errorMessage.append(returnPoint.get("DataRecordName"));
                errorMessage.append(" RecordId: ");
                errorMessage.append(returnPoint.getDataRecord().getRecordId());
                errorMessage.append(" contains a invalid sample: ");
                errorMessage.append(returnPoint.get("SampleRecordId"));
                errors.add(errorMessage.toString());
            }
        }

        // All return points without a matching sample are collected first and then reported
        // together in one exception, instead of failing on the first one.
        if (!errors.isEmpty()) {
            throw new WorkflowException(StringUtils.join(errors, '\n') +
                    " don't have Sample RecordIds associated with them, Remove these return Points");
        }

        return mappedSamples;
    }

    /**
     * Returns a list of assigned processes from a Multimap of assignedProcesses with their collection of possible return points it has no possible
     * return points
     *
     * @param returnPointsByAssignedProc map of assigned proccesses and their possible return points
     * @param <AP>                       assigned process type
     * @param <RP>                       return point type
     * @return a list of assigned processes from returnPointsByAssignedProc that have an empty collection of return point collection
     */
    private <AP, RP> List<AP> getAssignedProcessesWithNoReturnPoints(Multimap<AP, RP> returnPointsByAssignedProc) {
        List<AP> ret = new ArrayList<AP>();
        for (Entry<AP, Collection<RP>> entry : returnPointsByAssignedProc.asMap().entrySet()) {
            if (entry.getValue().isEmpty()) {
                ret.add(entry.getKey());
            }
        }
        return ret;
    }

    /**
     * creates a multimap with the keys and values from the given lists. Where list position(n) of keys corresponds to list position(n) of values respectively
     * so (key.get(n), value.get(n)
     *
     * @param keys       keys for the multimap
     * @param valuesList list of lists of values for the multi map
     * @param <K>        key type
     * @param <V>        List's value type
     * @return multimap with (key.get(n), value.get(n) where value.get(n) is an element of the list at the position n of List valuesList
     */
    private <K, V> Multimap<K, V> mapListsByList(List<K> keys, List<? extends Collection<V>> valuesList) {
        Multimap<K, V> retMap = HashMultimap.create();
        for (int i = 0; i < keys.size(); i++) {
            // keys and valuesList are paired by index, so valuesList needs at least as many
            // entries as keys. A HashMultimap also drops duplicate key and value pairs.
            retMap.putAll(keys.get(i), valuesList.get(i));
        }
        return retMap;
    }
}

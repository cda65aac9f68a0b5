/*
 * Assigns samples to processes through several steps. It loads any missing sample, request and
 * step records into the params. It removes old AssignedProcess links for samples that don't keep
 * them and asks the user, through an entry table, for details of any requests that don't exist
 * yet. It then links samples to their requests, creates one AssignedProcess parent per sample, and
 * recomputes sample and plate status fields. Most steps walk several lists in parallel, so each
 * list's index must line up with the params order, and record changes go through the passed-in
 * DataRecordChangeManager.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.SampleUtilManager;
import com.renlavex.sapioutils.shared.managers.datarecord.DataRecordChangeManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.DataEntryTable;
import com.renlavex.sapioutils.shared.utilities.recpairs.RecMapPairManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Built only through the static create factory. It relies on the inherited manager context for
 * dataRecordManager, user and clientCallback.
 */
public final class SampleProcessAssigner extends ManagerBase {

    /**
     * Deletes records and reads field values and value lists in bulk.
     */
    private DataRecordUtilManager drum;
    /**
     * Computes the plate status from the fields of the plate's wells.
     */
    private TrackerManager trackerManager;
    /**
     * Finds the Sample children (wells) of plates.
     */
    private SampleUtilManager sum;

    /**
     * {@link DataEntryTable} for entering extra information related to new requests.
     */
    private static class NewRequestInfoTable extends DataEntryTable {

        /**
         * One table row is built per ID in this collection. For a HashSet the row order is
         * unspecified.
         */
        private Collection<String> newRequestIds;
        private String initialMessage = "Fill in the field values for each request being created";
        /**
         * Shown above the table. setInitialRequestDetailsMessage replaces it before display, and
         * each submit rebuilds it from initialMessage.
         */
        private String message = initialMessage;
        /**
         * Stays null with the two-argument constructor, in which case rows carry no SampleId
         * value.
         */
        private Map<String, List<String>> requestIdToSampleIds;

        /**
         * Rows built from this constructor show an empty Sample ID column, because
         * requestIdToSampleIds is left null.
         */
        private NewRequestInfoTable(
                ManagerContext managerContext,
                Collection<String> newRequestIds)
        {
            super(managerContext, "AssignProcess_NewRequest");
            this.newRequestIds = newRequestIds;
        }

        private NewRequestInfoTable(
                ManagerContext managerContext,
                Collection<String> newRequestIds,
                Map<String, List<String>> requestIdToSampleIds)
        {
            super(managerContext, "AssignProcess_NewRequest");
            this.newRequestIds = newRequestIds;
            this.requestIdToSampleIds = requestIdToSampleIds;
        }

        @Override
        protected boolean cancelled() { return true; }

        /**
         * Rejects the submission when any row has a null value in a column marked required. For
         * example, one required column "Lab" left empty on row R2 yields one error, "[R2] field
         * required: Lab", and a false result. An empty string is not null and passes.
         */
        @Override
        protected boolean submitted(List<Map<String, Object>> rows) {

            // Gather required columns
            List<DataFieldDefinition> requiredColumns = new ArrayList<>();
            // Reads the live definitions rather than getInitialColumns, so the check follows the
            // columns actually shown.
            for (DataFieldDefinition def : this.getCurrentDataFieldDefinitions().getDataFieldDefinitionList()) {
                if (def.required) {
                    requiredColumns.add(def);
                }
            }

            // Check whether the required field(s) are filled out
            List<String> errors = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                for (DataFieldDefinition requiredColumn : requiredColumns) {
                    if (row.get(requiredColumn.dataFieldName) == null) {
                        errors.add(
                                "[" + row.get("RequestId") + "] "
                                        + "field required: "
                                        + requiredColumn.displayName
                        );
                    }
                }
            }

            // Built from initialMessage rather than the current message, so errors from earlier
            // attempts don't pile up. This also drops the text set by
            // setInitialRequestDetailsMessage.
            this.message = initialMessage + this.getErrorsFormattedAsHTML(errors);

            // Submission succeeds only when there are no errors
            return errors.size() == 0;
        }

        @Override
        public String getTitle() { return "Enter Request Details"; }

        @Override
        public String getMessage() { return this.message; }

        @Override
        public void performPreFormViewOperations() {
            // Both defaults come from the first row only.
            this.setSampleIdFieldValue();
            this.setRequestIdFieldValue();
        }

        /**
         * Copies the first row's SampleId into the column's default value when it is not blank.
         * This requires at least one current row, and the cast assumes the column is a
         * StringFieldDefinition, as built by getSampleIdField.
         */
        private void setSampleIdFieldValue() {
            final DataFieldDefinition sampleId_field = this.currentDataFieldDefinitions
                    .getDataFieldDefinitionList()
                    .stream()
                    .filter(def -> def.dataFieldName.equals("SampleId"))
                    .findFirst()
                    .orElse(null);
            if (sampleId_field != null) {
                final String sampleId = (String)this.currentRows.get(0).get("SampleId");
                if (!StringUtils.isBlank(sampleId)) {
                    ((StringFieldDefinition)sampleId_field).defaultValue = sampleId;
                }
            }
        }

        /**
         * Same as setSampleIdFieldValue, but for RequestId. The cast assumes the Request form
         * defines RequestId as a string field.
         */
        private void setRequestIdFieldValue() {
            final DataFieldDefinition requestId_field = this.currentDataFieldDefinitions
                    .getDataFieldDefinitionList()
                    .stream()
                    .filter(def -> def.dataFieldName.equals("RequestId"))
                    .findFirst()
                    .orElse(null);
            if (requestId_field != null) {
                final String requestId = (String)this.currentRows.get(0).get("RequestId");
                if (!StringUtils.isBlank(requestId)) {
                    ((StringFieldDefinition)requestId_field).defaultValue = requestId;
                }
            }
        }

        /**
         * Builds the columns from a copy of the Request type's definitions with system fields
         * removed. Fields this class fills in itself, and the whole Request Metrics Form, are
         * dropped, and a read-only Sample ID column is appended. On a remote or server error it
         * logs and returns null.
         */
        @Override
        public List<DataFieldDefinition> getInitialColumns() {
            try {
                // Get data fields for the request form
                DataFieldDefinitionManager dfdm = this.dataMgmtServer.getDataFieldDefManager(this.user);
                List<DataFieldDefinition> returnDefs = FormBuilder
                        .copyAndRemoveSystemFields(
                                dfdm.getDataFieldDefinitions("Request")
                        )
                        .getDataFieldDefinitionList();

                // Remove fields that will be set for us and
                // enable RequestId so that we can swap out IDs via the table
                Iterator<DataFieldDefinition> returnDefsItr = returnDefs.iterator();
                while (returnDefsItr.hasNext()) {
                    DataFieldDefinition def = returnDefsItr.next();
                    // These values are set elsewhere, for example ServicesRequested is merged per
                    // process in assignSamplesToProcess, so the user is not asked for them.
                    if (def.dataFieldName.equalsIgnoreCase("ServicesRequested")
                            || def.dataFieldName.equalsIgnoreCase("AddSamplesMethod")
                            || def.dataFieldName.equalsIgnoreCase("NumberOfSamples")
                            || def.dataFieldName.equalsIgnoreCase("AreSamplesLibraries")
                            || def.dataFieldName.equalsIgnoreCase("ArePoolsIncluded")
                            || def.formName.equalsIgnoreCase("Request Metrics Form"))
                    {
                        returnDefsItr.remove();

                    }
                    // RequestId is editable so the user can rename a new request.
                    // assignSamplesToProcess then finds the renamed row through its SampleId list.
                    if (def.dataFieldName.equals("RequestId")) {
                        def.editable = true;
                    }
                }

                // Show the sample IDs each request is being created for
                returnDefs.add(this.getSampleIdField());

                return returnDefs;

            } catch (RemoteException | ServerException exception) {
                try {
                    this.logError(exception);
                } catch (ServerException nested_exception) {
                    // Raised only when logging itself fails, and it carries the original exception
                    // rather than the logging one.
                    throw new RuntimeException("Failed to log exception", exception);
                }
            }
            return null;
        }

        /**
         * SampleId is not a Request field. It is shown for reference only and removed from each
         * row before the Request records are created.
         */
        private DataFieldDefinition getSampleIdField() {
            StringFieldDefinition sampleIdField = new StringFieldDefinition();
            sampleIdField.dataFieldName = "SampleId";
            sampleIdField.displayName = "Sample ID";
            sampleIdField.visible = true;
            sampleIdField.editable = false;
            return sampleIdField;
        }

        @Override
        public List<Map<String, Object>> getInitialRows() {
            // For example, ID R1 mapped to [S1, S2] gives the row {RequestId: R1, SampleId: "S1,
            // S2"}. An ID missing from a non-empty map gets a null SampleId.
            List<Map<String, Object>> retRows = new ArrayList<>();
            for (String requestId : newRequestIds) {
                Map<String, Object> row = new HashMap<>();
                row.put("RequestId", requestId);
                if (!MapUtils.isEmpty(requestIdToSampleIds)) {
                    // set the request's sample IDs on the row
                    List<String> sampleIds = requestIdToSampleIds.get(requestId);
                    // The ", " separator is what assignSamplesToProcess splits on when it matches
                    // a renamed request back to its samples.
                    row.put("SampleId", StringUtils.join(sampleIds, ", "));
                }
                retRows.add(row);
            }
            return retRows;
        }

        protected static NewRequestInfoTable create(
                ManagerContext managerContext,
                Collection<String> newRequestIds)
        {
            return new NewRequestInfoTable(managerContext, newRequestIds);
        }

        protected static NewRequestInfoTable create(
                ManagerContext managerContext,
                Collection<String> newRequestIds,
                Map<String, List<String>> requestIdsToSampleIds)
        {
            return new NewRequestInfoTable(managerContext, newRequestIds, requestIdsToSampleIds);
        }
    }

    /**
     * Takes the shared TrackerManager rather than creating one, while the record and sample
     * helpers are built from the same context.
     */
    private SampleProcessAssigner(ManagerContext managerContext, TrackerManager trackerManager) {
        this.setManagerContext(managerContext);
        this.drum = new DataRecordUtilManager(managerContext);
        this.sum = new SampleUtilManager(managerContext);
        this.trackerManager = trackerManager;
    }

    /**
     * Params are assumed to be in one fixed order, and every per-sample list built below is
     * indexed to match it. The steps run in this order: resolve records, drop old assigned
     * processes, create missing requests, link samples to requests, add new AssignedProcess
     * records, then recompute statuses. If the user does not submit the request table, the method
     * throws CancelException before any request or AssignedProcess is created.
     */
    protected void assignSamplesToProcess(
            DataRecordChangeManager drcMan,
            List<SampleProcessAssignmentParams> params,
            boolean useClientCallbackForInfo)
        throws RemoteException, ServerException, NotFound, IoError, CancelException, TrackerException, AlreadyExists, IllegalCollectionException
    {
        // Retrieve samples, requests and process step numbers
        SampleProcessAssignmentParams.retrieveAnySampleRecordsNeeded(params, this.managerContext);
        SampleProcessAssignmentParams.retrieveAnyRequestRecordsNeeded(params, this.managerContext);
        SampleProcessAssignmentParams.retrieveAnyProcessStepNumbersNeeded(params, this.managerContext);

        // Samples whose existing assigned processes should be removed
        List<DataRecord> samplesToRemoveAPs = new ArrayList<>();
        List<RecMapPair> samples = new ArrayList<>();

        // Requests that need to be created, with their sample IDs
        Set<String> newRequestIds = new HashSet<>();
        Map<String, List<String>> requestToSampleIds = new HashMap<>();

        // Params with no existing request are grouped by request ID. For example, S1 and S2 both
        // naming the missing request R9 give newRequestIds {R9} and requestToSampleIds {R9: [S1,
        // S2]}.
        for (SampleProcessAssignmentParams param : params) {
            samples.add(param.getSample());

            RecMapPair existingRequest = param.getRequest();
            if (existingRequest == null) {
                String requestId = param.getRequestId();
                newRequestIds.add(requestId);
                List<String> sampleIds = requestToSampleIds.computeIfAbsent(requestId, k -> new ArrayList<>());
                sampleIds.add(param.getSampleId());
            }
            if (!param.shouldKeepAssignedProcess()) {
                samplesToRemoveAPs.add(param.getSample().getDataRecord());
            }
        }

        // Plates holding any of the samples are collected before anything changes, and the Set
        // removes duplicates. Their statuses are recomputed at the end.
        Set<DataRecord> platesSet = new HashSet<>(ListUtils.flattenListKeepDuplicates(this.dataRecordManager.getParentsOfType(RecMapPairManager.getDataRecordsForPairs(samples), "Plate", this.user)));
        // Duplicates are kept, so an AssignedProcess shared by two samples being reassigned
        // appears once per sample.
        List<DataRecord> assignedProcsToRemove = ListUtils.flattenListKeepDuplicates(this.dataRecordManager.getParentsOfType(samplesToRemoveAPs, "AssignedProcess", this.user));

        // Remove AssignedProcess links
        if (assignedProcsToRemove.size() > 0) {
            // One child list per AssignedProcess, in the same order, so index i pairs each
            // AssignedProcess with its children.
            List<List<DataRecord>> listOfChildSamples = this.dataRecordManager.getChildrenOfType(assignedProcsToRemove, "Sample", this.user);
            List<DataRecord> recordsToDelete = new ArrayList<>();
            for (int i = 0; i < assignedProcsToRemove.size(); i++) {
                DataRecord assignedProc = assignedProcsToRemove.get(i);
                List<DataRecord> assignedProcChildSamples = listOfChildSamples.get(i);
                // An AssignedProcess shared with other samples is kept and only the reassigned
                // samples are unlinked from it. One with a single child is deleted. For example,
                // with children S1, S2 and S3 and only S1 reassigned, S1 is unlinked and the
                // record stays for S2 and S3.
                if (assignedProcChildSamples.size() > 1) {
                    Collection<?> samplesToRemoveLink = CollectionUtils.intersection(samplesToRemoveAPs, assignedProcChildSamples);
                    for (Object sampleToRemove : samplesToRemoveLink) {
                        assignedProc.removeChild((DataRecord) sampleToRemove, null, this.user);
                    }
                } else {
                    recordsToDelete.add(assignedProc);
                }
            }

            if (useClientCallbackForInfo) {
                this.clientCallback.displayInfo(
                        "Deleting "
                                + recordsToDelete.size()
                                + " old assigned process"
                                + (recordsToDelete.size() == 1 ? "" : "es")
                );
            }
            this.drum.deleteRecords(recordsToDelete, false);
        } else if (useClientCallbackForInfo) {
            this.clientCallback.displayInfo("No assigned processes to delete");
        }

        // New requests need user input through the table, so this fails before showing anything
        // when there is no client callback.
        if (newRequestIds.size() > 0) {
            if (this.clientCallback == null) {
                throw new UnsupportedOperationException("Can't create requests without clientCallback: " + newRequestIds);
            }

            NewRequestInfoTable requestInfoTable = NewRequestInfoTable.create(this.managerContext, newRequestIds, requestToSampleIds);

            this.setInitialRequestDetailsMessage(newRequestIds, requestInfoTable);

            // Any result other than SUBMITTED aborts the whole assignment. At that point no
            // request or AssignedProcess has been created.
            if (requestInfoTable.display(true) != DataEntryTable.ReturnStatus.SUBMITTED) {
                throw new CancelException();
            }

            // These rows hold what the user entered, and RequestId may differ from the ID first
            // proposed.
            List<Map<String, Object>> newRequestsFields = requestInfoTable.getCurrentRows();
            if (useClientCallbackForInfo) {
                this.clientCallback.displayInfo(
                        "Creating " +
                                newRequestsFields.size() +
                                " new request" +
                                (newRequestsFields.size() == 1 ? "" : "s")
                );
            }

            List<Object> requestIds = newRequestsFields.stream()
                    .map(requestFields -> requestFields.get("RequestId"))
                    .collect(Collectors.toList());
            // IDs the user typed that already match a stored request are reused rather than
            // created again.
            List<DataRecord> existingRequests = this.dataRecordManager.queryDataRecords("Request", "RequestId", requestIds, this.user);
            Set<Object> existingRequestIds = this.getExistingRequestIds(existingRequests);
            if (!IterableUtil.isBlank(existingRequestIds) && useClientCallbackForInfo) {
                this.clientCallback.displayInfo(
                        "These Requests already exist in the system, using existing Requests: " + StringUtils.join(existingRequestIds, ", ")
                );
            }
            // Copies are used so that removing SampleId below leaves newRequestsFields intact. The
            // fallback matching needs those SampleId values.
            List<Map<String, Object>> requestsFieldMapCopy = this.createListMapCopyRemoveExisting(newRequestsFields, existingRequestIds);

            // SampleId is not a Request field, so drop it before creating the requests
            requestsFieldMapCopy.forEach(map -> map.remove("SampleId"));
            List<DataRecord> newRequestRecords = this.dataRecordManager.addDataRecords("Request", requestsFieldMapCopy, this.user);
            List<DataRecordMapPair> newRequests = DataRecordMapPair.toDataRecordMapPairList(newRequestRecords, this.managerContext);
            Map<Object, DataRecordMapPair> requestsByRequestId = DataRecordMapPair.toMapFieldAndPair(newRequests, "RequestId");

            List<DataRecordMapPair> existingRequestMapPairs = DataRecordMapPair.toDataRecordMapPairList(existingRequests, this.managerContext);
            // Existing requests are added to the same lookup, so a row renamed to an existing ID
            // still resolves.
            requestsByRequestId.putAll(DataRecordMapPair.toMapFieldAndPair(existingRequestMapPairs, "RequestId"));
            for (SampleProcessAssignmentParams param : params) {
                if (param.getRequest() == null) {
                    // This finds the request when its ID was kept as proposed. A renamed row is
                    // not under the original ID, so it falls through to matching by sample ID.
                    DataRecordMapPair request = requestsByRequestId.get(param.getRequestId());
                    if (request != null) {
                        param.setRequest(request);
                    } else {
                        // The request ID was changed in the table, so find the row by its sample IDs
                        Map<String, Object> requestFields = newRequestsFields.stream()
                                .filter(map -> {
                                    if (map.get("SampleId") == null) {
                                        return false;
                                    }
                                    // Reverses the ", " join from getInitialRows, so "S1, S2"
                                    // splits into S1 and S2. The first row listing this sample
                                    // wins.
                                    String[] sampleIds = ((String) map.get("SampleId")).split("\\s*,\\s*");
                                    for (String sampleId : sampleIds) {
                                        if (sampleId.trim().equals(param.getSampleId())) {
                                            return true;
                                        }
                                    }
                                    return false;
                                })
                                .findFirst()
                                .orElse(null);
                        if (requestFields != null) {
                            Object requestId = requestFields.get("RequestId");
                            DataRecordMapPair dataRecordMapPair = requestsByRequestId.get(requestId);
                            param.setRequest(dataRecordMapPair);
                            // Saves the edited ID on the param so later steps see the name the
                            // request was created under.
                            param.setRequestId((String)requestId);
                        } else {
                            // Reached when no row's SampleId list contains this sample, for
                            // example when the row was built without a SampleId value.
                            throw new IllegalStateException("Error associating a new request to a sample.");
                        }
                    }
                }
            }
        } else if (useClientCallbackForInfo) {
            this.clientCallback.displayInfo("No new requests to create");
        }

        // Find the requests each sample already belongs to
        List<List<DataRecord>> samplesParentRequests = this.dataRecordManager.getAncestorsOfType(RecMapPairManager.getDataRecordsForPairs(samples), "Request", this.user);

        // Add samples to the request if needed
        for (int i = 0; i < params.size(); i++) {
            SampleProcessAssignmentParams param = params.get(i);
            List<DataRecord> sampleParentRequests = samplesParentRequests.get(i);

            RecMapPair request = param.getRequest();

            // Append to list of services requested if the request has that field
            if (request.getFields().containsKey("ServicesRequested")) {
                String servicesRequested = this.addServicesRequestedOnRequestFields(request.getFields(), Arrays.asList(param.getProcessName()));
                drcMan.setFieldOnRecord(request.getDataRecord(), "ServicesRequested", servicesRequested);
            }

            // The sample is linked only when the request is not already among its ancestors and
            // the param allows adding.
            if (!sampleParentRequests.contains(request.getDataRecord()) && param.canAddToRequest()) {
                drcMan.addChild(request.getDataRecord(), param.getSample().getDataRecord());
            }
        }

        List<List<Object>> newApStatusesLists = new ArrayList<>();
        List<Map<String, Object>> newAssignedProcessFields = new ArrayList<>();
        List<List<DataRecord>> newAssignedProcessChildren = new ArrayList<>();
        // Builds one AssignedProcess per param. For example, workflow "Library Prep" gives the
        // Status "Ready for - Library Prep". That status is also kept per sample as a one-item
        // list for the status recomputation.
        for (int i = 0; i < params.size(); i++) {
            SampleProcessAssignmentParams param = params.get(i);
            RecMapPair sample = param.getSample();
            Map<String, Object> newFields = new HashMap<>();
            newFields.put("SampleId", sample.get("SampleId"));
            newFields.put("RequestRecordId", param.getRequest().getDataRecord().getRecordId());
            newFields.put("OtherSampleId", sample.get("OtherSampleId"));
            newFields.put("SampleRecordId", sample.get("RecordId"));
            newFields.put("ProcessStepNumber", param.getProcessStepNumber());
            newFields.put("Status", "Ready for - " + param.getWorkflowName());
            newFields.put("ProcessName", param.getProcessName());
            newFields.put("Reprocessing", param.shouldMarkReprocess());
            newAssignedProcessFields.add(newFields);
            // Each new AssignedProcess gets exactly one child, its own sample, at the same index
            // as its fields.
            newAssignedProcessChildren.add(Arrays.asList(sample.getDataRecord()));
            newApStatusesLists.add(Arrays.asList(newFields.get("Status")));
        }

        // The loop below assumes the created records come back in the same order as
        // newAssignedProcessFields.
        List<DataRecord> newAssignedProcessRecords = this.dataRecordManager.addDataRecords("AssignedProcess", newAssignedProcessFields, this.user);
        for (int i = 0; i < newAssignedProcessRecords.size(); i++) {
            DataRecord newAssignedProcRecord = newAssignedProcessRecords.get(i);
            for (DataRecord assignedProcChild : newAssignedProcessChildren.get(i)) {
                drcMan.addChild(newAssignedProcRecord, assignedProcChild);
            }
        }

        if (useClientCallbackForInfo) {
            this.clientCallback.displayInfo("Updating sample statuses");
        }
        // The samples' AssignedProcess parents are read again at this point. Removals done above
        // show in that read, and the new statuses are passed in separately.
        this.updateSampleStatusesFromAPs(drcMan, RecMapPairManager.getDataRecordsForPairs(samples), newApStatusesLists, platesSet);
    }

    /**
     * Reads RequestId from each found request. The set drops duplicates, and the result is used to
     * tell which table rows to skip when creating records.
     */
    private Set<Object> getExistingRequestIds(List<DataRecord> existingRequests) throws NotFound, RemoteException {
        Set<Object> existingRequestIds = new HashSet<>();
        for (DataRecord existingRequest : existingRequests) {
            existingRequestIds.add(existingRequest.getDataField("RequestId", this.user));
        }
        return existingRequestIds;
    }

    /**
     * Returns shallow copies of the rows whose RequestId is not already stored, in table order.
     * The input rows are not modified.
     */
    private List<Map<String, Object>> createListMapCopyRemoveExisting(
            List<Map<String, Object>> newRequestsFields,
            Set<Object> existingRequestIds
    )
            throws NotFound, RemoteException
    {
        List<Map<String, Object>> requestsFieldMapCopy = new ArrayList<>();
        for (Map<String, Object> newRequestsField : newRequestsFields) {
            Object requestId = newRequestsField.get("RequestId");
            if (!existingRequestIds.contains(requestId)) {
                Map<String, Object> mapCopy = new HashMap<>(newRequestsField);
                requestsFieldMapCopy.add(mapCopy);
            }
        }
        return requestsFieldMapCopy;
    }

    /**
     * Chooses singular or plural wording from the number of new IDs. submitted later replaces this
     * text if a submit fails validation.
     */
    private void setInitialRequestDetailsMessage(Set<String> newRequestIds, NewRequestInfoTable requestInfoTable) {
        if (newRequestIds.size() == 1) {
            requestInfoTable.message = "You have indicated to create a new Request, please enter Request Details.";
        } else {
            requestInfoTable.message = "You have indicated to create new Requests, please enter Request Details.";
        }
    }

    /**
     * Merges additional services into the request's comma-separated ServicesRequested value: it
     * splits, trims, drops blank entries and removes duplicates. For example, " A, B ,," plus [C]
     * becomes A, B and C joined by commas. The order comes from a HashSet and is unspecified. It
     * throws NotFound when the field is absent, which is why the caller checks the key first.
     */
    private String addServicesRequestedOnRequestFields(Map<String, Object> requestFields, Collection<String> additionalServices) throws NotFound {
        if (!requestFields.containsKey("ServicesRequested")) {
            throw new NotFound("ServicesRequested field does not exist.");
        }
        Set<String> servicesRequestedSet = new HashSet<>(additionalServices);
        String servicesRequested = (String)requestFields.get("ServicesRequested");
        if (!StringUtils.isBlank(servicesRequested)) {
            servicesRequestedSet.addAll(Arrays.asList(StringUtils.split(StringUtils.trim(servicesRequested), ',')));
        }
        Set<String> trimmedServicesRequested = new HashSet<>();
        for (String serviceRequested : servicesRequestedSet) {
            if (!StringUtils.isBlank(serviceRequested)) {
                trimmedServicesRequested.add(StringUtils.trim(serviceRequested));
            }
        }
        // The result is joined with "," and no space, whatever spacing the stored value used.
        String servicesRequestedCombined = StringUtils.join(trimmedServicesRequested, ',');

        // Written back into the given map as well as returned, so the caller's copy of the fields
        // reflects the merge.
        requestFields.put("ServicesRequested", servicesRequestedCombined);
        return servicesRequestedCombined;
    }

    /**
     * Computes each sample's status from the Status values of all its AssignedProcess parents plus
     * the new ones. Each plate's status is then computed from its wells, with the new sample
     * statuses applied. sampleRecords and newApStatuses must share one index order.
     */
    private void updateSampleStatusesFromAPs(
            DataRecordChangeManager drcMan,
            List<DataRecord> sampleRecords,
            List<List<Object>> newApStatuses,
            Set<DataRecord> platesSet
    )
            throws RemoteException, ServerException, IoError, NotFound
    {
        List<List<DataRecord>> parentAssignedProcesses = this.dataRecordManager.getParentsOfType(sampleRecords, "AssignedProcess", this.user);
        // One list of Status values per sample. The loop below appends to these lists, so they
        // must be mutable.
        List<List<Object>> statusLists = this.drum.getValueLists(parentAssignedProcesses, "Status");

        // Add the new APs to the existing statuses
        for (int i = 0; i < statusLists.size(); i++) {
            // For example, a sample with a remaining status "In Process - X" and the new status
            // "Ready for - Y" is judged from both values.
            statusLists.get(i).addAll(newApStatuses.get(i));
        }

        Map<DataRecord, String> newStatusBySample = new HashMap<>();
        for (int i = 0; i < sampleRecords.size(); i++) {
            DataRecord sampleRecord = sampleRecords.get(i);
            List<Object> statusList = statusLists.get(i);
            // Duplicate statuses collapse in the set. A null Status becomes a null entry rather
            // than being dropped.
            String status = TrackerManager.getStatus(new HashSet<>(this.convertToStrings(statusList)));
            if (!StringUtils.isBlank(status)) {
                drcMan.setFieldOnRecord(sampleRecord, "ExemplarSampleStatus", status);
                newStatusBySample.put(sampleRecord, status);
            } else {
                // A blank status leaves the sample field unchanged and only warns. clientCallback
                // is used here without a null check.
                this.clientCallback.displayWarning("No sample status generated for sample " + sampleRecord.getValue("SampleId", this.user));
            }
        }

        List<DataRecord> plateList = new ArrayList<>(platesSet);
        // Wells are the plates' Sample children, read in plate order so index i matches plateList.
        List<List<DataRecord>> plateWellLists = this.sum.getChildrenOfTypeSample(plateList);
        List<List<Map<String, Object>>> wellFieldsLists = drum.getFieldsForRecords(plateWellLists);
        for (int i = 0; i < plateList.size(); i++) {
            DataRecord plate = plateList.get(i);
            List<DataRecord> wells = plateWellLists.get(i);
            List<Map<String, Object>> wellFieldsList = wellFieldsLists.get(i);
            for (int j = 0; j < wells.size(); j++) {
                DataRecord well = wells.get(j);
                Map<String, Object> wellFields = wellFieldsList.get(j);
                // Stored well fields may still hold the old status, because updates go through
                // drcMan. The new status is overlaid by record, and wells outside this assignment
                // keep their stored value.
                String newStatus = newStatusBySample.get(well);
                if (newStatus != null) {
                    wellFields.put("ExemplarSampleStatus", newStatus);
                }
            }
            String plateStatus = this.trackerManager.getPlateStatus(wellFieldsList);
            if (!StringUtils.isBlank(plateStatus)) {
                // As with samples, a blank plate status only produces a warning.
                drcMan.setFieldOnRecord(plate, "ExemplarPlateStatus", plateStatus);
            } else {
                this.clientCallback.displayWarning("No plate status generated for plate: " + plate.getValue("PlateId", this.user));
            }
        }
    }

    /**
     * Keeps null entries as nulls and turns every other value into its toString text, so the
     * output has the same size as the input.
     */
    private Collection<String> convertToStrings(List<Object> statusList) {
        List<String> strings = new ArrayList<>();
        for (Object object : statusList) {
            strings.add(object != null ? object.toString() : null);
        }
        return strings;
    }

    /**
     * The constructor is private, so this factory is the only way to build the assigner.
     */
    protected static SampleProcessAssigner create(ManagerContext managerContext, TrackerManager trackerManager) {
        return new SampleProcessAssigner(managerContext, trackerManager);
    }
}

/*
 * Holds the inputs for assigning one sample to a process step: the sample as a record or just an
 * id, the process and workflow names, an optional step number, the request as a record or an id,
 * and three flags. The static helpers take a batch of these objects and fill in whatever is
 * missing with bulk queries. They look up Sample records by SampleId and Request records by
 * RequestId. Step numbers come from active Process records and their ProcessWorkflow children.
 * Step lookup reads each sample's ExemplarSampleType, so retrieveAnySampleRecordsNeeded must run
 * before retrieveAnyProcessStepNumbersNeeded, or a param without a sample record throws a
 * NullPointerException.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SampleProcessAssignmentParams {
	private RecMapPair sample = null;
	private String sampleId, processName, workflowName, requestId;
	private RecMapPair request = null;
	private Long processStepNumber = null;
	private boolean keepAssignedProcess = false;
	/**
	 * Defaults to true; only the constructors' markReprocess argument or setMarkReprocess changes
	 * it.
	 */
	private boolean markReprocess = true;
	/**
	 * No constructor takes this flag, so it stays true unless setCanAddToRequest is called.
	 */
	private boolean canAddToRequest = true;

	/**
	 * Leaves the step number and both records null, so the retrieve helpers must resolve them
	 * later.
	 */
	public SampleProcessAssignmentParams(String sampleId, String processName, String workflowName, String requestId, boolean keepAssignedProcess, boolean markReprocess) {
		this(sampleId, processName, workflowName, null, requestId, keepAssignedProcess, markReprocess);
	}

	public SampleProcessAssignmentParams(RecMapPair sample, String processName, String workflowName, String requestId, boolean keepAssignedProcess, boolean markReprocess) {
		this(sample, processName, workflowName, null, requestId, keepAssignedProcess, markReprocess);
	}

	/**
	 * Delegates to the request-record constructor with a null step number, so request must be
	 * non-null or reading its RequestId throws.
	 */
	public SampleProcessAssignmentParams(RecMapPair sample, String processName, String workflowName, RecMapPair request, boolean keepAssignedProcess, boolean markReprocess) {
		this(sample, processName, workflowName, null, request, keepAssignedProcess, markReprocess);
	}

	public SampleProcessAssignmentParams(String sampleId, String processName, String workflowName, Long processStepNumber, String requestId, boolean keepAssignedProcess, boolean markReprocess) {
		this.sampleId = sampleId;
		this.processName = processName;
		this.workflowName = workflowName;
		this.processStepNumber = processStepNumber;
		this.requestId = requestId;
		this.keepAssignedProcess = keepAssignedProcess;
		this.markReprocess = markReprocess;
	}

	public SampleProcessAssignmentParams(RecMapPair sample, String processName, String workflowName, Long processStepNumber, String requestId, boolean keepAssignedProcess, boolean markReprocess) {
		// The SampleId is read from the record, so sample must be non-null; setting the record
		// afterwards keeps sampleId and sample consistent.
		this((String)sample.get("SampleId"), processName, workflowName, processStepNumber, requestId, keepAssignedProcess, markReprocess);
		this.setSample(sample);
	}

	public SampleProcessAssignmentParams(RecMapPair sample, String processName, String workflowName, Long processStepNumber, RecMapPair request, boolean keepAssignedProcess, boolean markReprocess) {
		this((String)sample.get("SampleId"), processName, workflowName, processStepNumber, (String)request.get("RequestId"), keepAssignedProcess, markReprocess);
		this.setSample(sample);
		this.setRequest(request);
	}

	public RecMapPair getSample() {
		return sample;
	}

	/**
	 * Does not update sampleId; the retrieve helpers query only when the record is null, so a
	 * record set here is used as is.
	 */
	public void setSample(RecMapPair sample) {
		this.sample = sample;
	}

	public String getSampleId() {
		return sampleId;
	}

	public void setSampleId(String sampleId) {
		this.sampleId = sampleId;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public boolean shouldMarkReprocess() {
		return markReprocess;
	}

	public boolean shouldKeepAssignedProcess() {
		return keepAssignedProcess;
	}

	public void setKeepAssignedProcess(boolean keepAssignedProcess) {
		this.keepAssignedProcess = keepAssignedProcess;
	}

	public void setMarkReprocess(boolean markReprocess) {
		this.markReprocess = markReprocess;
	}

	public Long getProcessStepNumber() {
		return processStepNumber;
	}

	public void setProcessStepNumber(Long processStepNumber) {
		this.processStepNumber = processStepNumber;
	}

	public RecMapPair getRequest() {
		return request;
	}

	public void setRequest(RecMapPair request) {
		this.request = request;
	}

	public boolean canAddToRequest() {
		return canAddToRequest;
	}

	public void setCanAddToRequest(boolean canAddToRequest) {
		this.canAddToRequest = canAddToRequest;
	}

	/**
	 * Returns one entry per param in the same order, including null where no request record has
	 * been set or found.
	 */
	protected static List<RecMapPair> getRequests(List<SampleProcessAssignmentParams> params) {
		List<RecMapPair> retRequests = new ArrayList<>();
		for (SampleProcessAssignmentParams param : params) {
			retRequests.add(param.getRequest());
		}
		return retRequests;
	}

	/**
	 * Groups params that lack a sample record by id, so one query serves all of them and params
	 * sharing an id get the same record; ids with no matching Sample keep a null record.
	 */
	protected static void retrieveAnySampleRecordsNeeded(List<SampleProcessAssignmentParams> params, ManagerContext managerContext)
			throws RemoteException, NotFound, IoError, ServerException {
		Multimap<String, SampleProcessAssignmentParams> paramsBySampleId = HashMultimap.create();
		Collection<String> sampleIdsNeeded = new HashSet<>();

		for (SampleProcessAssignmentParams param : params) {
			if (param.getSample() == null) {
				sampleIdsNeeded.add(param.getSampleId());
				paramsBySampleId.put(param.getSampleId(), param);
			}
		}

		// Skips the query entirely when every param already has its record.
		if (!sampleIdsNeeded.isEmpty()) {
			List<DataRecord> retrievedSampleRecords = managerContext.getDataRecordManager().queryDataRecords("Sample", "SampleId",
					new ArrayList<>(sampleIdsNeeded), managerContext.getUser());
			List<DataRecordMapPair> retrievedSamples = DataRecordMapPair.toDataRecordMapPairList(retrievedSampleRecords, managerContext);
			for (DataRecordMapPair sample : retrievedSamples) {
				for (SampleProcessAssignmentParams param : paramsBySampleId.get(sample.getSampleId())) {
					param.setSample(sample);
				}
			}
		}
	}

	/**
	 * Same pattern as the sample lookup, keyed by RequestId; unmatched ids leave the request null.
	 */
	protected static void retrieveAnyRequestRecordsNeeded(List<SampleProcessAssignmentParams> params, ManagerContext managerContext)
			throws RemoteException, NotFound, IoError, ServerException {
		Multimap<String, SampleProcessAssignmentParams> paramsByRequestId = HashMultimap.create();
		Collection<String> requestIdsNeeded = new HashSet<>();

		for (SampleProcessAssignmentParams param : params) {
			if (param.getRequest() == null) {
				requestIdsNeeded.add(param.getRequestId());
				paramsByRequestId.put(param.getRequestId(), param);
			}
		}

		if (!requestIdsNeeded.isEmpty()) {
			List<DataRecord> retrievedSampleRecords = managerContext.getDataRecordManager().queryDataRecords("Request",
					"RequestId", new ArrayList<>(requestIdsNeeded), managerContext.getUser());
			List<DataRecordMapPair> retrievedRequests = DataRecordMapPair.toDataRecordMapPairList(retrievedSampleRecords, managerContext);
			for (DataRecordMapPair request : retrievedRequests) {
				for (SampleProcessAssignmentParams param : paramsByRequestId.get((String)request.get("RequestId"))) {
					param.setRequest(request);
				}
			}
		}
	}

	/**
	 * Resolves only the null step numbers, then throws IllegalStateException on the first param
	 * whose key has no entry, leaving earlier params already updated.
	 */
	protected static void retrieveAnyProcessStepNumbersNeeded(List<SampleProcessAssignmentParams> params, ManagerContext managerContext)
			throws RemoteException, ServerException, NotFound, IoError {
		Set<String> processNamesNeeded = new HashSet<>();
		for (SampleProcessAssignmentParams param : params) {
			if (param.getProcessStepNumber() == null) {
				processNamesNeeded.add(param.getProcessName());
			}
		}

		// Returns before any query when every param already has a step number.
		if (processNamesNeeded.isEmpty()) {
			return;
		}

		Map<String, Long> processNameCache = cacheProcessWorkflows(processNamesNeeded, managerContext);

		for (SampleProcessAssignmentParams param : params) {
			if (param.getProcessStepNumber() != null) {
				continue;
			}
			// The key must match the format built in cacheProcessWorkflows, e.g. process
			// "Extraction", workflow "Prep" and sample type "Blood" give "Extraction-Prep-Blood";
			// a null part appears as "null".
			String cacheKey = param.getProcessName() + "-" + param.getWorkflowName() + "-" + param.getSample().get("ExemplarSampleType");
			Long processStepNumber = processNameCache.get(cacheKey);
			if (processStepNumber == null) {
				throw new IllegalStateException("Failed to find process step number for: " + cacheKey);
			}
			param.setProcessStepNumber(processStepNumber);
		}
	}

	/**
	 * Maps "processName-workflowName-sampleType" to a step number for active processes only; if
	 * two workflows produce the same key, the later one overwrites the earlier.
	 */
	private static Map<String, Long> cacheProcessWorkflows(Set<String> processNames, ManagerContext managerContext)
			throws RemoteException, ServerException, NotFound, IoError {
		DataRecordManager dataRecordManager = managerContext.getDataRecordManager();
		User user = managerContext.getUser();
		Map<String, Long> processStepNumberCache = new HashMap<>();

		List<DataRecord> processRecords = dataRecordManager.queryDataRecords("Process", "ProcessName", new ArrayList<>(processNames), user);
		List<DataRecordMapPair> processes = DataRecordMapPair.toDataRecordMapPairList(processRecords, managerContext);

		// The loop below indexes processes and these child lists by the same i, so it relies on
		// both staying in processRecords order.
		List<List<DataRecord>> processWorkflowRecords = dataRecordManager.getChildrenOfType(processRecords, "ProcessWorkflow", user);
		List<List<DataRecordMapPair>> processWorkflowsLists = getDataRecordMapPairListList(processWorkflowRecords, managerContext);

		for (int i = 0; i < processes.size(); i++) {
			DataRecordMapPair process = processes.get(i);
			if (Boolean.TRUE.equals(process.get("IsActive"))) {
				String processName = (String)process.get("ProcessName");
				List<DataRecordMapPair> processWorkflows = processWorkflowsLists.get(i);
				for (int j = 0; j < processWorkflows.size(); j++) {
					DataRecordMapPair processWorkflow = processWorkflows.get(j);
					// Unboxing means a ProcessWorkflow with no ProcessStepNumber throws a
					// NullPointerException.
					long processStepNumber = (Long)processWorkflow.get("ProcessStepNumber");
					String workflowName = (String)processWorkflow.get("WorkflowName");
					Object inputSampleTypes = processWorkflow.get("InputSampleType");

					// The regex trims spaces around commas, so "Blood , Tissue" yields "Blood" and
					// "Tissue", each with its own key; a null InputSampleType yields a single key
					// with nothing after the last hyphen.
					String[] sampleTypes = inputSampleTypes != null ? String.valueOf(inputSampleTypes).split("\\s*,\\s*") : new String[] { "" };

					if (sampleTypes != null) {
						for (String sampleType : sampleTypes) {
							processStepNumberCache.put(processName + "-" + workflowName + "-" + sampleType, processStepNumber);
						}
					}
				}
			}
		}

		return processStepNumberCache;
	}

	/**
	 * Fetches fields for every nested record in one call, then rebuilds the nesting with a running
	 * index, e.g. [[a,b],[],[c]] flattens to [a,b,c] and listIndex takes 0 and 1 for the first
	 * list, none for the second and 2 for the third.
	 */
	private static List<List<DataRecordMapPair>> getDataRecordMapPairListList(List<List<DataRecord>> records, ManagerContext managerContext)
			throws RemoteException, ServerException {
		List<List<DataRecordMapPair>> ret = new ArrayList<>();

		// Duplicates must be kept, or the field maps would no longer line up one-to-one with the
		// records.
		List<DataRecord> flatRecords = ListUtils.flattenListKeepDuplicates(records);
		List<Map<String, Object>> retrievedFields = managerContext.getDataRecordManager().getFieldsForRecords(flatRecords, managerContext.getUser());

		int listIndex = 0;
		for (int i = 0; i < records.size(); i++) {
			List<DataRecord> dataRecords = records.get(i);
			List<DataRecordMapPair> dataPairs = new ArrayList<>();
			for (int j = 0; j < dataRecords.size(); j++) {
				dataPairs.add(new DataRecordMapPair(dataRecords.get(j), retrievedFields.get(listIndex)));
				listIndex++;
			}
			ret.add(dataPairs);
		}
		return ret;
	}
}

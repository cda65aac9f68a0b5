/*
 * Tracks samples, plates and their AssignedProcess records through the ordered workflows of a
 * Process. It reads each process's workflow sequence from ProcessWorkflow records, and moves
 * samples to "In Process" when a workflow starts (updateSamples). It advances or completes their
 * processes when the workflow ends (completeSamples), and passes open processes and return points
 * on to aliquots (processAliquots). Status strings of the form "Ready for - X", "In Process - X"
 * and "Completed - X" are the shared state: getStatus merges several into one sample or plate
 * status, and updatePlateStatus recomputes plate status from the wells after each change. Workflow
 * lists, process workflow definitions, the process assigner and a time stamp are cached per
 * instance, and several entry points choose between the context's active workflow and its notebook
 * experiment.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookexperiment.TemplateExperiment;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportColumn;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.collection.list.ListUtil;
import com.renlavex.sapio.commons.exemplar.eln.ElnNotebookManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModel;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parent;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.Parents;
import com.renlavex.sapio.commons.exemplar.recordmodel.relationship.RecordModelRelationshipManager;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.exceptions.NoSuchDataTypeException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.CustomReportHelper;
import com.renlavex.sapioutils.shared.managers.CustomReportManagerExtender;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.managers.datarecord.DataRecordChangeManager;
import com.renlavex.sapioutils.shared.utilities.ArgsCheck;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.StringUtil;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.sampleidcompare.SampleIdComparator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-instance caches, so one instance reused across calls keeps the workflow lists and
 * process definitions it first loaded; a new TrackerManager reads them again from the server.
 */
public class TrackerManager extends ManagerBase {
	/**
	 * Cache of workflow names per process name, in the order the report rows arrived; filled
	 * lazily by getProcessWorkflowList and never cleared, and the lists handed out are these same
	 * objects.
	 */
	Map<String, List<String>> workflowLists;
	/**
	 * Static, so it is shared by every instance and overwritten by each constructor call with the
	 * configured receive status; it is used as the sample status when there is no previous
	 * workflow to be completed for.
	 */
	private static String customReceivedStatus = null;
	ExemplarConfig config;

	private RecordModelManager recMan;
	private RecordModelInstanceManager instMan;
	private RecordModelRelationshipManager relaMan;

	/**
	 * Created on first use by getSampleProcessAssigner and then reused for every later assignment
	 * through this manager.
	 */
	private SampleProcessAssigner processAssignerCache = null;
	/**
	 * Set once on first use and never reset, so every start and end stamp and every turnaround
	 * time computed by this instance measures against that same moment.
	 */
	private Calendar currentTimeCalendar;
	private DataRecordUtilManager dataRecordUtilManager;
    /**
     * Lazy cache of active processes' ProcessWorkflow rows, keyed by process name and then by step
     * number in ascending order; built once by getProcessWorkflowDefinitions.
     */
    private Map<String, TreeMap<Long, Map<String, Object>>> processNameToProcessWorkflowByStepNumber;

	/**
	 * Wraps the config lookup failures into RemoteException, so a caller only sees the RMI
	 * exception type even when the configuration record is missing or unreadable.
	 */
	public TrackerManager(ManagerContext managerContext) throws RemoteException {
		setManagerContext(managerContext);
		workflowLists = new HashMap<>();
		currentTimeCalendar = null;
		dataRecordUtilManager = new DataRecordUtilManager(managerContext);
		try {
			config = new ExemplarConfig(managerContext);
			customReceivedStatus = config.getCustomReceiveStatus();
		} catch (ServerException | NotFound | IoError se) {
			throw new RemoteException(se.toString());
		}
	}

	/**
	 * Returns the cached list on a hit; on a miss it runs one report over all processes and caches
	 * every process it finds, so a later lookup of another process usually costs no query. Callers
	 * receive the cached list object itself.
	 */
	public List<String> getProcessWorkflowList(String processName)
			throws RemoteException, NotFound, IoError, TrackerException {
		if (workflowLists.containsKey(processName)) {
			return workflowLists.get(processName);
		} else {
			// Report rows carry ProcessName, ProcessStepNumber and WorkflowName; the sort settings
			// on the first two set the order of rows, and that row order becomes the workflow
			// order within each process's list.
			CustomReport customReport = new CustomReport();
			customReport.addTerm("Process", "RecordId", 0, "0");
			ReportColumn columnProcessName = customReport.addColumn("Process", "ProcessName");
			columnProcessName.setSortBy(1);
			columnProcessName.setSortOrder(0);
			 ReportColumn columnProcessStepNumber = customReport.addColumn("ProcessWorkflow", "ProcessStepNumber");
	            columnProcessStepNumber.setSortBy(1);
	            columnProcessStepNumber.setSortOrder(1);

	            customReport.addColumn("ProcessWorkflow", "WorkflowName");
			CustomReport customProcessReport = null;
			try {
				customProcessReport = dataMgmtServer.getCustomReportManager(user).runCustomReport(user, customReport);
			} catch (RemoteException | ServerException e) {
				throw new TrackerException(e);
			}

			// Each row is one ProcessWorkflow of one process, read as a field map keyed by column
			// field name.
			List<Map<String, Object>> results = CustomReportManagerExtender
					.getListOfFieldsFromReportResult(customProcessReport);
			// Built apart and added only for processes not cached yet, so a later miss leaves the
			// cached lists as they were.
			Map<String, List<String>> reportLists = new HashMap<>();
			// Rows are appended in report order, e.g. rows (P, A), (P, B), (Q, C) give P -> [A, B]
			// and Q -> [C].
			for (int i = 0; i < results.size(); i++) {
				String process = (String) results.get(i).get("ProcessName");
				String workflow = (String) results.get(i).get("WorkflowName");
				if (reportLists.containsKey(process)) {
					reportLists.get(process).add(workflow);
				} else {
					List<String> workflowList = new ArrayList<>();
					workflowList.add(workflow);
					reportLists.put(process, workflowList);
				}
			}
			reportLists.forEach(workflowLists::putIfAbsent);

			// if there are no workflows for this process, return an empty
			// workflow list
			if (!workflowLists.containsKey(processName)) {
				// An unknown process name is cached with an empty list, so repeated lookups of it
				// don't run the report again and step checks treat it as having zero workflows.
				workflowLists.put(processName, new ArrayList<String>());
			}

			return workflowLists.get(processName);
		}
	}

	/**
	 * 
	 * @deprecated use {@link #getProcessWorkflowList(DataRecord)}
	 */
	@Deprecated
	public List<String> getProcessWorkflowList(DataRecord process, String processName)
			throws IoError, RemoteException, TrackerException {
		ArgsCheck.isNull(processName);

		// Blank-only checks are not done here: only the exact empty string is rejected, and the
		// record argument is ignored.
		if (processName.isEmpty()) {
			throw new TrackerException("Process name can not be empty");
		}

		try {
			return getProcessWorkflowList(processName);
		} catch (NotFound e) {
			throw new TrackerException(e);
		}
	}

    /**
     * Reads the ProcessName field of the Process record and defers to the cached name lookup, so
     * an unset name reaches that lookup as null.
     */
    public List<String> getProcessWorkflowList(DataRecord process)
            throws IoError, RemoteException, TrackerException, NotFound {
        String processName = process.getStringVal("ProcessName", user);
        return getProcessWorkflowList(processName);
    }
    
	/**
	 * Lists come back in the order of the sample's AssignedProcess parents, one workflow list per
	 * process, relying on getValueList keeping that order.
	 */
	public List<List<String>> getProcessWorkflowsLists(DataRecord sample)
			throws RemoteException, IoError, ServerException, NotFound, TrackerException {
		ArgsCheck.isNull(sample);

		List<DataRecord> processes = sample.getParentsOfType("AssignedProcess", user);
		List<Object> processNames = dataRecordManager.getValueList(processes, "ProcessName", user);
		List<List<String>> workflowsLists = new ArrayList<List<String>>(processes.size());

		for (Object processName : processNames) {
			List<String> workflows = getProcessWorkflowList((String) processName);
			workflowsLists.add(workflows);
		}
		return workflowsLists;
	}

	/**
	 * The step number counts workflows from 1 for the step the process is on, so the next workflow
	 * sits at index stepNumber; for workflows [A, B, C], step 0 gives A, step 2 gives C and step 3
	 * gives null (no next step).
	 */
	public String getNextWorkflow(String processName, long stepNumber)
			throws RemoteException, NotFound, IoError, TrackerException {
		ArgsCheck.isNull(processName);

		List<String> workflowList = getProcessWorkflowList(processName);

		// Steps from 0 to the list size are accepted; anything else throws, e.g. step 4 for three
		// workflows, or any step above 0 for a process with no workflows.
		if (stepNumber < 0 || stepNumber > workflowList.size()) {
			throw new TrackerException("Step number " + stepNumber + " is not in the definition for " + processName);
		} else if (stepNumber == workflowList.size()) {
			return null;
		}
		return workflowList.get((int) stepNumber);
	}

	public String getPrevWorkflow(String processName, long stepNumber)
			throws RemoteException, NotFound, IoError, TrackerException {
		ArgsCheck.isNull(processName);

		List<String> workflowList = getProcessWorkflowList(processName);

		if (stepNumber < 0 || stepNumber > workflowList.size()) {
			throw new TrackerException("Step number " + stepNumber + " is not in the definition for " + processName);
		} else if (stepNumber < 2) {
			return null;
		}
		// The workflow before the current one (index stepNumber - 1) is at index stepNumber - 2;
		// for [A, B, C], step 3 gives B, step 2 gives A, and steps 0 and 1 give null.
		return workflowList.get((int) stepNumber - 2);
	}

	/**
	 * Returns null, not an exception, when the process has no workflows or is unknown.
	 */
	public String getFirstWorkflow(String processName)
			throws RemoteException, NotFound, IoError, TrackerException {
		ArgsCheck.isNull(processName);

		List<String> workflowList = getProcessWorkflowList(processName);
		if (workflowList.isEmpty()) {
			return null;
		}

		return workflowList.get(0);
	}

	/**
	 * Output stays aligned with the input by position: one entry per map, null where the map lacks
	 * ProcessName or ProcessStepNumber or where the process is already on its last step.
	 */
	public List<String> getNextWorkflows(List<Map<String, Object>> processMaps)
			throws RemoteException, NotFound, IoError, TrackerException {
		ArgsCheck.isNull(processMaps);
		List<String> nextWorkflows = new ArrayList<>(processMaps.size());
		for (Map<String, Object> processFields : processMaps) {
			String processName = (String) processFields.get("ProcessName");
			Long stepNumber = (Long) processFields.get("ProcessStepNumber");
			// ProcessStepNumber is cast to Long, so maps must hold that field as a Long or the
			// cast throws.
			if (processName != null && stepNumber != null) {
				String nextWorkflow = getNextWorkflow(processName, stepNumber);
				nextWorkflows.add(nextWorkflow);
			} else {
				nextWorkflows.add(null);
			}
		}
		return nextWorkflows;
	}

	/**
	 * Mirrors getNextWorkflows with getPrevWorkflow, giving one entry per map and null for missing
	 * fields or for steps below 2.
	 */
	public List<String> getPrevWorkflows(List<Map<String, Object>> processMaps)
			throws RemoteException, NotFound, IoError, TrackerException {
		ArgsCheck.isNull(processMaps);
		List<String> prevWorkflows = new ArrayList<>(processMaps.size());
		for (Map<String, Object> processFields : processMaps) {
			String processName = (String) processFields.get("ProcessName");
			Long stepNumber = (Long) processFields.get("ProcessStepNumber");
			if (processName != null && stepNumber != null) {
				String prevWorkflow = getPrevWorkflow(processName, stepNumber);
				prevWorkflows.add(prevWorkflow);
			} else {
				prevWorkflows.add(null);
			}
		}
		return prevWorkflows;
	}

	/**
	 * Same alignment rule as getNextWorkflows; only ProcessName is needed, since the first
	 * workflow doesn't depend on the step.
	 */
	public List<String> getFirstWorkflows(List<Map<String, Object>> processMaps)
			throws RemoteException, NotFound, IoError, TrackerException {
		ArgsCheck.isNull(processMaps);
		// Memo kept for this call only; a process whose first workflow is null is looked up again
		// each time, which still hits the instance cache.
		Map<String, String> alreadyRetrievedWorkflowsByProcess = new HashMap<>();
		List<String> firstWorkflows = new ArrayList<>(processMaps.size());

		for (Map<String, Object> processFields : processMaps) {
			String processName = (String) processFields.get("ProcessName");
			String firstWorkflow = null;
			if (processName != null) {
				firstWorkflow = alreadyRetrievedWorkflowsByProcess.get(processName);
				if (firstWorkflow == null) {
					firstWorkflow = getFirstWorkflow(processName);
					alreadyRetrievedWorkflowsByProcess.put(processName, firstWorkflow);
				}
			}
			firstWorkflows.add(firstWorkflow);
		}
		return firstWorkflows;
	}

	/**
	 * see getNextWorkflows()
	 */
	public List<List<String>> getNextWorkflowLists(List<List<Map<String, Object>>> processMapLists)
			throws RemoteException, NotFound, IoError, TrackerException {
		// Applies getNextWorkflows to each inner list, keeping the outer and inner positions of
		// the input.
		ArgsCheck.isNull(processMapLists);
		List<List<String>> nextWorkflowLists = new ArrayList<>(processMapLists.size());
		for (List<Map<String, Object>> processMaps : processMapLists) {
			List<String> nextWorkflowList = getNextWorkflows(processMaps);
			nextWorkflowLists.add(nextWorkflowList);
		}
		return nextWorkflowLists;
	}

	/**
	 * see getPrevWorkflows()
	 */
	public List<List<String>> getPrevWorkflowLists(List<List<Map<String, Object>>> processMapLists)
			throws RemoteException, NotFound, IoError, TrackerException {
		// Applies getPrevWorkflows to each inner list, keeping the outer and inner positions of
		// the input.
		ArgsCheck.isNull(processMapLists);
		List<List<String>> prevWorkflowLists = new ArrayList<>(processMapLists.size());
		for (List<Map<String, Object>> processMaps : processMapLists) {
			List<String> prevWorkflowList = getPrevWorkflows(processMaps);
			prevWorkflowLists.add(prevWorkflowList);
		}
		return prevWorkflowLists;
	}

	/**
	 * 
	 * @param processesMapLists
	 *            processes for multiple samples
	 * @return list of next workflows for the processes for each sample
	 * @throws RemoteException
	 * @throws NotFound
	 * @throws IoError
	 * @throws TrackerException
	 */
	public List<List<List<String>>> getNextWorkflowListLists(List<List<List<Map<String, Object>>>> processesMapLists)
			throws RemoteException, NotFound, IoError, TrackerException {
		// Three levels deep: sample, then parent sample, then that parent's processes, as built by
		// processAliquots.
		ArgsCheck.isNull(processesMapLists);
		List<List<List<String>>> nextWorkflowsLists = new ArrayList<>(processesMapLists.size());
		for (List<List<Map<String, Object>>> processMapLists : processesMapLists) {
			List<List<String>> nextWorkflowList = getNextWorkflowLists(processMapLists);
			nextWorkflowsLists.add(nextWorkflowList);
		}
		return nextWorkflowsLists;
	}

	/**
	 * 
	 * @param processesMapLists
	 *            processes for multiple samples
	 * @return list of the previous workflows for the processes for each sample
	 * @throws RemoteException
	 * @throws NotFound
	 * @throws IoError
	 * @throws TrackerException
	 */
	public List<List<List<String>>> getPrevWorkflowsListLists(List<List<List<Map<String, Object>>>> processesMapLists)
			throws RemoteException, NotFound, IoError, TrackerException {
		// processAliquots uses this result for the workflow each parent sample just finished, at
		// the same sample, parent and process positions as the field maps passed in.
		ArgsCheck.isNull(processesMapLists);
		List<List<List<String>>> prevWorkflowsLists = new ArrayList<>(processesMapLists.size());
		for (List<List<Map<String, Object>>> processMapLists : processesMapLists) {
			List<List<String>> prevWorkflowList = getPrevWorkflowLists(processMapLists);
			prevWorkflowsLists.add(prevWorkflowList);
		}
		return prevWorkflowsLists;
	}

	/**
	 * 
	 * @param sampleMaps
	 *            samples
	 * @return overall plate status of the plate
	 */
	public String getPlateStatus(List<Map<String, Object>> sampleMaps) {

		// Throws when the list itself is null; a null entry in the list would fail at the map
		// lookup below.
		ArgsCheck.isNull(sampleMaps);

		Set<String> wellStatuses = new HashSet<>();

		for (Map<String, Object> sampleFields : sampleMaps) {
			String sampleId = (String) sampleFields.get("SampleId");
			String sampleStatus = (String) sampleFields.get("ExemplarSampleStatus");

			// Wells without a SampleId or without a status are left out, so empty positions on a
			// plate don't affect the plate status.
			if ((sampleId != null) && (!sampleId.isEmpty()) && (sampleStatus != null) && (!sampleStatus.isEmpty())) {
				wellStatuses.add(sampleStatus);
			}
		}

		return getStatus(wellStatuses);
	}

	/**
	 * Merges a set of statuses into one: an empty set gives "", a single status is returned
	 * unchanged, and a larger set is split by prefix and rebuilt for the highest-ranking prefix
	 * present.
	 */
	public static String getStatus(Set<String> statuses) {
		ArgsCheck.isNull(statuses);

		// An empty set yields the empty string, which callers treat as "no status" and replace
		// with a fallback.
		if (statuses.isEmpty()) {
			return "";
		} else if (statuses.size() == 1) {
			// A lone status skips all parsing, so even an unprefixed value such as "Rejected"
			// passes through as it is.
			return statuses.iterator().next();
		} else {

			Set<String> readyStatuses = new HashSet<>();
			Set<String> inProcessStatuses = new HashSet<>();
			Set<String> completedStatuses = new HashSet<>();
			Set<String> otherStatuses = new HashSet<>();

			String readyFor = "Ready for - ";
			String inProcess = "In Process - ";
			String completed = "Completed - ";
			int readyLength = readyFor.length();
			int inProcessLength = inProcess.length();
			int completedLength = completed.length();

			// Each status is matched against the three prefixes in order; a status with none of
			// them goes to the other set whole, without splitting.
			for (String status : statuses) {
				String ending;
				Set<String> addStatuses;
				if (status.startsWith(readyFor)) {
					ending = status.substring(readyLength);
					addStatuses = readyStatuses;
				} else if (status.startsWith(inProcess)) {
					ending = status.substring(inProcessLength);
					addStatuses = inProcessStatuses;
				} else if (status.startsWith(completed)) {
					ending = status.substring(completedLength);
					addStatuses = completedStatuses;
				} else {
					otherStatuses.add(status);
					continue;
				}

				// Splits joined workflow names, so "Ready for - A, B and C" and "Ready for - A,
				// and B" both yield the separate names A, B, C or A, B; duplicates across statuses
				// merge in the set.
				String[] workflows = ending.split("(, (and )?)|( and )");
				for (String workflow : workflows) {
					addStatuses.add(workflow);
				}
			}

			String status = "";
			// Ranking is In Process, then Ready for, then Completed, then unprefixed; lower-ranked
			// statuses are dropped, e.g. {"Ready for - A", "In Process - B"} keeps only B under
			// the In Process prefix.
			if (inProcessStatuses.size() > 0) {
				status = StringUtil.buildString(inProcessStatuses, "In Process - ");
			} else if (readyStatuses.size() > 0) {
				status = StringUtil.buildString(readyStatuses, "Ready for - ");
			} else if (completedStatuses.size() > 0) {
				status = StringUtil.buildString(completedStatuses, "Completed - ");
			} else if (otherStatuses.size() > 0) {
				status = StringUtil.buildString(otherStatuses);
			}
			return status;
		}
	}

	/**
	 * Does nothing for a null list; otherwise writes each plate's ExemplarPlateStatus, computed
	 * from the current fields of its Sample children.
	 */
	public void updatePlateStatus(List<DataRecord> plates) throws RemoteException, IoError, ServerException {

		if (plates != null) {
			// Wells are read in one batch for all plates, and the nested result is indexed by
			// plate position, so the statuses list lines up with plates.
			List<List<DataRecord>> plateWellLists = dataRecordManager.getChildrenOfType(plates, "Sample", user);
			DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
			List<List<Map<String, Object>>> wellMapLists = dataRecordUtils.getFieldsForRecords(plateWellLists);
			List<Object> plateStatuses = new ArrayList<>(plates.size());
			for (int plateIndex = 0; plateIndex < plates.size(); plateIndex++) {
				List<Map<String, Object>> wellMaps = wellMapLists.get(plateIndex);
				String plateStatus = this.getPlateStatus(wellMaps);
				plateStatuses.add(plateStatus);
			}
			dataRecordUtils.setValuesForRecords(plates, "ExemplarPlateStatus", plateStatuses);
		}
	}

	/**
	 * Appends one list to the first argument: for each inner list of existing return point
	 * numbers, the next number to use is its maximum plus one.
	 */
	public static void addProcessPointNumbersList(List<List<Long>> returnPointNextNumberLists,
			List<List<Object>> returnPointNumberList) {
		List<Long> returnPointNextNumbers = new ArrayList<>(returnPointNumberList.size());
		for (List<Object> returnPointNumbers : returnPointNumberList) {
			long maxNumber = 0;
			for (Object pointNumber : returnPointNumbers) {
				// Nulls are skipped and the maximum starts at 0, so [1, 3, null] gives 4 and an
				// empty list gives 1; values must be Long.
				if (pointNumber != null && maxNumber < ((Long) pointNumber)) {
					maxNumber = (Long) pointNumber;
				}
			}
			returnPointNextNumbers.add(maxNumber + 1);
		}
		returnPointNextNumberLists.add(returnPointNextNumbers);
	}

	/**
	 * Returns ProcessWorkflow records whose InputSampleType lists the given sample type, or has no
	 * type at all; returns null when that field is not defined or the database is neither MySQL
	 * nor Oracle.
	 */
	public List<DataRecord> getProcessWorkflowList(String sampleType, Collection<String> processNames)
			throws RemoteException, IoError, NotFound, ServerException {
		List<DataRecord> returnList = null;
		// The field check comes first, since the query text below names
		// PROCESSWORKFLOW.InputSampleType and can only run when that column exists.
		if (dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions("ProcessWorkflow")
				.get("InputSampleType") != null) {
			String REGEX = "";
			// escape quotes for the SQL string literal
			String escapedSampleType = StringUtils.replace(sampleType, "'", "''");

			// The pattern matches the type as a whole comma-separated item, so for "DNA" the value
			// "RNA,DNA" matches and "cDNA" does not; only single quotes are doubled for the SQL
			// literal.
			if (dataMgmtServer.isMySQL()) {
				REGEX = "PROCESSWORKFLOW.InputSampleType REGEXP '(,|^)" + escapedSampleType + "(,|$)'";
			} else if (dataMgmtServer.isOracle()) {
				REGEX = "REGEXP_LIKE (PROCESSWORKFLOW.InputSampleType, '(,|^)" + escapedSampleType + "(,|$)') ";
			} else {
				return null;
			}
			// Appended to either dialect's condition, so records with an empty InputSampleType are
			// returned too.
			REGEX += " OR PROCESSWORKFLOW.InputSampleType = ''";
			returnList = dataRecordManager.queryDataRecords("ProcessWorkflow", REGEX, user);

			List<DataRecordMapPair> workflowPairs = DataRecordMapPair.toDataRecordMapPairList(returnList,
					managerContext);

			for (DataRecordMapPair pair : workflowPairs) {
				String sampleTypes = (String) pair.get("InputSampleType");
				// A second, in-memory check on word boundaries; records whose InputSampleType is
				// blank are kept, and others are dropped from the returned list unless the trimmed
				// sample type occurs as a whole word.
				Pattern pattern = Pattern.compile("\\b" + sampleType.trim() + "\\b");
				if (!(org.apache.commons.lang3.StringUtils.isBlank(sampleTypes)
						|| pattern.matcher(sampleTypes).find())) {
					returnList.remove(pair.getDataRecord());
				}
			}
		}
		return returnList;
	}

	/**
	 * Returns, for each given sample record id, the request field maps found through the
	 * sample's assigned processes. Samples for which none are found get the requests among
	 * their ancestors.
	 * 
	 * @param sampleRecordIds
	 * @return requests for each sample
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws NoSuchDataTypeException
	 * @throws IoError
	 */
	public List<List<Map<String, Object>>> getRequestsForSampleRecordIds(List<Long> sampleRecordIds)
			throws RemoteException, ServerException, NoSuchDataTypeException, IoError {

		// The main data type from the configuration is the record type treated as the request for
		// both the direct lookup and the ancestor fallback.
		String mainDataType = ExemplarConfig.getMainDataType(managerContext);

		DataFieldDefinitionManager dataFieldDefManager = getManager(DataFieldDefinitionManager.class);

		// The field is set by the constructor, so this fallback applies only if it was cleared
		// after construction.
		if (dataRecordUtilManager == null) {
			dataRecordUtilManager = getManager(DataRecordUtilManager.class);
		}
		DataFieldDefinitions assignedProcessDefs = dataFieldDefManager.getDataFieldDefinitions("AssignedProcess");
		if (assignedProcessDefs == null || assignedProcessDefs.get("RequestRecordId") == null) {
			// AssignedProcess has no RequestRecordId field: use the ancestors
			return dataRecordManager.getFieldsForAncestorsOfTypeById(sampleRecordIds, mainDataType, user);
		}
		// One list of AssignedProcess field maps per sample id, in the order of sampleRecordIds,
		// which the index-based loop below depends on.
		List<List<Map<String, Object>>> assignedProcessLists = dataRecordManager
				.getFieldsForParentsOfTypeById(sampleRecordIds, "AssignedProcess", user);
		List<List<Object>> requestRecordIdLists = new ArrayList<>();

		Set<Long> requestRecordIdsSet = new HashSet<>();

		for (List<Map<String, Object>> assignedProcessList : assignedProcessLists) {
			List<Object> assignedProcessRequestRecordIds = ListUtils.getValueList(assignedProcessList,
					"RequestRecordId");
			requestRecordIdLists.add(assignedProcessRequestRecordIds);
			for (Object requestRecordId : assignedProcessRequestRecordIds) {
				requestRecordIdsSet.add((Long) requestRecordId);
			}
		}
		// Doesn't include null
		requestRecordIdsSet.remove(null);

		// All request ids of all samples are fetched in one call, and the result is then indexed
		// by RecordId for lookups per sample.
		List<Long> requestRecordIdsList = new ArrayList<>(requestRecordIdsSet);
		List<Map<String, Object>> requests = dataRecordUtilManager.getFieldsForRecordIdList(requestRecordIdsList,
				mainDataType);
		
		// Map from RecordId to request fields, used below to resolve each sample's request ids
		// without further queries.
		Map<Object, Map<String, Object>> requestsByRecordId = dataRecordUtilManager.mapValueToFields("RecordId",
				requests);

		List<List<Map<String, Object>>> requestLists = new ArrayList<>(sampleRecordIds.size());

		List<Long> sampleRecordIdsToGetAncestorsFor = new ArrayList<>();
		List<Integer> sampleRecordIdsToGetAncestorsForIndex = new ArrayList<>();
		// Each sample's output list is added before it is filled, so requestLists keeps exactly
		// one entry per input id even when nothing is found.
		for (int sampleIndex = 0; sampleIndex < sampleRecordIds.size(); sampleIndex++) {

			List<Map<String, Object>> sampleRequests = new ArrayList<>();
			requestLists.add(sampleRequests);

			// A set, so a request shared by two of the sample's processes is listed once for that
			// sample.
			Set<Object> requestRecordIds = new HashSet<>(requestRecordIdLists.get(sampleIndex));

			for (Object requestRecordId : requestRecordIds) {
				if (requestRecordId != null) {
					Map<String, Object> request = requestsByRecordId.get(requestRecordId);
					if (request != null) {
						sampleRequests.add(request);
					} else {
						logInfo("Could not find Request with Record ID: " + requestRecordId);
					}
				}
			}

			// Samples that resolved no request are remembered with their positions, so one
			// ancestor query covers them all.
			if (sampleRequests.isEmpty()) {
				sampleRecordIdsToGetAncestorsFor.add(sampleRecordIds.get(sampleIndex));
				sampleRecordIdsToGetAncestorsForIndex.add(sampleIndex);
			}
		}

		List<List<Map<String, Object>>> requestsForSamplesThatFoundNone = new ArrayList<>();

		if (!sampleRecordIdsToGetAncestorsFor.isEmpty()) {
			requestsForSamplesThatFoundNone = dataRecordManager.getFieldsForAncestorsOfTypeById(
					sampleRecordIdsToGetAncestorsFor, mainDataType, user);
		}

		// The ancestor results come back in the order of the ids passed, so position i belongs to
		// the sample stored at index i of the saved positions; e.g. ids [10, 11, 12] where only 11
		// finds nothing put its ancestor list back at index 1.
		for (int sampleIndex = 0; sampleIndex < sampleRecordIdsToGetAncestorsFor.size(); sampleIndex++) {
			requestLists.set(sampleRecordIdsToGetAncestorsForIndex.get(sampleIndex),
					requestsForSamplesThatFoundNone.get(sampleIndex));

		}

		return requestLists;
	}

	/**
	 * Returns the request records for each given sample, see
	 * {@link #getRequestsForSampleRecordIds(List)}.
	 * 
	 * @param samples
	 * @return requests for each sample
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws IoError
	 * @throws NotFound
	 * @throws NoSuchDataTypeException 
	 */
	public List<List<DataRecord>> getRequestsForSamples(List<DataRecord> samples)
			throws RemoteException, ServerException, IoError, NotFound, NoSuchDataTypeException {

		// The main data type is again used as the type of the records to query.
		String mainDataType = ExemplarConfig.getMainDataType(managerContext);
		List<Long> sampleRecordIds = DataRecordUtilManager.getRecordIds(samples);
		List<List<Map<String, Object>>> requestFieldMapList = getRequestsForSampleRecordIds(sampleRecordIds);
		// Requests shared by several samples are queried once; the per-sample field map lists are
		// kept to rebuild the nesting afterwards.
		List<Map<String, Object>> requestFieldMaps = ListUtils.flattenListRemoveDuplicates(requestFieldMapList);

		List<Object> requestRecordIds = ListUtils.getValueList(requestFieldMaps, "RecordId");
		List<DataRecord> requests = dataRecordManager.queryDataRecords(mainDataType, "RecordId", requestRecordIds,
				user);

		// record ids in the order of the queried requests
		requestRecordIds = new ArrayList<>(DataRecordUtilManager.getRecordIds(requests));

		List<List<DataRecord>> requestLists = new ArrayList<>();
		for (List<Map<String, Object>> sampleRequestFieldMaps : requestFieldMapList) {
			List<DataRecord> sampleRequestRecords = new ArrayList<>();
			requestLists.add(sampleRequestRecords);

			for (Map<String, Object> request : sampleRequestFieldMaps) {
				// Looks up each request by RecordId in the queried order; a request id the query
				// didn't return is skipped for that sample.
				int requestIndex = requestRecordIds.indexOf(request.get("RecordId"));
				if (requestIndex != -1) {
					sampleRequestRecords.add(requests.get(requestIndex));
				}
			}
		}

		return requestLists;
	}

	/**
	 * 
	 * @param sample
	 * @return requests of the sample
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws IoError
	 * @throws NotFound
	 * @throws NoSuchDataTypeException 
	 */
	public List<DataRecord> getRequestsForSample(DataRecord sample)
			throws RemoteException, ServerException, IoError, NotFound, NoSuchDataTypeException {
		// Wraps the single sample in a list and returns the first and only per-sample list.
		return getRequestsForSamples(Collections.singletonList(sample)).get(0);
	}

	/**
	 * see other processAliquots definition
	 */
	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType)
			throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue {
		// Same as the full version with no return points, no attach point id and no splitting of
		// shared processes.
		return processAliquots(aliquots, aliquotType, false);
	}

	/**
	 * 
	 * @param aliquots
	 * @param aliquotType
	 * @param returnPoint
	 * @return
	 * @throws RemoteException
	 * @throws IoError
	 * @throws ServerException
	 * @throws NotFound
	 * @throws TrackerException
	 * @throws AlreadyExists
	 * @throws InvalidValue
	 */
	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType, boolean returnPoint)
			throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue {
		// No attach point id is put on the return points.
		return processAliquots(aliquots, aliquotType, returnPoint, null);
	}

	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType, boolean returnPoint,
			boolean splitProcesses)
			throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue {
		// Chooses the String overload via the null literal, so no attach point id is recorded.
		return processAliquots(aliquots, aliquotType, returnPoint, null, splitProcesses);
	}

	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType, boolean returnPoint,
			String attachPointId)
			throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue {
		// Shared processes stay shared; only the full overload can split them.
		return processAliquots(aliquots, aliquotType, returnPoint, attachPointId, false);
	}

	/**
	 * Processes aliquots considering workflowInfo context. Handles the 'Sample' data
	 * type as well as the 'Plate' data type.
	 * 
	 * @param aliquots
	 * @param aliquotType
	 * @return
	 * @throws ServerException
	 * @throws RemoteException
	 */
	public PluginResult processAliquots(List<DataRecord> aliquots, String aliquotType, boolean returnPoint,
			String attachPointId, boolean splitProcesses)
			throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue {

		// The context's active workflow takes precedence; the notebook experiment is used only
		// when there is no active workflow.
		if (activeWorkflow != null) {
			return processAliquots(activeWorkflow, aliquots, aliquotType, returnPoint, attachPointId,
					splitProcesses);

		} else if (notebookExperiment != null) {
			return processAliquots(notebookExperiment, aliquots, aliquotType, returnPoint, attachPointId,
					splitProcesses);

		} else {
			throw new NotFound("Unable to process aliquots! Neither workflow nor experiment is available.");
		}
	}

	public PluginResult processAliquots(ActiveWorkflow activeWorkflow, List<DataRecord> aliquots,
			String aliquotType, boolean returnPoint, String attachPointId, boolean splitProcesses)
			throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue {

		// The active workflow id becomes the ActiveWorkflowId written onto each aliquot.
		long workflowId = activeWorkflow.getActiveWorkflowId();
		return processAliquots(workflowId, aliquots, aliquotType, returnPoint, attachPointId, splitProcesses);
	}

	public PluginResult processAliquots(NotebookExperiment notebookExperiment, List<DataRecord> aliquots,
			String aliquotType, boolean returnPoint, String attachPointId, boolean splitProcesses)
			throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue {

		// For notebook experiments the ELN experiment record id stands in as the workflow id
		// stored on aliquots.
		long workflowId = notebookExperiment.getElnExperimentRecordId();
		return processAliquots(workflowId, aliquots, aliquotType, returnPoint, attachPointId, splitProcesses);
	}

	/**
	 * Processes aliquots by the given workflowId.
	 * 
	 * @param workflowId
	 * @param aliquots
	 * @param aliquotType
	 * @param returnPoint
	 * @param attachPointId
	 * @param splitProcesses
	 * @return
	 * @throws RemoteException
	 * @throws IoError
	 * @throws ServerException
	 * @throws NotFound
	 * @throws TrackerException
	 * @throws AlreadyExists
	 * @throws InvalidValue
	 */
	public PluginResult processAliquots(long workflowId, List<DataRecord> aliquots, String aliquotType,
			boolean returnPoint, String attachPointId, boolean splitProcesses)
			throws RemoteException, IoError, ServerException, NotFound, TrackerException, AlreadyExists, InvalidValue {

		// Rejects other types before any reads or writes, showing an error and returning an
		// unsuccessful result.
		if (!Arrays.asList("Sample", "Plate").contains(aliquotType)) {
			displayError("Aliquot tracking expects attached records of type 'Plate' or 'Sample'.");
			return new PluginResult(false);
		}

		// Update Plates statuses
		// Update Sample statuses
		// Update AssignedProcesses statuses

		// For Plates all Samples on the plates are processed.

		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);

		List<DataRecord> plates = null;
		List<Map<String, Object>> aliquotMaps;

		// For samples, their distinct parent plates are collected, with nulls dropped, for the
		// plate status update at the end.
		if ("Sample".equals(aliquotType)) {
			// aliquot type is Sample
			aliquotMaps = dataRecordManager.getFieldsForRecords(aliquots, user);
			List<DataRecord> parentPlates = dataRecordUtils.getParentOfType(aliquots, "Plate");
			Set<DataRecord> parentPlatesSet = new HashSet<>(parentPlates);
			parentPlatesSet.remove(null);
			plates = new ArrayList<>(parentPlatesSet);

		} else {
			// aliquot type is Plate
			plates = aliquots;
			// For plates, all their wells become the aliquots, and the plates themselves get their
			// status recalculated at the end.
			List<List<DataRecord>> plateWellLists = dataRecordManager.getChildrenOfType(plates, "Sample", user);
			aliquots = new ArrayList<>();
			for (List<DataRecord> plateWellList : plateWellLists) {
				aliquots.addAll(plateWellList);
			}
			aliquotMaps = dataRecordManager.getFieldsForRecords(aliquots, user);
		}

		// Get parent samples with maps
		List<List<DataRecord>> parentLists = dataRecordManager.getParentsOfType(aliquots, "Sample", user);
		// From here on, every nested list is indexed first by aliquot position and then by parent
		// position, which all the index lookups in the main loop rely on.
		List<List<Map<String, Object>>> parentsFieldMapLists = dataRecordUtils.getFieldsForRecords(parentLists);

		// Get parent assigned processes with maps
		List<List<List<DataRecord>>> parentsProcessesLists = dataRecordUtils.getParentListsOfType(parentLists,
				"AssignedProcess");
		List<List<List<Map<String, Object>>>> parentsProcessesFieldMapLists = dataRecordUtils
				.getFieldsForRecordsLists(parentsProcessesLists);

		// Computed before any status change, so these are the workflows each parent process had
		// finished before this call.
		List<List<List<String>>> parentsPreviousWorkflowLists = this
				.getPrevWorkflowsListLists(parentsProcessesFieldMapLists);

		// Next return point number for each parent process, used only when return points are
		// requested.
		List<List<List<Long>>> parentProcessesNextReturnPointLists = null;
		if (returnPoint) {
			// Get next process point numbers
			parentProcessesNextReturnPointLists = this.getProcessPointNumberLists(parentsProcessesLists);
		}

		// Get AssignedProcesses with corresponding wells to process
		List<DataRecord> aliquotProcesses = new ArrayList<>();
		// aliquotProcesses, aliquotLists, the return point map lists and
		// parentsToRemoveFromProcesses are parallel lists: every new process appends to all of
		// them together, so one index addresses the same process in each.
		List<List<DataRecord>> aliquotLists = new ArrayList<>();

		List<List<Map<String, Object>>> aliquotProcessesReturnPointMapLists = null;
		if (returnPoint) {
			aliquotProcessesReturnPointMapLists = new ArrayList<>();
		}

		// Per process, the parents to take out of it; each inner list is shared with the loop's
		// parentRemoveFromProcessesLists, so adding a parent there fills this list too.
		List<List<DataRecord>> parentsToRemoveFromProcesses = new ArrayList<>();

		// samples already attached to each parent process, so an aliquot is not added twice
		List<List<List<List<DataRecord>>>> parentProcessesSamplesList = dataRecordUtils.getChildrenOfType("Sample",
				parentsProcessesLists);

		// Each aliquot's status is merged from the statuses of its parents that are not completed.
		for (int aliquotIndex = 0; aliquotIndex < aliquots.size(); aliquotIndex++) {
			Set<String> aliquotStatuses = new HashSet<>();

			List<List<DataRecord>> parentProcessesList = parentsProcessesLists.get(aliquotIndex);
			List<List<List<DataRecord>>> parentProcessesSamples = parentProcessesSamplesList.get(aliquotIndex);

			for (int parentIndex = 0; parentIndex < parentLists.get(aliquotIndex).size(); parentIndex++) {

				List<DataRecord> parentProcesses = parentProcessesList.get(parentIndex);
				List<Map<String, Object>> parentProcessMaps = parentsProcessesFieldMapLists.get(aliquotIndex)
						.get(parentIndex);
				List<DataRecord> completedProcesses = new ArrayList<>();
				List<List<DataRecord>> parentRemoveFromProcessesLists = new ArrayList<>();
				Map<String, Object> parentFields = parentsFieldMapLists.get(aliquotIndex).get(parentIndex);
				
				// A parent with Volume exactly 0.0 creates no return points; a missing volume
				// counts as not empty.
				Double volume = (Double) parentFields.get("Volume");
				boolean emptyVolume = false;
				if (volume != null && volume == 0.0) {
					emptyVolume = true;
				}

				// Index lookups here assume the field map lists line up with the process records
				// fetched for the same parent.
				for (int parentProcessIndex = 0; parentProcessIndex < parentProcesses.size(); parentProcessIndex++) {
					DataRecord parentsProcess = parentProcesses.get(parentProcessIndex);
					Map<String, Object> parentsProcessFields = parentProcessMaps.get(parentProcessIndex);
					String processStatus = (String) parentsProcessFields.get("Status");
					Long processStepNumber = (Long) parentsProcessFields.get("ProcessStepNumber");

					// Get aliquot process entry or add a new one if needed
					int aliquotProcessIndex = aliquotProcesses.indexOf(parentsProcess);
					List<Map<String, Object>> returnPointMapsToAdd = null;
					List<DataRecord> aliquotToAddToProcess;
					// The first time a parent process is seen it gets new, empty entries in all
					// parallel lists; later aliquots that share it reuse the same index.
					if (aliquotProcessIndex == -1) {
						aliquotProcesses.add(parentsProcess);
						aliquotLists.add(aliquotToAddToProcess = new ArrayList<>());

						if (returnPoint) {
							aliquotProcessesReturnPointMapLists.add(returnPointMapsToAdd = new ArrayList<>());
						}

						List<DataRecord> parentRemoveFromProcesses = new ArrayList<>();
						parentRemoveFromProcessesLists.add(parentRemoveFromProcesses);
						parentsToRemoveFromProcesses.add(parentRemoveFromProcesses);
					} else {
						aliquotToAddToProcess = aliquotLists.get(aliquotProcessIndex);
						if (returnPoint) {
							returnPointMapsToAdd = aliquotProcessesReturnPointMapLists.get(aliquotProcessIndex);
						}

						// The shared removal list of an already-known process is attached, so the
						// parent ends up in it if it qualifies below.
						parentRemoveFromProcessesLists.add(parentsToRemoveFromProcesses.get(aliquotProcessIndex));
					}

					// Builds one ReturnPoint field map per aliquot and parent process, recording
					// where the parent stood so it can come back to that point later.
					if (returnPoint && !emptyVolume) {
						
						Map<String, Object> returnPointFields = new HashMap<>(7);
						// This takes the workflow after the first " - ", so "Ready for - X" gives
						// X. A status without that separator gives null, and so does a null
						// status.
						String[] split = processStatus == null ? new String[0] : processStatus.split(" - ", 2);
						String returnPointWorkflow = split.length == 2 ? split[1] : null;
						returnPointFields.put("NextWorkflow", returnPointWorkflow);
						returnPointFields.put("SampleId", parentFields.get("SampleId"));
						returnPointFields.put("ExemplarSampleType", parentFields.get("ExemplarSampleType"));
						returnPointFields.put("SampleRecordId", parentFields.get("RecordId"));
						returnPointFields.put("ProcessStepNumber", processStepNumber);

						// The number is the existing maximum plus one for this process, so all
						// aliquots created in one call share the same ProcessPointNumber.
						long returnPointNumber = parentProcessesNextReturnPointLists.get(aliquotIndex).get(parentIndex)
								.get(parentProcessIndex);
						returnPointFields.put("ProcessPointNumber", returnPointNumber);
						if (attachPointId != null) {
							returnPointFields.put("AttachPointId", attachPointId);
						}
						// Uses map equality, so two aliquots of the same parent and process
						// produce identical maps and only one return point is added.
						if (!returnPointMapsToAdd.contains(returnPointFields)) {
							returnPointMapsToAdd.add(returnPointFields);
						}
					}


					// A process with no status or a completed status doesn't receive the aliquot;
					// any other status does, once, unless the aliquot is already its child.
					if (processStatus == null || processStatus.startsWith("Completed - ")) {
						completedProcesses.add(parentsProcess);
					} else {
						DataRecord aliquot = aliquots.get(aliquotIndex);
						// Both checks keep the later addChildren call from attaching the same
						// aliquot twice.
						if (!aliquotToAddToProcess.contains(aliquot)
								&& !parentProcessesSamples.get(parentIndex).get(parentProcessIndex).contains(aliquot)) {
							aliquotToAddToProcess.add(aliquot);
						}
					}
				}

				// drop the completed processes of the parent
				parentProcesses.removeAll(completedProcesses);

				// Read before the clear below, because the map is reused as the set of changes to
				// write back.
				String parentStatus = (String) parentFields.get("ExemplarSampleStatus");
				Long parentWorkflowId = (Long) parentFields.get("ActiveWorkflowId");

				// get parentFields ready for changes:
				parentFields.clear();

				// Only parents with a status take part; a parent with no status is neither removed
				// from its processes nor given a new status.
				if (!(parentStatus == null || parentStatus.isEmpty())) {
					if (parentStatus.startsWith("In Process - ") || parentProcesses.isEmpty()) {
						// parent is in process or has no open processes left: remove it from its processes
						DataRecord parent = parentLists.get(aliquotIndex).get(parentIndex);
						for (List<DataRecord> parentRemoveFromProcesses : parentRemoveFromProcessesLists) {
							parentRemoveFromProcesses.add(parent);
						}
					}

					// Parents completed for their workflow don't pass their status on to the
					// aliquot.
					if (!parentStatus.startsWith("Completed - ")) {
						aliquotStatuses.add(parentStatus);
						
						// A parent already in this workflow keeps its status; otherwise, once it
						// has no open process left, its status is reset for the workflows it just
						// finished.
						if (!(parentWorkflowId != null && parentWorkflowId == workflowId) 
								&& parentProcesses.isEmpty()) {
							// parent not in this workflow and without open processes:
							// set its status to completed for its previous workflows
							
							List<String> previousWorkflows = parentsPreviousWorkflowLists.get(aliquotIndex)
									.get(parentIndex);
							// A null previous workflow means the process was on step 0 or 1, so
							// the configured receive status is used instead of a completed status.
							if (!previousWorkflows.isEmpty()) {
								Set<String> parentStatusSet = new HashSet<>();
								for (String previousWorkflow : previousWorkflows) {
									if (previousWorkflow != null) {
										parentStatusSet.add("Completed - " + previousWorkflow);
									} else {
										parentStatusSet.add(customReceivedStatus);
									}
								}
								parentStatus = getStatus(parentStatusSet);
								parentFields.put("ExemplarSampleStatus", parentStatus);
							}
							
						}
					}
				}
			}

			// aliquot status
			String aliquotStatus = getStatus(aliquotStatuses);

			// get aliquotFields ready for changes:
			Map<String, Object> aliquotFields = aliquotMaps.get(aliquotIndex);
			// The aliquot's map is reused as its change set: only the merged status and the
			// workflow id are written.
			aliquotFields.clear();
			aliquotFields.put("ExemplarSampleStatus", aliquotStatus);
			aliquotFields.put("ActiveWorkflowId", workflowId);
		}

		// ActiveWorkflowId is dropped when the Sample type has no such field, so the write below
		// doesn't name a field that doesn't exist.
		if (!dataRecordUtils.fieldExists("Sample", "ActiveWorkflowId")) {
			aliquotMaps.forEach(m -> m.remove("ActiveWorkflowId"));
		}

		// set all samples (aliquots, parents) by their maps:
		dataRecordManager.setFieldsForRecords(aliquots, aliquotMaps, user);
		// Parent maps hold only the status put back above, or nothing when the parent kept its
		// status.
		dataRecordUtils.setFieldsForRecords(parentLists, parentsFieldMapLists);

		// The record model managers are stored in fields and used for the control sample step that
		// follows.
		recMan = this.getManager(RecordModelManager.class);
		instMan = recMan.getInstanceManager();
		relaMan = recMan.getRelationshipManager();
		List<RecordModel> aliquotRecs = instMan.addExistingRecords(aliquots);
		List<RecordModel> parentAssignedProcessModels = instMan.addExistingRecords(aliquotProcesses);

		// Aliquoted control samples without an assigned process get a copy of the
		// assigned process shared by the aliquot processes
		List<RecordModel> controlSamples = new ArrayList<>();
		// Aliquots whose IsControl is true are collected; they get an assigned process only if
		// they lack one.
		for (RecordModel aliquot : aliquotRecs) {
			// An aliquot whose IsControl is null is not treated as a control.
			if (Boolean.TRUE.equals(aliquot.getField("IsControl"))) {
				controlSamples.add(aliquot);
			}
		}
		if (!ListUtil.isBlank(controlSamples)) {
			// find the assigned process details to copy
			Set<String> processDetails = new HashSet<>();
			Map<String, Object> baseProcessFieldMap = new HashMap<>();
			// Collects name, step number and status of the aliquot processes; copying happens only
			// when the values read form exactly three distinct strings, e.g. two processes both at
			// P, 2, "Ready for - X" give three, while a second one at step 3 adds "3" and stops
			// the loop with four.
			for (RecordModel parentProcess : parentAssignedProcessModels) {
				Object processName = parentProcess.getField("ProcessName");
				Object processStepNum = parentProcess.getField("ProcessStepNumber");
				Object status = parentProcess.getField("Status");
				if (processName == null || processStepNum == null || status == null) {
					// incomplete process, nothing to copy
					break;
				}
				processDetails.add(processName.toString());
				processDetails.add(processStepNum.toString());
				processDetails.add(status.toString());
				baseProcessFieldMap.put("ProcessName", processName);
				baseProcessFieldMap.put("ProcessStepNumber", processStepNum);
				baseProcessFieldMap.put("Status", status);
				// Four distinct strings mean the processes differ, so there is no single process
				// definition to copy.
				if (processDetails.size() > 3) {
					break;
				}
			}
			// Parents are loaded first so the blank check below sees each control's existing
			// assigned processes.
			if (processDetails.size() == 3) {
				relaMan.loadParents(controlSamples, "AssignedProcess");
				// Add one initialized assigned process to each sample
				for (RecordModel sample : controlSamples) {
					// The new assigned process gets only the copied name, step number and status;
					// storeChanges writes all of them in one go.
					if (ListUtils.isBlank(sample.get(Parents.ofType("AssignedProcess")))) {
						RecordModel ap = sample.add(Parent.ofType("AssignedProcess"));
						ap.setFields(baseProcessFieldMap);
					}
				}
				recMan.storeChanges();	
			}
		}

		// add return points to processes:
		if (returnPoint) {
			// Return point maps are added as ReturnPoint children of each process at the same
			// index; the list was created above only when returnPoint is true.
			dataRecordManager.addChildren("ReturnPoint", aliquotProcesses, aliquotProcessesReturnPointMapLists, user);
		}

		// remove sample from processes:
		dataRecordManager.removeChildren(aliquotProcesses, parentsToRemoveFromProcesses, user);

		// split shared processes if appropriate:
		if (splitProcesses) {
			// Runs before the aliquots are attached, so each shared process is left with one
			// aliquot and new processes take the rest.
			this.splitSharedProcesses(aliquotProcesses, aliquotLists, null, null);
		}

		// add samples to processes (go on with process):
		dataRecordManager.addChildren(aliquotProcesses, aliquotLists, user);

		// Set status of plates
		updatePlateStatus(plates);

		// Set status of parent plates:
		List<List<List<DataRecord>>> aliquotsParentsPlatesLists = dataRecordUtils.getParentListsOfType(parentLists, "Plate");
		// Plates that hold the parent samples are collected without duplicates, since parent
		// statuses may have changed above.
		Set<DataRecord> parentPlates = new HashSet<>();
		for (List<List<DataRecord>> parentPlateLists : aliquotsParentsPlatesLists) {
			for (List<DataRecord> plateList : parentPlateLists) {
				parentPlates.addAll(plateList);
			}
		}
	    
	    // Runs after the aliquot plates are updated, and again reads the current wells of each
	    // parent plate.
	    updatePlateStatus(new ArrayList<>(parentPlates));

		return new PluginResult(true);
	}
	
	
	/**
	 * splits shared processes of given samples
	 * 
	 * @param samples
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws IoError
	 * @throws NotFound
	 * @throws AlreadyExists
	 * @throws InvalidValue
	 */
	public void splitSharedProcesses(List<DataRecord> samples)
			throws RemoteException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue {
		// Separates samples that share one assigned process, leaving the first sample on it and
		// giving each other sample its own copy.
		List<List<DataRecord>> sampleParentAssignedProcesses = dataRecordManager.getParentsOfType(samples,
				"AssignedProcess", user);

		// inverts the data mapping ((sample, assignedProcess)...) by
		// putting aliquots in to the list of their assigned processes
		List<DataRecord> aliquotProcesses = new ArrayList<>();
		List<List<DataRecord>> aliquotLists = new ArrayList<>();
		// Builds the inverse mapping, from each process to its samples in input order; process
		// order follows the first sample that uses it.
		for (int count = 0; count < samples.size(); count++) {
			DataRecord sample = samples.get(count);
			List<DataRecord> assignedProcesses = sampleParentAssignedProcesses.get(count);
			for (DataRecord assignedProcess : assignedProcesses) {
				int assignedProcessIndex = aliquotProcesses.indexOf(assignedProcess);
				if (assignedProcessIndex == -1) {
					aliquotProcesses.add(assignedProcess);
					List<DataRecord> aliquotList = new ArrayList<>();
					aliquotList.add(sample);
					aliquotLists.add(aliquotList);
				} else {
					List<DataRecord> aliquotList = aliquotLists.get(assignedProcessIndex);
					aliquotList.add(sample);
				}
			}
		}

		// for each assigned process, removes all samples except first one in the list
		List<List<DataRecord>> aliquotListsToRemove = new ArrayList<>();
		// All samples but the first are removed from each process; the later copies receive those
		// samples as children instead.
		for (int count = 0; count < aliquotProcesses.size(); count++) {
			List<DataRecord> aliquotList = new ArrayList<>();
			if (aliquotLists.get(count).size() > 1) {
				aliquotList = aliquotLists.get(count).subList(1, aliquotLists.get(count).size());
			}
			aliquotListsToRemove.add(aliquotList);
		}
		// The removal runs before the split, so the child lists read during the split no longer
		// include the moved samples.
		dataRecordManager.removeChildren(aliquotProcesses, aliquotListsToRemove, user);

		// split the shared processes, collecting the new processes and their children
		List<DataRecord> newAssignedProcesses = new ArrayList<>();
		List<List<DataRecord>> newProcessesChildrenLists = new ArrayList<>();
		// Passing non-null lists makes the split put the new processes and their children into
		// them for the addChildren call below.
		this.splitSharedProcesses(aliquotProcesses, aliquotLists, newAssignedProcesses, newProcessesChildrenLists);

		// Each new process gets its own sample plus the original process's remaining other
		// children.
		dataRecordManager.addChildren(newAssignedProcesses, newProcessesChildrenLists, user);
	}

	/**
	 * If the given assigned processes are shared processes, new assigned processes
	 * are created for the second and up samples of the list with their initial
	 * fields, including their list of return points and samples that are already
	 * under that process. In the end, new assigned processes and new samples list
	 * will be added to the given lists, and the original list of samples for the
	 * assigned processes will be shrunk to one element.
	 * 
	 * If newAssignedProcesses or newProcessesChildrenLists is null, the new entries
	 * are only collected in aliquotProcesses and aliquotLists.
	 * 
	 * @param aliquotProcesses
	 * @param aliquotLists
	 * @param newAssignedProcesses
	 * @param newProcessesChildrenLists
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws IoError
	 * @throws NotFound
	 * @throws AlreadyExists
	 * @throws InvalidValue
	 */
	public void splitSharedProcesses(List<DataRecord> aliquotProcesses, List<List<DataRecord>> aliquotLists,
			List<DataRecord> newAssignedProcesses, List<List<DataRecord>> newProcessesChildrenLists)
			throws RemoteException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue {
		// A process counts as shared when its list holds more than one aliquot; processes with
		// zero or one are left alone.
		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);

		// looking for processes with more than 1 sample, meaning this are shared
		// processes
		List<DataRecord> processesToSplit = new ArrayList<>();
		List<Integer> processesToSplitIndices = new ArrayList<>();
		// Indices are kept so each split process's aliquot list can be updated in place in
		// aliquotLists.
		for (int processIndex = 0; processIndex < aliquotProcesses.size(); processIndex++) {
			if (aliquotLists.get(processIndex).size() > 1) {
				processesToSplit.add(aliquotProcesses.get(processIndex));
				processesToSplitIndices.add(processIndex);
			}
		}

		// none of the assigned processes are shared
		if (processesToSplit.isEmpty()) {
			return;
		}

		// fetches AssignedProcess fields
		DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
		// System field names are taken out of copied fields, so the new records are created only
		// from fields that can be set.
		List<String> assignedProcessSystemFieldNames = DataRecordUtilManager
				.getSystemFieldNames("AssignedProcess", dataFieldDefManager);
		List<String> returnPointSystemFieldNames = DataRecordUtilManager.getSystemFieldNames("ReturnPoint",
				dataFieldDefManager);

		List<Map<String, Object>> processesToSplitMaps = dataRecordManager.getFieldsForRecords(processesToSplit, user);
		// Return points and Sample children of the shared processes are fetched in one batch each,
		// in the same order as processesToSplit.
		List<List<DataRecord>> returnPointLists = dataRecordManager.getChildrenOfType(processesToSplit, "ReturnPoint",
				user);
		List<List<Map<String, Object>>> returnPointMapLists = dataRecordUtils.getFieldsForRecords(returnPointLists);

		// Existing Sample children of each shared process, used to give every copy the same other
		// children.
		List<List<DataRecord>> childSampleLists = dataRecordManager.getChildrenOfType(processesToSplit, "Sample",
				user);

		List<Map<String, Object>> newAssignedProcessMaps = new ArrayList<>();
		List<List<Map<String, Object>>> newReturnPointMapLists = new ArrayList<>();
		// Lets the loop below add to the list even when the caller passed none.
		if (newProcessesChildrenLists == null) {
			newProcessesChildrenLists = new ArrayList<>();

		}

		// Example: a process with aliquots [a1, a2, a3] and existing child s0 keeps [a1], and two
		// copies get [s0, a2] and [s0, a3].
		for (int toSplitIndex = 0; toSplitIndex < processesToSplit.size(); toSplitIndex++) {
			int processIndex = processesToSplitIndices.get(toSplitIndex);
			Map<String, Object> assignedProcessFields = processesToSplitMaps.get(toSplitIndex);
			Map<String, Object> newAssignedProcessFields = new HashMap<>(assignedProcessFields);

			// removes all non-changeable system fields
			newAssignedProcessFields.keySet().removeAll(assignedProcessSystemFieldNames);

			// removes null fields
			for (Iterator<Map.Entry<String, Object>> iterator = newAssignedProcessFields.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry<String, Object> entry = iterator.next();
				if (entry.getValue() == null) {
					iterator.remove();
				}
			}

			// copies the return points of the process without their system fields
			List<Map<String, Object>> newReturnPointMaps = new ArrayList<>();

			// Return points are copied as field maps only; the copy gets the same fields minus
			// system fields.
			for (Map<String, Object> returnPointFields : returnPointMapLists.get(toSplitIndex)) {
				Map<String, Object> newReturnPointFields = new HashMap<>(returnPointFields);
				newReturnPointFields.keySet().removeAll(returnPointSystemFieldNames);
				newReturnPointMaps.add(newReturnPointFields);
			}

			// Aliquots just listed for this process are removed from the existing children, so
			// they don't go onto every copy.
			List<DataRecord> aliquotList = aliquotLists.get(processIndex);
			List<DataRecord> otherChildren = childSampleLists.get(toSplitIndex);
			otherChildren.removeAll(aliquotList);
			// The process keeps only the first aliquot; the list is replaced with an immutable
			// single-element list.
			aliquotLists.set(processIndex, Collections.singletonList(aliquotList.get(0)));

			// One copy per extra aliquot; copies share the same field map and return point map
			// list instances.
			for (int aliquotIndex = 1; aliquotIndex < aliquotList.size(); aliquotIndex++) {
				newAssignedProcessMaps.add(newAssignedProcessFields);
				newReturnPointMapLists.add(newReturnPointMaps);

				List<DataRecord> newAliquotList = new ArrayList<>(otherChildren);
				newAliquotList.add(aliquotList.get(aliquotIndex));

				newProcessesChildrenLists.add(newAliquotList);
			}
		}

		// Lets the new records be collected even when the caller passed no list.
		if (newAssignedProcesses == null) {
			newAssignedProcesses = new ArrayList<>();
		}
		newAssignedProcesses
				.addAll(dataRecordManager.addDataRecords("AssignedProcess", newAssignedProcessMaps, user));
		// New processes get their return points by position, so newReturnPointMapLists must line
		// up with the records addDataRecords returned.
		dataRecordManager.addChildren("ReturnPoint", newAssignedProcesses, newReturnPointMapLists, user);

		// Appending to the caller's lists lets processAliquots attach the extra aliquots to the
		// new copies in its next addChildren call.
		aliquotProcesses.addAll(newAssignedProcesses);
		aliquotLists.addAll(newProcessesChildrenLists);
	}

	/**
	 * Computes the next free ProcessPointNumber for each parent process, with the same nesting as
	 * the input (aliquot, parent, process).
	 */
	private List<List<List<Long>>> getProcessPointNumberLists(List<List<List<DataRecord>>> parentsProcessesLists)
			throws RemoteException, IoError, ServerException {
		List<List<List<Long>>> parentsProcessesReturnPointNextNumberLists = new ArrayList<List<List<Long>>>(
				parentsProcessesLists.size());
		List<List<DataRecord>> allParentsProcessesLists = new ArrayList<>();
		for (List<List<DataRecord>> parentProcessesList : parentsProcessesLists) {
			allParentsProcessesLists.addAll(parentProcessesList);
		}

		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
		List<List<List<DataRecord>>> allReturnPointLists = dataRecordUtils.getChildrenOfType(allParentsProcessesLists,
				"ReturnPoint");
		List<List<List<Object>>> allReturnPointNumberLists = dataRecordUtils.getValueListsForRecordsLists(
				allReturnPointLists, "ProcessPointNumber");
		// All processes were flattened for one batched fetch; this counter walks the flat result
		// back into the nested shape, e.g. parents with 2 and 1 processes use flat entries 0-1 and
		// 2.
		int childListIndex = 0;
		for (int parentIndex = 0; parentIndex < parentsProcessesLists.size(); parentIndex++) {
			int listSize = parentsProcessesLists.get(parentIndex).size();
			List<List<Long>> returnPointNextNumberLists = new ArrayList<List<Long>>(listSize);
			for (int parentChildIndex = 0; parentChildIndex < listSize; parentChildIndex++) {
				List<List<Object>> returnPointNumberList = allReturnPointNumberLists.get(childListIndex++);
				addProcessPointNumbersList(returnPointNextNumberLists, returnPointNumberList);
			}
			parentsProcessesReturnPointNextNumberLists.add(returnPointNextNumberLists);
		}
		return parentsProcessesReturnPointNextNumberLists;
	}

	/**
	 * Samples are completed before the workflow's tasks are finished.
	 */
	public void completeWorkflow(ActiveWorkflow activeWorkflow, List<DataRecord> records)
			throws RemoteException, TrackerException, IoError, NotFound, InvalidValue, ServerException, FilterException,
			AlreadyExists {
		completeSamples(activeWorkflow, records);

		// finish workflow tasks

		TaskUtilManager.completeWorkflow(activeWorkflow);
	}

	/**
	 * The active workflow takes precedence; the notebook experiment is used only when there is no
	 * active workflow.
	 */
	public void completeSamples(List<DataRecord> records)
			throws RemoteException, ServerException, NotFound, IoError, TrackerException, FilterException, AlreadyExists {

		if (activeWorkflow != null) {
			completeSamples(activeWorkflow, records);

		} else if (notebookExperiment != null) {
			completeSamples(notebookExperiment, records);

		} else {
			throw new NotFound("Failed to retrieve workflow information.");
		}
	}

	public void completeSamples(ActiveWorkflow workflow, List<DataRecord> records)
			throws RemoteException, ServerException, NotFound, IoError, TrackerException, FilterException, AlreadyExists {

		// Workflow name, version and active workflow id are passed on as the values the statuses
		// and tracking records use.
		String workflowName = workflow.getWorkflow().getWorkflowName();
		Long workflowId = workflow.getActiveWorkflowId();
		Long workflowVersion = workflow.getWorkflow().getVersion();
		completeSamples(workflowName, workflowVersion, workflowId, records);
	}

	public void completeSamples(NotebookExperiment notebookExperiment, List<DataRecord> records) throws RemoteException,
	ServerException, NotFound, IoError, TrackerException, FilterException, AlreadyExists {

		
		String workflowName = null;
		Long workflowId = null;
		Long workflowVersion = null;
		
		// A template's name is preferred as the workflow name; without a template, or with a blank
		// name, the experiment's own name is used.
		Long templateId = notebookExperiment.getSourceTemplateId();
		
		if (templateId != null) {
			TemplateExperiment template = dataMgmtServer.getNotebookExperimentManager(user).getTemplateExperiment(templateId, user);
			if (template != null) {
				workflowName = template.getTemplateName();
			}
		}
		
		workflowName = StringUtils.isBlank(workflowName) ? notebookExperiment.getNotebookExperimentName(user) : workflowName;
		workflowId = notebookExperiment.getElnExperimentRecordId();
		// Notebook experiments always count as version 1, and the ELN experiment record id serves
		// as the workflow id.
		workflowVersion = 1L;
		
		completeSamples(workflowName, workflowVersion, workflowId, records);
	}
	

	/**
	 * Ends the current workflow for the given records, advancing their in-process assigned
	 * processes to the next step or completing them, then updating sample, ancestor and plate
	 * statuses.
	 */
	public void completeSamples(String workflowName, Long workflowVersion, Long workflowId, List<DataRecord> records)
			throws RemoteException, ServerException, NotFound, IoError, TrackerException, FilterException, AlreadyExists {

		// An empty list does nothing, including no plate updates.
		if (!records.isEmpty()) {
			DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);

			String inProcessStatus = "In Process - " + workflowName;
			String completedStatus = "Completed - " + workflowName;

			List<DataRecord> allAssignedProcesses = new ArrayList<>();
			List<Map<String, Object>> allAssignedProcessMaps = new ArrayList<>();
			List<DataRecord> allAncestorSamples = new ArrayList<>();
			List<Object> allAncestorSampleStatuses = new ArrayList<>();

			List<DataRecord> plates;
			List<DataRecord> samples;
			// The first record's type decides for all of them, so the list should hold only plates
			// or only samples.
			String dataType = records.get(0).getDataTypeName();

			if ("Plate".equals(dataType)) {
				plates = records;
				List<List<DataRecord>> plateWellLists = dataRecordManager.getChildrenOfType(plates, "Sample", user);
				samples = new ArrayList<>();
				for (List<DataRecord> plateWellList : plateWellLists) {
					samples.addAll(plateWellList);
				}
				// Only wells in process for this workflow are completed; others on the plate are
				// left as they are.
				filterSamplesNotInProcessForCurrentWorkflow(inProcessStatus, samples);
			} else {
				// records are samples
				samples = records;
				// When the records are samples, this list is the caller's list, which loses the
				// samples that are not in process.
				filterSamplesNotInProcessForCurrentWorkflow(inProcessStatus, samples);
				List<DataRecord> parentPlates = dataRecordUtils.getParentOfType(samples, "Plate");
				Set<DataRecord> parentPlatesSet = new HashSet<>(parentPlates);
				parentPlatesSet.remove(null);
				plates = new ArrayList<>(parentPlatesSet);
			}

			List<Map<String, Object>> sampleMaps = new ArrayList<>(samples.size());

			// Ancestors and their processes are read before any write, so the ancestor check sees
			// the state from before this call.
			List<List<DataRecord>> ancestorSampleLists = dataRecordManager.getAncestorsOfType(samples, "Sample", user);
			List<List<Map<String, Object>>> ancestorSampleMapLists = dataRecordUtils
					.getFieldsForRecords(ancestorSampleLists);
			List<List<List<DataRecord>>> ancestorSampleProcessLists = dataRecordUtils
					.getParentListsOfType(ancestorSampleLists, "AssignedProcess");

			List<List<DataRecord>> samplesProcessLists = dataRecordManager.getParentsOfType(samples,
					"AssignedProcess", user);
			List<List<Map<String, Object>>> processFieldMapLists = dataRecordUtils
					.getFieldsForRecords(samplesProcessLists);
			// The next workflow is computed from each process's current step number before
			// processStatuses clears and rewrites those maps.
			List<List<String>> samplesNextWorkflowsLists = getNextWorkflowLists(processFieldMapLists);
			List<List<DataRecord>> parentBatches = dataRecordManager.getParentsOfType(samples, "Batch", user);
			// Workflow names of the sample's Batch parents, used to mark processes whose next
			// workflow one of those batches already runs.
			List<List<Object>> parentBatchWorkflows = dataRecordUtils.getValueLists(parentBatches, "WorkflowName");

			for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
				List<DataRecord> assignedProcesses = samplesProcessLists.get(sampleIndex);
				List<Map<String, Object>> processFieldMaps = processFieldMapLists.get(sampleIndex);
				List<String> nextWorkflows = samplesNextWorkflowsLists.get(sampleIndex);
				// Null names are dropped and the rest converted to strings, so contains works on
				// workflow names.
				List<String> batchWorkflows = Lists
						.transform(ListUtils.removeNullValues(parentBatchWorkflows.get(sampleIndex)), Functions.toStringFunction());
				Map<String, Object> updatedSampleFields = new HashMap<>();

				// Computed before the process maps are cleared, since it reads their Status,
				// ProcessName and ProcessStepNumber.
				String outputSampleTypeOfCurrentWorkflow = getOutputSampleType(workflowName, processFieldMaps);
				if (StringUtils.isNotBlank(outputSampleTypeOfCurrentWorkflow)) {
					updatedSampleFields.put("ExemplarSampleType", outputSampleTypeOfCurrentWorkflow);
				}

				// Returns the new sample status and, for each process in this workflow, rewrites
				// its map in place and adds it to the shared lists for one batched write.
				Map<String, Object> status = this.processStatuses(workflowName, allAssignedProcesses,
						allAssignedProcessMaps, assignedProcesses, processFieldMaps, nextWorkflows, batchWorkflows);
				updatedSampleFields.putAll(status);
				sampleMaps.add(updatedSampleFields);

				List<DataRecord> ancestorSamples = ancestorSampleLists.get(sampleIndex);
				List<Map<String, Object>> ancestorSampleMaps = ancestorSampleMapLists.get(sampleIndex);
				List<List<DataRecord>> assignedProcessLists = ancestorSampleProcessLists.get(sampleIndex);
				// Adds to the shared lists those ancestors that should now be completed for this
				// workflow.
				this.setAncestorStatuses(workflowId, inProcessStatus, completedStatus, allAncestorSamples,
						allAncestorSampleStatuses, ancestorSamples, ancestorSampleMaps, assignedProcessLists);
			}

			// Sample fields are written before the plate update, since plate status is computed
			// from the current well statuses.
			dataRecordManager.setFieldsForRecords(samples, sampleMaps, user);
			updatePlateStatus(plates);
			// Ancestor status changes can affect other plates, so their parent plates are updated
			// right after those statuses are written.
			if (!allAncestorSamples.isEmpty()) {
				dataRecordUtils.setValuesForRecords(allAncestorSamples, "ExemplarSampleStatus",
						allAncestorSampleStatuses);
				// Find parent plates of ancestor samples that have now been updated that may need to be updated
				List<DataRecord> parentPlates = dataRecordUtils.getParentOfType(allAncestorSamples, "Plate");
				Set<DataRecord> parentPlatesSet = new HashSet<>(parentPlates);
				parentPlatesSet.remove(null);
				parentPlates = new ArrayList<>(parentPlatesSet);
				updatePlateStatus(parentPlates);
			}
			// One write for every assigned process advanced in this call.
			dataRecordManager.setFieldsForRecords(allAssignedProcesses, allAssignedProcessMaps, user);

			// Writes the same ancestor statuses again, and the plates of all ancestors are then
			// updated once more.
			dataRecordUtils.setValuesForRecords(allAncestorSamples, "ExemplarSampleStatus", allAncestorSampleStatuses);
			
			// get parent plates for all ancestor samples and update their status
			List<List<DataRecord>> parentSamplePlateLists = dataRecordManager.getParentsOfType(allAncestorSamples, "Plate", user);
			// Plates shared by several ancestors are updated once.
			List<DataRecord> parentSamplePlates = ListUtils.flattenListRemoveDuplicates(parentSamplePlateLists);
			updatePlateStatus(parentSamplePlates);

			// Fills in missing workflow id and version on tracking records for this workflow.
			populateWorkflowInfoForProcessWorkflowTracking(workflowName, workflowVersion, workflowId, samples);
		}
	}

	/**
	 * Returns the output sample type of the step this workflow runs for the sample, or null when
	 * none applies.
	 */
	private String getOutputSampleType(String workflowName, List<Map<String, Object>> assignedProcessFieldMaps)
			throws RemoteException, ServerException {

		String inProcessStatus = "In Process - " + workflowName;
		for (Map<String, Object> assignedProcFields : assignedProcessFieldMaps) {

			// Case-insensitive comparison, unlike the exact comparison used elsewhere for status
			// checks.
			if (inProcessStatus.equalsIgnoreCase((String) assignedProcFields.get("Status"))) {
				TreeMap<Long, Map<String, Object>> processWorkflowMap = getProcessWorkflowDefinitions()
						.get(assignedProcFields.get("ProcessName"));

				// A process missing from the definitions, such as an inactive one, is logged and
				// skipped.
				if (processWorkflowMap == null) {
					logInfo("TESTING============= Unrecognizable Process Name: "
							+ assignedProcFields.get("ProcessName"));
					continue;
				}

				Map<String, Object> processWorkflow = processWorkflowMap
						.get(assignedProcFields.get("ProcessStepNumber"));
				if (processWorkflow != null && processWorkflow.containsKey("OutputSampleType")
						&& !StringUtils.isBlank(((String) processWorkflow.get("OutputSampleType")))) {

					// Only a single configured output type is used; "DNA,RNA" gives two entries
					// and that process yields nothing.
					String[] outputSamples = ((String) processWorkflow.get("OutputSampleType")).split(",");
					if (outputSamples.length == 1 && !StringUtils.isBlank(outputSamples[0])) {
						return outputSamples[0].trim();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Removes from the given list, in place, each sample whose status isn't exactly the given In
	 * Process status.
	 */
	private void filterSamplesNotInProcessForCurrentWorkflow(String inProcessStatus, List<DataRecord> samples)
			throws ServerException, RemoteException {
		List<Object> sampleStatuses = dataRecordManager.getValueList(samples, "ExemplarSampleStatus", user);

		// Remove samples not in process for the current workflow
		List<DataRecord> samplesNotInProcessForCurrentWorkflow = new ArrayList<>();
		for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
			// equals is called on the expected status, so a null sample status is simply removed.
			if (!inProcessStatus.equals(sampleStatuses.get(sampleIndex))) {
				samplesNotInProcessForCurrentWorkflow.add(samples.get(sampleIndex));
			}
		}
		samples.removeAll(samplesNotInProcessForCurrentWorkflow);
	}

	/**
	 * Process workflow definitions of all active processes in a map, by process name
	 * and step number.
	 * 
	 * @return
	 * @throws RemoteException
	 * @throws ServerException
	 */
	private Map<String, TreeMap<Long, Map<String, Object>>> getProcessWorkflowDefinitions()
			throws RemoteException, ServerException {

		// Built at most once per instance; later calls return the same map even if process
		// definitions change meanwhile.
		if (processNameToProcessWorkflowByStepNumber != null) {
		    return processNameToProcessWorkflowByStepNumber;
		}

		CustomReportManager reportMan = getManager(CustomReportManager.class);
		CustomReport customReport = new CustomReport();
		// Limits the report to active processes combined with their ProcessWorkflow rows; every
		// ProcessWorkflow field is added as a column.
		ReportTerm processTerm = customReport.addTerm("Process", "IsActive", 2, "1");
		ReportTerm processWorkflowTerm = customReport.addTerm("ProcessWorkflow", "RecordId", 0, "0");
		customReport.combineTerms(processTerm, 4, processWorkflowTerm);
		customReport = reportMan.addAllDataFields("ProcessWorkflow", customReport);
		customReport.addColumn("Process", "ProcessName");
		customReport = reportMan.runCustomReport(customReport, user);
		List<Map<String, Object>> customReportResultMap = CustomReportHelper.getListOfFieldsFromReportResult(customReport);

		logInfo("TESTING================== # of Process Workflow queried: " + customReportResultMap.size());

		processNameToProcessWorkflowByStepNumber = new HashMap<>();

		// Each row is filed under its process name and step number.
		for (Map<String, Object> procWorkflowFields : customReportResultMap) {
			String processName = (String) procWorkflowFields.get("ProcessName");
			// Rows without a process name are skipped rather than filed under an empty key.
			if (!StringUtils.isNotBlank(processName)) {
				continue;
			}

			TreeMap<Long, Map<String, Object>> workflowBySortedStep = processNameToProcessWorkflowByStepNumber.get(processName);
			if (workflowBySortedStep == null) {
				workflowBySortedStep = new TreeMap<>();
				processNameToProcessWorkflowByStepNumber.put(processName, workflowBySortedStep);
			}
			
			// A missing step number fails the whole build, leaving the cache as a partly filled
			// map.
			Long stepNum = (Long) procWorkflowFields.get("ProcessStepNumber"); 
			
			if (stepNum == null) {
				throw new ServerException("Step number is not defined for Workflow [" + procWorkflowFields.get("WorkflowName") + "] of Process [" + processName +"]");
			}

			// When two rows share a step number the later row replaces the earlier one.
			workflowBySortedStep.put(stepNum, procWorkflowFields);
		}

		return processNameToProcessWorkflowByStepNumber;
	}

	/**
	 * Advances every given process regardless of its status: "Ready for" the next workflow with
	 * the step number raised by one, or completed when there is no next workflow.
	 */
	private Map<String, Object> processStatuses(String workflowName, List<DataRecord> allAssignedProcesses,
			List<Map<String, Object>> allAssignedProcessMaps, List<DataRecord> assignedProcesses,
			List<Map<String, Object>> processMaps, List<String> nextWorkflows) {
		Set<String> statuses = new HashSet<>();
		Map<String, Object> sampleFields = new HashMap<>(2);
		for (int processIndex = 0; processIndex < assignedProcesses.size(); processIndex++) {
			String nextWorkflow = nextWorkflows.get(processIndex);
			Map<String, Object> processFields = processMaps.get(processIndex);

			String status;
			Long stepNumber = null;

			if (nextWorkflow != null) {
				// nextWorkflow exists
				// process step not completed
				status = "Ready for - " + nextWorkflow;
				statuses.add(status);
				stepNumber = (Long) processFields.get("ProcessStepNumber");
			} else {
				// All process steps completed
				status = "Completed - " + workflowName;
			}

			// The map is cleared so only the changed fields are written for this process.
			processFields.clear();
			if (stepNumber != null) {
				stepNumber++;
				processFields.put("ProcessStepNumber", stepNumber);
			}
			processFields.put("Status", status);
		}
		allAssignedProcesses.addAll(assignedProcesses);
		allAssignedProcessMaps.addAll(processMaps);

		// Completed processes aren't added to the set, so a sample whose processes are all done
		// gets "Completed - " plus this workflow.
		if (statuses.isEmpty()) {
			sampleFields.put("ExemplarSampleStatus", "Completed - " + workflowName);
		} else {
			sampleFields.put("ExemplarSampleStatus", getStatus(statuses));
		}

		return sampleFields;
	}

	/**
	 * Only processes in process for this workflow move on; other processes keep their status,
	 * which still counts toward the sample's merged status.
	 */
	private Map<String, Object> processStatuses(String workflowName, List<DataRecord> allAssignedProcesses,
			List<Map<String, Object>> allAssignedProcessMaps, List<DataRecord> assignedProcesses,
			List<Map<String, Object>> processMaps, List<String> nextWorkflows, List<String> batchWorkflows) {
		Set<String> statuses = new HashSet<>();
		Map<String, Object> sampleFields = new HashMap<>(2);
		String inProcessStatus = "In Process - " + workflowName;

		for (int processIndex = 0; processIndex < assignedProcesses.size(); processIndex++) {
			String nextWorkflow = nextWorkflows.get(processIndex);
			Map<String, Object> processFields = processMaps.get(processIndex);

			// Example: with workflows [A, B, C] and status "In Process - B" at step 2, the next
			// workflow C gives "Ready for - C" and step 3; at step 3 the status becomes "Completed
			// - C".
			if (inProcessStatus.equals(processFields.get("Status"))) {
				String status;
				Long stepNumber = null;
				boolean reprocessing = false;

				if (nextWorkflow != null) {
					status = "Ready for - " + nextWorkflow;
					statuses.add(status);
					stepNumber = (Long) processFields.get("ProcessStepNumber");
					// Marks the process as reprocessing when one of the sample's Batch parents
					// already has the next workflow's name.
					if (batchWorkflows.contains(nextWorkflow)) {
						reprocessing = true;
					}
				} else {
					status = "Completed - " + workflowName;
					statuses.add(status);
				}

				processFields.clear();
				if (stepNumber != null) {
					stepNumber++;
					processFields.put("ProcessStepNumber", stepNumber);
				}
				processFields.put("Status", status);
				// Reprocessing is always written, so a value left from an earlier step is reset to
				// false.
				processFields.put("Reprocessing", reprocessing);

				allAssignedProcesses.add(assignedProcesses.get(processIndex));
				allAssignedProcessMaps.add(processFields);
			} else {
				// The untouched process's current status takes part in the sample's merged status
				// unchanged.
				String status = (String) processFields.get("Status");
				statuses.add(status);
			}
		}

		// An empty set occurs only when the sample has no assigned processes; it is then marked
		// completed for this workflow.
		if (statuses.isEmpty()) {
			sampleFields.put("ExemplarSampleStatus", "Completed - " + workflowName);
		} else {
			sampleFields.put("ExemplarSampleStatus", getStatus(statuses));
		}

		return sampleFields;
	}

	/**
	 * Picks ancestors to mark completed for this workflow, appending them to the shared lists in
	 * matching order.
	 */
	private void setAncestorStatuses(long workflowId, String inProcessStatus, String completedStatus,
			List<DataRecord> allAncestors, List<Object> allAncestorStatuses, List<DataRecord> ancestors,
			List<Map<String, Object>> ancestorMaps, List<List<DataRecord>> assignedProcessLists) {
		List<DataRecord> ancestorsToSet = new ArrayList<>();
		List<Object> ancestorStatuses = new ArrayList<>();
		for (int ancestorIndex = 0; ancestorIndex < ancestorMaps.size(); ancestorIndex++) {
			Long ancestorWorkflowId = (Long) ancestorMaps.get(ancestorIndex).get("ActiveWorkflowId");

			String ancestorStatus = (String) ancestorMaps.get(ancestorIndex).get("ExemplarSampleStatus");
			List<DataRecord> assignedProcesses = assignedProcessLists.get(ancestorIndex);
			// Only an ancestor started in this same workflow, still in process for it and with no
			// assigned process left is completed.
			if (ancestorWorkflowId != null && ancestorWorkflowId == workflowId && inProcessStatus.equals(ancestorStatus)
					&& assignedProcesses.isEmpty()) {
				ancestorsToSet.add(ancestors.get(ancestorIndex));
				ancestorStatuses.add(completedStatus);
			}
		}
		allAncestors.addAll(ancestorsToSet);
		allAncestorStatuses.addAll(ancestorStatuses);
	}

	/**
	 * Takes samples (or plates) which are not yet in process and sets them "in process"
	 * for the current workflow or experiment.
	 * 
	 * @param inputs
	 *            records selected, either 'Samples' or 'Plates'
	 * @return whether operation was successfull or not
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws AlreadyExists
	 * @throws NotFound
	 * @throws IoError
	 * @throws TrackerException
	 * @throws InvalidValue
	 * @throws FilterException
	 * @throws WorkflowException
	 */
	public PluginResult updateSamples(List<DataRecord> inputs)
			throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue,
			FilterException, WorkflowException {

		// The active workflow takes precedence; no sample type is set and new samples join the
		// experiment.
		if (activeWorkflow != null) {
			return updateSamples(null, inputs, activeWorkflow, true);
		} else if (notebookExperiment != null) {
			return updateSamples(null, inputs, notebookExperiment, true);
		} else {
			throw new WorkflowException("Failed to retrieve workflow information.");
		}
	}

	/**
	 * See summary of other updateSamples definitions
	 * 
	 */
	public PluginResult updateSamples(List<DataRecord> inputs, ActiveWorkflow activeWorkflow)
			throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue,
			FilterException, WorkflowException {
		// No sample type is forced and new samples are added to the experiment.
		return updateSamples(null, inputs, activeWorkflow, true);
	}

	/**
	 * See summary of other updateSamples definitions
	 * 
	 */
	public PluginResult updateSamples(List<DataRecord> inputs, NotebookExperiment notebookExperiment)
			throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue,
			FilterException, WorkflowException {
		return updateSamples(null, inputs, notebookExperiment, true);
	}

	/**
	 * See summary of other updateSamples definitions
	 * 
	 */
	public PluginResult updateSamples(List<DataRecord> inputs, ActiveWorkflow activeWorkflow,
			boolean newExperiment) throws RemoteException, ServerException, AlreadyExists, NotFound, IoError,
			TrackerException, InvalidValue, FilterException, WorkflowException {
		return updateSamples(null, inputs, activeWorkflow, newExperiment);
	}

	/**
	 * See summary of other updateSamples definitions
	 */
	public PluginResult updateSamples(List<DataRecord> inputs, NotebookExperiment notebookExperiment,
			boolean newExperiment) throws RemoteException, ServerException, AlreadyExists, NotFound, IoError,
			TrackerException, InvalidValue, FilterException, WorkflowException {
		return updateSamples(null, inputs, notebookExperiment, newExperiment);
	}

	/**
	 * See summary of other updateSamples definitions
	 * 
	 */
	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, ActiveWorkflow activeWorkflow,
			boolean newExperiment) throws RemoteException, ServerException, AlreadyExists, NotFound, IoError,
			TrackerException, InvalidValue, FilterException, WorkflowException {
		// Field percolation is off for new protocols.
		return updateSamples(sampleType, inputs, activeWorkflow, newExperiment, false);
	}

	/**
	 * See summary of other updateSamples definitions
	 */
	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, NotebookExperiment notebookExperiment,
			boolean newExperiment) throws RemoteException, ServerException, AlreadyExists, NotFound, IoError,
			TrackerException, InvalidValue, FilterException, WorkflowException {
		return updateSamples(sampleType, inputs, notebookExperiment, newExperiment, false);
	}

	/**
	 * @param sampleType
	 *            if not 'null' assigns that type to all samples
	 * @param inputs
	 *            selected entities
	 * @param activeWorkflow
	 *            active workflow of samples
	 * @param newExperiment
	 *            if true, new samples will be added as children to initially
	 *            selected experiment
	 * @param percolateFields
	 *            if new experiment, percolates fields by recordId if true, no
	 *            percolation if false
	 * @return whether operation was successfull or not
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws AlreadyExists
	 * @throws NotFound
	 * @throws IoError
	 * @throws TrackerException
	 * @throws InvalidValue
	 * @throws FilterException
	 * @throws WorkflowException
	 */
	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, ActiveWorkflow activeWorkflow,
			boolean newExperiment, boolean percolateFields) throws RemoteException, ServerException, AlreadyExists,
			NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
		return updateSamples(sampleType, inputs, activeWorkflow, newExperiment, percolateFields, false);
	}

	/*
	 * See updateSamples summary.
	 */
	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, NotebookExperiment notebookExperiment,
			boolean newExperiment, boolean percolateFields) throws RemoteException, ServerException, AlreadyExists,
			NotFound, IoError, TrackerException, InvalidValue, FilterException, WorkflowException {
		return updateSamples(sampleType, inputs, notebookExperiment, newExperiment, percolateFields, false);
	}


	/**
	 * See updateSamples summary.
	 */
	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, ActiveWorkflow activeWorkflow,
			boolean newExperiment, boolean percolateFields, boolean keepAssignedProcesses)
					throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue, FilterException,
					WorkflowException {
		// The experiment record comes from the utility manager when working from an active
		// workflow.
		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
		DataRecord experiment = dataRecordUtils.getExperiment();
		return updateSamples(sampleType, inputs, activeWorkflow, experiment, newExperiment, percolateFields, keepAssignedProcesses);
	}

	/**
	 * See updateSamples summary.
	 */
	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, NotebookExperiment notebookExperiment,
			boolean newExperiment, boolean percolateFields, boolean keepAssignedProcesses)
					throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue, FilterException,
					WorkflowException {
		// The experiment record is the notebook experiment's own data record.
		DataRecord experiment = notebookExperiment.getExperimentDataRecord(user);
		return updateSamples(sampleType, inputs, notebookExperiment, experiment, newExperiment, percolateFields, keepAssignedProcesses);
	}

	/**
	 * See updateSamples summary.
	 */
	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, ActiveWorkflow workflow,
			DataRecord experiment, boolean newExperiment, boolean percolateFields, boolean keepAssignedProcesses)
					throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue,
					FilterException, WorkflowException {

		// The workflow's name builds the status strings and its active id is stored on the
		// samples.
		String workflowName = workflow.getWorkflow().getWorkflowName();
		Long workflowId = workflow.getActiveWorkflowId();
		return updateSamples(sampleType, inputs, workflowName, workflowId, experiment, newExperiment, percolateFields, keepAssignedProcesses);
	}

	/**
	 * See updateSamples summary.
	 */
	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, NotebookExperiment notebookExperiment,
			DataRecord experiment, boolean newExperiment, boolean percolateFields, boolean keepAssignedProcesses)
					throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue,
					FilterException, WorkflowException {

		String workflowName = null;
		Long workflowId = null;

		// The template name is preferred; without one, or if blank, the notebook experiment name
		// is used.
		Long templateId = notebookExperiment.getSourceTemplateId();
		
		if (templateId != null) {
			TemplateExperiment template = dataMgmtServer.getNotebookExperimentManager(user).getTemplateExperiment(templateId, user);
			if (template != null) {
				workflowName = template.getTemplateName();
			}
		}
		
		workflowName = StringUtils.isBlank(workflowName) ? notebookExperiment.getNotebookExperimentName(user) : workflowName;
		// The ELN experiment record id serves as the workflow id written to ActiveWorkflowId.
		workflowId = notebookExperiment.getElnExperimentRecordId();
		return updateSamples(sampleType, inputs, workflowName, workflowId, experiment, newExperiment, percolateFields, keepAssignedProcesses);
	}

	/**
	 * 
	 * Complete method for samples status update giving all provided information.<br>
	 * <br>
	 * Only input samples in WorkflowName ready status become WorkflowName in process status. All other input samples
	 * are no more processed. Output samples inherit their status from input samples and stay in that status for further
	 * processing.
	 * 
	 * <br> Hence, sample status after this method:
	 * <br>Input samples: "In Process - WorkflowName" | Output samples: * status initially inherited from parent input sample until other process is done.
	 * 
	 * @param sampleType
	 *            if not 'null' assigns that type to all samples
	 * @param inputs
	 *            selected entities
	 * @param workflowName
	 *            name of active workflow
	 * @param workflowId
	 *            workflow id of activeWorkflow
	 * @param experiment
	 *            experiment if available
	 * @param newExperiment
	 *            if true, new samples will be added as children to initially
	 *            selected experiment
	 * @param percolateFields
	 *            if new experiment, percolates fields by recordId if true, no
	 *            percolation if false
	 * @return whether operation was successfull or not
	 * @throws RemoteException
	 * @throws ServerException
	 * @throws AlreadyExists
	 * @throws NotFound
	 * @throws IoError
	 * @throws TrackerException
	 * @throws InvalidValue
	 * @throws FilterException
	 * @throws WorkflowException
	 */
	public PluginResult updateSamples(String sampleType, List<DataRecord> inputs, String workflowName,
			long workflowId, DataRecord experiment, boolean newExperiment, boolean percolateFields, boolean keepAssignedProcesses)
					throws RemoteException, ServerException, AlreadyExists, NotFound, IoError, TrackerException, InvalidValue,
					FilterException, WorkflowException {
		// An empty input list returns a default result without any reads or writes.
		if(inputs.isEmpty()) {
			return new PluginResult();
		}
		
		String dataTypeName = inputs.get(0).getDataTypeName();
		
		// Batches are replaced by all their children, and the first child's type then decides how
		// the rest is handled.
		if ("Batch".equals(dataTypeName)) {
			List<DataRecord> batches = inputs;
			inputs = new ArrayList<DataRecord>();
			for (DataRecord batch : batches) {
				inputs.addAll(Arrays.asList(batch.getChildren(user)));
			}
			
			if (inputs.isEmpty()) {
				return new PluginResult();
			}
			
			dataTypeName = inputs.get(0).getDataTypeName();
		} 

		DataRecordUtilManager dataRecordUtils = new DataRecordUtilManager(managerContext);
		// A separate manager instance with its own caches handles the plate updates and previous
		// workflow lookups below.
		TrackerManager trackerManager = new TrackerManager(managerContext);
		TaskUtilManager taskManager = new TaskUtilManager(managerContext);
		String readyForStatus = "Ready for - " + workflowName;
		String inProcessStatus = "In Process - " + workflowName;

		List<DataRecordMapPair> plateRecordMapPairs = null;
		List<DataRecordMapPair> sampleRecordMapPairs;

		// For plates, every well is considered; for samples, their distinct parent plates are
		// collected for the status update.
		if ("Plate".equals(dataTypeName)) {
			// bulk processing with plates
			List<DataRecord> plates = inputs; // inputs are plates here
			plateRecordMapPairs = DataRecordMapPair.toDataRecordMapPairList(plates, managerContext);

			List<List<DataRecord>> plateWellLists = dataRecordManager.getChildrenOfType(plates, "Sample", user);
			List<DataRecord> samplesToProcess = new ArrayList<>();
			for (List<DataRecord> plateWellList : plateWellLists) {
				samplesToProcess.addAll(plateWellList);
			}
			sampleRecordMapPairs = DataRecordMapPair.toDataRecordMapPairList(samplesToProcess, managerContext);

			// remove rejected or failed samples and wells without sample id,
			// collect wells ready for other workflows
			List<DataRecordMapPair> otherReadyWells = new ArrayList<>();
			// Keeps wells with a SampleId whose status is null, or is neither "Rejected" nor
			// starts with "Failed "; all others are dropped.
			for (Iterator<DataRecordMapPair> recPairItr = sampleRecordMapPairs.iterator(); recPairItr.hasNext();) {
				DataRecordMapPair recPair = recPairItr.next();
				String sampleId = (String) recPair.get("SampleId");
				String status = (String) recPair.get("ExemplarSampleStatus");
				if ((sampleId != null && !sampleId.isEmpty())
						&& (status == null || !"Rejected".equals(status) && !status.startsWith("Failed "))) {
					// A kept well ready for a workflow whose name doesn't appear in its status is
					// set aside so the user can choose to exclude it.
					if (status != null && status.startsWith("Ready for - ") && !status.contains(workflowName)) {
						otherReadyWells.add(recPair);
					}
				} else {
					// rejected or failed sample or no sample id
					recPairItr.remove();
				}
			}

			// The user is asked only when such wells exist; answering no takes them out before any
			// status changes.
			if (!otherReadyWells.isEmpty()) {
				// other Ready for status, ask about including it in this workflow.
				String message = "There are wells on this plate that are ready for other workflows. "
						+ "Including them will cause them to be removed from process tracking.";
				boolean yes = clientCallback.showYesNoDialog("Include all samples?", message);
				if (!yes) {
					sampleRecordMapPairs.removeAll(otherReadyWells);
				}
			}
		} else {
			// samples (Sample, or others derived from Sample)
			List<DataRecord> samples = inputs;
			// Plates are taken from the samples' parents, with nulls removed, so their statuses
			// can be updated at the end.
			sampleRecordMapPairs = DataRecordMapPair.toDataRecordMapPairList(samples, managerContext);
			List<DataRecord> parentPlates = dataRecordUtils.getParentOfType(samples, "Plate");
			Set<DataRecord> parentPlatesSet = new HashSet<>(parentPlates);
			parentPlatesSet.remove(null);
			plateRecordMapPairs = DataRecordMapPair.toDataRecordMapPairList(new ArrayList<>(parentPlatesSet), managerContext);
		}
		
		// Remove samples already in process
		for (Iterator<DataRecordMapPair> recPairItr = sampleRecordMapPairs.iterator(); recPairItr.hasNext();) {
			// Samples already in process for any workflow are skipped, so starting a workflow
			// twice doesn't move them again.
			DataRecordMapPair recPair = recPairItr.next();
			String status = (String) recPair.get("ExemplarSampleStatus");
			if (status != null && status.startsWith("In Process - ")) {
				recPairItr.remove();
			}
		}

		// samples to process related to their record and fields
		List<DataRecord> samples = DataRecordMapPair.getDataRecordList(sampleRecordMapPairs);
		List<DataRecord> plates = null;
		// plateRecordMapPairs is set in both branches above, so plates is not null here.
		if (plateRecordMapPairs != null) {
			plates = DataRecordMapPair.getDataRecordList(plateRecordMapPairs);
		}

		List<Map<String, Object>> sampleMaps = new ArrayList<>(samples.size());

		// Process lists, their statuses and their children are indexed by sample and then by
		// process, as the loop below expects.
		List<List<DataRecord>> sampleProcessLists = dataRecordManager.getParentsOfType(samples, "AssignedProcess",
				user);

		// This status list is edited in place in the loop and then written back as the new process
		// statuses.
		List<List<Object>> sampleProcessesStatusLists = dataRecordUtils.getValueLists(sampleProcessLists, "Status");
		List<List<List<DataRecord>>> sampleProcessesChildLists = dataRecordUtils.getChildrenOfType(sampleProcessLists, "Sample");

		// cleaning up processes sharing samples which are added right now
		List<DataRecord> processesToRemoveOtherChildrenFrom = new ArrayList<>();
		List<List<DataRecord>> processesOtherChildrenToRemove = new ArrayList<>();

		List<DataRecord> processesNotForThisWorkflowToRemoveChildrenFrom = new ArrayList<>();
		List<List<DataRecord>> wrongProcessesChildrenToRemove = new ArrayList<>();

		// Every remaining sample gets the In Process status and the workflow id, whatever its
		// processes look like.
		for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
			DataRecord sample = samples.get(sampleIndex);
			Map<String, Object> sampleFields = new HashMap<>();
			sampleMaps.add(sampleFields);

			// set new SampleType
			if (sampleType != null) {
				sampleFields.put("ExemplarSampleType", sampleType);
			}

			sampleFields.put("ExemplarSampleStatus", inProcessStatus);
			sampleFields.put("ActiveWorkflowId", workflowId);

			List<DataRecord> sampleProcesses = sampleProcessLists.get(sampleIndex);
			List<Object> processStatuses = sampleProcessesStatusLists.get(sampleIndex);
			List<List<DataRecord>> sampleProcessesChildren = sampleProcessesChildLists.get(sampleIndex);

			for (int processIndex = 0; processIndex < sampleProcesses.size(); processIndex++) {
				DataRecord assignedProcess = sampleProcesses.get(processIndex);
				String processStatus = (String) processStatuses.get(processIndex);
				List<DataRecord> processChildren = sampleProcessesChildren.get(processIndex);

				// A process ready for this workflow goes into process, and any children not being
				// started now are detached from it.
				if (readyForStatus.equals(processStatus)) {
					// for this workflow samples ready for status becomes in process status
					processStatus = inProcessStatus;

					List<DataRecord> childrenToRemoveFromProcess = new ArrayList<>();
					// Children of the process not in this call's sample list are listed for
					// removal, e.g. a process with children s1 and s2 where only s1 is started
					// loses s2.
					for (int childIndex = 0; childIndex < processChildren.size(); childIndex++) {
						DataRecord processChild = processChildren.get(childIndex);
						if (!samples.contains(processChild)) {
							childrenToRemoveFromProcess.add(processChild);
						}
					}

					if (!childrenToRemoveFromProcess.isEmpty()) {
						processesToRemoveOtherChildrenFrom.add(assignedProcess);
						processesOtherChildrenToRemove.add(childrenToRemoveFromProcess);
					}

				} else if (!keepAssignedProcesses) {
					// process not ready for this workflow: remove the sample from it
					processesNotForThisWorkflowToRemoveChildrenFrom.add(assignedProcess);
					// The sample leaves a process that is not ready for this workflow unless the
					// caller asked to keep assigned processes.
					wrongProcessesChildrenToRemove.add(Arrays.asList(sample));

					// The local child list is updated, so the empty check sees whether the sample
					// was the process's last child.
					processChildren.remove(sample);
					// A process left without children gets "Did Not Finish: " put in front of its
					// status.
					if (processChildren.isEmpty()) {
						processStatus = "Did Not Finish: " + processStatus;
					}
				}

				// set (new?) process status
				processStatuses.set(processIndex, processStatus);
			}
		}

		// Drops ActiveWorkflowId when the Sample type has no such field, so the write doesn't name
		// an unknown field.
		if (!dataRecordUtils.fieldExists("Sample", "ActiveWorkflowId")) {
			sampleMaps.forEach(m -> m.remove("ActiveWorkflowId"));
		}

		// set all samples process status, and their set fields
		dataRecordManager.setFieldsForRecords(samples, sampleMaps, user);
		// Writes the statuses edited in the loop; a process shared by two samples gets the value
		// set last.
		dataRecordUtils.setValueListForRecords(sampleProcessLists, "Status", sampleProcessesStatusLists);

		// remove samples from wrong processes
		dataRecordManager.removeChildren(processesNotForThisWorkflowToRemoveChildrenFrom, wrongProcessesChildrenToRemove, user);

		// remove samples from other processes which are shared now.
		dataRecordManager.removeChildren(processesToRemoveOtherChildrenFrom, processesOtherChildrenToRemove, user);

		//
		// ASSIGN NEW STATUS TO PLATES
		//
		trackerManager.updatePlateStatus(plates);

		// Update statuses of the samples removed from processes that are now in
		// process for this workflow: status of their other processes, otherwise
		// completed for the previous workflow or the received status
		List<Map<String, Object>> processesToRemoveOtherChildrenFromFieldMaps = dataRecordManager
				.getFieldsForRecords(processesToRemoveOtherChildrenFrom, user);
		// Read after the removals, so each removed child's remaining processes no longer include
		// the one it was taken from.
		List<List<List<DataRecord>>> processesOtherChildrensOtherProcesses = dataRecordUtils
				.getParentListsOfType(processesOtherChildrenToRemove, "AssignedProcess");
		List<List<List<Object>>> processesOtherChildrensOtherProcessesStatuses = dataRecordUtils
				.getValueListsForRecordsLists(processesOtherChildrensOtherProcesses, "Status");

		// The workflow before the current step of each process the children were removed from,
		// used as a fallback status.
		List<String> previousWorkflows = trackerManager.getPrevWorkflows(processesToRemoveOtherChildrenFromFieldMaps);

		List<List<Object>> processesOtherRemovedChildrenStatuses = dataRecordUtils
				.getValueLists(processesOtherChildrenToRemove, "ExemplarSampleStatus");

		List<DataRecord> allRemovedChildren = new ArrayList<>();

		// Each removed child gets the merged status of its remaining processes or, when that is
		// empty, "Completed - " plus the previous workflow or the configured receive status.
		for (int processIndex = 0; processIndex < processesOtherChildrenToRemove.size(); processIndex++) {
			List<DataRecord> otherChildrenRemovedFromThisProcess = processesOtherChildrenToRemove.get(processIndex);
			List<Object> otherChildrenRemovedFromThisProcessStatuses = processesOtherRemovedChildrenStatuses
					.get(processIndex);
			allRemovedChildren.addAll(otherChildrenRemovedFromThisProcess);
			List<List<Object>> otherChildrensProcessesStatuses = processesOtherChildrensOtherProcessesStatuses
					.get(processIndex);
			String previousWorkflow = previousWorkflows.get(processIndex);

			for (int childIndex = 0; childIndex < otherChildrenRemovedFromThisProcess.size(); childIndex++) {
				String childStatus = (String) otherChildrenRemovedFromThisProcessStatuses.get(childIndex);
				List<Object> childsProcessesStatuses = otherChildrensProcessesStatuses.get(childIndex);
				Set<String> statuses = new HashSet<>();

				// Null and empty process statuses are ignored so they don't take part in the
				// merge.
				for (Object processStatus : childsProcessesStatuses) {
					if ((processStatus != null) && (!((String) processStatus).isEmpty())) {
						statuses.add((String) processStatus);
					}
				}

				// The child's old status is replaced; it was read only to size and fill this list.
				childStatus = getStatus(statuses);
				if (childStatus.isEmpty()) {
					if (previousWorkflow != null) {
						childStatus = "Completed - " + previousWorkflow;
					} else {
						// The receive status is read again from a new config here, not from the
						// static field.
						ExemplarConfig config = new ExemplarConfig(managerContext);
						childStatus = config.getCustomReceiveStatus();
					}
				}

				otherChildrenRemovedFromThisProcessStatuses.set(childIndex, childStatus);
			}
		}

		// Written back with the same nesting, one status list per process.
		dataRecordUtils.setValueListForRecords(processesOtherChildrenToRemove, "ExemplarSampleStatus",
				processesOtherRemovedChildrenStatuses);

		// assign new status to parent plates:
		List<DataRecord> parentPlates = dataRecordUtils.getParentOfType(allRemovedChildren, "Plate");
		// Removes every null entry, since children without a parent plate leave nulls in the
		// lookup.
		parentPlates.removeAll(Arrays.asList((DataRecord) null));
		trackerManager.updatePlateStatus(parentPlates);

		// Protocols are created or matched only when the caller asks for a new experiment and an
		// experiment is available.
		if (experiment != null && newExperiment) {
			String experimentType = experiment.getDataTypeName();
			String protocolType = dataRecordUtils.renameExperimentToProtocol(experimentType);

			// The protocol type name is derived from the experiment type; existing protocols of
			// that type are read from the end of the task's attachments.
			List<DataRecord> protocols = taskManager.getAttachmentsFromEnd(protocolType);

			// Without attached protocols, the protocol type must exist before new ones are created
			// for all samples.
			if (protocols.isEmpty()) {
				List<String> dataTypeNames = dataMgmtServer.getDataTypeManager(user).getDataTypeNameList();
				if (!dataTypeNames.contains(protocolType)) {
					throw new WorkflowException(
							StringUtil
									.formatDisplayMessage(
											"A protocol data type with a data type name of \""
													+ protocolType
													+ "\" is not defined in the system!\n\n"
													+ "The data type name was derived using an experiment data type that is associated with the current workflow ("
													+ experimentType
													+ "). "
													+ "If the expected protocol data type is different, please use the \"CREATE PROTOCOLS ENTRY\" task option key with "
													+ "a value of \"PROTOCOL DATA TYPE ExpectedDataTypeName\" to match your scenerio. Otherwise, please create a protocol "
													+ "data type with a data type name of \"" + protocolType + "\" to continue.", 70));
				}

				// Every sample gets a new protocol, percolating fields when asked.
				dataRecordUtils.createProtocols(experiment, samples, true, percolateFields);
			} else {
				// Fill protocols with Sample ids:
				List<DataRecordMapPair> samplePairs = DataRecordMapPair.toDataRecordMapPairList(samples,
						managerContext);
				// Samples and protocols are sorted by SampleId so matching picks the first fitting
				// sample in that order.
				Collections.sort(samplePairs, new SampleIdComparator(managerContext));

				List<DataRecordMapPair> protocolPairs = DataRecordMapPair.toDataRecordMapPairList(protocols,
						managerContext);
				Collections.sort(protocolPairs, new SampleIdComparator(managerContext));

				// Assign SampleIds to protocols; a matched protocol is removed from the
				// candidates.

				List<Boolean> protocolAdded = new ArrayList<>(samplePairs.size());
				// One flag per sorted sample records whether it received an existing protocol.
				for (int sampleCount = 0; sampleCount < samplePairs.size(); sampleCount++) {
					protocolAdded.add(false);
				}

				List<DataRecord> protocolsToSetSampleIds = new ArrayList<>(protocols.size());
				List<Object> newProtocolSampleIds = new ArrayList<>(protocols.size());
				List<List<DataRecord>> protocolListsToAddAsChildren = new ArrayList<>(samplePairs.size());

				// find sample/protocol matches:
				samplePairLoop: for (int pairIndex = 0; pairIndex < samplePairs.size(); pairIndex++) {

					// A sample without a SampleId gets an empty protocol list and keeps its false
					// flag.
					String sampleId = (String) samplePairs.get(pairIndex).get("SampleId");

					List<DataRecord> protocolList = new ArrayList<>(1);
					protocolListsToAddAsChildren.add(protocolList);
					if (sampleId != null) {
						for (int protocolIndex = 0; protocolIndex < protocolPairs.size(); protocolIndex++) {
							RecMapPair protocolPair = protocolPairs.get(protocolIndex);
							String protocolSampleId = (String) protocolPair.get("SampleId");
							// A protocol with SampleId "S1" claims the first sorted sample that is
							// "S1" or derived from it, such as "S1_1", but not "S10". Each protocol
							// is used at most once.
							if ((protocolSampleId != null) && DropSampleManager.isSameOrDerivedSampleId(sampleId, protocolSampleId)) {
								protocolList.add(protocolPair.getDataRecord());
								protocolAdded.set(pairIndex, true);
								protocolsToSetSampleIds.add(protocolPair.getDataRecord());
								newProtocolSampleIds.add(sampleId);
								protocolPairs.remove(protocolIndex);
								continue samplePairLoop;
							}
						}
					}
				}
				// samples is replaced by the sorted order, so it lines up with
				// protocolListsToAddAsChildren; later steps use this order too.
				samples = DataRecordMapPair.getDataRecordList(samplePairs);
				// add protocols as children to samples:
				dataRecordManager.addChildren(samples, protocolListsToAddAsChildren, user);
				// A matched protocol takes on the exact SampleId of the sample it was matched to.
				dataRecordUtils.setValuesForRecords(protocolsToSetSampleIds, "SampleId", newProtocolSampleIds);

				// Remove samples which got a protocol
				int pairIndex = 0;
				// Removes matched samples while walking the flags; after a removal the index steps
				// back, so flags [true, false, true] remove the first and third sample.
				for (Boolean added : protocolAdded) {
					if (added) {
						samplePairs.remove(pairIndex);
						pairIndex--;
					}
					pairIndex++;
				}
				List<DataRecord> samplesThatNeedProtocols = DataRecordMapPair
						.getDataRecordList(samplePairs);
				// Only samples left without a protocol get new ones.
				dataRecordUtils.createProtocols(experiment, samplesThatNeedProtocols, true, percolateFields);
			}

			// Samples are added to the experiment only when it has no Batch children.
			if (ArrayUtils.isEmpty(experiment.getChildrenOfType("Batch", user))) {
				// The context's notebook experiment is used only when it is the experiment passed in;
				// any other experiment takes the samples as children of its record.
				if (StringUtils.startsWithIgnoreCase(experimentType, "ELNExperiment_") && notebookExperiment != null
						&& notebookExperiment.getElnExperimentRecordId() == experiment.getRecordId()) {
					ElnNotebookManager elnNoteManager = getExemplarContext().getInstance(ElnNotebookManager.class);
					elnNoteManager.addDataRecordsToExperiment(samples, notebookExperiment);
				} else {
					experiment.addChildren(samples, user);
				}
			}
		}

		return new PluginResult();
	}

	/**
	 * Reads name, version and id from the given active workflow and fills in the missing tracking
	 * fields.
	 */
	public void populateWorkflowInfoForProcessWorkflowTracking(List<DataRecord> samples, ActiveWorkflow activeWorkflow)
			throws RemoteException, ServerException, IoError, NotFound, AlreadyExists {

		String workflowName = activeWorkflow.getWorkflow().getWorkflowName();
		Long workflowVersion = activeWorkflow.getWorkflow().getVersion();
		Long workflowId = activeWorkflow.getActiveWorkflowId();

		populateWorkflowInfoForProcessWorkflowTracking(workflowName, workflowVersion, workflowId, samples);
	}

	/**
	 * Fills in WorkflowIdNumber and WorkflowVersion on open tracking records of this workflow that
	 * lack them.
	 */
	public void populateWorkflowInfoForProcessWorkflowTracking(String workflowName, Long workflowVersion, Long workflowId,
			List<DataRecord> samples) throws RemoteException, ServerException, IoError, NotFound, AlreadyExists {
		// Skips all work when process workflow tracking isn't set up, or when the context has no
		// active workflow.
		if (!isProcessWorkflowTrackingSupported() || activeWorkflow == null) {
			return;
		}
		List<List<DataRecord>> assignedProcesses = dataRecordManager.getParentsOfType(samples, "AssignedProcess", user);
		List<List<DataRecord>> workflowProcessTrackingRecords = dataRecordManager
				.getChildrenOfType(ListUtils.flattenListRemoveDuplicates(assignedProcesses), "ProcessWorkflowTracking", user);

		List<DataRecordMapPair> trackingRecMapPairs = DataRecordMapPair
				.toDataRecordMapPairList(ListUtils.flattenListKeepDuplicates(workflowProcessTrackingRecords), managerContext);

		// A set, so a record that needs both fields is written once.
		Set<DataRecordMapPair> recMapsToUpdate = new HashSet<>();
		for (DataRecordMapPair pwt : trackingRecMapPairs) {
			// Only tracking records of this workflow name that have no end date are touched;
			// values already present are kept.
			if (workflowName.equals(pwt.get("WorkflowName")) && pwt.get("EndDate") == null) {
				if (pwt.get("WorkflowIdNumber") == null) {
					pwt.set("WorkflowIdNumber", workflowId);
					recMapsToUpdate.add(pwt);
				}
				if (pwt.get("WorkflowVersion") == null) {
					pwt.set("WorkflowVersion", workflowVersion);
					recMapsToUpdate.add(pwt);
				}
			}
		}
		if (!recMapsToUpdate.isEmpty()) {
			// Only changed records are written.
			DataRecordMapPair.setChangesToRecords(new ArrayList<>(recMapsToUpdate), managerContext);
		}
	}

	/**
	 * Creates a ProcessWorkflowTracking child with start stamps for each assigned process of the
	 * given samples that is in process.
	 */
	private void startSampleWorkflowTracking(List<DataRecord> samples, ActiveWorkflow activeWorkflow)
			throws RemoteException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue {
		if (!isProcessWorkflowTrackingSupported()) {
			return;
		}

		// The first call sets the instance time; later calls reuse it.
		if (currentTimeCalendar == null) {
			currentTimeCalendar = Calendar.getInstance();
		}

		// Prep: Get mapped records
		// Sample -> AssignedProcess
		List<List<DataRecord>> assignedProcesses = dataRecordManager.getParentsOfType(samples, "AssignedProcess",
				user);
		List<List<Map<String, Object>>> assignedProcessesFields = dataRecordUtilManager
				.getFieldsForRecords(assignedProcesses);

		List<List<DataRecordMapPair>> assignedProcessesMapPairs = new ArrayList<>();
		for (int count = 0; count < assignedProcesses.size(); count++) {
			assignedProcessesMapPairs.add(DataRecordMapPair.toDataRecordMapPairList(assignedProcesses.get(count),
					assignedProcessesFields.get(count)));
		}

		List<DataRecord> assignedProcessesToUpdate = new ArrayList<>();
		List<List<Map<String, Object>>> workflowProcessTrackingsFields = new ArrayList<>();

		String workflowName = activeWorkflow.getWorkflow().getWorkflowName();
		Long workflowVersion = activeWorkflow.getWorkflow().getVersion();
		Long activeWorkflowId = activeWorkflow.getActiveWorkflowId();
		String userId = user.getUsername();

		// Processes shared by several samples get one tracking record, since the record list is
		// checked first.
		for (List<DataRecordMapPair> sampleAssignedProcesses : assignedProcessesMapPairs) {
			for (DataRecordMapPair assignedProcess : sampleAssignedProcesses) {
				if (assignedProcessesToUpdate.contains(assignedProcess.getDataRecord())) {
					continue;
				}
				String status = (String) assignedProcess.get("Status");
				// Matches any status starting with "In Process", whatever the workflow name.
				if (!StringUtils.isBlank(status) && status.startsWith("In Process") && activeWorkflow != null) {

					Map<String, Object> workflowProcessTrackingFields = new HashMap<>();
					workflowProcessTrackingFields.put("WorkflowName", workflowName);
					workflowProcessTrackingFields.put("WorkflowVersion", workflowVersion);
					workflowProcessTrackingFields.put("WorkflowIdNumber", activeWorkflowId);
					workflowProcessTrackingFields.put("WorkflowStartUserId", userId);
					workflowProcessTrackingFields.put("StartDate", currentTimeCalendar.getTimeInMillis());
					workflowProcessTrackingFields.put("StartHour", currentTimeCalendar.get(Calendar.HOUR_OF_DAY));
					workflowProcessTrackingFields.put("StartMinuteTime", currentTimeCalendar.get(Calendar.MINUTE));

					assignedProcessesToUpdate.add(assignedProcess.getDataRecord());
					workflowProcessTrackingsFields.add(Collections.singletonList(workflowProcessTrackingFields));
				}
			}
		}

		// Each process gets a list of one tracking map, matching assignedProcessesToUpdate by
		// position.
		dataRecordManager.addChildren("ProcessWorkflowTracking", assignedProcessesToUpdate,
				workflowProcessTrackingsFields, user);
	}

	/**
	 * Ends the open tracking records of the active workflow for each sample's assigned processes,
	 * setting the given status, end stamps and turnaround; statuses must line up with samples.
	 */
	public void endSampleWorkflowTracking(List<DataRecord> samples, List<String> statuses)
			throws RemoteException, ServerException, NotFound, IoError, TrackerException, AlreadyExists {
		// Null or empty input returns before any checks or reads.
		if (samples == null || samples.isEmpty()) {
			return;
		}

		if (!isProcessWorkflowTrackingSupported()) {
			return;
		}

		// Uses the same instance time as other stamps, so durations measure against the first use.
		if (currentTimeCalendar == null) {
			currentTimeCalendar = Calendar.getInstance();
		}

		List<DataRecord> workflowProcessTrackingRecordsToUpdate = new ArrayList<>();
		List<Map<String, Object>> workflowProcessTrackingUpdatedFields = new ArrayList<>();
		List<DataRecordMapPair> completedAssignedProcesses = new ArrayList<>();
		List<List<DataRecordMapPair>> completedAssignedProcessesWorkflowTrackingPairs = new ArrayList<>();

		// Prep: Get mapped records
		// Sample -> AssignedProcess -> ProcessWorkflowTracking
		List<List<DataRecord>> assignedProcesses = dataRecordManager.getParentsOfType(samples, "AssignedProcess",
				user);
		// Process, tracking record and field lists are nested by sample and process, so all loops
		// below index them the same way.
		List<List<Map<String, Object>>> assignedProcessFields = dataRecordUtilManager
				.getFieldsForRecords(assignedProcesses);

		List<List<List<DataRecord>>> workflowProcessTrackingRecords = dataRecordUtilManager
				.getChildrenOfType(assignedProcesses, "ProcessWorkflowTracking");
		List<List<List<Map<String, Object>>>> workflowProcessTrackingFields = dataRecordUtilManager
				.getFieldsForRecordsLists(workflowProcessTrackingRecords);

		List<List<DataRecordMapPair>> assignedProcessMapPairs = new ArrayList<List<DataRecordMapPair>>();
		List<List<List<DataRecordMapPair>>> workflowProcessTrackingMapPairs = new ArrayList<>();
		for (int count = 0; count < assignedProcesses.size(); count++) {
			assignedProcessMapPairs.add(DataRecordMapPair.toDataRecordMapPairList(assignedProcesses.get(count),
					assignedProcessFields.get(count)));
		}
		// Pairs every tracking record with its fields, keeping sample and process positions.
		for (int count = 0; count < workflowProcessTrackingRecords.size(); count++) {
			List<List<DataRecord>> assignedProcessWorkflowProcessTrackingRecords = workflowProcessTrackingRecords
					.get(count);
			List<List<Map<String, Object>>> assignedProcessWorkflowProcessTrackingFields = workflowProcessTrackingFields
					.get(count);
			List<List<DataRecordMapPair>> assignedProcessWorkfowProcessTrackingMapPairs = new ArrayList<>();
			for (int index = 0; index < assignedProcessWorkflowProcessTrackingRecords.size(); index++) {
				assignedProcessWorkfowProcessTrackingMapPairs
						.add(DataRecordMapPair.toDataRecordMapPairList(
								assignedProcessWorkflowProcessTrackingRecords.get(index),
								assignedProcessWorkflowProcessTrackingFields.get(index)));
			}
			workflowProcessTrackingMapPairs.add(assignedProcessWorkfowProcessTrackingMapPairs);
		}

		// Prep: Get Process Workflows for statuses
		// ProcessWorkflow -> Process
		List<DataRecordMapPair> flattenedAssignedProcesses = ListUtils
				.flattenListRemoveDuplicates(assignedProcessMapPairs);
		// Distinct process names, without nulls, select which ProcessWorkflow rows the report
		// reads.
		List<Object> processNames = ListUtils
				.removeDuplicates(ListUtils.removeNullValues(
						DataRecordMapPair.getValueList(flattenedAssignedProcesses, "ProcessName")));

		customReport = new CustomReport();
		List<Map<String, Object>> customReportResultMap = new ArrayList<>();
		if (!processNames.isEmpty()) {
			// Process names are joined with commas inside braces as the term value; no report runs
			// when no names exist.
			ReportTerm processTerm = customReport.addTerm("Process", "ProcessName", 2,
					"{" + StringUtils.join(processNames, ",") + "}");
			ReportTerm processWorkflowTerm = customReport.addTerm("ProcessWorkflow", "RecordId", 0, "0");
			customReport.combineTerms(processTerm, 4, processWorkflowTerm);

			customReport = dataMgmtServer.getCustomReportManager(user).addAllDataFields("ProcessWorkflow",
					customReport);
			customReport.addColumn("Process", "ProcessName");
			customReport.getColumn("ProcessWorkflow", "ProcessStepNumber").setSortBy(1);

			customReport = dataMgmtServer.getCustomReportManager(user).runCustomReport(user, customReport);
			customReportResultMap = CustomReportManagerExtender.getListOfFieldsFromReportResult(customReport);
		}

		// Groups the report rows by process name, so each assigned process looks up its own
		// workflow definitions.
		Multimap<Object, Map<String, Object>> processNameToProcessWorkflows = dataRecordUtilManager
				.multimapValueToFields("ProcessName", customReportResultMap);

		// Reads the context's active workflow name below, so the context must hold an active
		// workflow.
		for (int count = 0; count < samples.size(); count++) {
			List<DataRecordMapPair> sampleAssignedProcesses = assignedProcessMapPairs.get(count);
			List<List<DataRecordMapPair>> sampleWorkflowProcessTrackings = workflowProcessTrackingMapPairs.get(count);
			String status = statuses.get(count);

			for (int index = 0; index < sampleAssignedProcesses.size(); index++) {
				DataRecordMapPair assignedProcess = sampleAssignedProcesses.get(index);
				List<DataRecordMapPair> assignedProcessWorkflowTrackingMapPairs = sampleWorkflowProcessTrackings
						.get(index);
				String processStatus = (String) assignedProcess.get("Status");
				List<Map<String, Object>> processWorkflowFieldMaps = new ArrayList<>(
						processNameToProcessWorkflows.get(assignedProcess.get("ProcessName")));

				// Sorts the process's workflow rows by step number, with a missing step counted as
				// 0, so the last row is the final workflow.
				Collections.sort(processWorkflowFieldMaps, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> o1, Map<String, Object> o2) {

						Long o1ProcessStepNumber = ArgsCheck.returnZeroIfNull((Long) o1.get("ProcessStepNumber"))
								.longValue();
						Long o2ProcessStepNumber = ArgsCheck.returnZeroIfNull((Long) o2.get("ProcessStepNumber"))
								.longValue();

						return o1ProcessStepNumber.compareTo(o2ProcessStepNumber);
					}

				});

				List<Object> processWorkflows = ListUtils.getValueList(processWorkflowFieldMaps, "WorkflowName");
				String lastWorkflow = "";

				if (!processWorkflows.isEmpty()) {
					// Example: final workflow C gives " - C", so only "Completed - C..." counts as
					// done; a process with no workflows matches any status starting with
					// "Completed".
					lastWorkflow = " - " + processWorkflows.get(processWorkflows.size() - 1);
				}

				// Turn around time is only calculated when a process is already completed
				// or has completed all of it's process workflows
				if (StringUtils.isNotBlank(processStatus) && (processStatus.startsWith("Completed" + lastWorkflow))) {
					completedAssignedProcesses.add(assignedProcess);
					completedAssignedProcessesWorkflowTrackingPairs.add(assignedProcessWorkflowTrackingMapPairs);
				}

				// End the current Process Workflow Tracking only
				Multimap<Object, DataRecordMapPair> workflowNameToWorkflowTrackingMapPairs = DataRecordMapPair
						.toMultimapFieldAndPair(assignedProcessWorkflowTrackingMapPairs, "WorkflowName");
				// Only tracking records of the current workflow name are ended; those of other
				// workflows stay open.
				List<DataRecordMapPair> currentWorkflowProcessTrackingMapPairs = new ArrayList<>(
						workflowNameToWorkflowTrackingMapPairs.get(activeWorkflow.getWorkflow().getWorkflowName()));

				for (DataRecordMapPair workflowProcessTracking : currentWorkflowProcessTrackingMapPairs) {
					// Records that already have an end user are left alone, so one workflow is
					// ended once.
					if (StringUtils.isNotBlank((String) workflowProcessTracking.get("WorkflowEndUserId"))) {
						continue;
					}
					workflowProcessTracking.set("Status", status);
					workflowProcessTracking.set("WorkflowEndUserId", this.user.getUsername());
					workflowProcessTracking.set("EndDate", currentTimeCalendar.getTimeInMillis());
					workflowProcessTracking.set("EndHour", currentTimeCalendar.get(Calendar.HOUR_OF_DAY));
					workflowProcessTracking.set("EndMinuteTime", currentTimeCalendar.get(Calendar.MINUTE));

					Long startDate = (Long) workflowProcessTracking.get("StartDate");
					if (startDate != null) {
						// Example: 9,000,000 ms elapsed gives 2 hours (7,200,000 ms) and 30
						// minutes from the remaining 1,800,000 ms.
						long tatHours = (currentTimeCalendar.getTimeInMillis() - startDate) / (1000 * 60 * 60);
						long tatMinutes = (currentTimeCalendar.getTimeInMillis() - startDate
								- (1000 * 60 * 60) * tatHours) / (1000 * 60);
						workflowProcessTracking.set("TurnAroundHours", tatHours);
						workflowProcessTracking.set("TurnAroundMinutes", tatMinutes);
					}
					workflowProcessTrackingRecordsToUpdate.add(workflowProcessTracking.getDataRecord());
					workflowProcessTrackingUpdatedFields.add(workflowProcessTracking.getChangedFields());
				}
			}
		}

		// Tracking records are written before process turnaround is computed; that step reads
		// start dates from the tracking pairs.
		dataRecordManager.setFieldsForRecords(workflowProcessTrackingRecordsToUpdate,
				workflowProcessTrackingUpdatedFields, user);
		this.calculateProcessTurnAroundTime(completedAssignedProcesses, completedAssignedProcessesWorkflowTrackingPairs,
				processNameToProcessWorkflows);
	}

	/**
	 * For each completed process, sets CompletedDate and the turnaround from the earliest start of
	 * its first workflow to the instance time.
	 */
	private void calculateProcessTurnAroundTime(List<DataRecordMapPair> assignedProcessMapPairs,
			List<List<DataRecordMapPair>> assignedProcessWorkflowTrackingMapPairs,
			Multimap<Object, Map<String, Object>> processNameToProcessWorkflows) throws RemoteException,
			ServerException, NotFound, IoError, TrackerException, AlreadyExists {
		if (!isProcessWorkflowTrackingSupported()) {
			return;
		}

		for (int count = 0; count < assignedProcessMapPairs.size(); count++) {
			DataRecordMapPair assignedProcess = assignedProcessMapPairs.get(count);
			List<DataRecordMapPair> workflowTrackingMapPairs = assignedProcessWorkflowTrackingMapPairs.get(count);

			Multimap<Object, DataRecordMapPair> workflowNameToWorkflowTrackingMapPairs = DataRecordMapPair
					.toMultimapFieldAndPair(workflowTrackingMapPairs, "WorkflowName");

			List<String> processWorkflows = getProcessWorkflowList((String) assignedProcess.get("ProcessName"));
			// Reads the first workflow of the process, so the process must have at least one.
			Object firstWorkflow = processWorkflows.get(0);
			List<DataRecordMapPair> firstWorkflowTrackingMapPairs = new ArrayList<>(
					workflowNameToWorkflowTrackingMapPairs.get(firstWorkflow));

			// Find the earliest start date of the first workflow
			List<Object> startDates = DataRecordMapPair.getValueList(firstWorkflowTrackingMapPairs, "StartDate");
			startDates = ListUtils.removeNullValues(startDates);
			if (!startDates.isEmpty()) {
				// Null start dates were removed, so the minimum is taken over Long values only.
				Long startDate = (Long) Collections.min(startDates, new Comparator<Object>() {
					@Override
					public int compare(Object o1, Object o2) {
						return ((Long) o1).compareTo((Long) o2);
					}
				});

				// Measured from the first workflow's earliest start, which covers all of the
				// process's steps.
				Long processTAT = currentTimeCalendar.getTimeInMillis() - startDate;

				Long hours = processTAT / (1000 * 60 * 60);
				// Example: 5,460,000 ms gives 1 hour and 31 minutes.
				Long minutes = (processTAT - hours * (1000 * 60 * 60)) / (1000 * 60);

				assignedProcess.set("CompletedDate", currentTimeCalendar.getTimeInMillis());

				assignedProcess.set("TurnAroundHours", hours);
				assignedProcess.set("TurnAroundMinutes", minutes);
			}
		}

		// Writes changes for every given process; one without start dates has no changed fields.
		DataRecordMapPair.setChangesToRecords(assignedProcessMapPairs, managerContext);
	}

	/**
	 * Tracking needs the ProcessWorkflowTracking type and the CompletedDate, TurnAroundHours and
	 * TurnAroundMinutes fields on AssignedProcess.
	 */
	private boolean isProcessWorkflowTrackingSupported() throws RemoteException, ServerException {
		if (!dataMgmtServer.getDataTypeManager(user).getDataTypeNameList().contains("ProcessWorkflowTracking")) {
			return false;
		}
		DataFieldDefinitions assignedProcessDefinitions = dataMgmtServer.getDataFieldDefManager(user)
				.getDataFieldDefinitions("AssignedProcess");
		if (assignedProcessDefinitions == null) {
			return false;
		}
		if (assignedProcessDefinitions.get("CompletedDate") == null
				|| assignedProcessDefinitions.get("TurnAroundHours") == null
				|| assignedProcessDefinitions.get("TurnAroundMinutes") == null) {
			return false;
		}
		return true;
	}

	/**
	 * Collects all assignments in one change manager and stores them only after the assigner has
	 * finished.
	 */
	public void assignSamplesToProcess(List<SampleProcessAssignmentParams> params, boolean useClientCallbackForInfo)
			throws RemoteException, ServerException, NotFound, IoError, CancelException, TrackerException,
			AlreadyExists, IllegalCollectionException {
		DataRecordChangeManager drcMan = new DataRecordChangeManager(getManagerContext());

		assignSamplesToProcess(drcMan, params, useClientCallbackForInfo);

		drcMan.storeChanges();
	}

	/**
	 * Lets a caller batch these changes with its own; the caller must store the change manager.
	 */
	public void assignSamplesToProcess(DataRecordChangeManager drcMan, List<SampleProcessAssignmentParams> params,
			boolean useClientCallbackForInfo) throws RemoteException, ServerException, NotFound, IoError,
			CancelException, TrackerException, AlreadyExists, IllegalCollectionException {
		SampleProcessAssigner processAssigner = getSampleProcessAssigner();
		processAssigner.assignSamplesToProcess(drcMan, params, useClientCallbackForInfo);
	}

	/**
	 * Creates the assigner on first use with this manager, then reuses it.
	 */
	private SampleProcessAssigner getSampleProcessAssigner() {
		if (processAssignerCache == null) {
			processAssignerCache = SampleProcessAssigner.create(getManagerContext(), this);
		}
		return processAssignerCache;
	}

	/**
	 * Hands the work to a new DropSampleManager built from the same context.
	 */
	public PluginResult dropSamplesFromWorkflow(List<DataRecord> sampleRecords, boolean showPrompts,
			boolean selectedAll) throws RemoteException, FilterException, NotFound, IoError, ServerException,
			AlreadyExists, WorkflowException, CancelException {
		return new DropSampleManager(managerContext).dropSamplesFromWorkflow(sampleRecords, showPrompts,
				selectedAll);
	}

}

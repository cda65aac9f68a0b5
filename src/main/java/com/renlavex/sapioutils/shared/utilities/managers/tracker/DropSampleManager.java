/*
 * Drops selected samples from the active workflow and undoes their downstream work there. Samples
 * on any active task are collected first, then each selected sample's descendant samples in that
 * set are gathered; selected samples with a pooled descendant in the workflow are skipped with a
 * warning. AssignedProcess parents move from those descendants to the selected samples, whose
 * status is then reset. The descendants, attached records with a matching SampleId and plates left
 * without filled wells are deleted, and batch counts are lowered. After a final confirmation the
 * selected samples leave every task and the changes are committed, possibly also cancelling the
 * workflow.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker;

import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.directive.ExitWorkflowDirective;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.PlateUtilManager;
import com.renlavex.sapioutils.shared.managers.TaskUtilManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DropSampleManager extends ManagerBase {
	/**
	 * Hands the context to the base class; the methods below read clientCallback, activeWorkflow,
	 * dataRecordManager and user as inherited fields.
	 */
	public DropSampleManager(ManagerContext managerContext) {
		this.setManagerContext(managerContext);
	}

	/**
	 * When showPrompts is false there is no progress, no info message and no dialog: empty batches
	 * are deleted unasked, the cancel prompt is skipped, and selectedAll alone exits the workflow.
	 * Returns a plain success result, or one carrying an ExitWorkflowDirective when the workflow
	 * is cancelled; throws CancelException when the user declines to proceed.
	 */
	public PluginResult dropSamplesFromWorkflow(List<DataRecord> sampleRecords, boolean showPrompts, boolean selectedAll)
		throws RemoteException, NotFound, IoError, ServerException, AlreadyExists, FilterException,
			WorkflowException, CancelException {
		TaskUtilManager taskUtilManager = new TaskUtilManager(managerContext);
		DataRecordUtilManager dataRecordUtilManager = new DataRecordUtilManager(managerContext);
		PlateUtilManager plateUtilManager = new PlateUtilManager(managerContext);
		
		// A copy, so the removals below never touch the caller's list.
		List<DataRecord> selectedSampleRecords = new ArrayList<>(sampleRecords);
		// The pairs are indexed like selectedSampleRecords, and the loop below removes from both
		// lists together to keep that alignment.
		List<DataRecordMapPair> selectedSamplePairs =
			DataRecordMapPair.toDataRecordMapPairList(selectedSampleRecords, managerContext);
		
		if (showPrompts) {
			clientCallback.updatePercentComplete(0.0);
			clientCallback.displayInfo("Started processing the selected samples.");
		}
		
		/* Get a list of all samples in the workflow. */
		Set<Long> sampleRecordIdsInWorkflow = new HashSet<>();
		// Walks the tasks from the first active one through getNext until null; the same walk
		// recurs further down.
		for (ActiveTask task = TaskUtilManager.getFirstActiveTask(activeWorkflow); task != null; task =
			activeWorkflow.getNext(task)) {
			sampleRecordIdsInWorkflow.addAll(DataRecordUtilManager.getRecordIds(taskUtilManager.getSamplesFromTask(task)));
		}
		
		/* 
		 * Using the selected samples, get all relevant samples downstream and create a collection of selected parent
		 * samples to be removed, by their descendants.
		 */
		if (showPrompts) {
			clientCallback.updatePercentComplete(10.0);
			clientCallback.displayInfo("Getting all relevant sample descendants of the selected samples.");
		}
		Map<DataRecord, List<DataRecord>> selectedSamplesByDescendantRecords = new HashMap<>();
		// One descendant list per selected sample, in the same order; the loop indexes
		// descendantSamplesList and descendantSampleFieldsList by the sample's position i.
		List<List<DataRecord>> descendantSamplesList =
			dataRecordManager.getDescendantsOfType(selectedSampleRecords, "Sample", user);
		List<List<Map<String, Object>>> descendantSampleFieldsList =
			dataRecordUtilManager.getFieldsForRecords(descendantSamplesList);
		List<DataRecord> descendantSamplesToDelete = new ArrayList<>();
		for (int i = 0; i < selectedSampleRecords.size(); i++) {
			DataRecordMapPair selectedSamplePair = selectedSamplePairs.get(i);
			// Computed before the inner loop so the check covers every descendant, not only those
			// before the first match.
			boolean hasPooledDescendant = hasPooledDescendantInWorkflow(descendantSamplesList.get(i),
				descendantSampleFieldsList.get(i), sampleRecordIdsInWorkflow);
			
			for (int j = 0; j < descendantSamplesList.get(i).size(); j++) {
				DataRecord descendantRecord = descendantSamplesList.get(i).get(j);
				
				/* Only delete the descendant samples that belong to the current workflow. */
				if (sampleRecordIdsInWorkflow.contains(descendantRecord.getRecordId())) {
					String selectedSampleId = selectedSamplePair.getSampleId();
				
					// hasPooledDescendant is true only when a pooled descendant is in the
					// workflow, so this fires at the first in-workflow descendant, before any map
					// entry is made for this sample.
					if (hasPooledDescendant) {
						displayWarning(
							String.format("The selected sample %s has already been pooled. It cannot "
								+ "be removed.", selectedSampleId));
						
						// Removing from all four parallel lists and then decrementing i keeps the
						// next sample from being skipped: with A, B, C and B pooled at i = 1, C
						// moves to index 1, i becomes 0, and the loop's increment lands on C.
						selectedSamplePairs.remove(selectedSamplePair);
						selectedSampleRecords.remove(selectedSamplePair.getDataRecord());
						descendantSamplesList.remove(i);
						descendantSampleFieldsList.remove(i);
						i--;
						break;
					}
					
					// A descendant reached from several selected samples maps to all of them, e.g.
					// D under both A and B gives D -> [A, B].
					if (selectedSamplesByDescendantRecords.containsKey(descendantRecord)) {
						selectedSamplesByDescendantRecords.get(descendantRecord)
							.add(selectedSamplePair.getDataRecord());
					} else {
						List<DataRecord> selectedSamples = new ArrayList<>();
						selectedSamples.add(selectedSamplePair.getDataRecord());
						selectedSamplesByDescendantRecords.put(descendantRecord, selectedSamples);
					}
					
					// The contains check keeps each descendant once even when several selected
					// samples lead to it.
					if (!descendantSamplesToDelete.contains(descendantRecord)) {
						descendantSamplesToDelete.add(descendantRecord);
					}
				}
			}
		}
		
		// Reached when every selected sample was pooled or none were given; nothing is changed and
		// success is returned.
		if (selectedSamplePairs.isEmpty()) {
			if (showPrompts) {
				clientCallback.updatePercentComplete(100.0);
				clientCallback.displayInfo("No samples that can be removed from the workflow.");
			}
			return new PluginResult(true);
		} else if (descendantSamplesToDelete != null && !descendantSamplesToDelete.isEmpty() && showPrompts) {
			displayWarning("Selected samples may have gone through aliquoting. Please adjust the volume"
				+ " correspondingly.");
		}
		
		/*
		 * Delete relationships of AssignedProcesses that are attached to any of the descendant samples marked for
		 * delete and move them to the selected samples. If an AssignedProcess still exists after removing any of
		 * the samples marked for delete reset their status of that AssignedProcess. Else the samples should reset
		 * to the start status.
		 */
		if (showPrompts) {
			clientCallback.updatePercentComplete(20.0);
			clientCallback.displayInfo("Moving the assigned process records and resetting sample status.");
		}
		// Indexed like assignedProcessRecordsList, which holds one parent list per descendant.
		List<DataRecord> descendantRecords = new ArrayList<>(descendantSamplesToDelete);
		List<List<DataRecord>> assignedProcessRecordsList =
			dataRecordManager.getParentsOfType(descendantRecords, "AssignedProcess", user);
		Map<DataRecord, Set<DataRecord>> assignedProcessBySelectedSamples = new HashMap<>();
		List<DataRecord> assignedProcessRecords = new ArrayList<>();
		List<List<DataRecord>> descendantRecordsList = new ArrayList<>();
		// Builds parallel lists with one entry per process-descendant link, e.g. descendant D with
		// processes P1 and P2 gives [P1, P2] and [[D], [D]].
		for (int i = 0; i < descendantRecords.size(); i++) {
			DataRecord descendantRecord = descendantRecords.get(i);
			for (DataRecord assignedProcess : assignedProcessRecordsList.get(i)) {
				assignedProcessRecords.add(assignedProcess);
				descendantRecordsList.add(Arrays.asList(descendantRecord));
			}
			
			// Every descendant in this list was put into the map above, so this lookup always
			// finds a list.
			for (DataRecord selectedSample : selectedSamplesByDescendantRecords.get(descendantRecord)) {
				if (assignedProcessBySelectedSamples.containsKey(selectedSample)) {
					// Set union, so a process shared by several descendants of one selected sample
					// is moved to it once.
					assignedProcessBySelectedSamples.get(selectedSample).addAll(assignedProcessRecordsList.get(i));
				} else {
					assignedProcessBySelectedSamples.put(selectedSample,
						new HashSet<>(assignedProcessRecordsList.get(i)));
				}
			}
		}
		
		/* Remove the assignedProcesses from the to be deleted samples. */
		dataRecordManager.removeChildren(assignedProcessRecords, descendantRecordsList, user);
		
		/* Add the assignedProcesses to the selected samples. */
		List<DataRecord> assignedProcessToBeAdded = new ArrayList<>();
		List<List<DataRecord>> selectedSamplesToAddAssignedProcess = new ArrayList<>();
		// Each process is paired with a one-element list holding its target sample, matching the
		// shape used for removeChildren above.
		for (DataRecord selectedSample : assignedProcessBySelectedSamples.keySet()) {
			for (DataRecord assignedProcess : assignedProcessBySelectedSamples.get(selectedSample)) {
				assignedProcessToBeAdded.add(assignedProcess);
				selectedSamplesToAddAssignedProcess.add(Arrays.asList(selectedSample));
			}
		}
		dataRecordManager.addChildren(assignedProcessToBeAdded, selectedSamplesToAddAssignedProcess, user);
		
		for (DataRecordMapPair selectedSamplePair : selectedSamplePairs) {
			Set<DataRecord> assignedProcessesSet =
				assignedProcessBySelectedSamples.get(selectedSamplePair.getDataRecord());
			// A selected sample with no moved process is reset to "Ready for - " plus the workflow
			// name.
			if (assignedProcessesSet == null || assignedProcessesSet.isEmpty()) {
				selectedSamplePair.set("ExemplarSampleStatus",
					"Ready for - " + activeWorkflow.getWorkflow().getWorkflowName());
			} else {
				List<DataRecord> assignedProcesses = new ArrayList<>(assignedProcessesSet);
				Set<String> assignedProcessStatuses = new HashSet<>();
				// "In Process - X" becomes "Ready for - X", and the set merges equal results
				// before TrackerManager.getStatus picks the final status.
				for (Object status : dataRecordManager.getValueList(assignedProcesses, "Status", user)) {
					assignedProcessStatuses.add(((String) status).replaceAll("In Process - ",
						"Ready for - "));
				}
				
				selectedSamplePair.set("ExemplarSampleStatus", TrackerManager.getStatus(assignedProcessStatuses));
			}
		}
		// Relies on the pairs and the records still being aligned index by index after the
		// removals above.
		dataRecordManager.setFieldsForRecords(selectedSampleRecords,
			DataRecordMapPair.getFieldList(selectedSamplePairs), user);

		/* Get all descendant data records for each of the selected samples. */
		if (showPrompts) {
			clientCallback.updatePercentComplete(30.0);
			clientCallback.displayInfo("Getting all descendants of other data types.");
		}
		List<String> selectedSampleIds = new ArrayList<>();
		for (DataRecordMapPair selectedSamplePair : selectedSamplePairs) {
			selectedSampleIds.add(selectedSamplePair.getSampleId());
		}
		
		Set<DataRecord> attachedDataRecordsSet = new HashSet<>();
		// Gathers every record attached to any task; the selected samples themselves are then
		// taken out so they are not deleted.
		for (ActiveTask task = TaskUtilManager.getFirstActiveTask(activeWorkflow); task != null; task = activeWorkflow
			.getNext(task)) {
			List<DataRecord> attachedDataRecords = task.getAllAttachedDataRecords(user);
			attachedDataRecordsSet.addAll(attachedDataRecords);
		}
		attachedDataRecordsSet.removeAll(selectedSampleRecords);
		
		/* Collect sample descendants to be deleted. */
		Set<DataRecord> recordsToDelete = new HashSet<>(descendantRecords);
		
		List<DataRecordMapPair> attachedDataRecordMapPairs =
			DataRecordMapPair.toDataRecordMapPairList(new ArrayList<>(attachedDataRecordsSet), managerContext);
		for (DataRecordMapPair attachedDataRecordMapPair : attachedDataRecordMapPairs) {
			// Match picks up records whose SampleId equals a selected ID or extends it after a
			// character that is neither a letter nor a digit, e.g. "S1_1" or "S1-1" for "S1";
			// "S10" does not match "S1".
			if (sampleIdMatches(attachedDataRecordMapPair.getSampleId(), selectedSampleIds)) {
				recordsToDelete.add(attachedDataRecordMapPair.getDataRecord());
			}
		}
		/* Delete the relevant descendant samples and their relationship with other data records. */
		dataRecordUtilManager.deleteRecords(new ArrayList<>(recordsToDelete), true);
		
		/* Delete parent plates that are empty. */
		List<DataRecord> parentPlates =
			ListUtils.flattenListRemoveDuplicates(
				dataRecordManager.getParentsOfType(descendantSamplesToDelete, "Plate", user));
		List<DataRecord> parentPlatesToDelete = new ArrayList<>();
		for (DataRecord parentPlate : parentPlates) {
			// A plate whose getNonEmptyWells result is empty is queued for deletion.
			if (plateUtilManager.getNonEmptyWells(parentPlate).isEmpty()) {
				parentPlatesToDelete.add(parentPlate);
			}
		}
		dataRecordUtilManager.deleteRecords(parentPlatesToDelete, false);
		
		if (showPrompts) {
			clientCallback.updatePercentComplete(70.0);
			clientCallback.displayInfo("Updating batch information.");
		}

		// Only batches that are direct children of the experiment are adjusted; other Batch
		// parents of a sample are ignored.
		List<DataRecord> batchesUnderExperiment = Arrays.asList(dataRecordUtilManager.getExperiment()
			.getChildrenOfType("Batch", user));
		List<List<DataRecord>> parentBatches =
			dataRecordManager.getParentsOfType(selectedSampleRecords, "Batch", user);
		
		/* Get the selected samples their relevant batches. */
		Map<DataRecord, List<DataRecord>> samplesByParentBatches = new HashMap<>();
		// parentBatches holds one list per selected sample, in the order of selectedSampleRecords.
		for (int i = 0; i < selectedSampleRecords.size(); i++) {
			for (DataRecord parentBatch : parentBatches.get(i)) {
				if (batchesUnderExperiment.contains(parentBatch)) {
					if (samplesByParentBatches.containsKey(parentBatch)) {
						samplesByParentBatches.get(parentBatch).add(selectedSampleRecords.get(i));
					} else {
						List<DataRecord> samples = new ArrayList<>();
						samples.add(selectedSampleRecords.get(i));
						samplesByParentBatches.put(parentBatch, samples);
					}
				}
			}
		}

		List<DataRecord> batchRecords = new ArrayList<>(samplesByParentBatches.keySet());
		List<Map<String, Object>> batchFieldsList =
			dataRecordManager.getFieldsForRecords(batchRecords, user);
		List<String> idsOfBatchRecordsToRemove = new ArrayList<>();
		List<DataRecord> batchRecordsToRemove = new ArrayList<>();
		List<List<DataRecord>> childrenSamplesToRemove = new ArrayList<>();
		for (int i = 0; i < batchRecords.size(); i++) {
			Map<String, Object> batchFields = batchFieldsList.get(i);
			// Lowers NumberOfSamples by the number of selected samples in the batch, e.g. 5 with 2
			// removed gives 3, while 2 with 2 removed gives 0 and queues the batch for deletion;
			// the field must hold a non-null Long.
			int numOfSamplesToDeduct = samplesByParentBatches.get(batchRecords.get(i)).size();
			batchFields.put("NumberOfSamples", (Long) batchFields.get("NumberOfSamples") - numOfSamplesToDeduct);
			childrenSamplesToRemove.add(samplesByParentBatches.get(batchRecords.get(i)));
			
			if ((Long) batchFields.get("NumberOfSamples") == 0) {
				batchRecordsToRemove.add(batchRecords.get(i));
				// The dialog list holds at most ten batch entries followed by one "...": sizes 0
				// to 9 add an entry, size 10 adds "...", and larger sizes add nothing.
				if (idsOfBatchRecordsToRemove.size() < 10) {
					idsOfBatchRecordsToRemove.add(batchFields.get("BatchId") + ", "
						+ batchFields.get("BatchName") + " (" + batchRecords.get(i).getRecordId() + ")");
				} else if (idsOfBatchRecordsToRemove.size() == 10) {
					idsOfBatchRecordsToRemove.add("...");
				}
			}
		}

		// Unlinks the selected samples from their batches, then writes the lowered counts.
		dataRecordManager.removeChildren(batchRecords, childrenSamplesToRemove, user);
		dataRecordManager.setFieldsForRecords(batchRecords, batchFieldsList, user);
		
		if (showPrompts) {
			clientCallback.updatePercentComplete(80.0);
		}

		/* Get the user's response as to whether these empty batches should be deleted too. */
		if (!showPrompts || (!batchRecordsToRemove.isEmpty()
			&& clientCallback.showYesNoDialog("Delete Empty Batches",
				"Would you like to delete the following empty batches?" + "\n\n"
					+ StringUtils.join(idsOfBatchRecordsToRemove, "\n")))) {
			// Without prompts this always runs, possibly on an empty list; with prompts it runs
			// only when a batch is empty and the user answers yes.
			dataRecordUtilManager.deleteRecords(batchRecordsToRemove, true);
		}
		
		if (showPrompts) {
			clientCallback.updatePercentComplete(100.0);
		}
		
		/* Get the user's response as to whether to proceed with operation. */
		if (showPrompts
			&& !clientCallback.showOkCancelDialog("Proceed With Operation",
				"Going forward would delete all descendants of the selected samples from this workflow.\n"
					+ "All selected samples will have their status reset to prior to entering the workflow.\n"
					+ "Are you sure you want to proceed?")) {
			// Thrown after the deletions and batch updates above but before storeAndCommit is
			// reached.
			throw new CancelException("User cancelled the operation.");
		}
		
		/* Finally remove the selected samples and their corresponding resources from the workflow. */
		for (ActiveTask task = TaskUtilManager.getFirstActiveTask(activeWorkflow); task != null; task = activeWorkflow
			.getNext(task)) {
			// Takes the selected samples off every task in the workflow.
			TaskUtilManager.removeRecordsFromTask(task, selectedSampleRecords);
		}
		
		// Counts the kept selected samples plus the deleted in-workflow descendants, e.g. 2
		// samples with one such descendant each gives 4.
		int numberOfRemovedSamples = selectedSampleRecords.size();
		if (descendantSamplesToDelete != null) {
			numberOfRemovedSamples += descendantSamplesToDelete.size();
		}
		
		// Requires selectedAll; then the workflow is exited when the count reaches the number of
		// workflow samples, when prompts are off, or when the user agrees. With 6 workflow samples
		// and a count of 4, the user is asked.
		if (selectedAll && (sampleRecordIdsInWorkflow.size() <= numberOfRemovedSamples
			|| !showPrompts || clientCallback.showYesNoDialog("Exit Workflow",
				"It appears that all samples in the workflow are to be removed, would you like to "
					+ "exit the workflow?" + "\n"
					+ "Choosing NO to stay may leave the workflow in an inoperable state."))) {
			// Deletes the experiment record, commits, and only then cancels the workflow and
			// returns a result that tells the client to exit it.
			dataRecordUtilManager.deleteRecords(Arrays.asList(dataRecordUtilManager.getExperiment()), true);
			// Passes null for the callback when no clientCallback is present.
			dataRecordManager.storeAndCommit("Removed selected samples from workflow.",
				clientCallback == null ? null : clientCallback.getClientCallbackRMI(), user);
			activeWorkflow.cancel(user);
			return new PluginResult(true, new ExitWorkflowDirective(activeWorkflow));
		} else {
			dataRecordManager.storeAndCommit("Removed selected samples from workflow.",
				clientCallback == null ? null : clientCallback.getClientCallbackRMI(), user);
		}
		
		return new PluginResult(true);
	}
	
	/**
	 * Blank sample IDs never match; otherwise returns true at the first selected ID that passes
	 * isSameOrDerivedSampleId.
	 */
	private boolean sampleIdMatches(String sampleId, List<String> selectedSampleIds) {
		if (!StringUtils.isBlank(sampleId)) {
			for (String selectedSampleId : selectedSampleIds) {
				// An empty selected ID would match every sample ID that starts with neither a
				// letter nor a digit.
				if (isSameOrDerivedSampleId(sampleId, selectedSampleId)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Whether sampleId equals parentSampleId or goes on after it with a character that is neither a letter nor a
	 * digit, as an aliquot's ID does ("S1_1" for "S1", but not "S10").
	 */
	static boolean isSameOrDerivedSampleId(String sampleId, String parentSampleId) {
		// The length test runs first so charAt is reached only when a character follows the
		// prefix; for "S1_1" against "S1", charAt(2) is '_', giving true, while for "S10" it is
		// '0', giving false.
		return sampleId.startsWith(parentSampleId) && (sampleId.length() == parentSampleId.length()
			|| !Character.isLetterOrDigit(sampleId.charAt(parentSampleId.length())));
	}
	
	/**
	 * descendants and descendantFields are parallel lists; because of the short-circuit, IsPooled
	 * is read only for descendants in the workflow and must be a non-null Boolean there.
	 */
	private boolean hasPooledDescendantInWorkflow(List<DataRecord> descendants,
		List<Map<String, Object>> descendantFields, Set<Long> sampleRecordIdsInWorkflow) throws RemoteException {
		for (int j = 0; j < descendants.size(); j++) {
			if (sampleRecordIdsInWorkflow.contains(descendants.get(j).getRecordId())
				&& (Boolean) descendantFields.get(j).get("IsPooled")) {
				return true;
			}
		}
		return false;
	}
}

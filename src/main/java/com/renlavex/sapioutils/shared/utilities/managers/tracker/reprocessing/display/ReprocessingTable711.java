/*
 * Builds a data-entry table where each row stands for one sample's assigned processes that share
 * the same set of return points, and lets the user pick one return point per row.
 * getInitialFieldsList groups the processes by sets of ReturnPointIdentifiers and stores their
 * record ids comma-joined in each row. submitted splits those ids, finds each process through the
 * inherited assignedProcsByRecId, rebuilds the named options with generateReturnPointOptions, and
 * matches the chosen name. The outcome is kept in selectedReturnPointByAssignedProc, which callers
 * read through getSelectedReturnPointsByAssignedProccess and which cancelled sets back to null.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker.reprocessing.display;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.SelectionFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.comparator.FieldMapInheritingComparator;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;
import com.renlavex.sapioutils.shared.utilities.dataentry.impl.SimpleErrorTable;
import com.renlavex.sapioutils.shared.utilities.recpairs.RecMapPairManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReprocessingTable711<SP extends RecMapPair, AP extends RecMapPair, RP extends RecMapPair> extends ReprocessingTableDisplayBase<SP, AP, RP> {
	/**
	 * Passed into the record id column's definition in the same argument slot where the other
	 * display columns pass true.
	 */
	private boolean debug = false;
	
	// PUBLIC
	public ReprocessingTable711(Multimap<SP, AP> assignedProcsBySample, Multimap<AP, RP> returnPointsByAssignedProc, ManagerContext managerContext) {
		super(assignedProcsBySample, returnPointsByAssignedProc, managerContext);
	}

	// PRIVATE
	private interface TableCols {
		String ASSIGNED_PROCESS_REC_ID = "AssignedProcessRecId";
		String FAILED_SAMPLE_NAME = "Sample";
		String ORIGINAl_SAMPLE_ID = "OriginalSample";
		String ASSIGNED_PROCESS_NAME = "AssignedProcess";
		String NO_RETURN_POINTS_PRESENT = "NoReturnPoints";
		String RETURN_POINT_SELECT = "_RP_SelectedReturnPoint";
	}
	
	// Data Structure to keep track of information


	private Map<AP, RP> selectedReturnPointByAssignedProc;

	@Override
	public Map<AP, RP> getSelectedReturnPointsByAssignedProccess() {
		// Returns the field itself, so the result is null before a submit or after a cancel.
		return selectedReturnPointByAssignedProc;
	}
	
	@Override
	protected boolean cancelled() throws Throwable {
		// Clearing the map lets callers tell a cancelled table from a submitted one by the null
		// result.
		selectedReturnPointByAssignedProc = null;
		return true;
	}
	
	@Override
	protected boolean submitted(List<Map<String, Object>> fieldsList) throws Throwable {
		List<String> errors = new ArrayList<>();
		// A new map on every submit means selections from an earlier submit that was rejected do
		// not carry over.
		this.selectedReturnPointByAssignedProc = new HashMap<>();
		for (Map<String, Object> fields : fieldsList) {
			final Boolean noReturnPointsPresent = (Boolean) fields.get(TableCols.NO_RETURN_POINTS_PRESENT);
			
			// Rows flagged as having no return points hold placeholder text in the select column,
			// so they are skipped instead of being matched against options.
			if (Boolean.TRUE.equals(noReturnPointsPresent)) {
				continue;
			}
			
			String selectedReturnPointString = (String) fields.get(TableCols.RETURN_POINT_SELECT);
			
			// The column holds ids that getInitialFieldsList joined with commas, so "101,102"
			// becomes [101, 102]. A piece that is not a number makes Long.parseLong throw.
			String[] assignedProcRecIdStrings = ((String) fields.get(TableCols.ASSIGNED_PROCESS_REC_ID)).split(",");
			List<Long> assignedProcRecIds = new ArrayList<>(assignedProcRecIdStrings.length);
			for (String assignedProcRecIdString : assignedProcRecIdStrings) {
				assignedProcRecIds.add(Long.parseLong(assignedProcRecIdString));
			}
			
			for (Long assignedProcRecId : assignedProcRecIds) {
				AP assignedProc = assignedProcsByRecId.get(assignedProcRecId);
				if (assignedProc == null) {	
					throw new IllegalStateException("Failed to find assigned process with record id: " + assignedProcRecId);
				}
				Collection<RP> returnPoints = returnPointsByAssignedProc.get(assignedProc);
				
				// The name-to-return-point map is rebuilt for each process, so the selected text
				// must match a generated name exactly, including any trailing spaces added to make
				// names unique.
				Map<String, RP> returnPointsByName = generateReturnPointOptions(returnPoints, this.exemplarContext);
				
				RP selectedReturnPoint = returnPointsByName.get(selectedReturnPointString);
				// When nothing matches, the row's selection is blanked and an error naming the
				// sample and the process is queued. The null is still stored in the map below.
				if (selectedReturnPoint == null) {
					fields.put(TableCols.RETURN_POINT_SELECT, "");
					errors.add(selectedReturnPointString + " isn't a valid return point for: " + fields.get(TableCols.FAILED_SAMPLE_NAME) + "(" + assignedProc.get("ProcessName") + ")");
				}
				// Record the Assigned Process to its associated return point (if one exists)
				this.selectedReturnPointByAssignedProc.put(assignedProc, selectedReturnPoint);
			}
		}
		
		
		// All errors are shown together in one error table, and the method returns false whenever
		// at least one was found.
		if (!errors.isEmpty()) {
			SimpleErrorTable errorTable = new SimpleErrorTable(this.exemplarContext);
			errorTable.addErrors(errors);
			errorTable.display(true);
		}
		
		return errors.isEmpty();
	}
	
	@Override
	public List<DataFieldDefinition> getInitialDataFieldDefinitions() throws Throwable {
		// This column carries the comma-joined record ids that submitted uses to map a row back to
		// its processes.
		StringFieldDefinition assignedProcRecId = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), TableCols.ASSIGNED_PROCESS_REC_ID,
				"Assigned Process Record Id", "The Record Id of the assigned process currently being processed", debug, false);
		StringFieldDefinition failedSampleName = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), TableCols.FAILED_SAMPLE_NAME,
				"Failed Sample", "The failed sample that is being reprocessed", true, false);
		
		StringFieldDefinition originalSampleName = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), TableCols.ORIGINAl_SAMPLE_ID,
				"Original Sample", "The sample that the process was originally assigned to", true, false);
		
		StringFieldDefinition assignedProcName = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), TableCols.ASSIGNED_PROCESS_NAME,
				"Assigned Process" + StringUtils.repeat(' ', 25), "The name of the assigned process from the sample that is currently being reprocessed", true, false);
		BooleanFieldDefinition noReturnPoints = TempFieldDefUtils.setDefFields(new BooleanFieldDefinition(), TableCols.NO_RETURN_POINTS_PRESENT,
				"Are No Return Points Present", false, false);
		TempFieldDefUtils.addDependentFields(noReturnPoints, null, Arrays.asList(TableCols.RETURN_POINT_SELECT));
		SelectionFieldDefinition returnPointSelect = TempFieldDefUtils.setDefFields(new SelectionFieldDefinition(), TableCols.RETURN_POINT_SELECT,
				"Return Point Selection" + StringUtils.repeat(' ', 28), true, true);
		// Must have a return point
		returnPointSelect.required = true;
		
		return Arrays.asList(assignedProcRecId, failedSampleName, originalSampleName, assignedProcName, noReturnPoints, returnPointSelect);
	}

	@Override
	public List<Map<String, Object>> getInitialFieldsList() throws Throwable {
		List<Map<String, Object>> initialFieldsList = new ArrayList<>();
		
		// Rows are built one sample at a time, so a row never mixes processes from different
		// samples.
		for (Entry<SP, Collection<AP>> sampleAssignedProcs : assignedProcsBySample.asMap().entrySet()) {
			SP sample = sampleAssignedProcs.getKey();
			// Separate assigned processes according to the return points they have
			// Note: All assigned processes with an identical set of return points with these fields equal gets grouped together
			Multimap<Set<ReturnPointIdentifiers>, AP> assignedProcsByReturnPointGroupings = HashMultimap.create();
			for (AP assignedProc : sampleAssignedProcs.getValue()) {
				Collection<RP> returnPoints = returnPointsByAssignedProc.get(assignedProc);
				
				// Extract fields deemed to be identifiers for a return point
				Set<ReturnPointIdentifiers> returnPointsIds = new HashSet<>(returnPoints.size());
				for (RP returnPoint : returnPoints) {
					returnPointsIds.add(new ReturnPointIdentifiers(returnPoint));
				}
				
				assignedProcsByReturnPointGroupings.put(returnPointsIds, assignedProc);
			}
			
			// Map assigned process grouping to fieldsList
			for (Entry<Set<ReturnPointIdentifiers>, Collection<AP>> returnPointAssignedProcsEntry : assignedProcsByReturnPointGroupings.asMap().entrySet()) {
				Set<ReturnPointIdentifiers> returnPointIdentifiers = returnPointAssignedProcsEntry.getKey();
				Collection<AP> assignedProcsOnRow = returnPointAssignedProcsEntry.getValue();
				
				Map<String, Object> retFieldsRow = new HashMap<>();
				retFieldsRow.put(TableCols.ASSIGNED_PROCESS_REC_ID, StringUtils.join(RecMapPairManager.getValueList(assignedProcsOnRow, "RecordId"), ','));
				retFieldsRow.put(TableCols.ASSIGNED_PROCESS_NAME, StringUtils.join(RecMapPairManager.getValueList(assignedProcsOnRow, "ProcessName"), ','));
				// The failed sample name comes from the sample itself, while the original sample
				// id is read only from the first process on the row.
				retFieldsRow.put(TableCols.FAILED_SAMPLE_NAME, sample.get("DataRecordName"));
				retFieldsRow.put(TableCols.ORIGINAl_SAMPLE_ID, assignedProcsOnRow.iterator().next().get("SampleId"));
				
				// An empty identifier set marks the row as having no return points and fills the
				// select column with placeholder text, which submitted then skips.
				retFieldsRow.put(TableCols.NO_RETURN_POINTS_PRESENT, returnPointIdentifiers.isEmpty());
				
				if (returnPointIdentifiers.isEmpty()) {
					retFieldsRow.put(TableCols.RETURN_POINT_SELECT, "No Return Points Present");
				}
				
				initialFieldsList.add(retFieldsRow);
			}
		}
		
		// Rows are ordered by failed sample name using an alpha-integer comparison, replacing the
		// hash-based order of the grouping multimaps.
		Collections.sort(initialFieldsList, new FieldMapInheritingComparator(TableCols.FAILED_SAMPLE_NAME, AlphaIntegerStringComparator.ALPHA_INTEGER));
		
		return initialFieldsList;
	}
	
	@Override
	public String getTitle() throws Throwable {
		return "Reprocessing Table";
	}
	
	@Override
	public String getMessage() throws Throwable {
		return "Select a Return Point via the list for every Sample being reprocessed" + "<br/>"
				+ "Upon submission, the sample will be returned to the Work Queue for the Workflow represented by this Return Point.";
	}
	
	/**
	 * Public static entry point that forwards to the protected base method of the same signature.
	 */
	public static <RP extends RecMapPair> Map<String, RP> generateReturnPointOptions(Collection<RP> returnPoints, ManagerContext managerContext) throws Throwable {
		return ReprocessingTableDisplayBase.generateReturnPointOptions(returnPoints, managerContext);
	}
}

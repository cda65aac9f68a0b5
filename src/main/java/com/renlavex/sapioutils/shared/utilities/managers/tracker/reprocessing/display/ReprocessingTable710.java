/*
 * Builds a table dialog in which the user picks one return point for each failed sample's assigned
 * process. For each sample, assigned processes whose return point sets are equal share a row, with
 * their record ids and names joined by commas. Every row has name, selected and enabled columns
 * numbered from 1 up to maxReturnPoints. On submit, the ids are split back out and the row's first
 * checked column is matched against each process's options. Results go into a map read through
 * getSelectedReturnPointsByAssignedProccess, which is null after cancel. Any errors are shown in
 * an error table and make submit return false.
 */
package com.renlavex.sapioutils.shared.utilities.managers.tracker.reprocessing.display;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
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
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ReprocessingTable710<SP extends RecMapPair, AP extends RecMapPair, RP extends RecMapPair>
		extends ReprocessingTableDisplayBase<SP, AP, RP> {
	/**
	 * The largest return point count of any one assigned process, e.g. counts 2, 3 and 1 give 3,
	 * so every row gets columns _1 to _3.
	 */
	private final int maxReturnPoints;
	/**
	 * Stays null until a submit, and cancel sets it back to null.
	 */
	private Map<AP, RP> selectedReturnPointByAssignedProc;

	public ReprocessingTable710(Multimap<SP, AP> assignedProcsBySample, Multimap<AP, RP> returnPointsByAssignedProc, ManagerContext managerContext) {
		super(assignedProcsBySample, returnPointsByAssignedProc, managerContext);
		int maxReturnPoints = 0;
		for (Collection<RP> returnPoints : returnPointsByAssignedProc.asMap().values()) {
			maxReturnPoints = Math.max(maxReturnPoints, returnPoints.size());
		}
		this.maxReturnPoints = maxReturnPoints;
	}

	@Override
	public Map<AP, RP> getSelectedReturnPointsByAssignedProccess() {
		return selectedReturnPointByAssignedProc;
	}

	@Override
	public List<Map<String, Object>> getInitialFieldsList() throws Throwable {
		List<Map<String, Object>> initialFieldsList = new ArrayList<>();

		for (Map.Entry<SP, Collection<AP>> sampleAssignedProcs : assignedProcsBySample.asMap().entrySet()) {
			SP sample = sampleAssignedProcs.getKey();
			// Keyed by the whole identifier set, so processes whose sets are equal land in one row
			// and share one selection.
			Multimap<Set<ReturnPointIdentifiers>, AP> assignedProcsByReturnPointGroupings = HashMultimap.create();
			// group assigned processes with same return point choices into same row
			for (AP assignedProc : sampleAssignedProcs.getValue()) {
				Collection<RP> returnPoints = returnPointsByAssignedProc.get(assignedProc);
				Set<ReturnPointIdentifiers> returnPointsIds = new HashSet<>(returnPoints.size());
				for (RP returnPoint : returnPoints) {
					returnPointsIds.add(new ReturnPointIdentifiers(returnPoint));
				}
				assignedProcsByReturnPointGroupings.put(returnPointsIds, assignedProc);
			}
			for (Collection<AP> assignedProcsOnRow : assignedProcsByReturnPointGroupings.asMap().values()) {
				// All processes in the group have equal identifier sets, so the first one's return
				// points stand for the row.
				Collection<RP> returnPoints = returnPointsByAssignedProc.get(assignedProcsOnRow.iterator().next());

				Map<String, Object> initialFieldsRow = new HashMap<>();
				initialFieldsRow.put(TableCols.ASSIGNED_PROCESS_ID,
						StringUtils.join(RecMapPairManager.getValueList(assignedProcsOnRow, "RecordId"), ','));
				initialFieldsRow.put(TableCols.ASSIGNED_PROCESS_NAME,
						StringUtils.join(RecMapPairManager.getValueList(assignedProcsOnRow, "ProcessName"), ','));
				initialFieldsRow.put(TableCols.FAILED_SAMPLE_NAME, sample.get("DataRecordName"));
				// The original sample is taken from the first process in the row only.
				initialFieldsRow.put(TableCols.ORIGINAl_SAMPLE_NAME, assignedProcsOnRow.iterator().next().get("SampleId"));

				// Columns start at 1 to match the definitions; a row with fewer options leaves the
				// higher columns unset, and those show the "N/A" default name.
				int colIdx = 1;
				Map<String, RP> returnPointsByName = generateReturnPointOptions(returnPoints, exemplarContext);
				for (String returnPointName : returnPointsByName.keySet()) {
					initialFieldsRow.put(String.format(TableCols.RETURN_POINT_NAME, colIdx), returnPointName);
					initialFieldsRow.put(String.format(TableCols.RETURN_POINT_SELECTED, colIdx), "false");
					initialFieldsRow.put(String.format(TableCols.RETURN_POINT_ENABLED, colIdx), "true");
					colIdx++;
				}
				initialFieldsList.add(initialFieldsRow);
			}
		}
		// Rows are sorted by failed sample name with alpha-integer ordering, so "S2" comes before
		// "S10".
		Collections.sort(initialFieldsList, new FieldMapInheritingComparator(TableCols.FAILED_SAMPLE_NAME, AlphaIntegerStringComparator.ALPHA_INTEGER));
		return initialFieldsList;
	}

	@Override
	protected boolean cancelled() throws Throwable {
		selectedReturnPointByAssignedProc = null;
		return true;
	}

	@Override
	protected boolean submitted(List<Map<String, Object>> fieldsList) throws Throwable {
		// A new map on every submit keeps selections from an earlier attempt from carrying over.
		selectedReturnPointByAssignedProc = new HashMap<>();
		List<String> errors = new ArrayList<>();
		for (Map<String, Object> row : fieldsList) {
			List<Long> assignedProcRecordIds = new ArrayList<>();
			// Reverses the comma join made in getInitialFieldsList; any part that is not a number
			// throws NumberFormatException.
			String[] assignedProcRecordIdStrings = String.valueOf(row.get(TableCols.ASSIGNED_PROCESS_ID)).split(",");
			for (String assignedProcRecordIdString : assignedProcRecordIdStrings) {
				assignedProcRecordIds.add(Long.parseLong(assignedProcRecordIdString));
			}

			for (Long assignedProcRecId : assignedProcRecordIds) {
				AP assignedProc = assignedProcsByRecId.get(assignedProcRecId);
				Map<String, RP> returnPointOptions = generateReturnPointOptions(returnPointsByAssignedProc.get(assignedProc), exemplarContext);
				// Processes with no return point options are skipped without an error.
				if (returnPointOptions.isEmpty()) {
					continue;
				}
				// Every process on the row takes the same selection, which is the first checked
				// column found scanning from 1 to maxReturnPoints.
				String selectedReturnPointName = getSelectedReturnPoint(row, maxReturnPoints);
				if (selectedReturnPointName == null) {
					errors.add("No Return Point Selected for Assigned Process: " + assignedProc.get("DataRecordName"));
					continue;
				}
				// The selection is matched by the displayed name, so it must be a key of this
				// process's own options.
				RP selectedReturnPoint = returnPointOptions.get(selectedReturnPointName);
				if (selectedReturnPoint == null) {
					errors.add(selectedReturnPointName + " isn't a valid return point for: " + assignedProc.get("Sample") + "(" + assignedProc.get("ProcessName") + ")");
					continue;
				}
				selectedReturnPointByAssignedProc.put(assignedProc, selectedReturnPoint);
			}
		}
		if (!errors.isEmpty()) {
			SimpleErrorTable errorTable = new SimpleErrorTable(exemplarContext);
			errorTable.addErrors(errors);
			errorTable.display(true);
		}
		return errors.isEmpty();
	}

	@Override
	public List<DataFieldDefinition> getInitialDataFieldDefinitions() throws Throwable {
		List<DataFieldDefinition> retDefs = new ArrayList<>();
		retDefs.add(TempFieldDefUtils.setDefFields(new StringFieldDefinition(), TableCols.ASSIGNED_PROCESS_ID, "Assigned Process Id",
				"The Id of the assigned process currently being processed", false, false));
		retDefs.add(TempFieldDefUtils.setDefFields(new StringFieldDefinition(), TableCols.FAILED_SAMPLE_NAME, "Failed Sample",
				"The failed sample that is being reprocessed", true, false));
		retDefs.add(TempFieldDefUtils.setDefFields(new StringFieldDefinition(), TableCols.ORIGINAl_SAMPLE_NAME, "Original Sample",
				"The sample that the process was originally assigned to", true, false));
		retDefs.add(TempFieldDefUtils.setDefFields(new StringFieldDefinition(), TableCols.ASSIGNED_PROCESS_NAME, "Assigned Process",
				"The name of the assigned process from the sample that is currently being reprocessed", true, false));

		// Every selected column is collected so that each checkbox can disable all the others,
		// which is how one choice per row is enforced.
		List<String> returnPointSelectedCols = new ArrayList<>();
		for (int i = 1; i <= maxReturnPoints; i++) {
			returnPointSelectedCols.add(String.format(TableCols.RETURN_POINT_SELECTED, i));
		}

		for (int i = 1; i <= maxReturnPoints; i++) {
			StringFieldDefinition returnPointNameDef = TempFieldDefUtils.setDefFields(new StringFieldDefinition(),
					String.format(TableCols.RETURN_POINT_NAME, i), String.format("Return Point %d Name", i),
					"The name of the return point where the failed sample will be taken to if selected", true, false);
			returnPointNameDef.defaultValue = "N/A";
			retDefs.add(returnPointNameDef);
			retDefs.add(TempFieldDefUtils.addDisableOtherFieldsWhenTrue(
					TempFieldDefUtils.setDefFields(new BooleanFieldDefinition(), String.format(TableCols.RETURN_POINT_SELECTED, i), "RP " + i + " Selected",
							"If selected the failed sample will go to the workflow for this return point", true, true),
					returnPointSelectedCols));
			retDefs.add(TempFieldDefUtils.addDependentFields(
					TempFieldDefUtils.setDefFields(new BooleanFieldDefinition(), String.format(TableCols.RETURN_POINT_ENABLED, i), "Enabled", false, false),
					Arrays.asList(String.format(TableCols.RETURN_POINT_SELECTED, i)), null));
		}
		return retDefs;
	}

	@Override
	public String getTitle() throws Throwable {
		return "Select Return Points";
	}

	@Override
	public String getMessage() throws Throwable {
		return "Select <b>one</b> return point for each sample. Each row represents a sample and the process in which the return point was created." +
				"</br></br>" + "<h2>Usage:</h2>" + "<ul style=\"list-style-type: disc; padding-left: 20px\">"
				+ "<li>Make a selection by checking a single box to the right of the Return Point name.</li>"
				+ "<li>Upon submission, the sample will be returned to the Work Queue for the Workflow represented by this Return Point.</li>"
				+ "<li>To change a selection, first de-select any prior boxes to enable the remaining Return Points.</li></ul>";
	}

	/**
	 * A missing field becomes "null", which parses as false, so unset columns count as unchecked;
	 * returns null if nothing is checked.
	 */
	private String getSelectedReturnPoint(Map<String, Object> fields, int totalReturnPointCount) {
		for (int i = 1; i <= totalReturnPointCount; i++) {
			boolean field = Boolean.parseBoolean(String.valueOf(fields.get(String.format(TableCols.RETURN_POINT_SELECTED, i))));
			if (field) {
				return (String)(fields.get(String.format(TableCols.RETURN_POINT_NAME, i)));
			}
		}
		return null;
	}

	/**
	 * The %d keys are formatted with the 1-based column index, e.g. "ReturnPointName_2".
	 */
	private interface TableCols {
		public static final String ASSIGNED_PROCESS_ID = "AssignedProcessId";
		public static final String FAILED_SAMPLE_NAME = "Sample";
		public static final String ORIGINAl_SAMPLE_NAME = "OriginalSample";
		public static final String ASSIGNED_PROCESS_NAME = "AssignedProcess";

		public static final String RETURN_POINT_SELECTED = "ReturnPointSelected_%d";
		public static final String RETURN_POINT_ENABLED = "ReturnPointEnabled_%d";
		public static final String RETURN_POINT_NAME = "ReturnPointName_%d";
	}
}

/*
 * Finds which instrument a workflow step or record refers to and loads its Instrument record.
 * Field definitions are scanned for tags containing an instrument marker. The value of the first
 * matching field is then used as the instrument's name. getInstrumentName feeds
 * getActiveInstrument, which passes the name to getInstrumentByName. getSelectedInstrument instead
 * walks back through the active workflow's experiment tasks to find the field tagged for a
 * requested instrument type, then looks up an active instrument with that name. All lookups use
 * the shared user, data record manager and server from ManagerBase, so setManagerContext in the
 * constructor must run first.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.utilities.ArgsCheck;
import com.renlavex.sapioutils.shared.utilities.ListUtils;

import java.rmi.RemoteException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class InstrumentUtilManager extends ManagerBase {
	/**
	 * Matches a whole tag (DOTALL, so newlines are allowed) that contains an "INST" marker comment
	 * anywhere. Group 1 lazily captures the text before the first " -->" after the marker. For
	 * example, the tag "x <!-- INST Label Printer --> y" matches, and group 1 is "Label Printer".
	 * Tags without the marker fail matches().
	 */
	private static final Pattern INSTRUMENT_TAG = Pattern.compile("(?s:.*<!-- INST (.+?(?= -->)) -->.*)");
	/**
	 * Matches any tag that contains the exact experiment-instrument marker comment anywhere.
	 * Nothing is captured, so this only flags a field as holding an instrument name.
	 */
	private static final Pattern GET_INSTRUMENT_FOR_EXPERIMENT_TAG = Pattern
			.compile("(?s:.*<!-- GET INSTRUMENTS FOR EXPERIMENT -->.*)");
	private DataRecordUtilManager dataRecordUtilManager;
	/**
	 * Fetched on the first getSelectedInstrument call and reused on later calls; the other methods
	 * fetch their own manager each time.
	 */
	private DataFieldDefinitionManager dataFieldDefinitionManager = null;

	public InstrumentUtilManager(ManagerContext managerContext) {
		setManagerContext(managerContext);
		dataRecordUtilManager = new DataRecordUtilManager(managerContext);
	}

	public String getInstrumentNameFromRecord(DataRecord record) throws RemoteException, ServerException, NotFound {
		DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);

		DataFieldDefinitions dataFieldDefinitions = dataFieldDefManager.getDataFieldDefinitions(record.getDataTypeName());
		for (String fieldName : dataFieldDefinitions.getDataFieldNameList()) {
			// Fields are visited in the definition list's order. A field qualifies if its tag
			// matches either marker, and the first qualifying field with a non-blank value wins.
			// Null is returned when there is no such field.
			if (dataFieldDefinitions.get(fieldName).tag != null
					&& (INSTRUMENT_TAG.matcher(dataFieldDefinitions.get(fieldName).tag).matches()
							|| GET_INSTRUMENT_FOR_EXPERIMENT_TAG.matcher(dataFieldDefinitions.get(fieldName).tag)
									.matches())) {
				if (!StringUtils.isBlank((String) record.getValue(fieldName, user))) {
					return (String) record.getValue(fieldName, user);
				}
			}
		}
		return null;
	}

	public String getInstrumentName(ActiveTask theTask, DataRecord record) throws RemoteException, ServerException, NotFound {
		
		DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);

		DataFieldDefinitions dataFieldDefinitions = dataFieldDefManager.getDataFieldDefinitions(record.getDataTypeName());
		// Only fields shown on the task are considered, in the task's order. Unlike
		// getInstrumentNameFromRecord, the first qualifying field is returned even if its value is
		// empty.
		for (String fieldName : theTask.getDataFieldNameList(user)) {
			if (dataFieldDefinitions.get(fieldName) == null) {
				// Skip task fields that are not defined on the record's data type
				continue;
			}
			if (dataFieldDefinitions.get(fieldName).tag != null
					&& (INSTRUMENT_TAG.matcher(dataFieldDefinitions.get(fieldName).tag).matches()
							|| GET_INSTRUMENT_FOR_EXPERIMENT_TAG.matcher(dataFieldDefinitions.get(fieldName).tag)
									.matches())) {
					return record.getSelectionVal(fieldName, user);
			}
		}
		return null;
	}
	
	
	public DataRecord getActiveInstrument(ActiveTask task, DataRecord record)
			throws RemoteException, ServerException, IllegalCollectionException, NotFound, IoError {
		String instrumentName = getInstrumentName(task, record);
		// A null or blank name, for example when no task field carries an instrument tag, makes
		// getInstrumentByName return null without querying.
		return getInstrumentByName(instrumentName);
	}

	public DataRecord getInstrumentByName(String name) throws RemoteException, IllegalCollectionException, NotFound,
			IoError, ServerException {
		if (StringUtils.isBlank(name)) {
			return null;
		}
		// Single quotes are doubled so the name stays inside the SQL string literal; for example,
		// O'Neil becomes 'O''Neil'.
		StringBuilder whereClause = new StringBuilder(
				"INSTRUMENT.InstrumentName = '" + StringUtils.replace(name, "'", "''") + "'");
		DataRecord instrument = ListUtils.getOne("Instrument",
				dataRecordManager.queryDataRecords("Instrument", whereClause.toString(), user), false);
		return instrument;
	}

	public DataRecord getSelectedInstrument(String instrumentType)
			throws RemoteException, ServerException, NotFound, IoError {
		ArgsCheck.isNull(instrumentType);

		String instrumentName = null;
		ActiveTask task = activeTask;
		DataRecord experiment = dataRecordUtilManager.getExperiment();
		
		if (dataFieldDefinitionManager == null) {
			dataFieldDefinitionManager = dataMgmtServer.getDataFieldDefManager(user);
		}
		DataFieldDefinitions experimentFieldDefs = dataFieldDefinitionManager
				.getDataFieldDefinitions(experiment.getDataTypeName());
		String experimentType = experimentFieldDefs.getDataTypeName();
		// Walk back through the workflow; the first matching field of each experiment task is used
		while (task != null) {
			// Only tasks whose input and output types both equal the experiment type, compared
			// case-insensitively, are searched. The break leaves only the field loop, so the walk
			// continues back. A match found in an earlier task overwrites one found in a later
			// task.
			if (experimentType.equalsIgnoreCase(task.getInputDataTypeName())
					&& experimentType.equalsIgnoreCase(task.getDataTypeName())) {
				for (String displayedField : task.getDataFieldNameList(user)) {
					// Skip fields not defined on the experiment type or that carry no tag.
					DataFieldDefinition displayedFieldDef = experimentFieldDefs.get(displayedField);
					if (displayedFieldDef == null || displayedFieldDef.tag == null) {
						continue;
					}
					Matcher instrumentMatcher = INSTRUMENT_TAG
							.matcher(displayedFieldDef.tag);
					if (instrumentMatcher.matches() && instrumentType.equalsIgnoreCase(instrumentMatcher.group(1))) {
						instrumentName = experiment.getStringVal(displayedField, user);
						break;
					}
				}
			}
			// The walk starts at the shared active task and ends when getPrev returns null.
			task = activeWorkflow.getPrev(task);
		}

		if (instrumentType != null) {
			// Only active instruments with the found name are returned; when several match, the
			// first row of the query result is used.
			List<DataRecord> instruments = dataRecordManager.queryDataRecords("Instrument",
					"INSTRUMENT.INSTRUMENTNAME = '" + StringUtils.replace(instrumentName, "'", "''")
							+ "' AND INSTRUMENT.ISACTIVE = 1", user);
			if (!instruments.isEmpty()) {
				return instruments.get(0);
			}
		}

		return null;
	}
}

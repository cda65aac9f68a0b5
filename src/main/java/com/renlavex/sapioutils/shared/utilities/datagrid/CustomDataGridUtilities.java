/*
 * Builds the data a client-side record selection grid needs from a list of data records and the
 * names of the fields to show. It creates field definitions once per data type and gives each
 * requested field the definition of the first type that has it. Only fields with a definition
 * become columns, placed after the fixed DataTypeName and RecordId columns. Each record is then
 * read through DataRecordMapPair into one grid row, and the grid is converted with toJreObjectMap.
 * getSelectedRecords goes the other way, turning a map of data type name to record ids back into
 * records.
 */
package com.renlavex.sapioutils.shared.utilities.datagrid;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomDataGridUtilities extends ManagerBase {

	// data selection fields
	private static final String DATA_TYPE_NAME = "DataTypeName";
	private static final String RECORD_ID = "RecordId";

	public CustomDataGridUtilities(ManagerContext managerContext) {
		this.setManagerContext(managerContext);

	}

	public Map<String,Object> getCustomDataSelectionData(List<DataRecord> recordsToDisplay, List<String> fieldsToDisplay) throws RemoteException, ServerException {
		return getCustomDataSelectionData(recordsToDisplay, fieldsToDisplay, new ArrayList<Long>());
	}

	public Map<String,Object> getCustomDataSelectionData(List<DataRecord> recordsToDisplay, List<String> fieldsToDisplay,List<Long> previousSelectionRecordIds)
			throws RemoteException, ServerException {

		CustomDataGrid grid = new CustomDataGrid();
		grid.setPreviousSelectionRecordIds(previousSelectionRecordIds);
		// These two columns must come first, because toJreObjectMap treats columns 0 and 1 as data
		// type name and record id and leaves them out of the headers.
		grid.addColumn(DATA_TYPE_NAME);
		grid.addColumn(RECORD_ID);

		// prep column names and definitions
		Map<String, DataFieldDefinition> fieldNameToDefinitionMap = this.getFieldToDefinitionMap(recordsToDisplay, fieldsToDisplay);

		for (String fieldName : fieldsToDisplay) {
			// A field that no record's data type defines is left out entirely, both as a column
			// here and from the row maps below.
			if (fieldNameToDefinitionMap.containsKey(fieldName)) {
				GridColumn column = new GridColumn();
				column.setDataFieldName(fieldName);
				column.setDataFieldDisplayName(fieldNameToDefinitionMap.get(fieldName).displayName);
				column.setDataFieldType(fieldNameToDefinitionMap.get(fieldName).dataFieldType);
				grid.addColumn(column);
			}
		}

		// prep data grid
		grid.setRowCount(recordsToDisplay.size());

		List<DataRecordMapPair> recordPairs = DataRecordMapPair.toDataRecordMapPairList(recordsToDisplay, this.managerContext);

		// setRow(Map) fills rows through the grid's nextRow cursor, so rows appear in the order
		// the pairs are returned.
		for (DataRecordMapPair recordToDisplay : recordPairs) {
			String dataType = recordToDisplay.getDataRecord().getDataTypeName();

			Map<String, Object> fieldMap = new HashMap<String, Object>();
			fieldMap.put(DATA_TYPE_NAME, dataType);
			fieldMap.put(RECORD_ID, recordToDisplay.getDataRecord().getRecordId());

			for (String field : fieldsToDisplay) {
				if (fieldNameToDefinitionMap.containsKey(field)) {
					// Only fields with definitions are written. A name listed twice in
					// fieldsToDisplay got one column, and here it just overwrites the same map
					// key.
					fieldMap.put(field, recordToDisplay.get(field));
				}
			}
			grid.setRow(fieldMap);
		}

		return grid.toJreObjectMap();
	}

	public List<Object> getCustomDataSelectionDataInList(List<DataRecord> recordsToDisplay, List<String> fieldsToDisplay)
			throws RemoteException, ServerException{
		return getCustomDataSelectionDataInList(recordsToDisplay, fieldsToDisplay, new ArrayList<Long>());
	}

	public List<Object> getCustomDataSelectionDataInList(List<DataRecord> recordsToDisplay, List<String> fieldsToDisplay,List<Long> previousSelectionRecordIds)
			throws RemoteException, ServerException {
		// wraps the selection data map in a single-element list
		Map<String, Object> dataMap = getCustomDataSelectionData(recordsToDisplay, fieldsToDisplay,previousSelectionRecordIds);

		List<Object> returnList = new ArrayList<Object>();
		returnList.add(dataMap);

		return returnList;
	}

	/**
	 * For each requested field, takes the definition from the first data type whose
	 * FieldDefinitions reports the field. HashMap.values() has no defined order, so when several
	 * types define a field, which definition is used is not fixed.
	 */
	private Map<String, DataFieldDefinition> getFieldToDefinitionMap(List<DataRecord> recordsToDisplay, List<String> fieldsToDisplay)
			throws RemoteException, ServerException {
		Map<String, DataFieldDefinition> fieldNameToDefinitionMap = new HashMap<String, DataFieldDefinition>();
		Map<String, FieldDefinitions> fieldDefsForRecords = this.getFieldDefinitionsForRecords(recordsToDisplay);
		for (String fieldName : fieldsToDisplay) {
			if (!fieldNameToDefinitionMap.containsKey(fieldName)) {
				for (FieldDefinitions fieldDefs : fieldDefsForRecords.values()) {
					if (fieldDefs.isFieldExist(fieldName)) {
						fieldNameToDefinitionMap.put(fieldName, fieldDefs.getDefinition(fieldName));
						break;
					}
				}
			}
		}

		return fieldNameToDefinitionMap;
	}

	/**
	 * Creates one FieldDefinitions per distinct data type name among the records; an empty record
	 * list gives an empty map, so no field gets a column.
	 */
	private Map<String, FieldDefinitions> getFieldDefinitionsForRecords(List<DataRecord> recordList) throws RemoteException, ServerException {
		Map<String, FieldDefinitions> fieldDefsForRecords = new HashMap<String, FieldDefinitions>();
		for (DataRecord record : recordList) {
			if (!fieldDefsForRecords.containsKey(record.getDataTypeName())) {
				fieldDefsForRecords.put(record.getDataTypeName(), new FieldDefinitions(record.getDataTypeName(), this.managerContext));
			}
		}
		return fieldDefsForRecords;
	}

	/** Retrieves the records named by a map of data type name to a list of record ids.
	 * @param userObject map of data type name to record ids
	 * @return the retrieved records, or an empty list if retrieval fails
	 * @throws ServerException
	 */
	public List<DataRecord> getSelectedRecords(Object userObject) throws ServerException {
		// The cast only checks that userObject is a Map, and it runs before the try, so a non-map
		// throws ClassCastException to the caller. Wrong key or element types surface inside the
		// loop and are caught below.
		Map<String,List<Long>> dataTypesToRecIdsMap = (Map<String,List<Long>>) userObject;
		List<DataRecord> retrievedRecords = new ArrayList<DataRecord>();
		try {
			for (String dataTypeName : dataTypesToRecIdsMap.keySet()) {
				for (Long recId : dataTypesToRecIdsMap.get(dataTypeName)) {
					DataRecord record = this.dataRecordManager.querySystemForRecord(recId, dataTypeName, this.user);
					// A missing record is logged and skipped, so the result can be shorter than
					// the number of ids given.
					if (record == null) {
						this.logError("Failed to retrieve a record from a user selection for record id: " + recId);
						continue;
					}
					retrievedRecords.add(record);
				}
			}
			return retrievedRecords;
		} catch (Exception e) {
			this.logError("Failed to retrieve selected records from the record ids.", e);
			return new ArrayList<DataRecord>();
		}
	}
}

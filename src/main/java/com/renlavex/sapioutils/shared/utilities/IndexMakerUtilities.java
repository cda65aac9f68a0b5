/*
 * Assigns index assignment records from index assignment batches to samples and can create one
 * output record under each sample from the sample, assignment and batch field values. Batches are
 * found by multiplex instructions name and optional index type, or grouped by the config records
 * under the samples' requests. Before use, the batch list is rotated so the batch after the one
 * flagged LastUsed comes first, and the last batch consumed gets the flag, so repeated calls walk
 * the batches in a cycle. Both assignment paths refill usedIndexBatchRecords, which
 * getUsedIndexBatchRecords and getIndexAssignmentsFromUsedIndexBatches read afterwards on the same
 * instance.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapioutils.shared.exceptions.NoSuchDataTypeException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.managers.tracker.TrackerManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Relies on the dataRecordManager, user, managerContext and dataMgmtServer it inherits from
 * ManagerBase for every query and field read or write.
 */
public class IndexMakerUtilities extends ManagerBase {
	/**
	 * Names of the batch data type and its fields, used to build where clauses and to read and set
	 * batch values.
	 */
	public static final String INDEX_ASSIGNMENT_BATCH_DATATYPE = "IndexAssignmentBatch";
	public static final String INDEX_ASSIGNMENT_BATCH_SIZE = "BatchSize";
	public static final String INDEX_ASSIGNMENT_BATCH_INDEX_TYPE = "IndexType";
	public static final String INDEX_ASSIGNMENT_BATCH_LAST_USED = "LastUsed";
	public static final String INDEX_ASSIGNMENT_BATCH_MULTIPLEX_INSTRUCTIONS = "MultiplexInstructions";
	public static final String INDEX_SET_NAME = "IndexSetName";
	public static final String INDEX_ASSIGNMENT_DATATYPE = "IndexAssignment";
	/*
	 * Tag that marks the field on the output data type which receives the record id of the corresponding Index Assignment record.
	 */
	public static final String INPUT_DATATYPE_FIELD_TAG = "<!-- INPUT DATA TYPE RECORD ID -->";

	private DataRecordUtilManager drum;
	/**
	 * Null until one of the assignment methods runs; each such call replaces it with the batches
	 * that call consumed, in the order consumed.
	 */
	private List<DataRecord> usedIndexBatchRecords;

	public IndexMakerUtilities(ManagerContext managerContext) {
		setManagerContext(managerContext);
		this.drum = new DataRecordUtilManager(managerContext);
	}

	/**
	 * Gives each sample, in list order, the next index assignment: assignments are taken in order
	 * within a batch, then from the next batch, wrapping to the first batch if samples remain.
	 * With batches A and B of three assignments each and four samples, samples 1 to 3 get A's
	 * assignments and sample 4 gets B's first, B is flagged LastUsed and the used list is [A, B].
	 */
	public List<DataRecord> getPresetOutputDataTypeRecords(List<DataRecord> sampleRecords, String outputDataTypeToCreate, Set<DataRecord> indexBatchSet, String indexType)
			throws Throwable {
		List<DataRecord> outputDataRecords = null;
		// The set's iteration order becomes the batch order, so the LinkedHashSet from the
		// overload keeps query order.
		List<DataRecord> indexBatchList = new ArrayList<DataRecord>(indexBatchSet);
		if (outputDataTypeToCreate == null || outputDataTypeToCreate.isEmpty())
			throw new Exception("Please specify the output data type to continue!");

		// Field that needs to exist
		String fieldForIndexAssignRecId = getFieldForInputDataTypeRecId(outputDataTypeToCreate);
		if (fieldForIndexAssignRecId == null)
			throw new Exception(StringUtil.formatDisplayMessage("Please define a field on data type \"" + outputDataTypeToCreate + "\" with a tag\n\n" + StringUtil.getSpaces(4)
					+ INPUT_DATATYPE_FIELD_TAG + "\n\nto mark a field for assigning a record id of a corresponding Index Assignment record.", 75));

		// Rotation and clearing of the old flag happen before children and fields are read, so
		// every later per-batch list follows the rotated order.
		indexBatchList = updateLastUsedBatchInList(indexBatchList);
		this.usedIndexBatchRecords = new ArrayList<DataRecord>();

		// The outer index of this list is used to index indexBatchFieldMapList and indexBatchList,
		// so the three lists are kept in step by position.
		List<List<DataRecord>> indexAssignmentRecordListList = dataRecordManager.getChildrenOfType(indexBatchList, INDEX_ASSIGNMENT_DATATYPE, user);
		List<List<DataRecordMapPair>> indexAssigmentRecMapPairListList = new ArrayList<List<DataRecordMapPair>>();
		// Check for IndexId field, and see if it can be sorted
		boolean sortFieldExists = new FieldDefinitions(outputDataTypeToCreate, managerContext).isFieldExist("IndexId");
		for (List<DataRecord> indexAssignmentRecordList : indexAssignmentRecordListList) {
			List<DataRecordMapPair> indexAssignmentRecMapPairList = DataRecordMapPair.toDataRecordMapPairList(indexAssignmentRecordList, managerContext);
			if (sortFieldExists)
				Collections.sort(indexAssignmentRecMapPairList, new RecordMapPairComparator("IndexId"));

			indexAssigmentRecMapPairListList.add(indexAssignmentRecMapPairList);
		}

		List<Map<String, Object>> indexBatchFieldMapList = dataRecordManager.getFieldsForRecords(indexBatchList, user);
		List<Map<String, Object>> sampleValueMapList = dataRecordManager.getFieldsForRecords(sampleRecords, user);

		// Assign index barcode value for fields that have the same data field name
		List<Map<String, Object>> outputDataTypeFieldMapList = new ArrayList<Map<String, Object>>();
		FieldDefinitions outputDataTypeFields = new FieldDefinitions(outputDataTypeToCreate, managerContext);
		// Advanced once per assignment consumed, so it is both the next sample position and the
		// count of samples mapped so far.
		int lastMappedSampleIndex = 0;
		for (int indexAssignmentListIndex = 0; indexAssignmentListIndex < indexAssignmentRecordListList.size(); indexAssignmentListIndex++) {
			for (int indexAssignmentIndex = 0; indexAssignmentIndex < indexAssigmentRecMapPairListList.get(indexAssignmentListIndex).size(); indexAssignmentIndex++) {
				/*
				 * outputDataTypeRecord needs to 1) have values from sampleRecords 2) from indexAssignmentRecord 3) from indexBatchRecords
				 */
				Map<String, Object> indexAssignmentValueMap = indexAssigmentRecMapPairListList.get(indexAssignmentListIndex).get(indexAssignmentIndex).getFields();
				Map<String, Object> indexBatchFieldMap = indexBatchFieldMapList.get(indexAssignmentListIndex);
				Map<String, Object> sampleValueMap = sampleValueMapList.get(lastMappedSampleIndex++);

				Map<String, Object> outputDataTypeFieldMap = new HashMap<String, Object>();
				outputDataTypeFieldMapList.add(outputDataTypeFieldMap);

				// 1) Sample values
				for (String fieldName : sampleValueMap.keySet())
					if (outputDataTypeFields.isFieldExist(fieldName))
						outputDataTypeFieldMap.put(fieldName, sampleValueMap.get(fieldName));

				// 2) Index Assignment values
				for (String fieldName : indexAssignmentValueMap.keySet())
					if (outputDataTypeFields.isFieldExist(fieldName))
						outputDataTypeFieldMap.put(fieldName, indexAssignmentValueMap.get(fieldName));
				// 2.1) Field for record id
				outputDataTypeFieldMap.put(fieldForIndexAssignRecId, indexAssigmentRecMapPairListList.get(indexAssignmentListIndex).get(indexAssignmentIndex).getDataRecord().getRecordId());

				// 3) Index Batch Values
				for (String fieldName : indexBatchFieldMap.keySet())
					// Batch values only fill fields not already set by the sample or Index Assignment values.
					if (outputDataTypeFields.isFieldExist(fieldName) && !outputDataTypeFieldMap.containsKey(fieldName))
						outputDataTypeFieldMap.put(fieldName, indexBatchFieldMap.get(fieldName));

				// Once the last sample is mapped, the current batch gets the LastUsed flag that
				// updateLastUsedBatchInList looks for on the next call.
				if (lastMappedSampleIndex >= sampleValueMapList.size()) {
					indexBatchList.get(indexAssignmentListIndex).setDataField(INDEX_ASSIGNMENT_BATCH_LAST_USED, true, user);
					break;
				}
			}

			// A batch is recorded every time its assignments are visited, so when the loop wraps
			// the same batch can appear more than once.
			this.usedIndexBatchRecords.add(indexBatchList.get(indexAssignmentListIndex));
			if (lastMappedSampleIndex >= sampleValueMapList.size())
				break;

			// Setting the index to -1 lets the loop increment bring it back to 0, restarting at
			// the first batch.
			if (indexAssignmentListIndex + 1 == indexAssignmentRecordListList.size())
				indexAssignmentListIndex = -1;
		}
		
		// Each map is wrapped in its own one-element list so addChildren is handed one child per
		// sample, the i-th list going with the i-th sample record.
		List<List<Map<String, Object>>> outputDataTypeFieldMapListList = new ArrayList<>();
		for (Map<String, Object> outputDataTypeFieldMap : outputDataTypeFieldMapList)
			outputDataTypeFieldMapListList.add(Arrays.asList(outputDataTypeFieldMap));

		// Duplicates are kept so the result has one created record per field map.
		outputDataRecords = ListUtils.flattenListKeepDuplicates(dataRecordManager.addChildren(outputDataTypeToCreate, sampleRecords, outputDataTypeFieldMapListList, user));

		return outputDataRecords;
	}

	/**
	 * Finds the batches for a multiplex name and optional index type, then hands them to the
	 * set-based overload; throws when none match.
	 */
	public List<DataRecord> getPresetOutputDataTypeRecords(List<DataRecord> sampleRecords, String outputDataTypeToCreate, String multiplexName, String indexType)
			throws Throwable {
		// Values are quoted with single quotes doubled by escapeQuotes; the index type clause is
		// added only when a non-empty type is given.
		String whereClause = INDEX_ASSIGNMENT_BATCH_DATATYPE.toUpperCase() + "." + INDEX_ASSIGNMENT_BATCH_MULTIPLEX_INSTRUCTIONS + " = '" + escapeQuotes(multiplexName) + "'";
		if (indexType != null && !indexType.isEmpty())
			whereClause += " AND " + INDEX_ASSIGNMENT_BATCH_DATATYPE.toUpperCase() + "." + INDEX_ASSIGNMENT_BATCH_INDEX_TYPE + " = '" + escapeQuotes(indexType) + "'";

		List<DataRecord> batchRecordList = dataRecordManager.queryDataRecords(INDEX_ASSIGNMENT_BATCH_DATATYPE, whereClause, user);
		if (batchRecordList.isEmpty()) {
			String error = "Failed to locate Multiplex Instructions named " + multiplexName;
			if (indexType != null && !indexType.isEmpty())
				error += " and Index Type of " + indexType + "!";
			else
				error += "!";
			throw new Exception(StringUtil.formatDisplayMessage(error, 75));
		}

		// The LinkedHashSet drops repeated records while keeping query order, which the overload
		// uses as batch order.
		Set<DataRecord> batchRecordSet = new LinkedHashSet<DataRecord>(batchRecordList);
		return getPresetOutputDataTypeRecords(sampleRecords, outputDataTypeToCreate, batchRecordSet, indexType);
	}

	/**
	 * Chooses whole batches, in rotated order, until their BatchSize values add up to at least the
	 * sample count, flags the last one and returns the assignment records under the chosen
	 * batches; no output records are created.
	 */
	public List<DataRecord> getIndexAssignmentRecordsForSamples(List<DataRecord> sampleRecords, String multiplexName, String indexType) throws Exception {
		String whereClause = INDEX_ASSIGNMENT_BATCH_DATATYPE.toUpperCase() + "." + INDEX_ASSIGNMENT_BATCH_MULTIPLEX_INSTRUCTIONS + " = '" + escapeQuotes(multiplexName) + "'";
		if (indexType != null && !indexType.isEmpty())
			whereClause += " AND " + INDEX_ASSIGNMENT_BATCH_DATATYPE.toUpperCase() + "." + INDEX_ASSIGNMENT_BATCH_INDEX_TYPE + " = '" + escapeQuotes(indexType) + "'";

		List<DataRecord> batchRecordList = dataRecordManager.queryDataRecords(INDEX_ASSIGNMENT_BATCH_DATATYPE, whereClause, user);
		if (batchRecordList.isEmpty()) {
			String error = "Failed to locate Multiplex Instructions named " + multiplexName;
			if (indexType != null && !indexType.isEmpty())
				error += " and Index Type of " + indexType + "!";
			else
				error += "!";
			throw new Exception(StringUtil.formatDisplayMessage(error, 75));
		}

		batchRecordList = updateLastUsedBatchInList(batchRecordList);
		List<Object> batchSizeList = dataRecordManager.getValueList(batchRecordList, INDEX_ASSIGNMENT_BATCH_SIZE, user);

		int batchCounter = 0, sampleCounter = 0;
		int sampleListSize = sampleRecords.size();
		// Walks the batches, wrapping to the first again, adding whole batch sizes until every
		// sample is covered. With sizes 4 and 4 and 10 samples, three steps are counted
		// (4 + 4 + 4 >= 10). A zero size never reaches the limit, so
		// all-zero sizes loop forever.
		for (int index = 0; index < batchSizeList.size(); index++) {
			Object batchSizeObj = batchSizeList.get(index);
			if (batchSizeObj == null)
				throw new Exception("Please indicate the size of all batches!");

			// The BatchSize value must come back as a Long; any other non-null type fails this
			// cast.
			Long batchSize = (Long) batchSizeObj;
			if (sampleCounter >= sampleListSize) {
				break;
			}

			sampleCounter += batchSize;
			batchCounter++;
			if (index + 1 == batchSizeList.size())
				index = -1;
		}

		// Record Batches used
		this.usedIndexBatchRecords = new ArrayList<DataRecord>();
		// Wrapping can count more steps than there are batches, so the count is capped; in the 4,
		// 4 and 10 samples case three steps become two, and each batch is listed at most once.
		batchCounter = batchCounter > batchRecordList.size() ? batchRecordList.size() : batchCounter;
		for (int index = 0; index < batchCounter; index++)
			this.usedIndexBatchRecords.add(batchRecordList.get(index));

		// The last batch taken is flagged, so the next call starts with the batch after it. If there
		// are no samples, the usedIndexBatchRecords list is empty and this call fails.
		usedIndexBatchRecords.get(usedIndexBatchRecords.size() - 1).setDataField(INDEX_ASSIGNMENT_BATCH_LAST_USED, true, user);

		return getIndexAssignmentsFromUsedIndexBatches();
	}

	/**
	 * Throws when no assignment method has run yet on this instance.
	 */
	public List<DataRecord> getUsedIndexBatchRecords() throws Exception {
		if (usedIndexBatchRecords == null)
			throw new Exception("The list containing used index batch records is not yet initiated!");
		return this.usedIndexBatchRecords;
	}

	public List<DataRecord> getIndexAssignmentsFromUsedIndexBatches() throws Exception {
		List<DataRecord> batchRecords = getUsedIndexBatchRecords();
		// Children of all used batches are merged into one list, dropping any record that appears
		// twice.
		return ListUtils.flattenListRemoveDuplicates(dataRecordManager.getChildrenOfType(batchRecords, INDEX_ASSIGNMENT_DATATYPE, user));
	}

	/**
	 * Returns the name of the first field on the type whose tag contains INPUT_DATATYPE_FIELD_TAG,
	 * or null when no field carries it.
	 */
	public String getFieldForInputDataTypeRecId(String dataType) throws RemoteException, ServerException {
		// Get definitions of the data type record in question
		FieldDefinitions fieldDefs = new FieldDefinitions(dataType, managerContext);
		String fieldName = null;
		for (DataFieldDefinition fieldDef : fieldDefs.getDefinitions().getDataFieldDefinitionList()) {
			if (StringUtils.isNotBlank(fieldDef.tag) && fieldDef.tag.contains(INPUT_DATATYPE_FIELD_TAG)) {
				fieldName = fieldDef.dataFieldName;
				break;
			}
		}

		return fieldName;
	}

	/**
	 * Splits the list after the first record whose LastUsed is true and puts that leading part at
	 * the end. With [A, B, C] and B flagged, tempList is [A, B], B's flag is cleared and the
	 * result is [C, A, B]; with no flag, the whole list goes to tempList and the order is
	 * unchanged.
	 */
	public List<DataRecord> updateLastUsedBatchInList(List<DataRecord> indexBatchRecords) throws RemoteException, ServerException, IoError, InvalidValue, NotFound {
		// Rotate the list so the batch after the last used one comes first, and clear the last used flag
		List<Object> lastUsedValues = dataRecordManager.getValueList(indexBatchRecords, INDEX_ASSIGNMENT_BATCH_LAST_USED, user);
		List<DataRecord> updatedBatchRecordList = new ArrayList<DataRecord>();
		List<DataRecord> tempList = new ArrayList<DataRecord>();
		boolean foundLastUsed = false;
		int batchIndex = 0;
		while (!foundLastUsed && batchIndex < indexBatchRecords.size()) {
			foundLastUsed = Boolean.TRUE.equals(lastUsedValues.get(batchIndex));
			tempList.add(indexBatchRecords.get(batchIndex++));
		}

		if (foundLastUsed)
			tempList.get(tempList.size() - 1).setDataField(INDEX_ASSIGNMENT_BATCH_LAST_USED, false, user);
		for (; batchIndex < indexBatchRecords.size(); batchIndex++)
			updatedBatchRecordList.add(indexBatchRecords.get(batchIndex));
		// Add what you had in the temp list back to the new list (Comes after all that had already been used)
		for (DataRecord batchRec : tempList)
			updatedBatchRecordList.add(batchRec);

		return updatedBatchRecordList;
	}

	/**
	 * Groups the samples by the set of batches that match their config record. A batch matches
	 * when every non-system batch field that the config record also has carries the same value,
	 * plus the index type when one is given.
	 */
	public Map<Set<DataRecord>, List<DataRecord>> getIndexBatchesByConfig(String configName, List<DataRecord> samples, String typeName)
			throws RemoteException, ServerException, IoError, NotFound, WorkflowException, NoSuchDataTypeException {
		// Helper Maps
		TrackerManager trackerManager = new TrackerManager(managerContext);
		Map<Set<DataRecord>, List<DataRecord>> indexAssignBatches = new HashMap<Set<DataRecord>, List<DataRecord>>();
		Map<String, List<DataRecord>> whereClauses = new HashMap<>();

		List<DataRecord> allSampleConfigRecords = new ArrayList<>();
		
		// The index type filter is added only when typeName is non-null and non-empty.
		boolean optional = true;
		if(typeName == null || typeName.equals(""))
			optional = false;
		
		// Get All Requests from Samples
		List<List<DataRecord>> requests = trackerManager.getRequestsForSamples(samples);
		if (requests.size() < 1)
			throw new WorkflowException("ERROR: No related requests for this set of samples.");

		for (List<DataRecord> requestList : requests) {
			// Get the children of the request that match configName
			List<List<DataRecord>> childrenOfRequests = dataRecordManager.getChildrenOfType(requestList, configName, user);
			for (List<DataRecord> list : childrenOfRequests) {
				allSampleConfigRecords.addAll(list);
			}
		}

		// Get Fields from List of Config Records
		// Fields from List are in same order as the Records in List
		
		List<Map<String, Object>> configFields = dataRecordManager.getFieldsForRecords(allSampleConfigRecords, user);

		// Field definitions of IndexAssignmentBatch, used for querying IndexAssignmentBatch
		
		DataFieldDefinitions iabDef = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(INDEX_ASSIGNMENT_BATCH_DATATYPE);
		List<DataFieldDefinition> iabDefList = iabDef.getDataFieldDefinitionList();

		// for each SampleConfig record, do query to match fields in IndexAssignmentBatch
		int count = 0;
		// count pairs each config record with its field map and with samples.get(count), so config
		// records must line up with the samples by position.
		for (DataRecord record : allSampleConfigRecords) {
			List<String> sharedFields = new ArrayList<>();
			// check if fields have same name (skip system fields)
			for (DataFieldDefinition def : iabDefList)
				if (!def.isSystemDefined() && configFields.get(count).containsKey(def.dataFieldName))
					sharedFields.add(def.dataFieldName);

			// create query string for that batch
			String where = "";
			// Values go through String.valueOf, so a null config value is compared against the
			// text "null"; with no shared fields the clause stays empty.
			for (int i = 0; i < sharedFields.size(); i++) {
				if (i > 0)
					where += " AND ";

				where += "INDEXASSIGNMENTBATCH." + sharedFields.get(i) + " = '" + escapeQuotes(String.valueOf(configFields.get(count).get(sharedFields.get(i)))) + "'";
			}
			
			if(optional){
				if(where.equals(""))
					where += "INDEXASSIGNMENTBATCH.IndexType = '" + escapeQuotes(typeName) + "'";
				else
					where += " AND INDEXASSIGNMENTBATCH.IndexType = '" + escapeQuotes(typeName) + "'";
			}

			// if the same query has been used before, don't waste time doing it again
			List<DataRecord> batchList = null;
			Set<DataRecord> batchSet = null;
			// Config records that build identical clauses reuse the earlier query result instead
			// of querying again.
			if (whereClauses.containsKey(where)) {
				batchList = whereClauses.get(where);
			} else {
				batchList = dataRecordManager.queryDataRecords(INDEX_ASSIGNMENT_BATCH_DATATYPE, where, user);
				whereClauses.put(where, batchList);
			}

			// Grouping is by the set of batch records, so clauses that differ but return the same
			// batches still share one map entry.
			batchSet = new HashSet<>(batchList);

			if (!indexAssignBatches.containsKey(batchSet))
				indexAssignBatches.put(batchSet, new ArrayList<>());

			indexAssignBatches.get(batchSet).add(samples.get(count));

			count++;
		}

		return indexAssignBatches;
	}
	
	/**
	 * Passing null for the type leaves out the IndexType filter.
	 */
	public Map<Set<DataRecord>, List<DataRecord>> getIndexBatchesByConfig(String configName, List<DataRecord> samples)
			throws RemoteException, ServerException, IoError, NotFound, WorkflowException, NoSuchDataTypeException {
		return getIndexBatchesByConfig(configName, samples, null);
	}

	// Doubles single quotes so a value cannot break out of its quoted literal in a where clause
	private static String escapeQuotes(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Orders index assignments by a field's String value using the alpha-integer comparison from
	 * the commons library.
	 */
	private class RecordMapPairComparator implements Comparator<DataRecordMapPair> {
		private String fieldName;

		public RecordMapPairComparator(String fieldName) {
			this.fieldName = fieldName;
		}

		@Override
		public int compare(DataRecordMapPair o1, DataRecordMapPair o2) {
			// The field value is cast to String, so the IndexId field must hold text.
			String val1 = (String) o1.get(this.fieldName);
			String val2 = (String) o2.get(this.fieldName);
			return AlphaIntegerStringComparator.ALPHA_INTEGER.compare(val1, val2);
		}

	}

}

/*
 * Groups data records under newly created or reused Batch records and attaches them to those
 * batches as children. Each public batchRecords overload first checks that the Batch type and its
 * fields exist and that the parallel input lists line up. It then drops null records together with
 * their matching entries and groups records either by workflow name alone or by the sorted field
 * values of related grouping records plus the workflow name. One Batch value map is built per
 * group, and batches are created or, on request, matched to existing parentless batches. The
 * grouped records are then added as children in the same order. Batch ids are a date prefix
 * followed by a counter kept in system preferences and advanced on every id.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.exception.recoverability.serverexception.UnrecoverableServerException;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BatchingManager extends ManagerBase {
	/**
	 * dataMgmtServer, user, dataRecordManager and managerContext, used throughout, are inherited
	 * rather than declared in this class.
	 */
	public BatchingManager(ManagerContext managerContext) {
		setManagerContext(managerContext);
	}
	
	/**
	 * Builds an id from the current date in MMddyy form followed by a counter that is read from
	 * system preferences, incremented, and written back before returning. A missing or non-numeric
	 * CreateOnEntrySequence makes parseLong throw NumberFormatException, so the counter restarts
	 * at 1000. Example: a stored value of 1041 gives the six date digits followed by 1042, and
	 * 1042 is saved.
	 */
	public String createUniqueBatchId() throws ServerException, RemoteException {
		DateFormat dateFormat = new SimpleDateFormat("MMddyy");
		Date today = new Date();
		String batchId = dateFormat.format(today);
		
		SystemManager systemManager = dataMgmtServer.getSystemManager(user);
		Map<String, String> systemPrefs = systemManager.getPreferences(2, "0");
		long nextValue;
		try {
			nextValue = Long.parseLong(systemPrefs.get("CreateOnEntrySequence")) + 1L;
		}
		catch (NumberFormatException e) {
			nextValue = 1000L;
		}

		// Storing the advanced counter before returning means the next call continues from it, so
		// successive ids in one run differ.
		systemPrefs.put("CreateOnEntrySequence", Long.toString(nextValue));
		systemManager.setPreferences(2, "0", systemPrefs);
		
		batchId += nextValue;
		logInfo("Batch Id Name: " + batchId);
		return batchId;
	}
	
	/**
	 * Every record gets the same workflow name, so the per-workflow overload builds exactly one
	 * group and therefore one Batch, which is the single record returned; null means that overload
	 * logged a failure.
	 */
	public DataRecord batchRecords(List<DataRecord> recordsToBatch, String workflowName) throws IoError, RemoteException, ServerException, AlreadyExists, NotFound {
		List<DataRecord> batchRecList = batchRecords(recordsToBatch, Collections.nCopies(recordsToBatch.size(), workflowName));
		if (batchRecList == null) {
			return null;
		}
		return batchRecList.get(0);
	}
	
	/**
	 * Groups records by workflow name only; entry i of workflowNamesForRecords names the workflow
	 * of record i, and both lists must have the same size. Any failed check logs an error and
	 * returns null without creating anything.
	 */
	public List<DataRecord> batchRecords(List<DataRecord> recordsToBatch, List<String> workflowNamesForRecords) throws ServerException, RemoteException, AlreadyExists, NotFound, IoError {
		String error = checkForDataTypeAndFieldExistence("Batch", Arrays.asList(new String[] {"BatchId", "BatchName", "WorkflowName"}));
		if (StringUtils.isNotBlank(error)) {
			logError("Failed to batch records. " + error);
			return null;
		}
		
		if (recordsToBatch == null || recordsToBatch.isEmpty() || ListUtils.removeNullValues(recordsToBatch).isEmpty()) {
			logError("Failed to batch records. List of records to batch is empty.");
			return null;
		}
		
		if (workflowNamesForRecords == null || workflowNamesForRecords.isEmpty() || ListUtils.removeNullValues(workflowNamesForRecords).isEmpty()) {
			logError("Failed to batch records. Workflow names for batches are not specified.");
			return null;
		}
		
		if (workflowNamesForRecords.size() != recordsToBatch.size()) {
			logError("Failed to batch records. List of workflow names does not match the size of records to batch. Each record to batch must have a workflow name specified.");
			return null;
		}
		
		// Null records are dropped along with their workflow names so the lists stay
		// index-aligned, while a null name for a non-null record survives. Example: records [a,
		// null, b] with names [X, Y, null] give [a, b] and [X, null], and the size check below
		// then fails with 2 against 1.
		List[] arrayForNullFilteredRecords = removeNullValues(recordsToBatch, workflowNamesForRecords);
		List<DataRecord> recordsToBatch_withoutNulls = arrayForNullFilteredRecords[0];
		List<String> workflowNamesForRecords_withoutNulls = arrayForNullFilteredRecords[1];
		
		if (recordsToBatch_withoutNulls.size() != ListUtils.removeNullValues(workflowNamesForRecords_withoutNulls).size()) {
			logError("Failed to batch records. Not all records to be batched have a workflow name specified. Too ambiguous to continue.");
			return null;
		}
		
		// Records keep their input order within a group, but groups come out in HashMap iteration
		// order, not input order.
		Map<String, List<DataRecord>> workflowNameToRecordsToBatchList = new HashMap<>();
		for (int index = 0; index < recordsToBatch_withoutNulls.size(); index++) {
			if (!workflowNameToRecordsToBatchList.containsKey(workflowNamesForRecords_withoutNulls.get(index))) {
				workflowNameToRecordsToBatchList.put(workflowNamesForRecords_withoutNulls.get(index), new ArrayList<>());
			}
			workflowNameToRecordsToBatchList.get(workflowNamesForRecords_withoutNulls.get(index)).add(recordsToBatch_withoutNulls.get(index));
		}
		
		List<Map<String, Object>> batchMapList = new ArrayList<>();
		List<List<DataRecord>> sampleRecListList_forChildAdding = new ArrayList<>();
		// Both lists are appended in the same iteration, so batch map i and child list i always
		// belong to the same workflow when addChildren pairs them.
		for (String workflowName : workflowNameToRecordsToBatchList.keySet()) {
			Map<String, Object> batchMap = new HashMap<>();
			batchMapList.add(batchMap);
			sampleRecListList_forChildAdding.add(workflowNameToRecordsToBatchList.get(workflowName));
			// Each batch advances the stored counter once, so batches from one call get different
			// ids.
			batchMap.put("BatchId", createUniqueBatchId());
			batchMap.put("WorkflowName", workflowName);
			batchMap.put("NumberOfSamples", workflowNameToRecordsToBatchList.get(workflowName).size());
		}
		
		List<DataRecord> batchRecList = dataRecordManager.addDataRecords("Batch", batchMapList, user);
		dataRecordManager.addChildren(batchRecList, sampleRecListList_forChildAdding, user);
		return batchRecList;
	}
	
	/**
	 * Markers separating attribute values and the workflow name inside composite grouping keys;
	 * the later split recovers the parts only while no value or workflow name contains them.
	 */
	private final String attributeDelimiter = "t7t8t90t0";
	private final String workflowNameDelimiter = "w9w8w7w7>";
	
	/**
	 * recordsUsedForGrouping holds, for each record to batch, the related records whose fields
	 * named in fieldNamesUsedForGrouping decide its group; it and workflowNamesForRecords must
	 * have the size of recordsToBatch. Empty grouping inputs fall back to workflow-only batching.
	 * With useExistingBatchIfAvailable set, a parentless Batch with the same name and workflow is
	 * reused instead of a new one.
	 */
	public List<DataRecord> batchRecords(List<DataRecord> recordsToBatch, List<List<DataRecord>> recordsUsedForGrouping, List<String> fieldNamesUsedForGrouping, List<String> workflowNamesForRecords, boolean useExistingBatchIfAvailable) throws FilterException, RemoteException, AlreadyExists, NotFound, IoError, ServerException {
		String error = checkForDataTypeAndFieldExistence("Batch", Arrays.asList(new String[] {"BatchId", "BatchName", "WorkflowName"}));
		if (StringUtils.isNotBlank(error)) {
			logError("Failed to batch records. " + error);
			return null;
		}
		if (recordsToBatch == null || recordsToBatch.isEmpty() || ListUtils.removeNullValues(recordsToBatch).isEmpty()) {
			logError("Failed to batch records. List of records to batch is empty.");
			return null;
		}
		
		if (recordsUsedForGrouping == null || recordsUsedForGrouping.isEmpty() || fieldNamesUsedForGrouping == null || fieldNamesUsedForGrouping.isEmpty()) {
			logInfo("Grouping parameters are not specified. Batching records without grouping.");
			return batchRecords(recordsToBatch, workflowNamesForRecords);
		}
		
		if (recordsToBatch.size() != recordsUsedForGrouping.size()) {
			logError("Failed to batch records. List of records used for grouping does not match the size of records to batch.");
			return null;
		}
		
		if (workflowNamesForRecords == null || workflowNamesForRecords.isEmpty() || ListUtils.removeNullValues(workflowNamesForRecords).isEmpty()) {
			logError("Failed to batch records. Workflow names for batches are not specified.");
			return null;
		}
		
		if (workflowNamesForRecords.size() != recordsToBatch.size()) {
			logError("Failed to batch records. List of workflow names does not match the size of records to batch. Each record to batch must have a workflow name specified.");
			return null;
		}
		
		// Both filters key on recordsToBatch, so the grouping lists and workflow names stay
		// aligned with the same surviving records; only the name list is taken from the second
		// call because its record list is identical to the first.
		List[] arrayForNullFilteredRecords = removeNullValues(recordsToBatch, recordsUsedForGrouping);
		List<DataRecord> recordsToBatch_withoutNulls = arrayForNullFilteredRecords[0]; 
		List<List<DataRecord>> recordsUsedForGrouping_withoutNulls = arrayForNullFilteredRecords[1];
		
		arrayForNullFilteredRecords = removeNullValues(recordsToBatch, workflowNamesForRecords);
		List<String> workflowNamesForRecords_withoutNulls = arrayForNullFilteredRecords[1];
		if (recordsToBatch_withoutNulls.size() != ListUtils.removeNullValues(workflowNamesForRecords_withoutNulls).size()) {
			logError("Failed to batch records. Not all records to be batched have a workflow name specified. Too ambiguous to continue.");
			return null;
		}
		
		// The grouping helper reads the record at each index from these pairs alongside the
		// filtered grouping and workflow lists at that index.
		List<DataRecordMapPair> sampleRecPairList = DataRecordMapPair.toDataRecordMapPairList(recordsToBatch_withoutNulls, managerContext);
		List<SampleGroup> sampleGroups = getRecordsGroupedByAttributes(sampleRecPairList, recordsUsedForGrouping_withoutNulls, fieldNamesUsedForGrouping, workflowNamesForRecords_withoutNulls);
		
		List<Map<String, Object>> batchValueMapList = new ArrayList<>(); 
		List<List<DataRecord>> sampleRecListList = new ArrayList<>();
		
		for (SampleGroup sampleGroup : sampleGroups) {
			Map<String, Object> batchMap = new HashMap<>();
			batchValueMapList.add(batchMap);
			// BatchName is the group's sorted, de-duplicated attribute values joined by commas,
			// for example "NOT SPECIFIED, red"; together with WorkflowName it is what
			// createOrUpdateBatchRecords matches on.
			batchMap.put("BatchName", StringUtils.join(sampleGroup.attributeValues, ", "));
			batchMap.put("WorkflowName", sampleGroup.workflowName);
			batchMap.put("NumberOfSamples", sampleGroup.sampleRecList.size());
			sampleRecListList.add(sampleGroup.sampleRecList);
		}
		
		// The returned batches line up index for index with sampleRecListList.
		List<DataRecord> batchRecList = createOrUpdateBatchRecords(batchValueMapList, useExistingBatchIfAvailable);
		dataRecordManager.addChildren(batchRecList, sampleRecListList, user);
		// Counts are recomputed from the actual children after attaching, because a reused batch
		// may already hold children; a reused batch with 3 children that receives 2 more ends with
		// 5, not the 2 put in the map.
		updateNumberOfSamples(batchRecList);
		return batchRecList;
	}

	/**
	 * Returns a message naming the first missing piece, the data type before any field, or null
	 * when everything exists; callers treat a blank result as success.
	 */
	private String checkForDataTypeAndFieldExistence(String dataType, List<String> fields) throws RemoteException, ServerException {
		List<String> dataTypeList = dataMgmtServer.getDataTypeManager(user).getDataTypeNameList();
		if (!dataTypeList.contains(dataType)) {
			return "Data type \"" + dataType + "\" does not exist in the system.";
		}
		FieldDefinitions fieldDefs = new FieldDefinitions(dataType, managerContext);
		for (String field : fields) {
			if (!fieldDefs.isFieldExist(field)) {
				return "Field \"" + field + "\" is not defined within data type \"" + dataType + ".";
			}
		}
		return null;
	}

	/**
	 * Runs only when Batch defines NumberOfSamples; each batch's value is the size of its own
	 * child list, and values are set in the same order as batchRecList.
	 */
	private void updateNumberOfSamples(List<DataRecord> batchRecList) throws RemoteException, ServerException, IoError {
		if (new FieldDefinitions("Batch", managerContext).isFieldExist("NumberOfSamples")) {
			List<List<DataRecord>> childRecListList = getChildRecordList(batchRecList);
			List<Object> numberOfSamples_ValueList = new ArrayList<>();
			for (List<DataRecord> childRecList : childRecListList) {
				numberOfSamples_ValueList.add(childRecList.size());
			}
			
			new DataRecordUtilManager(managerContext).setValuesForRecords(batchRecList, "NumberOfSamples", numberOfSamples_ValueList);
		}
	}

	
	/**
	 * Keeps each non-null entry of keyObjects together with the entry at the same index of
	 * subsequentObjects and returns both filtered lists in a two-element array. subsequentObjects
	 * must be at least as long as keyObjects, and its nulls are kept, which is why callers
	 * re-check the second list.
	 */
	private <T, V> List[] removeNullValues(List<T> keyObjects, List<V> subsequentObjects) {
		List<T> keyObjects_withoutNulls = new ArrayList<>();
		List<V> subsequentObjects_withoutNulls = new ArrayList<>();
		for (int x = 0; x < keyObjects.size(); x++) {
			if (keyObjects.get(x) != null) {
				keyObjects_withoutNulls.add(keyObjects.get(x));
				subsequentObjects_withoutNulls.add(subsequentObjects.get(x));
			}
		}
		return new List[] {keyObjects_withoutNulls, subsequentObjects_withoutNulls};
	}
	
	/**
	 * One output group: records sharing the same attribute values and workflow name, whose values
	 * are later joined into BatchName.
	 */
	private class SampleGroup {
		List<DataRecord> sampleRecList;
		String workflowName;
		List<String> attributeValues;
		
		public SampleGroup(List<DataRecord> sampleRecList, String workflowName,
				List<String> attributeValues) {
			this.sampleRecList = sampleRecList;
			this.workflowName = workflowName;
			this.attributeValues = attributeValues;
		}
	}
	
	/**
	 * For each record index, collects string forms of the named fields from each related grouping
	 * record, then de-duplicates and sorts them so the order of related records and fields does
	 * not change the group. The sorted values and the workflow name form a composite key, and
	 * records with equal keys share one group. Example: value "red" plus a missing related record
	 * under workflow W sort to ["NOT SPECIFIED", "red"], since "N" sorts before "r", and become
	 * one key for W.
	 */
	private List<SampleGroup> getRecordsGroupedByAttributes(List<DataRecordMapPair> recPairs, List<List<DataRecord>> recordsUsedForGrouping, List<String> fieldNamesUsedForGrouping, List<String> workflowNamesForRecords) throws RemoteException, ServerException {
		List<List<Map<String, Object>>> valueListsWithDefinedAttributes = getRecordListListValues_HandleNulls(recordsUsedForGrouping);
		Map<String, FieldDefinitions> dataTypeToDefinition = new HashMap<>();
		// One FieldDefinitions is kept per distinct data type among the grouping records, used to
		// format each field by its definition.
		List<DataRecord> recordsUsedForGrouping_Flattenned = ListUtils.removeNullValues(ListUtils.flattenListRemoveDuplicates(recordsUsedForGrouping)); 
		for (DataRecord recordUsedForGrouping : recordsUsedForGrouping_Flattenned) {
			dataTypeToDefinition.put(recordUsedForGrouping.getDataTypeName(), new FieldDefinitions(recordUsedForGrouping.getDataTypeName(), managerContext));
		}
		
		Map<String, List<DataRecord>> attributesToSampleRecListMap = new HashMap<>();
		for (int index = 0; index < recPairs.size(); index++) {
			String workflowName = workflowNamesForRecords.get(index);
			List<String> attributeValues = new ArrayList<>();
			// The value maps mirror recordsUsedForGrouping.get(index) position for position, so
			// the record lookup below uses the same relatedIndex.
			for (int relatedIndex = 0; relatedIndex < valueListsWithDefinedAttributes.get(index).size(); relatedIndex++) {
				Map<String, Object> relatedValuesMap = valueListsWithDefinedAttributes.get(index).get(relatedIndex);
				// A null map stands for a null or unfetched related record; skipping here keeps
				// the data type lookup below from touching that record.
				if (relatedValuesMap == null) {
					attributeValues.add("NOT SPECIFIED");
					continue;
				}
				
				String dataTypeName = recordsUsedForGrouping.get(index).get(relatedIndex).getDataTypeName(); 
				for (String attributeFieldName : fieldNamesUsedForGrouping) {
					// Absent or null field values are skipped, so getStringValue never receives
					// null from this loop.
					if (!relatedValuesMap.containsKey(attributeFieldName) || relatedValuesMap.get(attributeFieldName) == null) {
						continue;
					}
					attributeValues.add(getStringValue(relatedValuesMap.get(attributeFieldName), dataTypeToDefinition.get(dataTypeName).getDefinition(attributeFieldName)));
				}
			}
			// Guarantees at least one value, so a record with no usable attributes joins the NOT
			// SPECIFIED group for its workflow.
			if (attributeValues.isEmpty()) {
				attributeValues.add("NOT SPECIFIED");
			}
			
			attributeValues = ListUtils.removeDuplicates(attributeValues);
			Collections.sort(attributeValues);
			
			String uniqueKey = "";
			for (String attributeValue : attributeValues) {
				uniqueKey += uniqueKey.isEmpty() ? attributeValue : (attributeDelimiter + attributeValue);
			}
			uniqueKey += workflowNameDelimiter + workflowName;
			
			if (!attributesToSampleRecListMap.containsKey(uniqueKey)) {
				attributesToSampleRecListMap.put(uniqueKey, new ArrayList<>());
			}
			attributesToSampleRecListMap.get(uniqueKey).add(recPairs.get(index).getDataRecord());
		}
		
		List<SampleGroup> sampleGroupList = new ArrayList<>();
		// Each key is split back at the workflow marker and then at the attribute marker to
		// recover the workflow name and value list.
		for (String attributeValues : attributesToSampleRecListMap.keySet()) {
			String[] attributeValuesSplit = attributeValues.split(workflowNameDelimiter);
			String workflowName = attributeValuesSplit[1];
			String attributeValuesWithoutWorkflow = attributeValuesSplit[0];
			List<String> attributeValueList = Arrays.asList(attributeValuesWithoutWorkflow.split(attributeDelimiter));
			sampleGroupList.add(new SampleGroup(attributesToSampleRecListMap.get(attributeValues), workflowName, attributeValueList));
		}
		return sampleGroupList;
	}
	
	/**
	 * Without reuse, gives every map a fresh BatchId and creates all of them. With reuse, queries
	 * Batch for matching values, groups existing batches by "BatchName:WorkflowName", and for each
	 * requested map takes the first existing batch in that group that has no parent record. Only
	 * maps without such a match get new ids and are created. The result lists one batch per input
	 * map, in input order.
	 */
	private List<DataRecord> createOrUpdateBatchRecords(List<Map<String, Object>> batchValueMapList, boolean useExistingBatchIfAvailable) throws RemoteException, ServerException, NotFound, IoError {
		if (!useExistingBatchIfAvailable) {
			for (Map<String, Object> batchValueMap : batchValueMapList) {
				batchValueMap.put("BatchId", createUniqueBatchId());
			}
			return dataRecordManager.addDataRecords("Batch", batchValueMapList, user);
		}
		// The clause ORs equality tests over every field of every map, so it can fetch a superset;
		// the BatchName:WorkflowName identifier below does the exact matching.
		String whereClause = "";
		for (Map<String, Object> batchValueMap : batchValueMapList) {
			for (String fieldName : batchValueMap.keySet()) {
				if (!whereClause.isEmpty()) {
					whereClause += " OR ";
				}
				// Quotes in values are doubled so they stay inside the string literal
				whereClause += "BATCH." + fieldName + " = '" + String.valueOf(batchValueMap.get(fieldName)).replace("'", "''") + "'";
			}
		}
		List<DataRecord> existingBatchRecordList = dataRecordManager.queryDataRecords("Batch", whereClause, user);
		// Parents and field values are fetched in query order, so index i of each list describes
		// the same existing batch.
		List<List<DataRecord>> parentRecordList_OfExistingBatches = getParentRecordList(existingBatchRecordList);
		List<Map<String, Object>> existingBatchValueMapList = dataRecordManager.getFieldsForRecords(existingBatchRecordList, user);
		
		Map<String, BatchContainer> uniqueIdentiferToExistingBatchesMap = new HashMap<>();
		for (int index = 0; index < existingBatchRecordList.size(); index++) {
			Map<String, Object> existingBatchValueMap = existingBatchValueMapList.get(index);
			String identifier = (String) existingBatchValueMap.get("BatchName") + ":" + (String) existingBatchValueMap.get("WorkflowName"); 
			if (!uniqueIdentiferToExistingBatchesMap.containsKey(identifier)) {
				// A batch counts as having a parent when its parent list holds any non-null entry.
				uniqueIdentiferToExistingBatchesMap.put(identifier, new BatchContainer(existingBatchRecordList.get(index), !ListUtils.removeNullValues(parentRecordList_OfExistingBatches.get(index)).isEmpty()));
			}
			else {
				uniqueIdentiferToExistingBatchesMap.get(identifier).addBatch(existingBatchRecordList.get(index), !ListUtils.removeNullValues(parentRecordList_OfExistingBatches.get(index)).isEmpty());
			}
		}
		
		List<Map<String, Object>> batchValueMapList_ToBeCreated = new ArrayList<>();
		Map<Integer, DataRecord> indexInListToBatchRecord = new HashMap<>();
		Map<Integer, Integer> currentIndexToCreatedIndex = new HashMap<>(); // Done because the index of the batch to be created in the list might not match the index for the indexInListToBatchRecord list 
		
		for (int index = 0; index < batchValueMapList.size(); index++) {
			boolean foundBatchRec = false;

			String uniqueIdentifer = (String) batchValueMapList.get(index).get("BatchName") + ":" + (String) batchValueMapList.get(index).get("WorkflowName");
			if (uniqueIdentiferToExistingBatchesMap.containsKey(uniqueIdentifer)) {
				// getBatchWithoutParent does not remove what it returns, so requests with the same
				// identifier get the same existing batch.
				DataRecord batchRec_WithoutParents = uniqueIdentiferToExistingBatchesMap.get(uniqueIdentifer).getBatchWithoutParent();
				if (batchRec_WithoutParents != null) {
					indexInListToBatchRecord.put(index, batchRec_WithoutParents);
					foundBatchRec = true;
				}
			}
			
			if (!foundBatchRec) {
				// Example: maps 0, 1 and 2 where map 1 reuses a batch; maps 0 and 2 are created at
				// positions 0 and 1, so this map holds {0=0, 2=1} and the created records are put
				// back under indexes 0 and 2.
				currentIndexToCreatedIndex.put(index, batchValueMapList_ToBeCreated.size());
				Map<String, Object> batchValueMap = batchValueMapList.get(index);
				batchValueMap.put("BatchId", createUniqueBatchId());
				batchValueMapList_ToBeCreated.add(batchValueMap);
			}
		}
		
		if (!batchValueMapList_ToBeCreated.isEmpty()) {
			List<DataRecord> createdBatchRecordList = dataRecordManager.addDataRecords("Batch", batchValueMapList_ToBeCreated, user);
			for (Integer currentIndex : currentIndexToCreatedIndex.keySet()) {
				indexInListToBatchRecord.put(currentIndex, createdBatchRecordList.get(currentIndexToCreatedIndex.get(currentIndex)));
			}
		}
		
		List<DataRecord> batchRecList_ToReturn = new ArrayList<>();
		// Each index is filled either by reuse or by creation, preserving the input order that
		// addChildren pairs with the sample lists.
		for (int index = 0; index < batchValueMapList.size(); index++) {
			batchRecList_ToReturn.add(indexInListToBatchRecord.get(index));
		}
		return batchRecList_ToReturn;
	}
	
	/**
	 * Formats a field value by the definition's type code. Code 0 gives "true" only for
	 * Boolean.TRUE. Codes 1, 3, 4 and 5 unbox the value as double, long, int and short. Code 7
	 * treats it as epoch milliseconds formatted "MM dd, yyyy", and any other code uses toString.
	 */
	private String getStringValue(Object value, DataFieldDefinition fieldDef) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM dd, yyyy");
		switch (fieldDef.dataFieldType) {
			case 0:
				return Boolean.toString(Boolean.TRUE.equals(value));
			case 1:
				return value != null ? Double.toString((double) value) : null;
			case 3:
				return value != null ? Long.toString((long) value) : null;
			case 4:
				return value != null ? Integer.toString((int) value) : null;
			case 5:
				return value != null ? Short.toString((short) value) : null;
			case 7:
				return value != null ? dateFormat.format(new Date((long) value)) : null;
			default:
				return value.toString(); 
		}
	}
	
	/**
	 * Fetches field values for all grouping records in one call on the flattened list and indexes
	 * them by record id. It then rebuilds the nested shape so each position holds its record's
	 * values, or null for a null record. A record appearing in several inner lists shares one
	 * fetched map.
	 */
	private List<List<Map<String, Object>>> getRecordListListValues_HandleNulls(List<List<DataRecord>> recordListList) throws RemoteException, ServerException {
		List<List<Map<String, Object>>> valueMapListList = new ArrayList<>();
		List<DataRecord> recordList = ListUtils.flattenListRemoveDuplicates(recordListList);
		List<Map<String, Object>> valueMapList = getRecordListValues_HandleNulls(recordList);
		
		Map<Long, Map<String, Object>> recIdToValueMap = new HashMap<>();
		for (int index = 0; index < recordList.size(); index++) {
			if (recordList.get(index) == null) {
				continue;
			}
			recIdToValueMap.put(recordList.get(index).getRecordId(), valueMapList.get(index));
		}
		
		for (List<DataRecord> inputRecList : recordListList) {
			List<Map<String, Object>> valueMapList_ToAdd = new ArrayList<>();
			for (DataRecord rec : inputRecList) {
				valueMapList_ToAdd.add(rec != null ? recIdToValueMap.containsKey(rec.getRecordId()) ? recIdToValueMap.get(rec.getRecordId()) : null : null);
			}
			valueMapListList.add(valueMapList_ToAdd);
		}
		return valueMapListList;
	}
	
	/**
	 * Fetches fields only for non-null records, matches the results to them by index, then returns
	 * a list as long as recordList with null wherever the record was null.
	 */
	private List<Map<String, Object>> getRecordListValues_HandleNulls(List<DataRecord> recordList) throws RemoteException, ServerException {
		List<DataRecord> recordList_WithoutNulls = new ArrayList<>();
		for (DataRecord rec : recordList) {
			if (rec != null) {
				recordList_WithoutNulls.add(rec);
			}
		}
		List<Map<String, Object>> valueList_WithoutNulls = dataRecordManager.getFieldsForRecords(recordList_WithoutNulls, user);
		
		Map<Long, Map<String, Object>> recIdToValueMap = new HashMap<>();
		for (int index = 0; index < recordList_WithoutNulls.size(); index++) {
			recIdToValueMap.put(recordList_WithoutNulls.get(index).getRecordId(), valueList_WithoutNulls.get(index));
		}
		
		List<Map<String, Object>> valueList = new ArrayList<>();
		for (DataRecord rec : recordList) {
			valueList.add(rec != null ? recIdToValueMap.containsKey(rec.getRecordId()) ? recIdToValueMap.get(rec.getRecordId()) : null : null);
		}
		
		return valueList;
	}
	
	/**
	 * Returns one child list per record in recList order; each child array is wrapped by
	 * Arrays.asList as a fixed-size list.
	 */
	private List<List<DataRecord>> getChildRecordList(List<DataRecord> recList) throws RemoteException, IoError, UnrecoverableServerException {
		List<List<DataRecord>> childRecListList = new ArrayList<>();
		for (DataRecord rec : recList) {
			childRecListList.add(Arrays.asList(rec.getChildren(user)));
		}
		return childRecListList;
	}
	
	/**
	 * Returns one parent list per record in recList order, which callers match to other per-record
	 * lists by index.
	 */
	private List<List<DataRecord>> getParentRecordList(List<DataRecord> recList) throws RemoteException, IoError, UnrecoverableServerException {
		List<List<DataRecord>> parentRecListList = new ArrayList<>();
		for (DataRecord rec : recList) {
			parentRecListList.add(rec.getParentList(user));
		}
		return parentRecListList;
	}
	
	/**
	 * Collects the existing batches sharing one BatchName:WorkflowName identifier, with a parallel
	 * flag list recording whether each has a parent.
	 */
	private class BatchContainer {
		List<DataRecord> batchRecList = new ArrayList<>();
		List<Boolean> parentExistsList = new ArrayList<>();
		
		public BatchContainer(DataRecord batchRecord, boolean parentExists) {
			batchRecList.add(batchRecord);
			parentExistsList.add(parentExists);
		}
		
		public void addBatch(DataRecord batchRecord, boolean parentExists) {
			batchRecList.add(batchRecord);
			parentExistsList.add(parentExists);
		}
		
		/**
		 * Returns the first batch in query order whose flag is false, or null when every batch
		 * here has a parent.
		 */
		public DataRecord getBatchWithoutParent() {
			for (int index = 0; index < batchRecList.size(); index++) {
				if (Boolean.FALSE.equals(parentExistsList.get(index))) {
					return batchRecList.get(index);
				}
			}
			return null;
		}
	}
}

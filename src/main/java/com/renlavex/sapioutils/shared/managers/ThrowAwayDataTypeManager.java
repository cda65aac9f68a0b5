package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ThrowAwayDataTypeManager extends ManagerBase {
    private String throwAwayType;
    private String inputType;

    public ThrowAwayDataTypeManager(ManagerContext managerContext) {
        setManagerContext(managerContext);
    }

    /**
     * Variant of throwawayCreatorAndFieldMapper(String, List, ActiveTask) that takes the input records of inputType
     * attached to the task. Returns null if no such records are attached.
     *
     * @throws ServerException
     * @throws RemoteException
     */
    public List<DataRecordMapPair> throwawayCreatorAndFieldMapper(String throwawayType, String inputType, ActiveTask task) throws ServerException, RemoteException {
        // Only records of inputType that are attached to the task are used as input. Other
        // attached records are ignored.
        List<DataRecord> theInputRecs = task.getAttachedDataRecords(inputType, user);
        if (theInputRecs == null || theInputRecs.isEmpty()) {
            return null;
        }

        List<String> throwawayFieldsNames = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(throwawayType).getDataFieldNameList();
        // The input field list comes from the first record's type, so every input record is
        // assumed to share that type.
        Set<String> inputRecFieldsNames = new HashSet<String>(dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(theInputRecs.get(0).getDataTypeName()).getDataFieldNameList());
        List<String> overlappingFieldNameList = new ArrayList<String>();
        // Only fields that exist on both types are copied, in the throwaway type's field order.
        // For example, throwaway fields [A, B, C] and input fields [B, C, D] copy B and C.
        for (String throwawayFieldsName : throwawayFieldsNames) {
            if (inputRecFieldsNames.contains(throwawayFieldsName)) {
                overlappingFieldNameList.add(throwawayFieldsName);
            }
        }
        List<Map<String, Object>> inputRecsFields = dataRecordManager.getFieldsForRecords(theInputRecs, user);
        List<Map<String, Object>> throwawayRecsFields = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> inputRecFields : inputRecsFields) {
            Map<String, Object> newRecFields = new HashMap<String, Object>();
            for (String overlappingFieldName : overlappingFieldNameList) {
                // A field missing from an input record's map is stored as a null value, not left
                // out.
                newRecFields.put(overlappingFieldName, inputRecFields.get(overlappingFieldName));
            }
            throwawayRecsFields.add(newRecFields);
        }
        // One throwaway record is created per input record, in the same order, so the returned
        // pairs line up with the input list.
        List<DataRecord> throwawayRecs = dataRecordManager.addDataRecords(throwawayType, throwawayRecsFields, user);

        List<DataRecordMapPair> dataRecordMapPairList = DataRecordMapPair.toDataRecordMapPairList(throwawayRecs, managerContext);

        // Attach the new throwaway records to the task
        List<Long> recIDs = DataRecordUtilManager.getRecordIds(throwawayRecs);
        // Unlike the list-based variant, this one needs a non-null task.
        task.addTaskAttachments(recIDs);

        return dataRecordMapPairList;

    }

    /**
     * Use this method to create known set of fields that can be passed onto to next task in order to make that task more efficient.
     * Supply the throwaway datatype that is sub-set of any record that can be created in input datatype. Matching fields are automatically populated
     * but can be modified. The newly created records are both returned from this (which initially is just Maps) and attached to currently active task.
     * This assumes that the static data record (such as dropdowns) are already set in specialized throwawayType and use the same field names so that
     * when this method is called, the fields names only are used to create the throwaway records.
     *
     * @param throwawayType datatype of the known fields that can be used to create subset of new record.
     * @throws ServerException
     * @throws RemoteException
     */
    public List<DataRecordMapPair> throwawayCreatorAndFieldMapper(String throwawayType, List<DataRecord> theInputRecs, ActiveTask task) throws ServerException, RemoteException {

        List<String> throwawayFieldsNames = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(throwawayType).getDataFieldNameList();
        // Calling get(0) throws on an empty list, so the caller must pass at least one input
        // record.
        Set<String> inputRecFieldsNames = new HashSet<String>(dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(theInputRecs.get(0).getDataTypeName()).getDataFieldNameList());
        List<String> overlappingFieldNameList = new ArrayList<String>();
        for (String throwawayFieldsName : throwawayFieldsNames) {
            if (inputRecFieldsNames.contains(throwawayFieldsName)) {
                overlappingFieldNameList.add(throwawayFieldsName);
            }
        }
        List<Map<String, Object>> inputRecsFields = dataRecordManager.getFieldsForRecords(theInputRecs, user);
        List<Map<String, Object>> throwawayRecsFields = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> inputRecFields : inputRecsFields) {
            Map<String, Object> newRecFields = new HashMap<String, Object>();
            for (String overlappingFieldName : overlappingFieldNameList) {
                newRecFields.put(overlappingFieldName, inputRecFields.get(overlappingFieldName));
            }
            throwawayRecsFields.add(newRecFields);
        }
        List<DataRecord> throwawayRecs = dataRecordManager.addDataRecords(throwawayType, throwawayRecsFields, user);

        List<DataRecordMapPair> dataRecordMapPairList = DataRecordMapPair.toDataRecordMapPairList(throwawayRecs, managerContext);

        // A null task is allowed here: the records are still created and returned, just not
        // attached.
        if (task != null) {
            // Attach the new throwaway records to the task
            List<Long> recIDs = DataRecordUtilManager.getRecordIds(throwawayRecs);
            task.addTaskAttachments(recIDs);
        }

        return dataRecordMapPairList;
    }

    /**
     * Update field values in records of inputType with field values from throwAwayType. Match the two using the field name provided in the matchOnField
     * it must be present in both to be used as key field. When saving, the throwaway field set is sub-set of the fields that exists in inptuType so those
     * will be placed in the inputs, which in turn is updated to be saved in database.
     *
     * @throws RemoteException
     * @throws ServerException
     */
    public void updateRecordsFromThrowAway(String throwAwayType, String inputType, String matchOnField, ActiveTask task) throws RemoteException, ServerException {
        // These fields are kept only to name the types in the log message. They stay set after the
        // call and are read by later calls on the same instance.
        this.throwAwayType = throwAwayType;
        this.inputType = inputType;
        List<DataRecord> throwAwayRecordList = task.getAttachedDataRecords(throwAwayType, user);
        List<DataRecord> inputRecordList = task.getAttachedDataRecords(inputType, user);

        // An empty list on either side only logs an error, so nothing is updated and no exception
        // is thrown.
        if (throwAwayRecordList == null || throwAwayRecordList.isEmpty() || inputRecordList == null || inputRecordList.isEmpty()) {
            logError("Encountered an empty list for either throw away record type or the input record type at a task " + task.getTask().getTaskName() + ".");
            return;
        }
        updateRecordsFromThrowAway(throwAwayRecordList, inputRecordList, matchOnField);
    }

    /**
     * This moves the methods values from throwaway to input by looking for ALL records of both throwaway and input types.
     * There can be as many as possible of each type of record list but only the ones that match are updated.
     * @throws ServerException
     * @throws RemoteException
     * @throws NotFound
     * @throws IoError
     */
    public void updateRecordsFromThrowAway(String throwAwayType, String inputType, String matchOnField) throws ServerException, RemoteException, NotFound, IoError {
        this.throwAwayType = throwAwayType;
        this.inputType = inputType;

        // A null filter queries every record of each type, not just the ones attached to a task.
        List<DataRecord> throwAwayRecordList = dataRecordManager.queryDataRecords(throwAwayType, null, user);
        List<DataRecord> inputRecordList = dataRecordManager.queryDataRecords(inputType, null, user);
        if (throwAwayRecordList == null || throwAwayRecordList.isEmpty() || inputRecordList == null || inputRecordList.isEmpty()) {
            logError("Unable to find records of either " + throwAwayType + " type or " + inputType + " type .");
            return;
        }
        updateRecordsFromThrowAway(throwAwayRecordList, inputRecordList, matchOnField);

    }

    public void updateRecordsFromThrowAway(List<DataRecord> throwAwayRecordList, List<DataRecord> inputRecordList, String matchOnField) throws RemoteException, ServerException {

        DataRecordUtilManager drum = new DataRecordUtilManager(managerContext);

        // Throwaway records are grouped by their matchOnField value. Input records whose value has
        // no group are left unchanged.
        Map<Object, List<Map<String, Object>>> throwAwayValueToMaps = drum.getValueToListMaps(matchOnField, throwAwayRecordList);
        List<Map<String, Object>> inputValueList = dataRecordManager.getFieldsForRecords(inputRecordList, user);

        int counter = 0;

        for (Map<String, Object> inputValueMap : inputValueList) {
            if (throwAwayValueToMaps.containsKey(inputValueMap.get(matchOnField))) {
                // When several throwaway records share a match value, only the first in the group
                // is applied.
                Map<String, Object> throwAwayValueMap = throwAwayValueToMaps.get(inputValueMap.get(matchOnField)).get(0);
                for (String key : throwAwayValueMap.keySet()) {
                    // Only keys the input map already has are overwritten, so fields found only on
                    // the throwaway type are never added to the input. The throwaway's own RecordId
                    // is not copied: the input record keeps its id.
                    if (inputValueMap.containsKey(key) && !"RecordId".equals(key)) {
                        inputValueMap.put(key, throwAwayValueMap.get(key));
                    }
                }
                counter++;
            }
        }
        // The list-only overload can be called directly without setting the type names, so the
        // shorter message is used then.
        if (throwAwayType == null || inputType == null) {
            logInfo("Performing updates on " + counter + " / " + inputRecordList.size() + "  records.");
        } else {
            logInfo("Performing updates on " + counter + " / " + inputRecordList.size() + " " + inputType + " records by matching on fields from " + throwAwayType + " records.");
        }
        // Every input record is written back, including those with no match, which are written
        // with their unchanged values.
        dataRecordManager.setFieldsForRecords(inputRecordList, inputValueList, user);
    }


}

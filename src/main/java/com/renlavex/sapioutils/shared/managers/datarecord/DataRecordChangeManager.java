package com.renlavex.sapioutils.shared.managers.datarecord;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The DataRecordChangeManager queues updates. This will provide a way to aggregate changes to many different
 * DataRecords by storing changes in your own cache and then letting you store your changes with a
 * {@link DataRecordChangeManager#storeChanges()} call.
 */
public class DataRecordChangeManager extends ManagerBase {
    public DataRecordChangeManager(ManagerContext managerContext) {
        this.setManagerContext(managerContext);
    }

    /**
     * Internal cache of fields to update by dataRecord
     */
    private Map<Long, DataRecordMapPair> fieldsToSet = null;

    /**
     * Stores a fieldName and fieldValue that will be set to a DataRecord when this.storeChanges() is called.
     *
     * @param dataRecord a DataRecord that is intended to be updated
     * @param fieldName  field name of data field
     * @param fieldValue new value of field
     */
    public void setFieldOnRecord(DataRecord dataRecord, String fieldName, Object fieldValue) {
        // Wrap the input into a map, and then call the set with multiple fields method
        Map<String, Object> fieldMap = new HashMap<String, Object>();
        // A single field is wrapped in a map so it follows the same merge rules as
        // setFieldsOnRecord.
        fieldMap.put(fieldName, fieldValue);
        setFieldsOnRecord(dataRecord, fieldMap);
    }

    /**
     * Stores a map of field changes to be committed via this.storeChanges();
     *
     * @param dataRecord a dataRecord that will have fields updated
     * @param fieldMap   a set of fieldnames to update
     */
    public void setFieldsOnRecord(DataRecord dataRecord, Map<String, Object> fieldMap) {
        // Changes are grouped by record id, not by DataRecord instance. Two objects for the same
        // record therefore share one pending map, and only the first object is kept for storing.
        Long recordId = dataRecord.getRecordId();

        // The pending-change map is created on the first queued change. Until then,
        // getFieldOnRecord and storeChanges treat the manager as having nothing pending.
        if (this.fieldsToSet == null) {
            // If this is the first set record, then create the map, create a new map to store, and put it in the
            // fieldsToSet map
            this.fieldsToSet = new HashMap<Long, DataRecordMapPair>();
            // The caller's map is copied, so changing it after this call does not alter what gets
            // stored.
            DataRecordMapPair dataRecordPair = new DataRecordMapPair(dataRecord, new HashMap<String, Object>(fieldMap));
            this.fieldsToSet.put(recordId, dataRecordPair);
        } else {
            // Check to see if we already have some changes recorded
            if (this.fieldsToSet.containsKey(recordId)) {
                // Then grab the previous record and add the new data to the fieldMap
                DataRecordMapPair record = this.fieldsToSet.get(recordId);
                Map<String, Object> fields = record.getFields();
                // A later value for the same field name overwrites an earlier queued one. Setting
                // "Status" to "A" and then "B" stores only "B".
                fields.putAll(fieldMap);
                // The map is changed in place, so this write-back keeps the same map.
                record.setFields(fields);
            } else {
                // Otherwise create a new map and put it in there
                DataRecordMapPair dataRecordPair = new DataRecordMapPair(dataRecord,
                        new HashMap<String, Object>(fieldMap));
                this.fieldsToSet.put(recordId, dataRecordPair);
            }
        }
    }

    /**
     * Returns a value associated with the given fieldName on a DataRecord. This method will check for unsaved fields
     * from this.setFieldsOnRecord() and return that value instead of the value held by the given pair prior to
     * storeChanges being called.
     *
     * @param dataRecordMapPair dataRecord in map pair that should have field
     * @param fieldName         data field name to get value of
     *
     * @return the unsaved value of the field if one is queued, otherwise the value from the given pair
     */
    public Object getFieldOnRecord(DataRecordMapPair dataRecordMapPair, String fieldName) {
        // If we have some unsaved changes
        if (this.fieldsToSet != null) {
            // And those changes are for this datarecord
            if (this.fieldsToSet.containsKey(dataRecordMapPair.get("RecordId"))) {
                // Then grab those changes
                DataRecordMapPair tempFields = this.fieldsToSet.get(dataRecordMapPair.get("RecordId"));

                // If that field exists, return the value from that map
                if (tempFields.getFields().containsKey(fieldName)) {
                    return tempFields.get(fieldName);
                }
            }
        }

        // Default behavior will just return the dataRecord value
        return dataRecordMapPair.get(fieldName);
    }

    // Store child records to remove and remove them from the add list
    private Multimap<DataRecord,DataRecord> removeChildrenMap = null;
    public void removeChild(DataRecord parentRecord, DataRecord childRecord) {
        if (removeChildrenMap == null)
            removeChildrenMap = HashMultimap.create();

        // Queuing a remove cancels a matching pending add, so the last call for a parent/child
        // pair decides the outcome.
        if (addChildrenMap != null && addChildrenMap.containsEntry(parentRecord, childRecord))
            addChildrenMap.remove(parentRecord, childRecord);

        // The multimap holds each parent/child pair once, so repeated calls queue it only once.
        removeChildrenMap.put(parentRecord, childRecord);
    }

    // Store child records to add and remove them from the remove list
    private Multimap<DataRecord,DataRecord> addChildrenMap = null;
    public void addChild(DataRecord parentRecord, DataRecord childRecord) {
        if (addChildrenMap == null)
            addChildrenMap = HashMultimap.create();

        // Queuing an add cancels a matching pending remove. Calling add and then remove for the
        // same pair leaves only the remove queued.
        if (removeChildrenMap != null && removeChildrenMap.containsEntry(parentRecord, childRecord))
            removeChildrenMap.remove(parentRecord, childRecord);

        addChildrenMap.put(parentRecord, childRecord);
    }

    /**
     * Commit all changes to the database.
     */
    public void storeChanges() throws RemoteException, ServerException, IoError, NotFound, AlreadyExists {
        // If we have some fields to set then batch set them
        if (this.fieldsToSet != null && this.fieldsToSet.size() > 0) {
            // These two lists are parallel. Index i of updateFields belongs to index i of
            // updateRecords, so both are filled in the same loop.
            List<DataRecord> updateRecords = new ArrayList<DataRecord>();
            List<Map<String, Object>> updateFields = new ArrayList<Map<String, Object>>();

            // Build the two lists required for a batched setFieldsForRecords call
            for (DataRecordMapPair dataRecordMapPair : fieldsToSet.values()) {
                updateRecords.add(dataRecordMapPair.getDataRecord());
                updateFields.add(dataRecordMapPair.getFields());
            }

            // Set the fields
            dataRecordManager.setFieldsForRecords(updateRecords, updateFields, user);
            this.fieldsToSet.clear();
        }


        // If we have some child records to remove then remove them
        if (this.removeChildrenMap != null && this.removeChildrenMap.size() > 0) {
            // Parents and their child lists are kept parallel by index for the batched
            // removeChildren call.
            List<DataRecord> parentRecords = new ArrayList<DataRecord>();
            List<List<DataRecord>> childRecordsToRemove = new ArrayList<List<DataRecord>>();

            for (DataRecord parent : this.removeChildrenMap.keySet()) {
                List<DataRecord> children = new ArrayList<DataRecord>(this.removeChildrenMap.get(parent));
                parentRecords.add(parent);
                childRecordsToRemove.add(children);
            }

            // Removals run before additions. If any batch throws, the batches already sent stay
            // applied and the rest are not sent.
            dataRecordManager.removeChildren(parentRecords, childRecordsToRemove, user);
            this.removeChildrenMap.clear();
        }


        // If we have some child records to add then add them
        if (this.addChildrenMap != null && this.addChildrenMap.size() > 0) {
            // Parents and their child lists are kept parallel by index for the batched addChildren
            // call.
            List<DataRecord> parentRecords = new ArrayList<DataRecord>();
            List<List<DataRecord>> childRecordsToAdd = new ArrayList<List<DataRecord>>();

            for (DataRecord parent : this.addChildrenMap.keySet()) {
                List<DataRecord> children = new ArrayList<DataRecord>(this.addChildrenMap.get(parent));
                parentRecords.add(parent);
                childRecordsToAdd.add(children);
            }

            // Each queue is cleared once its batch is stored, so calling storeChanges again sends
            // only changes queued since.
            dataRecordManager.addChildren(parentRecords, childRecordsToAdd, user);
            this.addChildrenMap.clear();
        }
    }
}

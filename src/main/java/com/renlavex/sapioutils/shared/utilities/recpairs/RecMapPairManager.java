package com.renlavex.sapioutils.shared.utilities.recpairs;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.user.User;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Either constructor sets the manager and user that setFieldsForPairs uses to save records.
 */
public class RecMapPairManager extends ManagerBase {

    //CTOR
    public RecMapPairManager(ManagerContext context) {
        setManagerContext(context);
    }

    public RecMapPairManager(DataRecordManager drm, User user) {
        this.dataRecordManager = drm;
        this.user = user;
    }

    /**
     * setFieldsForPairs
     *
     * @param recordPairs
     * @throws DataRecordException from setFieldsForRecords call in DataRecordManager
     */
    public void setFieldsForPairs(List<? extends RecMapPair> recordPairs) throws DataRecordException {
        // Null pairs are skipped in both lists together, so records and field maps stay
        // index-aligned.
        int numPairs = recordPairs.size();
        List<DataRecord> dataRecords = new ArrayList<>(numPairs);
        List<Map<String, Object>> fields = new ArrayList<>(numPairs);
        for (RecMapPair recMapPair : recordPairs) {
            if (recMapPair != null) {
                dataRecords.add(recMapPair.getDataRecord());
                fields.add(recMapPair.getFields());
            }
        }
        try {
            // Any failure is rethrown with only its message; the original exception and its stack
            // trace are not kept.
            dataRecordManager.setFieldsForRecords(dataRecords, fields, user);
        } catch (Exception e) {
            throw new DataRecordException(e.getMessage());
        }
    }

    /**
     * getDataRecordsForPairs
     *
     * @param recMapPairs
     * @return Associated list of DataRecords, skipping null pairs
     */
    public static List<DataRecord> getDataRecordsForPairs(List<? extends RecMapPair> recMapPairs) {
        // Null entries are dropped, so indexes may not match the input list.
        List<DataRecord> dataRecords = new ArrayList<>();
        for (RecMapPair recMapPair : recMapPairs) {
            if (recMapPair != null) {
                dataRecords.add(recMapPair.getDataRecord());
            }
        }
        return dataRecords;
    }

    /**
     * getFieldsForPairs
     *
     * @param recMapPairs
     * @return Associated list of Field Maps, skipping null pairs
     */
    public static List<Map<String, Object>> getFieldsForPairs(List<? extends RecMapPair> recMapPairs) {
        // Null pairs are skipped, so this list lines up with getDataRecordsForPairs but not with
        // the input.
        List<Map<String, Object>> dataFields = new ArrayList<>(recMapPairs.size());
        for (RecMapPair pair : recMapPairs) {
            if (pair != null) {
                dataFields.add(pair.getFields());
            }
        }
        return dataFields;
    }

    /**
     * Get values
     *
     * @param pairs  - Collection of pairs for getting field value
     * @param field - The field name to get associated value for each object
     * @return Returns the list of values for the provided field retrieved from RecMapPair objects.
     * Null field values are inserted, so the ordering of the fields is consistent with the ordering
     * of the recMapPairs.
     */
    public static <T> List<T> getValueList(Collection<? extends RecMapPair> pairs, String field) {
        List<T> retValues = new ArrayList<>(pairs.size());
        T value;
        for (RecMapPair recMapPair : pairs) {
            // The cast is unchecked; a wrong T only fails later, when the caller reads an element.
            value = (T) recMapPair.get(field);
            retValues.add(value);
        }
        return retValues;
    }

    /**
     * Map RecMapPair objects by the value of a field
     * @param keyField The field whose value is used as key
     * @param elements RecMapPair objects to map
     * @return Returns mapped values.
     */
    public static <R extends RecMapPair, T> Map<T, R> mapPairsByField(String keyField, Collection<R> elements) {
        Map<T, R> mappedObjects = new HashMap<>(elements.size());
        for (R element : elements) {
            // Pairs sharing a key value collapse into one entry, and the last pair in iteration
            // order wins.
            mappedObjects.put((T) element.get(keyField), element);
        }
        return mappedObjects;
    }

    /**
     * Map RecMapPair objects, keyed by RecordId
     *
     * @param elements RecMapPair Objects to map
     * @return Map keyed by RecordId
     */
    public static <R extends RecMapPair> Map<Long, R> mapByRecordId(Collection<R> elements) {
        Map<Long, R> mappedObjects = new HashMap<>(elements.size());
        for (R element : elements) {
            DataRecord rec = element.getDataRecord();
            // Without a DataRecord, the RecordId field is used instead; a missing field puts a
            // null key into the map.
            Long recId = rec != null ? rec.getRecordId() : (Long) element.get("RecordId");
            mappedObjects.put(recId, element);
        }
        return mappedObjects;
    }
}

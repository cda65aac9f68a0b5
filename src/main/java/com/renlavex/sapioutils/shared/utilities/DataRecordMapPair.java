package com.renlavex.sapioutils.shared.utilities;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.collections.CollectionUtils;
import com.renlavex.sapioutils.shared.utilities.sampleidcompare.SampleIdComparable;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * DataRecordMapPair connects a {@link DataRecord} and a {@link Map} which is a
 * cache for field values of the DataRecord for a type. The advantages of this
 * class are to simplify logic of handling DataRecords and their fields and to
 * handle the loading of record fields efficiently with a batch method call.
 * </p>
 * <p>
 * In addition to managing field values, the class includes a list for
 * "changed fields" as well as lists for saving child records that are added or
 * removed. The class will also contain a dataType after
 * {@link #setDataType(String)} or
 * {@link #populateDataTypeList(List, ManagerContext)} is called. This value is
 * not set by the DataRecord constructor because it requires a server call.
 * </p>
 *
 */
public class DataRecordMapPair implements RecMapPair, SampleIdComparable<RecMapPair> {

  protected DataRecord dataRecord;
  protected Map<String, Object> dataRecordFields;

  /*
   * List of children records that have been added. Childrens that don't exist
   * yet are saved in Pairs.
   */
  protected List<DataRecordMapPair> addedChildren = null;

  /**
   * High volume dataRecords go into one of the HashMultimap instead of
   * addedChildren to fall under a different data recording architecture for
   * exemplar.
   */
  protected HashMultimap<String, DataRecordMapPair> addedHVDTChildren = null;
  /*
   * List of children records that have been removed. An object no removed and
   * no added is therefore "unchanged". In many cases, all children are
   * unchanged, because the pair is used for easier access to field information.
   */
  protected List<DataRecordMapPair> removedChildren = null;
  /**
   * Fields set since loading or the last save; only these are written back when saving.
   */
  protected Map<String, Object> changedFields;

  protected String dataType = null;

  /**
   * Registrations are static and shared by all instances; a type that was never registered counts
   * as not high volume.
   */
  protected static Map<String, Boolean> dataTypeAndIsHighVolume = null;

  public static void setHighVolumeDataType(String dataTypeName, boolean trueOrFalse) {
    if (dataTypeAndIsHighVolume == null) {
      dataTypeAndIsHighVolume = new HashMap<>();
    }
    dataTypeAndIsHighVolume.put(dataTypeName, trueOrFalse);
  }

  /**
   * Whether the data type was registered as high volume through
   * {@link #setHighVolumeDataType(String, boolean)}. Unregistered types are not.
   * 
   * @param dataTypeName
   */
  public static boolean isHighVolumeDataType(String dataTypeName) {
    // A type counts as high volume only if it was registered as true.
    if (dataTypeAndIsHighVolume == null) {
      return false;
    }
    if (dataTypeAndIsHighVolume.get(dataTypeName) == null) {
      return false;
    }
    return dataTypeAndIsHighVolume.get(dataTypeName);
  }

  /**
   * This constructor is recommended for methods such as DataRecord.getChildren
   * or DataRecord.getFields where the actual field data is already known.
   * Additionally if the dataType is known, it is better to use the other
   * constructor.
   * 
   * @param dataRecord
   * @param dataRecordFields
   */
  public DataRecordMapPair(DataRecord dataRecord, Map<String, Object> dataRecordFields) {
    // The type is left unset here; populateDataTypeList can fetch it for many pairs in one call.
    this.setDataRecord(dataRecord);
    this.dataRecordFields = dataRecordFields;
    changedFields = new HashMap<>();
  }

  /**
   * This constructor is recommended when the dataType of the {@link DataRecord}
   * is known. This could mean it is a removed record in a child, or it is a
   * record with fields that need to be saved, or a known field to retrieve (if
   * the record exists yet). It's better to use this constructor to avoid a
   * server call when field data is unknown and the {@link #dataType} is known.
   * 
   * @param dataType
   * @param dataRecordFields
   */
  public DataRecordMapPair(String dataType, Map<String, Object> dataRecordFields) {
    this.dataType = dataType;
    // The record stays null until createAndSetChangesToRecords creates it by this type.
    this.dataRecordFields = dataRecordFields;
    changedFields = new HashMap<>();
  }

  @Override
  public DataRecord getDataRecord() {
    return dataRecord;
  }

  /**
   * @deprecated use getFields()
   */
  @Deprecated
  public Map<String, Object> getDataRecordFields() {
    return getFields();
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public String getDataType() {
    return dataType;
  }

  public static <T extends DataRecordMapPair> void populateDataTypeList(List<T> pairs,
      ManagerContext managerContext) throws RemoteException, com.renlavex.api.util.ServerException {
    populateDataTypeList(pairs, managerContext.getExemplarContext());
  }

  public static <T extends DataRecordMapPair> void populateDataTypeList(List<T> pairs,
      ExemplarContext exemplarContext) throws RemoteException, com.renlavex.api.util.ServerException {

    List<DataRecord> recordsForPairs = new ArrayList<>();
    List<T> pairsToFind = new ArrayList<>();
    for (T pair : pairs) {
      // Pairs that already have a type are skipped to save the server lookup; pairs without a
      // record cannot be looked up.
      if (pair.getDataRecord() != null && pair.dataType == null) {
        recordsForPairs.add(pair.getDataRecord());
        pairsToFind.add(pair);
      }
    }

    List<String> dataTypes = exemplarContext.getDataRecordManager()
        .getDataTypeNameList(recordsForPairs, exemplarContext.getUser());
    // The server returns one type name per record in request order; pairsToFind was filled in the
    // same order, so the indices match. Pairs that already have a type, or have no record, are not
    // sent and keep their current value.
    for (int i = 0; i < dataTypes.size(); i++) {
      pairsToFind.get(i).setDataType(dataTypes.get(i));
    }
  }

  public static <T extends DataRecordMapPair> List<String> getDataTypeNameList(List<T> pairs,
      ManagerContext managerContext) throws RemoteException, com.renlavex.api.util.ServerException {
    populateDataTypeList(pairs, managerContext);

    List<String> dataTypeNameList = new ArrayList<>();

    for (T pair : pairs) {
      // Pairs without a record and without a set type yield null here, keeping the result aligned
      // with the input list.
      dataTypeNameList.add(pair.dataType);
    }
    return dataTypeNameList;
  }

  @Override
  public void setDataRecord(DataRecord dataRecord) {
    this.dataRecord = dataRecord;
  }

  /**
   * @deprecated use setFields()
   * @param dataRecordFields
   */
  @Deprecated
  public void setDataRecordFields(Map<String, Object> dataRecordFields) {
    setFields(dataRecordFields);
  }

  /**
   * Creates records for the pairs that have none yet (one call per data type,
   * which therefore must be set), marks all their fields as changed, then saves
   * the changes of all pairs through
   * {@link #setChangesToRecords(List, ManagerContext)}. High volume records and
   * high volume children are created afterwards through the data pump.
   * 
   * @param pairs
   * @throws com.renlavex.api.datarecord.IoError
   * @throws com.renlavex.api.datarecord.NotFound if a pair has neither a record nor
   *         a data type
   * @throws com.renlavex.api.datarecord.AlreadyExists
   * @throws RemoteException
   * @throws ServerException
   */
  public static <T extends DataRecordMapPair> void createAndSetChangesToRecords(List<T> pairs,
      ManagerContext managerContext) throws com.renlavex.api.util.ServerException, RemoteException,
      com.renlavex.api.datarecord.AlreadyExists, com.renlavex.api.datarecord.NotFound,
      com.renlavex.api.datarecord.IoError {

    ArrayListMultimap<String, T> newRecordsByType = ArrayListMultimap.create();
    ArrayListMultimap<String, T> newHVDTRecords = ArrayListMultimap.create();
    List<T> pairsWithHVDTChildren = new ArrayList<>();
    LinkedList<T> newList = new LinkedList<>(pairs);
    Iterator<T> pairItr = newList.iterator();
    // A missing record can only be created by type, so a pair with neither a record nor a data
    // type stops the whole batch before any server call is made.
    while (pairItr.hasNext()) {
      T dataRecordMapPair = pairItr.next();
      if (dataRecordMapPair.getDataRecord() == null) {
        if (dataRecordMapPair.dataType == null) {
          throw new com.renlavex.api.datarecord.NotFound(
              "DataType not found for DataRecordMapPair, cannot create record for map:"
                  + dataRecordMapPair.getFields());
        }

        newRecordsByType.put(dataRecordMapPair.dataType, dataRecordMapPair);
        // Every cached field of a new pair is marked changed, so setChangesToRecords writes all of
        // them to the record created below.
        dataRecordMapPair.setAll(dataRecordMapPair.getFields());
        if (isHighVolumeDataType(dataRecordMapPair.dataType)) {
          // High volume pairs are dropped from the working copy so setChangesToRecords does not
          // see them; they are still kept in newRecordsByType and are created later through the
          // data pump. The caller's list is never modified because newList is a copy.
          pairItr.remove();
        }
      }

      // Parents are collected whether or not they are new, because their high volume children are
      // created only after every parent has a record.
      if (dataRecordMapPair.addedHVDTChildren != null
          && dataRecordMapPair.addedHVDTChildren.size() > 0) {
        pairsWithHVDTChildren.add(dataRecordMapPair);
      }
    }

    if (!newRecordsByType.isEmpty()) {
      for (String dataType : newRecordsByType.keySet()) {
        if (isHighVolumeDataType(dataType)) {
          // High volume records are not created through addDataRecords; they
          // are collected here and created later through the data pump.
          newHVDTRecords.putAll(dataType, newRecordsByType.get(dataType));
          continue;
        }
        Collection<T> newPairs = newRecordsByType.get(dataType);
        Iterator<T> newPairItr = newPairs.iterator();

        // addDataRecords returns the records in the order requested, so the i-th new record is
        // matched to the i-th pair of this type; ArrayListMultimap keeps insertion order for that.
        List<DataRecord> newlyMadeRecords =
            managerContext.getDataRecordManager().addDataRecords(dataType, newPairs.size(),
                managerContext.getUser());
        int i = 0;
        while (newPairItr.hasNext()) {
          DataRecordMapPair newPair = newPairItr.next();
          newPair.setDataRecord(newlyMadeRecords.get(i));
          i++;
        } // go through pairs for this type
      } // go through all types created
    }
    // Saving runs after creation, so pairs that were just given a record are included and their
    // fields, set through setAll, are written.
    setChangesToRecords(newList, managerContext);
    // This runs last because the data pump calls need the parent records created above.
    createHighVolumeDataTypes(pairsWithHVDTChildren, newHVDTRecords, managerContext);
  }

  /**
   * Use addChildrenDataPump() API to create high volume data type records (one
   * server call per parent and data type)
   * 
   * @param pairs Parents whose added high volume children are created under
   *        them. Those children are removed from newHighVolumePairs so they are
   *        not created twice.
   * 
   * @param newHighVolumePairs -- all the top-level DataRecordMapPair that are
   *        missing DataRecords (and to be created 1 call per HVDT)
   * @param managerContext
   * @throws RemoteException
   * @throws ServerException
   */
  private static <T extends DataRecordMapPair> void createHighVolumeDataTypes(List<T> pairs,
      Multimap<String, T> newHighVolumePairs, ManagerContext managerContext)
      throws RemoteException, com.renlavex.api.util.ServerException {
    // A parent listed twice would otherwise have its high volume children created twice.
    List<T> uniquePairs = ListUtils.removeDuplicates(pairs);
    for (T dataRecordMapPair : uniquePairs) {
      if (dataRecordMapPair.addedHVDTChildren != null
          && dataRecordMapPair.addedHVDTChildren.size() > 0) {
        // parent rec must exist at this point
        // even if it exists, parent didn't have to be changed or have any fields
        List<DataRecord> thisParentRec = new ArrayList<>();
        thisParentRec.add(dataRecordMapPair.getDataRecord());
        for (String hvdType : dataRecordMapPair.addedHVDTChildren.keySet()) {
          List<List<Map<String, Object>>> childFieldsList = new ArrayList<>();
          Set<DataRecordMapPair> newHighVolumeChildrenForThisRecordForThatType =
              dataRecordMapPair.addedHVDTChildren.get(hvdType);
          if (newHighVolumePairs != null) {
            for (DataRecordMapPair newChild : newHighVolumeChildrenForThisRecordForThatType) {
              // A child added under a parent is created there, so it is taken out of the top-level
              // set; otherwise the top-level pump below would create it a second time without a
              // parent.
              newHighVolumePairs.remove(hvdType, newChild);
            }
          }
          List<Map<String, Object>> fields = getFieldList(newHighVolumeChildrenForThisRecordForThatType);
          // One parent per call, so the outer list holds a single list of child field maps that
          // matches thisParentRec.
          childFieldsList.add(fields);
          managerContext.getDataRecordManager().addChildrenDataPump(hvdType, thisParentRec,
              childFieldsList, managerContext.getUser());
        } // go through child types of this parent
        // The children are made, so a later save does not pump them again.
        dataRecordMapPair.addedHVDTChildren = null;
      }
    } // go through all parents

    // That's for top-level records
    if (newHighVolumePairs != null && !newHighVolumePairs.isEmpty()) {
      for (String hvdType : newHighVolumePairs.keySet()) {
        List<Map<String, Object>> fields = getFieldList(newHighVolumePairs.get(hvdType));
        managerContext.getDataRecordManager().addDataRecordDataPump(hvdType, fields,
            managerContext.getUser());
      }
    }
  }

  /**
   * Saves the changed fields and the added and removed children of every pair
   * that has a DataRecord, with one batch call for each kind of change. Pairs
   * without a DataRecord are skipped.
   * 
   * @param pairs
   * @throws com.renlavex.api.datarecord.IoError
   * @throws com.renlavex.api.datarecord.NotFound
   * @throws com.renlavex.api.datarecord.AlreadyExists
   * @throws RemoteException
   * @throws ServerException
   */
  public static <T extends DataRecordMapPair> void setChangesToRecords(List<T> pairs,
      ManagerContext managerContext) throws com.renlavex.api.util.ServerException, RemoteException,
      com.renlavex.api.datarecord.IoError, com.renlavex.api.datarecord.NotFound,
      com.renlavex.api.datarecord.AlreadyExists {
    // Duplicates are dropped so the same record is not updated or given the same children twice in
    // one batch.
    List<T> uniquePairs = ListUtils.removeDuplicates(pairs);

    List<DataRecord> updateRecords = new ArrayList<>();
    List<Map<String, Object>> updateFields = new ArrayList<>();
    List<DataRecord> parentRecordsForRemoving = new ArrayList<>();
    List<List<DataRecord>> childRecordsToRemove = new ArrayList<>();
    List<DataRecord> parentRecordsForAdding = new ArrayList<>();
    List<List<DataRecord>> childRecordsToAdd = new ArrayList<>();
    for (T dataRecordMapPair : uniquePairs) {
      if (dataRecordMapPair.getDataRecord() == null) {
        continue;
      }

      // Only changed fields are sent; a pair with no changes and no child edits causes no server
      // call.
      if (dataRecordMapPair.changedFields != null && dataRecordMapPair.changedFields.size() > 0) {
        updateRecords.add(dataRecordMapPair.getDataRecord());
        // updateRecords and updateFields are filled together, so index i of one matches index i of
        // the other in the batch call.
        updateFields.add(dataRecordMapPair.changedFields);
      }
      if (dataRecordMapPair.removedChildren != null && dataRecordMapPair.removedChildren.size() > 0) {
        parentRecordsForRemoving.add(dataRecordMapPair.getDataRecord());
        childRecordsToRemove.add(getDataRecordList(dataRecordMapPair.removedChildren));
      }
      if (dataRecordMapPair.addedChildren != null && dataRecordMapPair.addedChildren.size() > 0) {
        parentRecordsForAdding.add(dataRecordMapPair.getDataRecord());
        childRecordsToAdd.add(getDataRecordList(dataRecordMapPair.addedChildren));
      }
    }
    // The three batches run in a fixed order: fields first, then child removals, then child
    // additions.
    if (!updateRecords.isEmpty()) {
      managerContext.getDataRecordManager().setFieldsForRecords(updateRecords, updateFields,
          managerContext.getUser());
    }
    if (!parentRecordsForRemoving.isEmpty()) {
      managerContext.getDataRecordManager().removeChildren(parentRecordsForRemoving,
          childRecordsToRemove, managerContext.getUser());
    }
    if (!parentRecordsForAdding.isEmpty()) {
      managerContext.getDataRecordManager().addChildren(parentRecordsForAdding, childRecordsToAdd,
          managerContext.getUser());
    }
    // What was saved is no longer a change, so a later save does not send it again.
    for (T dataRecordMapPair : uniquePairs) {
      if (dataRecordMapPair.getDataRecord() != null) {
        dataRecordMapPair.changedFields = new HashMap<>();
        dataRecordMapPair.addedChildren = null;
        dataRecordMapPair.removedChildren = null;
      }
    }
  }

  public static <T extends DataRecordMapPair> List<Map<String, Object>> getFieldList(
      List<T> pairs) {
    List<Map<String, Object>> fieldList = new ArrayList<>(pairs.size());
    for (T pair : pairs) {
      fieldList.add(pair.getFields());
    }
    return fieldList;
  }

  public static <T extends DataRecordMapPair> List<Map<String, Object>> getFieldList(
      Iterable<T> pairs) {
    List<Map<String, Object>> fieldList = new ArrayList<>();
    for (T pair : pairs) {
      fieldList.add(pair.getFields());
    }
    return fieldList;
  }

  public static <T extends DataRecordMapPair> List<Object> getValueList(List<T> pairs,
      String fieldName) {
    List<Object> valueList = new ArrayList<>(pairs.size());
    for (T pair : pairs) {
      valueList.add(pair.get(fieldName));
    }
    return valueList;
  }

  public static <T extends DataRecordMapPair> List<DataRecord> getDataRecordList(List<T> pairs) {
    List<DataRecord> records = new ArrayList<>();
    for (T pair : pairs) {
      records.add(pair.getDataRecord());
    }

    return records;
  }

  public static List<DataRecordMapPair> toDataRecordMapPairList(List<DataRecord> dataRecords,
      ManagerContext managerContext) throws RemoteException, com.renlavex.api.util.ServerException {
    return toDataRecordMapPairList(dataRecords, managerContext.getExemplarContext());
  }

  public static List<DataRecordMapPair> toDataRecordMapPairList(List<DataRecord> dataRecords,
      ExemplarContext exemplarContext) throws RemoteException, com.renlavex.api.util.ServerException {
    List<Map<String, Object>> fieldMaps = exemplarContext.getDataRecordManager().getFieldsForRecords(dataRecords, exemplarContext.getUser());

    return toDataRecordMapPairList(dataRecords, fieldMaps);
  }

  public static List<List<DataRecordMapPair>> toDataRecordMapPairListList(
      Collection<? extends Collection<DataRecord>> recordsList, ManagerContext managerContext)
      throws RemoteException, com.renlavex.api.util.ServerException {
    List<DataRecord> flatRecords = CollectionUtils.flattenCollection(recordsList);

    List<DataRecordMapPair> flatPairs = toDataRecordMapPairList(flatRecords, managerContext);

    // Flattening makes one batch field fetch for all records; the pairs are then grouped back into
    // the shape of recordsList.
    return CollectionUtils.unflattenListList(recordsList, flatPairs);
  }

  public static List<DataRecordMapPair> toDataRecordMapPairList(List<DataRecord> dataRecords,
      List<Map<String, Object>> fieldMaps) {
    List<DataRecordMapPair> mapPairList = new ArrayList<>(dataRecords.size());
    // dataRecords and fieldMaps are matched by index, so fieldMaps must be at least as long as
    // dataRecords.
    for (int i = 0; i < dataRecords.size(); i++) {
      mapPairList.add(new DataRecordMapPair(dataRecords.get(i), fieldMaps.get(i)));
    }
    return mapPairList;
  }

  public static <T extends DataRecordMapPair> void setValue(List<T> pairs, String fieldName,
      Object value) {
    for (T pair : pairs) {
      pair.set(fieldName, value);
    }
  }

  public static <T extends DataRecordMapPair> void setValueList(List<T> pairs, String fieldName,
      List<Object> valueList) throws IllegalArgumentException {
    // Values are assigned by index, so both lists must be the same length; a mismatch is rejected
    // before any pair is changed.
    if (pairs.size() != valueList.size()) {
      throw new IllegalArgumentException(
          "The number of pairs and the number of values do not match.");
    }
    for (int i = 0; i < pairs.size(); i++) {
      pairs.get(i).set(fieldName, valueList.get(i));
    }
  }

  /**
   * Get the cached Map of data record fields.
   * 
   * @return The field map as a Map<String, Object>
   */
  @Override
  public Map<String, Object> getFields() {
    return dataRecordFields;
  }

  /**
   * Returns the values of the fields that are different or new from the database
   * fields.
   * 
   * @return Fields that are new or different
   */
  public Map<String, Object> getChangedFields() {
    return changedFields;
  }

  /**
   * Replace the fields with a new Map. It is assumed that is represents
   * everything in the database and does not contain new or changed fields.
   * 
   * @param fields Must be a Map with the fields of the record as loaded from the
   *        database.
   */
  @Override
  public void setFields(Map<String, Object> fields) {
    dataRecordFields = fields;
  }

  /**
   * Overwrite the fields, appending all new values, and mark them all as
   * changed.
   * 
   * @param fields
   */
  public void setAll(Map<String, Object> fields) {
    // Unlike setFields, these values count as changes and will be written back on save.
    dataRecordFields.putAll(fields);
    changedFields.putAll(fields);
  }

  /**
   * Removes the specific key from the field data and drops any pending change
   * for it.
   * 
   * @param key
   * @return the removed field value
   */
  public Object remove(Object key) {
    // The pending change is dropped too; otherwise a save would write back a field that is no
    // longer cached.
    changedFields.remove(key);
    return dataRecordFields.remove(key);
  }

  /**
   * Get a field value from the DataRecordMapPair object.
   * 
   * @param key
   */
  @Override
  public Object get(String key) {
    return dataRecordFields.get(key);
  }

  /**
   * Change the value of the field locally (does not communicate with the server).
   * This marks the change so that it must be changed to the database later.
   * 
   * @param key
   * @param value
   */
  @Override
  public void set(String key, Object value) {
    // The cached map and the change map both get the value, so get() sees it at once and a later
    // save writes it.
    dataRecordFields.put(key, value);
    changedFields.put(key, value);
  }

  @Deprecated
  public static HashMap<Object, DataRecordMapPair> toHashMapFieldAndPair(Object onField, List<DataRecord> records, ManagerContext managerContext)
      throws RemoteException, com.renlavex.api.util.ServerException {
    return (HashMap<Object, DataRecordMapPair>) toMapFieldAndPair((String) onField, records, managerContext);
  }

  public static <V> Map<V, DataRecordMapPair> toMapFieldAndPair(String fieldName, List<DataRecord> dataRecordList, ManagerContext managerContext)
      throws RemoteException, com.renlavex.api.util.ServerException {
    return toMapFieldAndPair(fieldName, dataRecordList, managerContext.getExemplarContext());
  }

  public static <V> Map<V, DataRecordMapPair> toMapFieldAndPair(String fieldName, List<DataRecord> dataRecordList, ExemplarContext exemplarContext)
      throws RemoteException, com.renlavex.api.util.ServerException {
    ArgsCheck.isNull(fieldName, dataRecordList);
    if (dataRecordList.isEmpty()) {
      return new HashMap<>(0);
    }

    List<DataRecordMapPair> recordPairs = toDataRecordMapPairList(dataRecordList, exemplarContext);

    return toMapFieldAndPair(recordPairs, fieldName);
  }

  public static <V, T extends DataRecordMapPair> Map<V, T> toMapFieldAndPair(List<T> recordPairs,
      String fieldName) throws RemoteException {
    ArgsCheck.isNull(fieldName, recordPairs);

    if (recordPairs.isEmpty()) {
      return new HashMap<>(0);
    }

    Map<V, T> fieldAndPair = new HashMap<>();
    for (T recordPair : recordPairs) {
      if (recordPair.getFields().containsKey(fieldName)) {
        // If several pairs share a field value, the later pair replaces the earlier one; use
        // toMultimapFieldAndPair to keep all of them. Pairs without the field are left out.
        fieldAndPair.put((V) recordPair.getFields().get(fieldName), recordPair);
      }
    }
    return fieldAndPair;
  }

  public static <V> Multimap<V, DataRecordMapPair> toMultimapFieldAndPair(String fieldName,
      List<DataRecord> dataRecordList, ManagerContext managerContext)
      throws RemoteException, com.renlavex.api.util.ServerException {
    ArgsCheck.isNull(fieldName, dataRecordList);

    if (dataRecordList.isEmpty()) {
      // Create an empty multimap with no collection sizes.
      return HashMultimap.create(0, 0);
    }
    List<DataRecordMapPair> recordPairs = toDataRecordMapPairList(dataRecordList, managerContext);
    return toMultimapFieldAndPair(recordPairs, fieldName);
  }

  public static <V, T extends DataRecordMapPair> Multimap<V, T> toMultimapFieldAndPair(
      List<T> recordPairs, String fieldName) throws RemoteException {
    ArgsCheck.isNull(fieldName, recordPairs);

    if (recordPairs.isEmpty()) {
      // Create an empty multimap with no collection sizes.
      return HashMultimap.create(0, 0);
    }

    Multimap<V, T> fieldAndPair = HashMultimap.create();
    for (T recordPair : recordPairs) {
      if (recordPair.getFields().containsKey(fieldName)) {
        // A HashMultimap keeps all pairs per value, but pairs that are equal (same record) under
        // one value count once.
        fieldAndPair.put((V) recordPair.getFields().get(fieldName), recordPair);
      }
    }
    return fieldAndPair;
  }

  /**
   * @deprecated drop the managerContext parameter, this isn't needed
   */
  @Deprecated
  public static <V> Multimap<V, DataRecordMapPair> toMultimapFieldAndPair(
      List<DataRecordMapPair> recordPairs, String fieldName, ManagerContext managerContext)
      throws RemoteException {
    return toMultimapFieldAndPair(recordPairs, fieldName);
  }

  /**
   * 
   * @return The name of the dataRecord in the DataRecordMapPair object (if it is
   *         a DataRecord Map).
   */
  @Override
  public String toString() {
    // Returns null when the field is not cached; a non-String value causes a ClassCastException.
    return (String) get("DataRecordName");
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    // A pair without a record only equals itself, since equality is based on the wrapped record.
    if (dataRecord == null || object == null) {
      return false;
    }

    if (object instanceof RecMapPair) {
      return equals((RecMapPair) object);
    }

    return super.equals(object);
  }

  @Override
  public boolean equals(RecMapPair pair) {
    if (this == pair) {
      return true;
    }
    if (dataRecord == null || pair == null) {
      return false;
    }

    return dataRecord.equals(pair.getDataRecord());
  }

  @Override
  public int hashCode() {
    // Without a record, identity hashing is used, which matches equals being identity-only in that
    // case.
    int code = super.hashCode();

    if (dataRecord != null) {
      // Pairs wrapping the same record hash alike, matching equals.
      code = dataRecord.hashCode();
    }
    return code;
  }

  @Override
  public int compareTo(RecMapPair pair) {
    if (pair == null) {
      return 1;
    }

    if (getDataRecord() != null && pair.getDataRecord() != null) {
      return Long.compare(getDataRecord().getRecordId(), pair.getDataRecord().getRecordId());
    }
    // The fallback reads the cached "RecordId" field, so both pairs need that field set.
    return Long.compare((Long) get("RecordId"), (Long) pair.get("RecordId"));
  }

  @Override
  public String getSampleId() {
    return (String) get("SampleId");
  }

  public void addChild(DataRecord childRecord) {
    // The pair has no field map and no data type, so it is never treated as high volume and goes
    // to addedChildren.
    DataRecordMapPair newPair = new DataRecordMapPair(childRecord, null);
    addChild(newPair);
  }

  public <T extends DataRecordMapPair> void addChild(T childRecord) {

    // Regardless of whether childRecord exist or not, if dataType of child is
    // high volume, it goes into a different array as it does not follow the
    // normal logic of recording children.
    if (isHighVolumeDataType(childRecord.dataType)) {
      if (addedHVDTChildren == null) {
        // Child pairs are grouped by data type so that createHighVolumeDataTypes makes one pump
        // call per parent and type.
        addedHVDTChildren = HashMultimap.create(1, 10000);
      }

      // Adding a child removed earlier cancels the removal instead of recording both.
      if (removedChildren != null && removedChildren.contains(childRecord)) {
        removedChildren.remove(childRecord);
      } else {
        addedHVDTChildren.put(childRecord.dataType, childRecord);
      }
    } else {
      if (addedChildren == null) {
        addedChildren = new ArrayList<>();
      }

      if (removedChildren != null && removedChildren.contains(childRecord)) {
        removedChildren.remove(childRecord);
      } else {
        addedChildren.add(childRecord);
      }
    }
  }

  /**
   * Unlike addChild, this does not check for high volume types; all pairs go to addedChildren.
   */
  public <T extends DataRecordMapPair> void addChildrenPairs(List<T> childrenRecords) {
    if (addedChildren == null) {
      addedChildren = new ArrayList<>();
    }
    if (removedChildren != null) {
      for (DataRecordMapPair childRecord : childrenRecords) {
        if (removedChildren.contains(childRecord)) {
          removedChildren.remove(childRecord);
        } else {
          addedChildren.add(childRecord);
        }
      }
    } else {
      addedChildren.addAll(childrenRecords);
    }
  }

  public void addChildren(List<DataRecord> childrenRecords, ManagerContext managerContext)
      throws RemoteException, com.renlavex.api.util.ServerException {
    addChildrenPairs(toDataRecordMapPairList(childrenRecords, managerContext));
  }

  public void removeChild(DataRecord childRecord) {
    if (removedChildren == null) {
      removedChildren = new ArrayList<>();
    }
    // addedChildren holds pairs, so look the record up through a pair
    DataRecordMapPair newPair = new DataRecordMapPair(childRecord, null);
    // Removing a child that was only added since loading cancels the addition. Only addedChildren
    // is checked, not addedHVDTChildren.
    if (addedChildren != null && addedChildren.contains(newPair)) {
      addedChildren.remove(newPair);
    } else {
      removedChildren.add(newPair);
    }
  }

  public void removeChild(DataRecordMapPair childRecord) {
    // A pair without a record only equals itself, so it is looked up as is.
    if (childRecord.getDataRecord() == null && addedChildren != null
        && addedChildren.remove(childRecord)) {
      return;
    }
    removeChild(childRecord.getDataRecord());
  }

}

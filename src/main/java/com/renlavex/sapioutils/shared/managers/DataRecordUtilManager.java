package com.renlavex.sapioutils.shared.managers;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DependentDataFields;
import com.renlavex.api.datafielddefinition.EnumFieldDefinition;
import com.renlavex.api.datafielddefinition.PickListFieldDefinition;
import com.renlavex.api.datafielddefinition.SelectionFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataFieldHelper;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.exception.recoverability.serverexception.UnrecoverableServerException;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.TaskAttachment;
import com.renlavex.sapioutils.shared.exceptions.NoSuchDataFieldException;
import com.renlavex.sapioutils.shared.exceptions.NoSuchDataTypeException;
import com.renlavex.sapioutils.shared.exceptions.WorkflowException;
import com.renlavex.sapioutils.shared.utilities.ArgsCheck;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.FieldDefinitions;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.MapKeyGen;
import com.renlavex.sapioutils.shared.utilities.RecKeyGen;
import com.renlavex.sapioutils.shared.utilities.filter.Filter;
import com.renlavex.sapioutils.shared.utilities.filter.FilterException;
import com.renlavex.sapioutils.shared.utilities.filter.Filters;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FailedRecMapPairFilter;
import com.renlavex.sapioutils.shared.utilities.filter.impl.FullDataRecordMapPairFilter;
import com.renlavex.sapioutils.shared.utilities.recpairs.DataRecordException;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class DataRecordUtilManager extends ManagerBase {

    public DataRecordUtilManager(ManagerContext managerContext) {
        setManagerContext(managerContext);
    }

    /**
     * Returns all records, of the target type, associated with the given parent records based on a key field shared between the source and target records
     * with the same name.
     * 
     * @param sourceRecords - Record list used to determine relationship
     * @param targetDataTypeName - The name of the target data type
     * @param keyFieldName - The name of the field in the Parent data types directly related to children
     * @return List<DataRecord> of children
     * @throws RemoteException
     * @throws NotFound
     * @throws IoError
     * @throws ServerException
     */
    public List<DataRecord> queryRelatedRecordsByKeyField(List<DataRecord> sourceRecords, String targetDataTypeName, String keyFieldName) throws RemoteException, NotFound, IoError, ServerException {
        return queryRelatedRecordsByKeyField(sourceRecords, targetDataTypeName, keyFieldName, keyFieldName);
    }

    /**
     * Returns all records, of the target type, associated with the given parent records based on a key field in the source records and a key field on the
     * target records.
     * 
     * @param sourceRecords - Record list used to determine relationship
     * @param targetDataTypeName - The name of the target data type
     * @param keyFieldName - The name of the field in the source records directly related to children
     * @param relatedFieldName - The name of the field in the target records directly related to parents
     * @return List<DataRecord> of children
     * @throws RemoteException
     * @throws NotFound
     * @throws IoError
     * @throws ServerException
     */
    public List<DataRecord> queryRelatedRecordsByKeyField(List<DataRecord> sourceRecords, String targetDataTypeName, String keyFieldName,
            String relatedFieldName) throws RemoteException, NotFound, IoError, ServerException, NotFound {
        ArgsCheck.isNull(sourceRecords, targetDataTypeName, keyFieldName, relatedFieldName);

        // The target query uses every key value of the sources. When none come back, the method
        // returns without querying, so an empty source list costs no server call.
        List<Object> valueList = dataRecordManager.getValueList(sourceRecords, keyFieldName, user);
        if (valueList.size() == 0) {
            return new ArrayList<DataRecord>(0);
        }

        return dataRecordManager.queryDataRecords(targetDataTypeName, relatedFieldName, valueList, user);
    }

    /**
     * Creates a SQL IN list out of a list of values. Values are surrounded by single quotes when the first value is a String.
     * Queries containing restrictions of with thousands of values are inherently unscalable and slow.
     * 
     * @param relatedFieldName
     * @param values
     * @return
     */
    public String asWhereClause(String relatedFieldName, List<Object> values) {
        return asWhereClause(relatedFieldName, values, new HashSet<String>(), false);
    }

    /**
     * Returns Object, unlike the other overloads, although the value is always the String built
     * below.
     */
    public Object asWhereClause(String relatedFieldName, List<Object> values, boolean negateIn) {
        return asWhereClause(relatedFieldName, values, new HashSet<String>(), negateIn);
    }

    public String asWhereClause(String relatedFieldName, List<Object> values, Set<String> valueSet) {
        return asWhereClause(relatedFieldName, values, valueSet, false);
    }

    public String asWhereClause(String relatedFieldName, List<Object> values, Set<String> valueSet, boolean negateIn) {
        ArgsCheck.isNull(values, valueSet);

        // values is mutated in place: every entry equal to a member of valueSet is removed from
        // the caller's list before the clause is built.
        if (valueSet.size() > 0) {
            values.removeAll(valueSet);
            // Old valueSet still exists here, so if we add values, and do not remove anything (already dealt with above)
            // before using it, we get invalid queries.
            valueSet = new HashSet<String>();
        }
        if (values.size() > 0) {
            // Quoting is decided from the first element only. A list that starts with a number is
            // emitted unquoted even if later elements are strings.
            boolean string = values.get(0) instanceof String;
            return asWhereClause(relatedFieldName, values, valueSet, negateIn, string);
        }

        // With no values left, NOT IN over an empty set would match everything, so "1=1" is
        // returned. A plain IN over an empty set matches nothing, so "0=1" is returned. Either way
        // the caller gets a valid predicate rather than "IN ()".
        if (negateIn) {
            return "1=1";
        }
        return "0=1";
    }

    /**
     * Builds one or more "field IN (...)" groups joined by OR, keeping each group under the size
     * limit. Values are de-duplicated, trimmed and upper-cased. Single quotes are doubled, and
     * null values are dropped. Example: values [a, B, a] with singleQuotes gives "UPPER(F) IN
     * ('A','B')". If nothing survives, the result is "0=1". The passed valueSet is filled with the
     * escaped values only when it arrives empty; a non-empty one is replaced by a fresh local set,
     * so the caller sees no additions.
     */
    public String asWhereClause(String relatedFieldName, List<Object> values, Set<String> valueSet, boolean negateIn, boolean singleQuotes) {
        ArgsCheck.isNull(values, valueSet);

            if (valueSet.size() > 0) {
                valueSet = new HashSet<String>();
            }
        Set<Object> tempValueSet = new HashSet<Object>(values);
        List<Object> valueList = new ArrayList<Object>();
        boolean needUpper = false;
        // Matches any value containing a letter. One such value is enough to wrap the field in
        // UPPER(), so the comparison is made against the upper-cased values on both sides. Purely
        // numeric sets keep the bare field name.
        Pattern needUpperPattern = Pattern.compile(".*[a-zA-Z]+.*");

        for (Object value : tempValueSet) {
            if (value != null) {
                // Values are compared by toString() after trimming and upper-casing. Two objects
                // that print the same therefore become one list entry only if they were equal
                // before conversion; the set on the line above de-duplicates by equals(), not by
                // text.
                String idString = value.toString().trim().toUpperCase();
                Matcher needUpperMatcher = needUpperPattern.matcher(idString);
                if (needUpperMatcher.find()) {
                    needUpper = true;
                }
                // Escape single quotes for use inside a SQL string literal
                idString = idString.replace("'", "''");
                valueList.add(idString);
                valueSet.add(idString);
            }
        }

        StringBuilder whereClause = new StringBuilder();
        while (valueList.size() > 0) {
            if (needUpper) {
                whereClause.append("UPPER(");
            }
            whereClause.append(relatedFieldName);
            if (needUpper) {
                whereClause.append(") ");
            } else {
                whereClause.append(" ");
            }

            if (negateIn) {
                whereClause.append("NOT ");
            }
            whereClause.append("IN (");

            // While more than 1000 values remain, the first 999 are taken off as one group and
            // followed by " OR "; the last group takes everything left. Example: 2500 values give
            // groups of 999, 999 and 502. With negateIn, each group is written as NOT IN and the
            // groups are joined by AND, so a value in any group is excluded.
            if (valueList.size() > 1000) {
                List<Object> newSampleList = new ArrayList<Object>(valueList.subList(0, 999));
                // Clearing the subList view removes those 999 entries from valueList itself, which
                // is what lets the while loop end.
                valueList.subList(0, 999).clear();
                if (singleQuotes) {
                    whereClause.append("'" + StringUtils.join(newSampleList, "','") + (negateIn ? "') AND " : "') OR "));
                } else {
                    whereClause.append(StringUtils.join(newSampleList, ",") + (negateIn ? ") AND " : ") OR "));
                }
            } else {
                List<Object> newSampleList = new ArrayList<Object>(valueList);
                valueList.clear();
                if (singleQuotes) {
                    whereClause.append("'" + StringUtils.join(newSampleList, "','") + "')");
                } else {
                    whereClause.append(StringUtils.join(newSampleList, ",") + ")");
                }
            }
        }

        // Reached when every value was null. The loop then appended nothing, so the clause is the
        // match-nothing predicate even when negateIn is set.
        if (whereClause.length() <= 0) {
            return "0=1";
        }
        return whereClause.toString(); // Throw the where clause into a string
    }

    /**
     * @param keyFieldName
     *            - Field to be used as key for the map
     * @param records
     *            - List of input records
     * @return Map of keyField values to records
     */
    public Map<Object, DataRecord> mapValueToRecord(String keyFieldName, List<DataRecord> records) throws RemoteException, ServerException {
        ArgsCheck.isNull(keyFieldName, records);

        Map<Object, DataRecord> result = new HashMap<Object, DataRecord>(records.size());

        List<Object> values = null;
        // RecordId is read from the record objects, not fetched as a field. Any other key needs
        // one getValueList call, whose result is index-aligned with records.
        if (!keyFieldName.equals("RecordId")) {
            values = dataRecordManager.getValueList(records, keyFieldName, user);
        }

        for (int i = 0; i < records.size(); i++) {
            Object value;
            if (keyFieldName.equals("RecordId")) {
                value = records.get(i).getRecordId();
            } else {
                value = values.get(i);
            }
            // Later records with the same key replace earlier ones, so only the last record per
            // key is kept. Use multimapValueToRecord to keep all of them.
            result.put(value, records.get(i));
        }

        return result;
    }

    /**
     * @param keyFieldName
     *            - Field to be used as key for the map
     * @param records
     *            - List of input records
     * @return Map of keyField values to records
     */
    public Multimap<Object, DataRecord> multimapValueToRecord(String keyFieldName, List<DataRecord> records) throws RemoteException, ServerException {
        ArgsCheck.isNull(keyFieldName, records);

        Multimap<Object, DataRecord> result = HashMultimap.create();

        List<Object> values = null;
        if (!keyFieldName.equals("RecordId")) {
            values = dataRecordManager.getValueList(records, keyFieldName, user);
        }

        for (int i = 0; i < records.size(); i++) {
            Object value;
            if (keyFieldName.equals("RecordId")) {
                value = records.get(i).getRecordId();
            } else {
                value = values.get(i);
            }
            // HashMultimap keeps every distinct record per key. The same record added twice under
            // one key is stored once.
            result.put(value, records.get(i));
        }

        return result;
    }

    /**
     * @param keyFieldName
     *            - Field to be used as key for the map
     * @param fields
     *            - List of input records
     * @return Map of keyField values to records fields
     */
    public Map<Object, Map<String, Object>> mapValueToFields(String keyFieldName, List<Map<String, Object>> fields) {
        ArgsCheck.isNull(keyFieldName, fields);

        Map<Object, Map<String, Object>> result = new HashMap<Object, Map<String, Object>>(fields.size());

        for (Map<String, Object> field : fields) {
            // A later map with the same key value replaces an earlier one. Maps lacking the key
            // field are all stored under null.
            result.put(field.get(keyFieldName), field);
        }

        return result;
    }

    /**
     * @param keyFieldName
     *            - Field to be used as key for the map
     * @param fields
     *            - List of input records
     * @return Map of keyField values to records fields
     */
    public Multimap<Object, Map<String, Object>> multimapValueToFields(String keyFieldName, List<Map<String, Object>> fields) {
        ArgsCheck.isNull(keyFieldName, fields);

        Multimap<Object, Map<String, Object>> result = HashMultimap.create();

        for (Map<String, Object> field : fields) {
            result.put(field.get(keyFieldName), field);
        }

        return result;
    }

    /**
     * @param <K>
     *            - The type of the keys that this function will return.
     * @param keyGen
     *            - A keyGen which derives keys from record fields.
     * @param records
     *            - List of input records
     * @return Map of keyField values to records fields
     */
    public <K> Map<K, DataRecord> mapValueToRecord(RecKeyGen<K> keyGen, List<DataRecord> records) throws MapKeyGen.MapKeyGenException, DataRecordException {
        ArgsCheck.isNull(keyGen, records);

        List<Map<String, Object>> fieldList = null;
        try {
            fieldList = dataRecordManager.getFieldsForRecords(records, user);
        } catch (Exception e) {

            throw new DataRecordException(e.getMessage(), e);
        }

        Map<K, DataRecord> result = new HashMap<K, DataRecord>(records.size());

        for (int recNum = 0; recNum < records.size(); recNum++) {
            DataRecord theRec = records.get(recNum);
            // fieldList is assumed to be index-aligned with records. The key comes from fields
            // fetched in one batch. Failures in that fetch are rewrapped as DataRecordException
            // with the same message.
            Map<String, Object> theFields = fieldList.get(recNum);

            // Later records with equal keys overwrite earlier ones.
            result.put(keyGen.getKey(theFields), theRec);
        }

        return result;
    }

    /**
     * @param <K>
     *            - The type of the keys that this function will return.
     * @param keyGen
     *            - A keyGen which derives keys from record fields.
     * @param records
     *            - List of input records
     * @return Map of keyField values to records fields
     */
    public <K> Multimap<K, DataRecord> multimapValueToRecord(RecKeyGen<K> keyGen, List<DataRecord> records) throws MapKeyGen.MapKeyGenException, DataRecordException {
        ArgsCheck.isNull(keyGen, records);

        List<Map<String, Object>> fieldList = null;
        try {
            fieldList = dataRecordManager.getFieldsForRecords(records, user);
        } catch (Exception e) {

            throw new DataRecordException(e.getMessage(), e);
        }

        Multimap<K, DataRecord> result = HashMultimap.create();

        for (int recNum = 0; recNum < records.size(); recNum++) {
            DataRecord theRec = records.get(recNum);
            Map<String, Object> theFields = fieldList.get(recNum);

            result.put(keyGen.getKey(theFields), theRec);
        }

        return result;
    }

    /**
     * @param plates
     *            - List of Plates
     * @return List of Sample child DataRecords of the plates
     */
    public List<DataRecord> getPlateWellsFromPlates(List<DataRecord> plates) throws RemoteException, IoError, UnrecoverableServerException {
        ArgsCheck.isNull(plates);

        List<DataRecord> plateWells = new ArrayList<DataRecord>();
        for (DataRecord plate : plates) {
            // Every Sample child of each plate is returned in one flat list, plate by plate. The
            // plate boundary is not kept.
            plateWells.addAll(Arrays.asList(plate.getChildrenOfType("Sample", user)));
        }

        return plateWells;
    }

    public String getRelatedFieldName(String parentDataTypeSystemName) throws RemoteException, NotFound, ServerException {
        DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
        // Derives the relation field name from the parent type's numeric id. Example: id 42 gives
        // "RelatedRecord42". The mapping helpers below skip every field with this prefix.
        long dataTypeId = dataTypeManager.getDataTypeId(parentDataTypeSystemName);

        return "RelatedRecord" + dataTypeId;
    }

    public String getEnumValueString(DataRecord dataRecord, String fieldName) throws NoSuchDataFieldException, Exception {
        ArgsCheck.isNull(dataRecord, fieldName);

        Object dataField = dataRecord.getDataField(fieldName, user);

        String dataTypeName = dataRecord.getDataTypeName();
        DataFieldDefinitions dataFieldDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeName);
        // The cast assumes an enum field. A field of another type throws ClassCastException here
        // instead of NoSuchDataFieldException; the null check only covers a missing definition.
        EnumFieldDefinition dataFieldDef = (EnumFieldDefinition) dataFieldDefs.get(fieldName);
        if (dataFieldDef == null) {
            throw new NoSuchDataFieldException("Data field " + fieldName + " does not exist for Data Type: " + dataTypeName);
        }

        return DataFieldHelper.toHumanReadableString(dataField, dataFieldDef);
    }

    /**
     * Gets the first parent of parentDataTypeName for each child from children.
     * 
     * @param children
     *            The children to get the parents for.
     * @param parentDataTypeName
     *            The name of the parents to get for each child.
     * @return The first parent of parentDataTypeName for each child from children.
     */
    public List<DataRecord> getParentOfType(List<DataRecord> children, String parentDataTypeName) throws RemoteException, ServerException {
        ArgsCheck.isNull(children, parentDataTypeName);

        List<DataRecord> result = new ArrayList<DataRecord>();

        List<List<DataRecord>> parentLists = dataRecordManager.getParentsOfType(children, parentDataTypeName, user);
        // One entry per child, in order. A child without a parent of that type gets null, so the
        // output size always equals the input size.
        for (List<DataRecord> parents : parentLists) {
            if (parents.isEmpty()) {
                result.add(null);
                continue;
            }

            result.add(parents.get(0));
        }

        return result;
    }

    /**
     * Gets the first child of childDataTypeName for each parent from parents.
     * 
     * @param parents
     *            The parents to get the children for.
     * @param childDataTypeName
     *            The name of the children to get for each parent.
     * @return The first child of childDataTypeName for each parent from parents.
     */
    public List<DataRecord> getChildOfType(List<DataRecord> parents, String childDataTypeName) throws RemoteException, ServerException {
        ArgsCheck.isNull(parents, childDataTypeName);

        List<DataRecord> result = new ArrayList<DataRecord>();

        List<List<DataRecord>> childLists = dataRecordManager.getChildrenOfType(parents, childDataTypeName, user);
        // One entry per parent, in order. A parent without a child of that type gets null.
        for (List<DataRecord> children : childLists) {
            if (children.isEmpty()) {
                result.add(null);
                continue;
            }

            result.add(children.get(0));
        }

        return result;

    }

    public boolean fieldExists(String dataType, String fieldName) throws RemoteException, ServerException {
        ArgsCheck.isNull(dataType, fieldName);

        List<String> fields = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataType).getDataFieldNameList();
        return fields.contains(fieldName);

    }

    /**
     * A method to get each child's parents, returning the list associated with each child.
     * 
     * @param children
     *            The children to get the parents for.
     * @return A list of parents lists, one for each child.
     * @throws RemoteException
     * @throws IoError
     * @throws UnrecoverableServerException
     */
    @Deprecated
    public List<List<DataRecord>> getParentsOfType(List<DataRecord> children) throws RemoteException, IoError, UnrecoverableServerException {
        ArgsCheck.isNull(children);

        List<List<DataRecord>> result = new ArrayList<List<DataRecord>>();
        for (DataRecord child : children) {
            // One server call per child, with no type filter.
            result.add(child.getParentList(user));
        }

        return result;
    }

    /**
     * Gets the parents of each child in each list of children with a single server call.
     * 
     * @param childLists
     * @param parentTypeName
     * @return for each list of children, a list holding the parents of each child in that list.
     */
    public List<List<List<DataRecord>>> getParentListsOfType(List<List<DataRecord>> childLists, String parentTypeName) throws ServerException, RemoteException {
        ArgsCheck.isNull(childLists, parentTypeName);
        List<List<List<DataRecord>>> parentsLists = new ArrayList<List<List<DataRecord>>>(childLists.size());

        List<DataRecord> allChildren = new ArrayList<DataRecord>();
        for (List<DataRecord> children : childLists) {
            allChildren.addAll(children);
        }

        // One server call covers all children. The result is assumed to hold one parent list per
        // child in flattened order, and the loop below slices it back by each input list's size.
        // Example: sizes [2, 0, 3] take entries 0-1, none, and 2-4.
        List<List<DataRecord>> allParentLists = dataRecordManager.getParentsOfType(allChildren, parentTypeName, user);
        int parentListIndex = 0;
        for (int childIndex = 0; childIndex < childLists.size(); childIndex++) {
            int listSize = childLists.get(childIndex).size();
            List<List<DataRecord>> parentLists = new ArrayList<List<DataRecord>>(listSize);

            for (int childParentIndex = 0; childParentIndex < listSize; childParentIndex++) {

                List<DataRecord> parents = allParentLists.get(parentListIndex++);
                parentLists.add(parents);
            }

            parentsLists.add(parentLists);
        }
        return parentsLists;
    }

    /**
     * Gets the children of each parent in each list of parents with a single server call.
     * 
     * @param parentLists
     * @param childTypeName
     * @return for each list of parents, a list holding the children of each parent in that list.
     */
    public List<List<List<DataRecord>>> getChildrenOfType(List<List<DataRecord>> parentLists, String childTypeName) throws RemoteException,
            ServerException {
        ArgsCheck.isNull(parentLists, childTypeName);

        List<List<List<DataRecord>>> childrenLists = new ArrayList<List<List<DataRecord>>>(parentLists.size());
        List<DataRecord> allParents = new ArrayList<DataRecord>();
        for (List<DataRecord> parents : parentLists) {
            allParents.addAll(parents);
        }

        // The same slicing as getParentListsOfType: one call for all parents, and child lists are
        // consumed in flattened order by each input list's size.
        List<List<DataRecord>> allChildLists = dataRecordManager.getChildrenOfType(allParents, childTypeName, user);
        int childListIndex = 0;
        for (int parentIndex = 0; parentIndex < parentLists.size(); parentIndex++) {
            int listSize = parentLists.get(parentIndex).size();
            List<List<DataRecord>> childLists = new ArrayList<List<DataRecord>>(listSize);
            for (int parentChildIndex = 0; parentChildIndex < listSize; parentChildIndex++) {
                List<DataRecord> children = allChildLists.get(childListIndex++);
                childLists.add(children);
            }

            childrenLists.add(childLists);
        }

        return childrenLists;
    }

    public List<List<List<List<DataRecord>>>> getChildrenOfType(String childTypeName, List<List<List<DataRecord>>> parentListLists)
            throws RemoteException, ServerException {
        ArgsCheck.isNull(parentListLists, childTypeName);

        // The nested lists are flattened twice and de-duplicated, so each parent is queried once
        // even if it appears in several places. Results are re-expanded through a RecordId map, so
        // repeated parents share the same child list object.
        List<DataRecord> uniqueParentRecords = ListUtils.flattenListRemoveDuplicates(ListUtils.flattenListRemoveDuplicates(parentListLists));
        List<List<DataRecord>> childRecordLists = dataRecordManager.getChildrenOfType(uniqueParentRecords, childTypeName, user);
        // Keyed by RecordId, which is unique after the de-duplication above, so no entry is
        // overwritten.
        Map<Long, List<DataRecord>> recordIdToChildList = new HashMap<Long, List<DataRecord>>(uniqueParentRecords.size() * 2);
        for (int i = 0; i < uniqueParentRecords.size(); i++) {
            // cannot have duplicate keys.
            recordIdToChildList.put(uniqueParentRecords.get(i).getRecordId(), childRecordLists.get(i));
        }

        List<List<List<List<DataRecord>>>> finalResultsLists = new ArrayList<List<List<List<DataRecord>>>>(parentListLists.size());
        for (List<List<DataRecord>> firstLevel : parentListLists) {
            List<List<List<DataRecord>>> firstLevelResults = new ArrayList<List<List<DataRecord>>>();
            for (List<DataRecord> secondLevel : firstLevel) {
                List<List<DataRecord>> secondLevelResults = new ArrayList<List<DataRecord>>();
                for (DataRecord parent : secondLevel) {
                    List<DataRecord> childSamples = recordIdToChildList.get(parent.getRecordId());
                    secondLevelResults.add(childSamples);
                }
                firstLevelResults.add(secondLevelResults);
            }

            finalResultsLists.add(firstLevelResults);
        }

        return finalResultsLists;
    }

    /**
     * This getValueList call takes a list of List<DataRecord> and returns a list of a List of Objects wherein each element in the outer list corresponds to
     * a top level List<DataRecord> and the List of Objects in that element are the fetched Values corresponding to that List<DataRecord>
     * 
     * Same concept as DataRecordManager.getValueList except returns an extra layer of nesting
     * 
     * The principal use of this is to pull down fields from child records directly related to many parent records with one report.
     * 
     * @param nestedRecords
     *            - the master container of input Data Records
     * @param dataFieldName
     *            - the name of the field we wish to query in each of the DataRecord Lists
     * @throws RemoteException
     * @throws IoError
     * @throws ServerException
     */
    public List<List<Object>> getValueLists(List<List<DataRecord>> nestedRecords, String dataFieldName) throws RemoteException, IoError, ServerException {
        List<DataRecord> allRecords = new ArrayList<DataRecord>();
        for (List<DataRecord> recordList : nestedRecords) {
            allRecords.addAll(recordList);
        }

        // Field maps come back one per record in flattened order. totalCounter walks them across
        // all inner lists, so the output shape mirrors nestedRecords exactly. Empty inner lists
        // yield empty value lists.
        List<Map<String, Object>> allRecordsFields = dataRecordManager.getFieldsForRecords(allRecords, user);

        List<List<Object>> result = new ArrayList<List<Object>>(nestedRecords.size());
        int totalCounter = 0;
        for (int recordIdx = 0; recordIdx < nestedRecords.size(); recordIdx++) {
            int numberOfRecords = nestedRecords.get(recordIdx).size();

            List<Object> fieldValueList = new ArrayList<Object>(numberOfRecords);
            for (int i = 0; i < numberOfRecords; i++) {
                fieldValueList.add(allRecordsFields.get(totalCounter++).get(dataFieldName));
            }
            result.add(fieldValueList);
        }

        return result;
    }

    public static List<Long> getRecordIds(List<DataRecord> recordsList) {
        List<Long> returnValue = new ArrayList<Long>();
        for (DataRecord record : recordsList) {
            returnValue.add(record.getRecordId());
        }
        return returnValue;
    }

    /**
     * Returns a list of values for each List<DataRecord> in List<List<DataRecord>>
     * 
     * @param recordsLists
     *            The List of records to get values for.
     * @param fieldName
     *            The name of the field to get the values of.
     * @return A list of values for each List<DataRecord> in List<List<DataRecord>>
     * @throws IoError
     * @throws ServerException
     */
    public List<List<List<Object>>> getValueListsForRecordsLists(List<List<List<DataRecord>>> recordsLists, String fieldName) throws RemoteException,
            IoError, ServerException {
        ArgsCheck.isNull(recordsLists);

        List<List<List<Object>>> valuesLists = new ArrayList<List<List<Object>>>(recordsLists.size());
        List<List<DataRecord>> allRecordLists = new ArrayList<List<DataRecord>>();
        for (List<List<DataRecord>> recordLists : recordsLists) {
            allRecordLists.addAll(recordLists);
        }

        // Flattens one level, reuses getValueLists, and then regroups by the outer list sizes. The
        // regrouping relies on getValueLists keeping the flattened order.
        List<List<Object>> allValueLists = getValueLists(allRecordLists, fieldName);
        int valuesIndex = 0;
        for (int recordListsIndex = 0; recordListsIndex < recordsLists.size(); recordListsIndex++) {
            int listSize = recordsLists.get(recordListsIndex).size();
            List<List<Object>> valueLists = new ArrayList<List<Object>>(listSize);
            for (int recordValuesIndex = 0; recordValuesIndex < listSize; recordValuesIndex++) {
                List<Object> values = allValueLists.get(valuesIndex++);
                valueLists.add(values);
            }

            valuesLists.add(valueLists);
        }

        return valuesLists;
    }

    /**
     * Gets the fields for each record in each list.
     * 
     * First the fields for all of the records are fetched with a single call to the server. Then, those fields are paired up with their lists.
     * 
     * @param dataRecordLists
     *            The list of lists of records to get the fields for.
     * @return A list of fields, one for each record.
     * @throws ServerException
     */
    public List<List<Map<String, Object>>> getFieldsForRecords(List<List<DataRecord>> dataRecordLists) throws RemoteException, ServerException {
        List<DataRecord> allRecords = new ArrayList<DataRecord>();

        for (List<DataRecord> dataRecordList : dataRecordLists) {
            allRecords.addAll(dataRecordList);
        }

        // A single fetch for all records. The loop below hands the maps back out by each inner
        // list's size, keeping the input nesting.
        List<Map<String, Object>> allFieldMaps = dataRecordManager.getFieldsForRecords(allRecords, user);

        List<List<Map<String, Object>>> fieldMapLists = new ArrayList<List<Map<String, Object>>>(dataRecordLists.size());

        int mapIndex = 0;
        for (List<DataRecord> dataRecordList : dataRecordLists) {
            List<Map<String, Object>> fieldMaps = new ArrayList<Map<String, Object>>(dataRecordList.size());
            int recordIndex = 0;
            while (recordIndex < dataRecordList.size()) {
                fieldMaps.add(allFieldMaps.get(mapIndex));
                recordIndex++;
                mapIndex++;
            }

            fieldMapLists.add(fieldMaps);
        }

        return fieldMapLists;
    }

    /**
     * Gets the fields for each record in each list of record lists.
     */
    public List<List<List<Map<String, Object>>>> getFieldsForRecordsLists(List<List<List<DataRecord>>> recordsLists) throws RemoteException, ServerException {
        ArgsCheck.isNull(recordsLists);

        List<List<List<Map<String, Object>>>> mapsLists = new ArrayList<List<List<Map<String, Object>>>>(recordsLists.size());
        List<List<DataRecord>> allRecordLists = new ArrayList<List<DataRecord>>();
        for (List<List<DataRecord>> recordLists : recordsLists) {
            allRecordLists.addAll(recordLists);
        }

        // Two-level version: flattens outer lists, fetches through getFieldsForRecords, and
        // regroups by each outer list's size.
        List<List<Map<String, Object>>> allMapLists = getFieldsForRecords(allRecordLists);
        int mapsIndex = 0;
        for (int recordListsIndex = 0; recordListsIndex < recordsLists.size(); recordListsIndex++) {
            int listSize = recordsLists.get(recordListsIndex).size();
            List<List<Map<String, Object>>> mapLists = new ArrayList<List<Map<String, Object>>>(listSize);
            for (int recordValuesIndex = 0; recordValuesIndex < listSize; recordValuesIndex++) {
                List<Map<String, Object>> maps = allMapLists.get(mapsIndex++);
                mapLists.add(maps);
            }

            mapsLists.add(mapLists);
        }

        return mapsLists;
    }

    /**
     * Given a list of record Ids, returns the fieldMaps for those records.
     * 
     * @param recordIdList
     *            The ids to get records for.
     * @param dataTypeName
     *            The name of the data type of the data records whose fields you wish to get.
     * @return The fieldMaps for the requested records.
     * @throws NoSuchDataTypeException
     *             If there is no data type with the given name in the LIMS.
     * @throws RemoteException
     * @throws ServerException
     */
    public List<Map<String, Object>> getFieldsForRecordIdList(List<Long> recordIdList, String dataTypeName) throws NoSuchDataTypeException, RemoteException, ServerException {
        ArgsCheck.isNull(recordIdList, dataTypeName);

        // Fails early with IllegalArgumentException for a blank name and NoSuchDataTypeException
        // for an unknown type, before the empty-list shortcut, so an invalid type is reported even
        // when there are no ids.
        verifyDataTypeName(dataTypeName);

        if (recordIdList.isEmpty()) {
            return new ArrayList<Map<String, Object>>();
        }

        CustomReport customReport = new CustomReport();
        CustomReportManager customReportManager = dataMgmtServer.getCustomReportManager(user);
        // The ids are sent as one "{id1,id2,...}" term on RecordId, so all records come back in
        // one report. The result order follows the report, not recordIdList, and ids not found
        // simply give no map.
        customReport.addTerm(dataTypeName, "RecordId", 2, "{" + StringUtils.join(recordIdList, ",") + "}");
        customReport = customReportManager.addAllDataFields(dataTypeName, customReport);

        CustomReport resultReport = customReportManager.runCustomReport(user, customReport);
        return CustomReportManagerExtender.getListOfFieldsFromReportResult(resultReport);
    }

    public List<List<Map<String, Object>>> getFieldsForChildrenOfType(List<DataRecord> dataRecordList, String childTypeName) throws ServerException,
            DataRecordException, RemoteException {
        return dataRecordManager.getFieldsForChildrenOfType(dataRecordList, childTypeName, user);
    }

    /**
     * Gets the fieldMaps for the children of the data records represented by the records ids.
     * 
     * @param recordIds
     *            The data record ids to get children for.
     * @param childTypeName
     *            The data type name of the children data records.
     * @return The fieldMaps for the children of the data records represented by the records ids.
     * @throws ServerException
     * @throws DataRecordException
     * @throws RemoteException
     */
    public List<List<Map<String, Object>>> getFieldsForChildrenOfTypeByRecordIds(List<Long> recordIds, String childTypeName) throws ServerException,
            DataRecordException, RemoteException {
        return getFieldsForRelationOfTypeByRecordIds(recordIds, childTypeName, 1);
    }

    public List<List<Map<String, Object>>> getFieldsForParentsOfType(List<DataRecord> dataRecordList, String parentTypeName) throws ServerException,
            RemoteException {

        return dataRecordManager.getFieldsForParentsOfType(dataRecordList, parentTypeName, user);
    }

    public List<List<Map<String, Object>>> getFieldsForParentsOfTypeByRecordIds(List<Long> recordIds, String parentTypeName) throws ServerException,
            DataRecordException, RemoteException {
        return getFieldsForRelationOfTypeByRecordIds(recordIds, parentTypeName, 2);
    }

    /**
     * One custom report per record id, so the server calls grow with the list size. The
     * restriction code decides the relation direction: getFieldsForChildrenOfTypeByRecordIds
     * passes 1 and getFieldsForParentsOfTypeByRecordIds passes 2. The RecordId term with operator
     * 0 and value "0" is always added to name the type to fetch.
     */
    private List<List<Map<String, Object>>> getFieldsForRelationOfTypeByRecordIds(List<Long> recordIds, String relationTypeName, int queryRestriction)
            throws ServerException, RemoteException {
        CustomReportManager customReportManager = dataMgmtServer.getCustomReportManager(user);
        List<List<Map<String, Object>>> listOfRelationFieldMapLists = new ArrayList<List<Map<String, Object>>>(recordIds.size());

        for (long recordId : recordIds) {
            CustomReport customReport = new CustomReport();
            customReport.setRelatedRecordId(recordId);
            customReport.setQueryRestriction(queryRestriction);
            customReport.addTerm(relationTypeName, "RecordId", 0, "0");
            customReport = customReportManager.addAllDataFields(relationTypeName, customReport);
            CustomReport resultReport = customReportManager.runCustomReport(user, customReport);

            List<Map<String, Object>> relationFieldMapList = CustomReportManagerExtender.getListOfFieldsFromReportResult(resultReport);
            listOfRelationFieldMapLists.add(relationFieldMapList);
        }

        return listOfRelationFieldMapLists;
    }

    @SuppressWarnings("unused")
    private List<List<Map<String, Object>>> getFieldsForRelationOfType(List<DataRecord> dataRecordList, String relationTypeName, int queryRestriction)
            throws ServerException, RemoteException {
        return getFieldsForRelationOfTypeByRecordIds(getRecordIds(dataRecordList), relationTypeName, queryRestriction);
    }

    private void verifyDataTypeName(String dataTypeName) throws RemoteException, ServerException, NoSuchDataTypeException {
        if (StringUtils.isBlank(dataTypeName)) {
            throw new IllegalArgumentException("The data type name is empty or null.");
        }

        DataTypeDefinition dataTypeDefinition = dataMgmtServer.getDataTypeManager(user).getDataTypeDefinition(dataTypeName);
        if (dataTypeDefinition == null) {
            throw new NoSuchDataTypeException("The data type " + dataTypeName + " does not exist in the LIMS.");
        }
    }

    public void setValuesForRecords(List<DataRecord> records, String fieldName, List<Object> values) throws RemoteException, ServerException {
        ArgsCheck.isNull(records, fieldName, values);

        // values must be index-aligned with records. Each value goes into a one-field map for the
        // record at the same position, and all records are written in one batch.
        List<Map<String, Object>> fieldMapList = new ArrayList<Map<String, Object>>(values.size());
        for (Object value : values) {
            Map<String, Object> fieldMap = new HashMap<String, Object>(1);
            fieldMap.put(fieldName, value);
            fieldMapList.add(fieldMap);
        }

        dataRecordManager.setFieldsForRecords(records, fieldMapList, user);
    }

    public void setValueListForRecords(List<List<DataRecord>> recordLists, String fieldName, List<List<Object>> valueLists) throws RemoteException,
            ServerException {
        ArgsCheck.isNull(recordLists, fieldName, valueLists);
        List<DataRecord> records = new ArrayList<DataRecord>();
        List<Object> values = new ArrayList<Object>();
        // recordLists and valueLists are walked by index and flattened together. Each inner value
        // list must have the same size as its record list, or values shift onto other records.
        for (int index = 0; index < recordLists.size(); index++) {
            List<DataRecord> recordList = recordLists.get(index);
            List<Object> valueList = valueLists.get(index);

            records.addAll(recordList);
            values.addAll(valueList);
        }

        setValuesForRecords(records, fieldName, values);

    }

    public void setValueListsForRecordLists(List<List<List<DataRecord>>> recordsLists, String fieldName, List<List<List<Object>>> valuesLists)
            throws RemoteException, ServerException {
        ArgsCheck.isNull(recordsLists, fieldName, valuesLists);
        List<List<DataRecord>> recordLists = new ArrayList<List<DataRecord>>();
        List<List<Object>> valueLists = new ArrayList<List<Object>>();
        // Outer lists are paired by index and flattened one level. The inner pairing rules of
        // setValueListForRecords then apply.
        for (int index = 0; index < recordsLists.size(); index++) {
            List<List<DataRecord>> recordsList = recordsLists.get(index);
            List<List<Object>> valuesList = valuesLists.get(index);

            recordLists.addAll(recordsList);
            valueLists.addAll(valuesList);
        }

        setValueListForRecords(recordLists, fieldName, valueLists);

    }

    public void setFieldsForRecords(List<List<DataRecord>> recordLists, List<List<Map<String, Object>>> fieldMapsLists) throws RemoteException,
            ServerException {
        ArgsCheck.isNull(recordLists, fieldMapsLists);
        List<DataRecord> records = new ArrayList<DataRecord>();
        List<Map<String, Object>> fieldMaps = new ArrayList<Map<String, Object>>();
        // Pairs each record list with the field-map list at the same index and writes everything
        // in one call. The sizes must match per index to keep maps on their own records.
        for (int index = 0; index < recordLists.size(); index++) {
            List<DataRecord> recordList = recordLists.get(index);
            List<Map<String, Object>> fieldMapList = fieldMapsLists.get(index);

            records.addAll(recordList);
            fieldMaps.addAll(fieldMapList);
        }

        dataRecordManager.setFieldsForRecords(records, fieldMaps, user);

    }

    public void setFieldsForRecordLists(List<List<List<DataRecord>>> recordsLists, List<List<List<Map<String, Object>>>> fieldsMapsLists)
            throws RemoteException, ServerException {
        ArgsCheck.isNull(recordsLists, fieldsMapsLists);
        List<List<DataRecord>> recordLists = new ArrayList<List<DataRecord>>();
        List<List<Map<String, Object>>> fieldMapsLists = new ArrayList<List<Map<String, Object>>>();
        for (int index = 0; index < recordsLists.size(); index++) {
            List<List<DataRecord>> recordsList = recordsLists.get(index);
            List<List<Map<String, Object>>> fieldsMaps = fieldsMapsLists.get(index);
            recordLists.addAll(recordsList);
            fieldMapsLists.addAll(fieldsMaps);
        }

        setFieldsForRecords(recordLists, fieldMapsLists);
    }

    public List<List<List<DataRecord>>> addChildListsWithFields(String dataType, List<List<DataRecord>> parentLists,
            List<List<List<Map<String, Object>>>> childFieldMapListLists) throws RemoteException, IoError, NotFound, AlreadyExists, InvalidValue,
            ServerException {
        List<List<List<DataRecord>>> childListLists = new ArrayList<List<List<DataRecord>>>();
        // One addChildren call per parent list. Each call gets the field-map lists for that parent
        // list, at the same index.
        for (int parentListIndex = 0; parentListIndex < parentLists.size(); parentListIndex++) {
            childListLists
                    .add(dataRecordManager.addChildren(dataType, parentLists.get(parentListIndex), childFieldMapListLists.get(parentListIndex), user));
        }

        return childListLists;
    }

    public List<Map<String, Object>> mapFieldsToFieldsWithBlacklist(String sourceType, List<Map<String, Object>> sourceMaps, String destinationType,
            List<Map<String, Object>> destinationMaps, String... blacklist) throws RemoteException, ServerException {
        DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
        List<String> sourceFieldNames = dataFieldDefManager.getDataFieldDefinitions(sourceType).getDataFieldNameList();
        // getDataFieldNameList is mutated in place by removeAll/retainAll. This assumes a
        // modifiable list is returned, and the definitions object it came from may hold that same
        // list.
        sourceFieldNames.removeAll(Arrays.asList(blacklist));
        return mapFieldsToFields(sourceMaps, destinationType, destinationMaps, dataFieldDefManager, sourceFieldNames);
    }

    public List<Map<String, Object>> mapFieldsToNewFieldsWithBlacklist(String sourceType, List<Map<String, Object>> sourceMaps, String destinationType,
            List<Map<String, Object>> destinationMaps, String... blacklist) throws RemoteException, ServerException {
        DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
        List<String> sourceFieldNames = dataFieldDefManager.getDataFieldDefinitions(sourceType).getDataFieldNameList();
        sourceFieldNames.removeAll(Arrays.asList(blacklist));
        return mapFieldsToNewFields(sourceMaps, destinationType, destinationMaps, dataFieldDefManager, sourceFieldNames);
    }

    public List<Map<String, Object>> mapFieldsToFieldsWithWhitelist(String sourceType, List<Map<String, Object>> sourceMaps, String destinationType,
            List<Map<String, Object>> destinationMaps, String... whitelist) throws RemoteException, ServerException {
        DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
        List<String> sourceFieldNames = dataFieldDefManager.getDataFieldDefinitions(sourceType).getDataFieldNameList();
        sourceFieldNames.retainAll(Arrays.asList(whitelist));
        return mapFieldsToFields(sourceMaps, destinationType, destinationMaps, dataFieldDefManager, sourceFieldNames);
    }

    public Map<String, Object> mapFieldsToFieldsWithBlacklist(String sourceType, Map<String, Object> sourceFields, String destinationType,
            Map<String, Object> destinationFields, String... blacklist) throws RemoteException, ServerException {
        DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
        List<String> sourceFieldNames = dataFieldDefManager.getDataFieldDefinitions(sourceType).getDataFieldNameList();
        sourceFieldNames.removeAll(Arrays.asList(blacklist));
        return mapFieldsToFields(sourceFields, destinationType, destinationFields, dataFieldDefManager, sourceFieldNames);
    }

    public Map<String, Object> mapFieldsToFieldsWithWhitelist(String sourceType, Map<String, Object> sourceFields, String destinationType,
            Map<String, Object> destinationFields, String... whitelist) throws RemoteException, ServerException {
        DataFieldDefinitionManager dataFieldDefManager = dataMgmtServer.getDataFieldDefManager(user);
        List<String> sourceFieldNames = dataFieldDefManager.getDataFieldDefinitions(sourceType).getDataFieldNameList();
        sourceFieldNames.retainAll(Arrays.asList(whitelist));
        return mapFieldsToFields(sourceFields, destinationType, destinationFields, dataFieldDefManager, sourceFieldNames);
    }

    private List<Map<String, Object>> mapFieldsToFields(List<Map<String, Object>> sourceMaps, String destinationType,
            List<Map<String, Object>> destinationMaps, DataFieldDefinitionManager dataFieldDefManager, List<String> sourceFieldNames) throws ServerException,
            RemoteException {
        Set<String> destinationFieldNames = new HashSet<String>(dataFieldDefManager.getDataFieldDefinitions(destinationType).getDataFieldNameList());

        for (String fieldName : sourceFieldNames) {
            // Relation fields with the RelatedRecord prefix are never copied, since their names
            // depend on the type ids (see getRelatedFieldName). Only names that exist on both
            // types are copied. A missing source key writes null into the destination.
            if (fieldName.startsWith("RelatedRecord")) {
                continue;
            }

            if (destinationFieldNames.contains(fieldName)) {
                // Pairs maps by index and stops at the shorter list. Extra source maps are ignored
                // here; mapFieldsToNewFields adds destination maps for them.
                for (int index = 0; index < destinationMaps.size() && index < sourceMaps.size(); index++) {
                    Map<String, Object> sourceFields = sourceMaps.get(index);
                    Map<String, Object> destinationFields = destinationMaps.get(index);
                    destinationFields.put(fieldName, sourceFields.get(fieldName));
                }
            }
        }

        return destinationMaps;
    }

    /**
     * Copies the fields into the destination maps, adding new destination maps as needed so that there is one for every source map.
     * 
     * @throws ServerException
     * @throws RemoteException
     */
    private List<Map<String, Object>> mapFieldsToNewFields(List<Map<String, Object>> sourceMaps, String destinationType,
            List<Map<String, Object>> destinationMaps, DataFieldDefinitionManager dataFieldDefManager, List<String> sourceFieldNames) throws ServerException,
            RemoteException {
        Set<String> destinationFieldNames = new HashSet<String>(dataFieldDefManager.getDataFieldDefinitions(destinationType).getDataFieldNameList());

        for (String fieldName : sourceFieldNames) {
            if (fieldName.startsWith("RelatedRecord")) {
                continue;
            }

            if (destinationFieldNames.contains(fieldName)) {
                for (int index = 0; index < sourceMaps.size(); index++) {
                    // Destination maps are added as new HashMaps when the source list is longer,
                    // so on return destinationMaps has at least sourceMaps.size() entries. The
                    // caller's list is extended in place.
                    if (destinationMaps.size() <= index) {
                        Map<String, Object> newFields = new HashMap<String, Object>();
                        destinationMaps.add(newFields);
                    }

                    Map<String, Object> sourceFields = sourceMaps.get(index);
                    Map<String, Object> destinationFields = destinationMaps.get(index);
                    destinationFields.put(fieldName, sourceFields.get(fieldName));
                }
            }
        }

        return destinationMaps;
    }

    private Map<String, Object> mapFieldsToFields(Map<String, Object> sourceFields, String destinationType, Map<String, Object> destinationFields,
            DataFieldDefinitionManager dataFieldDefManager, List<String> sourceFieldNames) throws ServerException, RemoteException {
        Set<String> destinationFieldNames = new HashSet<String>(dataFieldDefManager.getDataFieldDefinitions(destinationType).getDataFieldNameList());

        for (String fieldName : sourceFieldNames) {
            if (fieldName.startsWith("RelatedRecord")) {
                continue;
            }

            if (destinationFieldNames.contains(fieldName)) {
                destinationFields.put(fieldName, sourceFields.get(fieldName));
            }
        }

        return destinationFields;
    }

    public Map<String, Object> mapFieldsToFields(Map<String, Object> sourceFields, Map<String, Object> destinationFields, List<String> sourceFieldNames,
            List<String> destinationFieldNames) throws ServerException, RemoteException {
        Set<String> destinationFieldNamesSet = new HashSet<String>(destinationFieldNames);

        for (String fieldName : sourceFieldNames) {
            if (fieldName.startsWith("RelatedRecord")) {
                continue;
            }

            if (destinationFieldNamesSet.contains(fieldName)) {
                destinationFields.put(fieldName, sourceFields.get(fieldName));
            }
        }

        return destinationFields;
    }

    public Map<String, Object> mapFieldsToFieldsSkipBlanks(Map<String, Object> sourceFields, Map<String, Object> destinationFields, List<String> sourceFieldNames,
            List<String> destinationFieldNames) throws ServerException, RemoteException {
        Set<String> destinationFieldNamesSet = new HashSet<String>(destinationFieldNames);

        for (String fieldName : sourceFieldNames) {
            if (fieldName.startsWith("RelatedRecord")) {
                continue;
            }

            if (destinationFieldNamesSet.contains(fieldName)) {
                // Null values, and values whose text is blank, are not copied, so existing
                // destination values survive. The text test uses toString, so a non-string whose
                // text is blank is skipped as well.
                if (sourceFields.get(fieldName) != null && !StringUtils.isBlank("" + sourceFields.get(fieldName))) {
                    destinationFields.put(fieldName, sourceFields.get(fieldName));
                }
            }
        }

        return destinationFields;
    }

    /**
     * Deletes DataRecords with the option to cascade the delete to child records
     * 
     * @param records
     *            The records to delete.
     * @param recurse
     *            true to also delete the child records.
     * @throws RemoteException
     * @throws IoError
     * @throws NotFound
     * @throws ServerException
     */
    public void deleteRecords(List<DataRecord> records, boolean recurse) throws RemoteException, IoError, NotFound, ServerException {
        for (DataRecord record : records) {
            // One delete call per record. With recurse set, child records go too. A failure part
            // way leaves the earlier records deleted.
            record.delete(null, user, recurse);
        }
    }

    public boolean isAttachedExperiment() throws RemoteException, ServerException, NotFound, IoError {
        // First looks at the previous attachment with an Exp/Experiment suffix. Then it looks at
        // the active task's attachments by type name. Then it looks at any task whose output type
        // has that suffix and has records attached. Names ending otherwise are never recognised.
        DataRecord experiment = new TaskUtilManager(this.managerContext).getPrevAttachment(true, new String[] { "Exp", "Experiment" });
        if (experiment != null) {
            return true;
        }

        for (TaskAttachment attachment : activeTask.getTaskAttachmentList()) {
            // Attachments whose id no longer resolves to a record return null here and are
            // skipped.
            DataRecord record = dataRecordManager.querySystemForRecordId(attachment.getRecordId(), user);
            if (record != null) {
                String dataType = record.getDataTypeName();
                if (StringUtils.isBlank(dataType)) {
                    continue;
                }

                if (dataType.endsWith("Exp") || dataType.endsWith("Experiment")) {
                    return true;
                }
            }
        }

        // Check for a related experiment by task output type
        List<ActiveTask> activeTaskList = activeWorkflow.getActiveTaskList();
        for (ActiveTask task : activeTaskList) {
            String taskOutputDataType = task.getTask().getDataTypeName();
            if (StringUtils.isBlank(taskOutputDataType)) {
                continue;
            }

            if (taskOutputDataType.endsWith("Exp") || taskOutputDataType.endsWith("Experiment")) {
                List<DataRecord> taskAttachments = task.getAttachedDataRecords(taskOutputDataType, user);
                if (taskAttachments.isEmpty()) {
                    continue;
                }

                return true;
            }
        }

        // Give up
        return false;
    }

    /**
     * Gets the experiment record by trying to find a task attachment that is an experiment - if that fails then try to find an output data type ending
     * with Exp - and if there is still no experiment, trying all tasks for an experiment attached to any of the tasks.
     * 
     * @return The experiment.
     * @throws NotFound
     * @throws IoError
     * @throws RemoteException
     * @throws ServerException
     */
    public DataRecord getExperiment() throws RemoteException, ServerException, NotFound, IoError {
        // Lookup order: previous attachment; then the first record attached to a task whose output
        // type ends in Exp/Experiment; then any attached record of such a type on any task, in
        // task order. Throws ServerException when all three fail; null is never returned.
        DataRecord experiment = new TaskUtilManager(this.managerContext).getPrevAttachment(true, new String[] { "Exp", "Experiment" });
        if (experiment != null) {
            return experiment;
        }

        // Guess the experiment based on the Data Type name.
        List<ActiveTask> activeTaskList = activeWorkflow.getActiveTaskList();
        for (ActiveTask task : activeTaskList) {
            String taskOutputDataType = task.getTask().getDataTypeName();
            if (StringUtils.isBlank(taskOutputDataType)) {
                continue;
            }

            if (taskOutputDataType.endsWith("Exp") || taskOutputDataType.endsWith("Experiment")) {
                List<DataRecord> taskAttachments = task.getAttachedDataRecords(taskOutputDataType, user);
                if (taskAttachments.isEmpty()) {
                    continue;
                }

                return taskAttachments.get(0);
            }
        }

        // Check all attachments to all tasks.
        for (ActiveTask task : activeTaskList) {
            List<DataRecord> attachedRecords = task.getAllAttachedDataRecords(user);
            List<String> dataTypes = dataRecordManager.getDataTypeNameList(attachedRecords, user);
            for (int index = 0; index < attachedRecords.size(); index++) {
                // dataTypes is index-aligned with attachedRecords; getDataTypeNameList returns one
                // name per record in order.
                if (dataTypes.get(index).endsWith("Exp") || dataTypes.get(index).endsWith("Experiment")) {
                    return attachedRecords.get(index);
                }
            }
        }

        // No experiment could be found.
        throw new ServerException("Could not find experiment attached to workflow.");
    }

    /**
     * Gets and attaches to the active task the first experiment attached to the task - if there is no experiment attached to the task, then the experiment
     * attached to the workflow is attached and returned.
     * 
     * @return The experiment.
     * 
     * @throws IoError
     * @throws NotFound
     * @throws RemoteException
     * @throws ServerException
     */
    public DataRecord attachExperiment() throws RemoteException, ServerException, NotFound, IoError {
        // Any record already attached to the active task is returned as the experiment, without
        // checking its type. The workflow lookup and the new attachment happen only when the task
        // has no attachments.
        List<DataRecord> attachedExperiments = activeTask.getAttachedDataRecords(user);
        if (attachedExperiments.isEmpty()) {
            DataRecord experiment = getExperiment();
            activeTask.addTaskAttachment(experiment.getRecordId());
            return experiment;
        }

        return attachedExperiments.get(0);
    }

    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren) throws RemoteException, ServerException,
            IoError, NotFound, AlreadyExists, InvalidValue, FilterException, WorkflowException {

        return createProtocols(experiment, samples, addAsChildren, activeTask);
    }

    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren, ActiveTask taskToStartAttachingProtocolsFrom)
            throws RemoteException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue, FilterException, WorkflowException {
        String experimentType = experiment.getDataTypeName();
        String protocolType = renameExperimentToProtocol(experimentType);
        return createProtocols(experiment, samples, addAsChildren, experimentType, protocolType, taskToStartAttachingProtocolsFrom);
    }

    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, String protocolType, boolean addAsChildren, boolean percolateFields)
            throws RemoteException, FilterException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue {
        String experimentType = experiment.getDataTypeName();
        List<DataRecord> protocolRecords = createProtocols(experiment, samples, addAsChildren, experimentType, protocolType, activeTask);
        if (!percolateFields) {
            return protocolRecords;
        }

        return percolateFields(protocolRecords, samples);
    }

    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, String protocolType, boolean addAsChildren,
            boolean includeFailedSamples, boolean percolateFields) throws RemoteException, FilterException, ServerException, IoError, NotFound, AlreadyExists,
            InvalidValue {
        String experimentType = experiment.getDataTypeName();
        List<DataRecord> protocolRecords = createProtocols(experiment, samples, addAsChildren, includeFailedSamples, experimentType, protocolType, activeTask);
        if (!percolateFields) {
            return protocolRecords;
        }

        return percolateFields(protocolRecords, samples);
    }

    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren, boolean percolateFields)
            throws RemoteException, FilterException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue, WorkflowException {
        return createProtocols(experiment, samples, addAsChildren, false, percolateFields, activeTask);
    }

    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren, boolean includeFailedSamples,
            boolean percolateFields) throws RemoteException, FilterException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue,
            WorkflowException {
        return createProtocols(experiment, samples, addAsChildren, includeFailedSamples, percolateFields, activeTask);
    }

    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren, boolean percolateFields,
            ActiveTask taskToStartAttachingProtocolsFrom) throws RemoteException, FilterException, ServerException, IoError, NotFound, AlreadyExists,
            InvalidValue, WorkflowException {
        List<DataRecord> protocolRecords = createProtocols(experiment, samples, addAsChildren, taskToStartAttachingProtocolsFrom);
        if (!percolateFields) {
            return protocolRecords;
        }

        return percolateFields(protocolRecords, samples);
    }

    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren, boolean includeFailedSamples,
            boolean percolateFields, ActiveTask taskToStartAttachingProtocolsFrom) throws RemoteException, FilterException, ServerException, IoError, NotFound,
            AlreadyExists, InvalidValue, WorkflowException {
        String experimentType = experiment.getDataTypeName();
        List<DataRecord> protocolRecords = createProtocols(experiment, samples, addAsChildren, includeFailedSamples, experimentType,
                renameExperimentToProtocol(experimentType), taskToStartAttachingProtocolsFrom);
        if (!percolateFields) {
            return protocolRecords;
        }

        return percolateFields(protocolRecords, samples);
    }

    /**
     * Creates the protocols for the specified experiment protocol pair - including the linkage of the protocols to the experiment and each of the specified
     * samples. The protocols are then attached to the tasks - see attachProtocolsToTasks for details.
     * 
     * @param experiment
     *            The experiment to link to the protocol.
     * @param samples
     *            The samples to link to the protocols.
     * @param addAsChildren
     *            true if the protocol records need to be added as children, not simple new records.
     * @param experimentType
     *            The name of the experiment type.
     * @param protocolType
     *            The name of the protocol type.
     * @return The newly created protocol records.
     * @throws RemoteException
     * @throws ServerException
     * @throws IoError
     * @throws NotFound
     * @throws AlreadyExists
     * @throws InvalidValue
     * @throws FilterException
     */
    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren, String experimentType, String protocolType)
            throws RemoteException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue, FilterException {
        return createProtocols(experiment, samples, addAsChildren, experimentType, protocolType, activeTask);
    }

    /**
     * Creates the protocols for the specified experiment protocol pair - including the linkage of the protocols to the experiment and each of the specified
     * samples. The protocols are then attached to the tasks - see attachProtocolsToTasks for details.
     * 
     * @param experiment
     *            The experiment to link to the protocol.
     * @param samples
     *            The samples to link to the protocols.
     * @param addAsChildren
     *            true if the protocol records need to be added as children, not simple new records.
     * @param includeFailedSamples
     *            true to keep Samples whose status marks them as failed; false to discard them before creating Protocols.
     * @param experimentType
     *            The name of the experiment type.
     * @param protocolType
     *            The name of the protocol type.
     * @return The newly created protocol records.
     * @throws RemoteException
     * @throws ServerException
     * @throws IoError
     * @throws NotFound
     * @throws AlreadyExists
     * @throws InvalidValue
     * @throws FilterException
     */
    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren, boolean includeFailedSamples,
            String experimentType, String protocolType) throws RemoteException, ServerException, IoError, NotFound, AlreadyExists, InvalidValue, FilterException {
        return createProtocols(experiment, samples, addAsChildren, includeFailedSamples, experimentType, protocolType, activeTask);
    }

    /**
     * Creates the protocols for the specified experiment protocol pair - including the linkage of the protocols to the experiment and each of the specified
     * samples. The protocols are then attached to the tasks - see attachProtocolsToTasks for details.
     * 
     * @param experiment
     *            The experiment to link to the protocol.
     * @param samples
     *            The samples to link to the protocols.
     * @param addAsChildren
     *            true if the protocol records need to be added as children, not simple new records.
     * @param experimentType
     *            The name of the experiment type.
     * @param protocolType
     *            The name of the protocol type.
     * @param taskToStartAttachingProtocolsFrom
     *            The task to start attaching protocols from.
     * @return The newly created protocol records.
     * @throws RemoteException
     * @throws ServerException
     * @throws IoError
     * @throws NotFound
     * @throws AlreadyExists
     * @throws InvalidValue
     * @throws FilterException
     */
    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren, String experimentType,
            String protocolType, ActiveTask taskToStartAttachingProtocolsFrom) throws RemoteException, FilterException, ServerException, IoError, NotFound,
            AlreadyExists, InvalidValue {
        return createProtocols(experiment, samples, addAsChildren, false, experimentType, protocolType, taskToStartAttachingProtocolsFrom);
    }

    /**
     * Creates the protocols for the specified experiment protocol pair - including the linkage of the protocols to the experiment and each of the specified
     * samples. The protocols are then attached to the tasks - see attachProtocolsToTasks for details.
     * 
     * @param experiment
     *            The experiment to link to the protocol.
     * @param samples
     *            The samples to link to the protocols.
     * @param addAsChildren
     *            true if the protocol records need to be added as children, not simple new records.
     * @param includeFailedSamples
     *            true to keep Samples whose status marks them as failed; false to discard them before creating Protocols.
     * @param experimentType
     *            The name of the experiment type.
     * @param protocolType
     *            The name of the protocol type.
     * @param taskToStartAttachingProtocolsFrom
     *            The task to start attaching protocols from.
     * @return The newly created protocol records.
     * @throws RemoteException
     * @throws ServerException
     * @throws IoError
     * @throws NotFound
     * @throws AlreadyExists
     * @throws InvalidValue
     * @throws FilterException
     */
    public List<DataRecord> createProtocols(DataRecord experiment, List<DataRecord> samples, boolean addAsChildren, boolean includeFailedSamples,
            String experimentType, String protocolType, ActiveTask taskToStartAttachingProtocolsFrom) throws RemoteException, ServerException, IoError,
            NotFound, AlreadyExists, InvalidValue, FilterException {
        // Filtering happens on record/field pairs so that samples and their field maps stay
        // aligned. Both lists are re-derived from samplePairs afterwards, which is why samples is
        // reassigned. sampleIndex below indexes the filtered lists only.
        List<DataRecordMapPair> samplePairs = DataRecordMapPair.toDataRecordMapPairList(samples, managerContext);
        Filters.filter(samplePairs, new FullDataRecordMapPairFilter());

        if (!includeFailedSamples) {
            logInfo("Filtering out Samples of status 'Failed - {workflow name}'");
            Filters.filter(samplePairs, new FailedRecMapPairFilter());
        }

        samples = DataRecordMapPair.getDataRecordList(samplePairs);
        List<Map<String, Object>> sampleMaps = DataRecordMapPair.getFieldList(samplePairs);

        long activeWorkflowId = activeWorkflow.getActiveWorkflowId();
        List<DataRecord> protocols;
        // As children, each sample gets exactly one protocol: a one-element field-map list per
        // parent, passed to addChildren. The nested result is flattened in sample order, so
        // protocols.get(i) belongs to the i-th kept sample.
        if (addAsChildren) {
            List<List<Map<String, Object>>> protocolMaps = new ArrayList<List<Map<String, Object>>>(samples.size());
            for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
                protocolMaps.add(Arrays.asList(setProtocolFields(protocolType, experiment, sampleMaps, activeWorkflowId, sampleIndex)));
            }

            List<List<DataRecord>> protocolLists = dataRecordManager.addChildren(protocolType, samples, protocolMaps, user);
            // Get the protocols out of the list of lists.
            protocols = new ArrayList<DataRecord>();
            for (List<DataRecord> protocolList : protocolLists) {
                protocols.addAll(protocolList);
            }
        } else {
            List<Map<String, Object>> protocolMaps = new ArrayList<Map<String, Object>>(samples.size());
            for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
                protocolMaps.add(setProtocolFields(protocolType, experiment, sampleMaps, activeWorkflowId, sampleIndex));
            }

            protocols = dataRecordManager.addDataRecords(protocolType, protocolMaps, user);
        }

        // Attachment starts at the given task, inclusive. The overloads without a task pass
        // activeTask itself. attachProtocolsToTasks(String, List) starts at the task after
        // activeTask.
        attachProtocolsToTasks(protocolType, protocols, taskToStartAttachingProtocolsFrom);

        return protocols;
    }

    /**
     * Attaches the protocols to every task after the active task that takes that type of protocol as input (unless the task forces attachment), or that
     * has the TaskOption "ATTACH PROTOCOLS" or "MAP TO PROTOCOLS" whose value is blank or equal to the protocol type.
     * 
     * @param protocolType
     *            The type of the protocols.
     * @param protocols
     *            The protocols to attach.
     * @throws RemoteException
     * @throws ServerException
     */
    public void attachProtocolsToTasks(String protocolType, List<DataRecord> protocols) throws ServerException, RemoteException {
        // Iterate through all tasks and attach this protocol to the tasks that require a protocol parent.
        ActiveTask nextTask = activeWorkflow.getNext(activeTask);
        attachProtocolsToTasks(protocolType, protocols, nextTask);
    }

    /**
     * Attaches the protocols to every task, from the starting task on, that takes that type of protocol as input (unless the task forces attachment), or
     * that has the TaskOption "ATTACH PROTOCOLS" or "MAP TO PROTOCOLS" (optionally followed by "WITH DATA TYPE NAME (" the data type name and ")") whose
     * value is blank or equal to the protocol type.
     * 
     * @param protocolType
     *            The type of the protocols.
     * @param protocols
     *            The protocols to attach.
     * @param startingTask
     *            The task to start the search to which the protocols should be attached.
     * @throws RemoteException
     * @throws ServerException
     */
    public void attachProtocolsToTasks(String protocolType, List<DataRecord> protocols, ActiveTask startingTask) throws ServerException, RemoteException {
        // Walks from startingTask to the end of the workflow, following activeWorkflow.getNext.
        // Every matching task gets the protocols, not just the first. A null starting task
        // attaches nothing.
        while (startingTask != null) {
            // A task whose input type is the protocol type is attached directly, unless it forces
            // attachment. Force-attach tasks, and tasks with another input type, fall through to
            // the task-option checks.
            if (protocolType.equals(startingTask.getInputDataTypeName()) && !startingTask.isForceAttach()) {
                TaskUtilManager.attachRecordsToTask(startingTask, protocols);
            } else {
                Map<String, String> taskOptions = startingTask.getTask().getTaskOptions();
                String mapToProtocolsOptionKey = null;
                // Option keys accepted: "MAP TO PROTOCOLS", "MAP TO PROTOCOLS WITH DATA TYPE NAME
                // (X)" and "MAP TO PROTOCOLS WITH DATA TYPE NAME(X)". Group 2 is the X between the
                // parentheses. It is null for the bare key, and a bare key then matches any
                // protocol type.
                Pattern mapToProtocolsTagPattern = Pattern.compile("MAP TO PROTOCOLS(?: (WITH DATA TYPE NAME) ?\\(([^()]+)\\))?");
                Matcher mapToProtocolsMatcher = null;
                // The first matching key wins. mapToProtocolsMatcher is kept from that iteration,
                // so group(2) below reads the key that matched.
                for (String key : taskOptions.keySet()) {
                    mapToProtocolsMatcher = mapToProtocolsTagPattern.matcher(key);
                    if (mapToProtocolsMatcher.matches()) {
                        mapToProtocolsOptionKey = key;
                        break;
                    }
                }

                if (taskOptions.containsKey("ATTACH PROTOCOLS") || mapToProtocolsOptionKey != null) {
                    // "ATTACH PROTOCOLS" takes precedence. Its value is used even when a MAP TO
                    // PROTOCOLS key with a type name is also present; the type name is read only
                    // when there is no ATTACH PROTOCOLS value.
                    String optionValue = taskOptions.get("ATTACH PROTOCOLS");
                    if (optionValue == null && mapToProtocolsOptionKey != null) {
                        optionValue = mapToProtocolsMatcher.group(2);
                    }

                    // A blank value attaches any protocol type. A non-blank value must equal the
                    // type exactly, which is case-sensitive.
                    if (StringUtils.isBlank(optionValue) || optionValue.equals(protocolType)) {
                        TaskUtilManager.attachRecordsToTask(startingTask, protocols);
                    } // else there is an option value that does not match the protocol type so we should keep on looking.
                }
            }

            startingTask = activeWorkflow.getNext(startingTask);
        }
    }

    /**
     * Only fields that exist on the protocol type are set, so protocol types lacking any of these
     * fields are still accepted. experimentRecord.getFields is fetched again for every sample; the
     * experiment's fields are not cached across calls.
     */
    private Map<String, Object> setProtocolFields(String protocolType, DataRecord experimentRecord, List<Map<String, Object>> sampleMaps, long activeWorkflowId,
            int sampleIndex) throws RemoteException, ServerException {
        Map<String, Object> protocolFields = new HashMap<String, Object>(6);
        Map<String, Object> experimentFields = experimentRecord.getFields(user);

        FieldDefinitions protocolFieldDefinitions = new FieldDefinitions(protocolType, this.managerContext);
        if (protocolFieldDefinitions.isFieldExist("ExperimentRecordId")) {
            protocolFields.put("ExperimentRecordId", experimentRecord.getRecordId());
        }

        if (protocolFieldDefinitions.isFieldExist("ExperimentType")) {
            protocolFields.put("ExperimentType", experimentRecord.getDataTypeName());
        }

        if (protocolFieldDefinitions.isFieldExist("ExperimentId")) {
            protocolFields.put("ExperimentId", experimentFields.get("ExperimentId"));
        }

        if (protocolFieldDefinitions.isFieldExist("SampleId")) {
            protocolFields.put("SampleId", sampleMaps.get(sampleIndex).get("SampleId"));
        }

        if (protocolFieldDefinitions.isFieldExist("OtherSampleId")) {
            protocolFields.put("OtherSampleId", sampleMaps.get(sampleIndex).get("OtherSampleId"));
        }

        if (protocolFieldDefinitions.isFieldExist("ActiveWorkflowId")) {
            protocolFields.put("ActiveWorkflowId", activeWorkflowId);
        }

        return protocolFields;
    }

    /**
     * Copies sample fields onto the matching protocol by SampleId. Only keys that the protocol map
     * already has are copied. The six linkage fields set in setProtocolFields, and the protocol's
     * own RecordId, are never overwritten. A protocol whose SampleId matches no sample gets an
     * empty map, so it is written back unchanged.
     */
    private List<DataRecord> percolateFields(List<DataRecord> protocolRecords, List<DataRecord> sampleRecords) throws RemoteException, ServerException {
        Set<String> fieldsToNotCopy = new HashSet<String>(Arrays.asList("OtherSampleId", "SampleId", "ExperimentId", "ActiveWorkflowId", "ExperimentType",
                "ExperimentRecordId", "RecordId"));
        List<Map<String, Object>> protocolMapList = dataRecordManager.getFieldsForRecords(protocolRecords, user);
        Map<Object, List<Map<String, Object>>> sampleIdToMaps = getValueToListMaps("SampleId", sampleRecords);

        List<Map<String, Object>> newProtocolMaps = new ArrayList<Map<String, Object>>(protocolMapList.size());
        for (int protocolIndex = 0; protocolIndex < protocolMapList.size(); protocolIndex++) {
            Map<String, Object> protocolMap = protocolMapList.get(protocolIndex);
            Map<String, Object> newProtocolMap = new HashMap<String, Object>();
            newProtocolMaps.add(newProtocolMap);

            if (sampleIdToMaps.containsKey(protocolMap.get("SampleId"))) {
                // When several samples share a SampleId, only the first field map fetched for that
                // id is copied.
                Map<String, Object> sampleMap = sampleIdToMaps.get(protocolMap.get("SampleId")).get(0);
                for (String key : sampleMap.keySet()) {
                    if (protocolMap.containsKey(key) && !fieldsToNotCopy.contains(key)) {
                        newProtocolMap.put(key, sampleMap.get(key));
                    }
                }
            }
        }

        // newProtocolMaps is index-aligned with protocolRecords: one map per protocol, in the same
        // order, which setFieldsForRecords relies on.
        dataRecordManager.setFieldsForRecords(protocolRecords, newProtocolMaps, user);

        return protocolRecords;
    }

    /**
     * Checks the tag and description of the field for any of the strings tags and returns true if one of them is contained in either.
     * 
     * @param dataFieldDef
     *            The field to see if it has the sent tags.
     * @param tags
     *            The tags you are looking for in the field's tag and description.
     * @return true if the field has one of the tags, false otherwise.
     */
    public boolean fieldHasTag(DataFieldDefinition dataFieldDef, String... tags) {
        // Tag is checked first and description only if the tag does not match. Matching is a plain
        // substring test, so "QC" matches a tag "QCResult".
        boolean hasTag = fieldHasTag(dataFieldDef.tag, tags);
        if (!hasTag) {
            hasTag = fieldHasTag(dataFieldDef.description, tags);
        }

        return hasTag;
    }

    private boolean fieldHasTag(String dataFieldDefValue, String... tags) {
        if (dataFieldDefValue != null) {
            for (String tag : tags) {
                if (dataFieldDefValue.contains(tag)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks the tag and description of the field against the patterns and returns true if one of them matches the whole tag or description.
     * 
     * @param dataFieldDef
     *            The field to see if it has the sent tags.
     * @param pattern
     *            The patterns to match against the field's tag and description.
     * @return true if one of the patterns matches, false otherwise.
     */
    public boolean fieldHasTag(DataFieldDefinition dataFieldDef, Pattern... pattern) {
        boolean hasTag = fieldHasTag(dataFieldDef.tag, pattern);
        if (!hasTag) {
            hasTag = fieldHasTag(dataFieldDef.description, pattern);
        }

        return hasTag;
    }

    private boolean fieldHasTag(String dataFieldDefValue, Pattern... patterns) {
        if (dataFieldDefValue != null) {
            for (Pattern pat : patterns) {
                // Unlike the String overload, patterns must match the whole tag or description.
                if (pat.matcher(dataFieldDefValue).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Confirm that the records are unique by field values. The records must be distinct from each other and from the existing records (such as records
     * that are already in the DB) of the same data type.
     * 
     * @param records
     *            The records to check for uniqueness.
     * @param fieldnames
     *            The fields that need to be checked.
     * @return true if there are no duplicate records. False if there were duplicates.
     * @throws RemoteException
     * @throws IoError
     * @throws NotFound
     * @throws ServerException
     */
    public boolean confirmUniqueness(List<DataRecord> records, List<String> fieldnames) throws RemoteException, NotFound, IoError, ServerException {
        if (records.isEmpty() || fieldnames.isEmpty()) {
            return true;
        }

        // The data type of the first record is used for the database check, so a mixed-type list
        // is checked against that one type only.
        return confirmUniqueness(records, Arrays.asList(records.get(0).getDataTypeName()), fieldnames);
    }

    /**
     * Confirm that the records are unique by field values. The records must be distinct from each other and from the existing records (such as records
     * that are already in the DB) of the given data types.
     * 
     * @param records
     *            The records to check for uniqueness.
     * @param dataTypeNames
     *            The DataTypes that records can belong to.
     * @param fieldNames
     *            The fields that need to be checked.
     * @return true if there are no duplicate records. False if there were duplicates.
     * @throws RemoteException
     * @throws IoError
     * @throws NotFound
     * @throws ServerException
     */
    public boolean confirmUniqueness(List<DataRecord> records, List<String> dataTypeNames, List<String> fieldNames) throws RemoteException, NotFound, IoError,
            ServerException {
        if (records.isEmpty() || fieldNames.isEmpty()) {
            return true;
        }

        // Get the fields for the records.
        List<DataRecord> recordsToCheck = new ArrayList<DataRecord>();
        // Deleted records are skipped before their fields are read. When all are deleted, the
        // result is true without any server call.
        for (DataRecord record : records) {
            if (!record.isDeleted()) {
                recordsToCheck.add(record);
            }
        }

        if (recordsToCheck.isEmpty()) {
            return true;
        }

        List<Map<String, Object>> recordMaps = dataRecordManager.getFieldsForRecords(recordsToCheck, user);
        return confirmUniqueness(recordMaps, dataTypeNames, fieldNames);
    }

    /**
     * Confirm that the records are unique by field values. The records must be distinct from each other and from the existing records (such as records
     * that are already in the DB) of the given data types.
     * 
     * @param recordMaps
     *            The records field maps to check for uniqueness.
     * @param dataTypeNames
     *            The DataTypes that records can belong to.
     * @param fieldNames
     *            The fields that need to be checked.
     * @return true if there are no duplicate records. False if there were duplicates.
     * @throws RemoteException
     * @throws IoError
     * @throws NotFound
     * @throws ServerException
     */
    public boolean confirmUniqueness(Collection<Map<String, Object>> recordMaps, List<String> dataTypeNames, List<String> fieldNames) throws RemoteException,
            NotFound, IoError, ServerException {
        if (recordMaps.isEmpty() || fieldNames.isEmpty()) {
            return true;
        }

        // Confirm that the input records are unique among themselves.
        HashSet<String> uniqueSet = new HashSet<String>();
        final Set<Long> recordIdsForExistingRecords = new HashSet<Long>();
        int recordsWithBlanks = 0;
        for (Map<String, Object> recordFields : recordMaps) {
            // Maps carrying a RecordId are records already stored. Their ids are collected so that
            // a database match on the record itself is not counted as a duplicate.
            Long recordId = (Long) recordFields.get("RecordId");
            if (recordId != null) {
                recordIdsForExistingRecords.add(recordId);
            }

            StringBuilder uniqueString = new StringBuilder();
            boolean processedRecord = true;
            for (String fieldName : fieldNames) {
                Object value = recordFields.get(fieldName);
                if (value == null || (value instanceof CharSequence) && StringUtils.isBlank((CharSequence) value)) {
                    processedRecord = false;
                    recordsWithBlanks++;
                    break;
                }

                // The key joins trimmed values with ":::" separators. Values are compared by their
                // text, so 1 and "1" count as duplicates, and so do values differing only in
                // surrounding spaces.
                uniqueString.append(("" + recordFields.get(fieldName)).trim()).append(":::");
            }

            if (processedRecord && uniqueString.length() > 0) {
                uniqueSet.add(uniqueString.toString());
            }
        }

        // Every map without blanks must produce a distinct key. Maps with a null or blank field
        // are left out of both counts. Example: 5 maps, 1 with a blank, and 4 distinct keys give 5
        // - 1 = 4, which passes; a repeated key leaves 3 and returns false.
        if (recordMaps.size() - recordsWithBlanks != uniqueSet.size()) {
            return false;
        }

        // Get all records that match any of the input record field maps between the distinct record fields.
        List<DataRecord> existingList = new ArrayList<DataRecord>();

        // With one field, a single IN-style query per data type is used. Null and blank values are
        // removed first. If filtering throws, the error is logged and the unfiltered list is
        // queried.
        if (fieldNames.size() == 1) {
            // Optimization for single field
            List<Object> valueList = new ArrayList<Object>();

            for (Map<String, Object> recordFields_Itr : recordMaps) {
                valueList.add(recordFields_Itr.get(fieldNames.get(0)));
            }

            valueList = ListUtils.removeDuplicates(valueList);
            try {
                Filters.filter(valueList, new Filter<Object>() {
                    @Override
                    public boolean shouldRemove(Object value) throws FilterException {
                        if (value == null || (value instanceof CharSequence) && StringUtils.isBlank((CharSequence) value)) {
                            return true;
                        }

                        return false;
                    }
                });
            } catch (Exception e) {
                logError("Failed to filter a value list.", e);
            }

            for (String dataType : dataTypeNames) {
                existingList.addAll(dataRecordManager.queryDataRecords(dataType, fieldNames.get(0), valueList, user));
            }
        } else {
            StringBuilder whereClause = new StringBuilder();
            boolean first = true;
            for (Map<String, Object> recordFields : recordMaps) {
                int fieldIndex = 0;
                boolean processedRecord = true;
                StringBuilder orClause = new StringBuilder();
                for (String field : fieldNames) {
                    fieldIndex++;
                    Object value = recordFields.get(field);
                    if (value == null || (value instanceof CharSequence) && StringUtils.isBlank((CharSequence) value)) {
                        processedRecord = false;
                        break;
                    }

                    // Each map becomes "f1 = 'v1' AND f2 = 'v2'", with values trimmed and single
                    // quotes doubled. The per-map groups are joined by OR without parentheses; the
                    // grouping relies on AND binding tighter than OR. Maps with any blank field
                    // are skipped. If every map is skipped, no query runs and only the in-list
                    // check above decides.
                    orClause.append(field).append(" = '").append(("" + recordFields.get(field)).trim().replace("'", "''")).append('\'');
                    if (fieldIndex != fieldNames.size()) {
                        orClause.append(" AND ");
                    }
                }

                if (processedRecord && orClause.length() > 0) {
                    if (!first) {
                        whereClause.append(" OR ");
                    }
                    first = false;

                    whereClause.append(orClause);
                }
            }

            if (whereClause.length() > 0) {
                for (String dataTypeName : dataTypeNames) {
                    existingList.addAll(dataRecordManager.queryDataRecords(dataTypeName, whereClause.toString(), user));
                }
            }
        }

        try {
            // Database matches that are deleted, or that are one of the input records, are
            // ignored. A match whose deleted state cannot be read because of a RemoteException is
            // also dropped rather than reported.
            Filters.filter(existingList, new Filter<DataRecord>() {
                @Override
                public boolean shouldRemove(DataRecord object) throws FilterException {
                    try {
                        return object.isDeleted() || recordIdsForExistingRecords.contains(object.getRecordId());
                    } catch (RemoteException e) {
                        return true;
                    }
                }
            });
        } catch (FilterException e) {
            logError("Failed to confirm uniqueness between field maps.", e);
            return false;
        }

        if (!existingList.isEmpty()) {
            for (DataRecord duplicate : existingList) {
                String errormessage = "Uniqueness: Duplicate Name: " + duplicate.getName(user) + ", Record ID: " + duplicate.getRecordId();
                pluginLogger.logError(errormessage);
            }
            return false;
        }

        return true;
    }

    public String getExemplarMainDataTypeName() throws ServerException, RemoteException, NotFound, IoError {
        return ExemplarConfig.getMainDataType(this.managerContext);
    }

    public class DataRecordContainer {
        public Map<Map<String, Object>, List<Map<String, Object>>> mapsMappedToListsOfMaps;
        public Map<DataRecord, Map<String, Object>> recordsToMaps;
    }

    public DataRecordContainer getListsOfMapsMappedToMaps(Map<DataRecord, List<DataRecord>> keysMappedToLists) throws RemoteException, ServerException {
        Map<Map<String, Object>, List<Map<String, Object>>> mapsMappedToListsOfMaps = new HashMap<Map<String, Object>, List<Map<String, Object>>>();
        // The key order is fixed once in this list. Both batch fetches and the slicing loop use
        // that same order, which keeps each key's values aligned.
        List<DataRecord> listOfKeys = new ArrayList<DataRecord>(keysMappedToLists.keySet());
        List<Integer> sizesOfLists = new ArrayList<Integer>();
        List<DataRecord> valuesAsOneList = new ArrayList<DataRecord>();

        List<Map<String, Object>> listOfKeysProcessed = dataRecordManager.getFieldsForRecords(listOfKeys, user);
        Map<DataRecord, Map<String, Object>> recordToMap = new HashMap<DataRecord, Map<String, Object>>();
        for (int index = 0; index < listOfKeys.size(); index++) {
            recordToMap.put(listOfKeys.get(index), listOfKeysProcessed.get(index));
            sizesOfLists.add(keysMappedToLists.get(listOfKeys.get(index)).size());
            valuesAsOneList.addAll(keysMappedToLists.get(listOfKeys.get(index)));
        }

        List<Map<String, Object>> listOfValuesProcessed = dataRecordManager.getFieldsForRecords(valuesAsOneList, user);
        int iterator = 0;
        for (int index = 0; index < listOfKeys.size(); index++) {
            // Keyed by the field map of the key record. Two key records whose field maps are equal
            // would share one entry, and the second would overwrite the first.
            mapsMappedToListsOfMaps.put(recordToMap.get(listOfKeys.get(index)), new ArrayList<Map<String, Object>>());
            for (int i = 0; i < sizesOfLists.get(index); i++) {
                mapsMappedToListsOfMaps.get(recordToMap.get(listOfKeys.get(index))).add(listOfValuesProcessed.get(iterator));
                iterator++;
            }
        }

        DataRecordContainer container = new DataRecordContainer();
        container.mapsMappedToListsOfMaps = mapsMappedToListsOfMaps;
        container.recordsToMaps = recordToMap;

        return container;
    }

    public List<List<Long>> getAncestorSampleRecordIds(List<DataRecord> samples) throws ServerException, RemoteException {
        List<List<Long>> reprocessedSampleAncestorRecordIds = new ArrayList<List<Long>>(samples.size());

        // Ancestors of type Sample, one list per input sample in input order, reduced to their
        // record ids.
        List<List<DataRecord>> reprocessedSampleAncestors = dataRecordManager.getAncestorsOfType(samples, "Sample", user);
        for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
            List<DataRecord> sampleAncestors = reprocessedSampleAncestors.get(sampleIndex);
            List<Long> ancestorRecordIds = getRecordIds(sampleAncestors);
            reprocessedSampleAncestorRecordIds.add(ancestorRecordIds);
        }

        return reprocessedSampleAncestorRecordIds;
    }

    public Map<String, List<DataRecord>> getMapOfChildrenList(Map<String, DataRecord> mapNameToRecord, String childTypeName) throws RemoteException,
            ServerException {
        Map<String, List<DataRecord>> mapOfChildrenList = new HashMap<String, List<DataRecord>>();
        Map<String, Integer> mapNameToNumber = new HashMap<String, Integer>();
        List<DataRecord> parentRecordList = new ArrayList<DataRecord>();
        int counter = 0;
        // The index of each name is its position in parentRecordList, so the children list from
        // the single batch call can be looked up by name.
        for (String parentName : mapNameToRecord.keySet()) {
            parentRecordList.add(mapNameToRecord.get(parentName));
            mapNameToNumber.put(parentName, counter);
            counter++;
        }

        List<List<DataRecord>> children = dataRecordManager.getChildrenOfType(parentRecordList, childTypeName, user);
        for (String name : mapNameToNumber.keySet()) {
            int index = mapNameToNumber.get(name);
            mapOfChildrenList.put(name, children.get(index));
        }

        // An empty input returns null instead of an empty map.
        if (mapOfChildrenList.isEmpty()) {
            return null;
        }

        return mapOfChildrenList;
    }

    public Map<Object, Map<String, Object>> getOneValueKeyedToMap(String fieldName, List<DataRecord> recordList) throws RemoteException, ServerException {
        // Returns the fieldValue for that field of that record keyed to the entire Map
        Map<Object, Map<String, Object>> oneValueKeyedToMap = new HashMap<Object, Map<String, Object>>();
        List<Map<String, Object>> mapsOfRecords = dataRecordManager.getFieldsForRecords(recordList, user);
        for (Map<String, Object> mapOfRecord : mapsOfRecords) {
            // Records whose field is null are left out. A repeated value keeps the last record's
            // map.
            if (mapOfRecord.get(fieldName) != null) {
                oneValueKeyedToMap.put(mapOfRecord.get(fieldName), mapOfRecord);
            }
        }

        return oneValueKeyedToMap;
    }

    /**
     * Gets a map of field value to list of maps space/memory intensive, but sometimes necessary.
     * 
     * @param fieldName
     *            The name of the field.
     * @param recordList
     *            The list of records.
     * @return A map of field value to list of maps space/memory intensive, but sometimes necessary.
     * @throws RemoteException
     * @throws ServerException
     */
    public Map<Object, List<Map<String, Object>>> getValueToListMaps(String fieldName, List<DataRecord> recordList) throws RemoteException, ServerException {
        // Each value of that field is keyed to the list of field maps of the records having it
        Map<Object, List<Map<String, Object>>> valueToListMaps = new HashMap<Object, List<Map<String, Object>>>();
        List<Map<String, Object>> fieldMapList = dataRecordManager.getFieldsForRecords(recordList, user);
        for (Map<String, Object> fieldMap : fieldMapList) {
            // Every record is kept, grouped by value in fetch order. Records whose field is null
            // are grouped under the null key.
            if (!valueToListMaps.containsKey(fieldMap.get(fieldName))) {
                valueToListMaps.put(fieldMap.get(fieldName), new ArrayList<Map<String, Object>>());
            }

            valueToListMaps.get(fieldMap.get(fieldName)).add(fieldMap);
        }

        return valueToListMaps;
    }

    /**
     * Gets the system defined field names using the server's data field definition manager.
     * 
     * @param dataTypeName
     *            The name of the data type to get fields for.
     * @return The list of fields in that data type that are system defined.
     * @throws ServerException
     * @throws RemoteException
     */
    public List<String> getSystemFieldNames(String dataTypeName) throws ServerException, RemoteException {
        return getSystemFieldNames(dataTypeName, dataMgmtServer.getDataFieldDefManager(user));
    }

    /**
     * Gets the names of all of the fields that are system defined.
     * 
     * @param dataTypeName
     *            The name of the data type to get fields for.
     * @return The list of fields in that data type that are system defined.
     * @throws ServerException
     * @throws RemoteException
     */
    public static List<String> getSystemFieldNames(String dataTypeName, DataFieldDefinitionManager dataFieldDefManager) throws ServerException, RemoteException {
        List<String> systemFields = new ArrayList<String>();

        List<DataFieldDefinition> processDefsList = dataFieldDefManager.getDataFieldDefinitions(dataTypeName).getDataFieldDefinitionList();
        for (DataFieldDefinition def : processDefsList) {
            if (def.isSystemDefined()) {
                systemFields.add(def.dataFieldName);
            }
        }

        return systemFields;
    }

    /**
     * A convenience method for getNextRequestIdList. This returns a single request id of 4 characters.
     * 
     * @return The next request ID.
     * @throws Exception
     */
    public String getNextRequestId() throws Exception {
        return getNextRequestId(4);
    }

    /**
     * Gets the next request ID of length <tt>numberOfCharacters</tt>.
     * 
     * @param numberOfCharacters
     *            The number of characters you want in the request ID.
     * @return A request ID of size <tt>numberOfCharacters</tt>.
     * @throws Exception
     */
    public String getNextRequestId(int numberOfCharacters) throws Exception {
        // Asks for a block of one id and returns its only element.
        return getNextRequestIdList(numberOfCharacters, 1).get(0);
    }

    /**
     * Gets a block of request IDs where each is of length <tt>numberOfCharacters</tt>.
     * 
     * @param numberOfCharacters
     *            The number of characters you want in each request ID.
     * @param numberOfIds
     *            The number of IDs to return in the list.
     * @return A block of request IDs where each is of length <tt>numberOfCharacters</tt>.
     * @throws Exception
     */
    public List<String> getNextRequestIdList(int numberOfCharacters, int numberOfIds) throws Exception {
        return DataRecordUtilManagerAccessionService.getNextRequestIdList(numberOfCharacters, numberOfIds, this.managerContext);
    }

    /**
     * Gets a block of IDs where each is of length <tt>numberOfCharacters</tt> from the accession mapped to <tt>mapName</tt>.
     * 
     * @param numberOfCharacters
     *            The number of characters you want in each request ID.
     * @param numberOfIds
     *            The number of IDs to return in the list.
     * @param mapName
     *            The name to map the accession value to.
     * @return A block of request IDs where each is of length <tt>numberOfCharacters</tt>.
     * @throws Exception
     */
    public synchronized List<String> getNextIdListByMapName(int numberOfCharacters, int numberOfIds, String mapName) throws Exception {
        // Synchronized on this manager instance only. Two managers can still allocate ids at the
        // same time; ordering across them rests on the accession service.
        return DataRecordUtilManagerAccessionService.getNextIdListByMapName(numberOfCharacters, numberOfIds, mapName, this.managerContext);
    }

    public DataRecord addDataRecord(String dataType, Map<String, Object> values) throws RemoteException, ServerException {
        // Adds one record through the batch call. A null or empty result returns null instead of
        // throwing.
        List<DataRecord> recordList = dataRecordManager.addDataRecords(dataType, Arrays.asList(values), user);
        if (recordList != null && !recordList.isEmpty()) {
            return recordList.get(0);
        } else {
            return null;
        }

    }

    /**
     * Returns a container of original sample records for the given list of copied samples
     * 
     * @param sampleIds
     *            - List of copied sample ids to query for original samples
     * @return
     * @throws RemoteException
     * @throws NotFound
     * @throws IoError
     * @throws ServerException
     */
    public HashMultimap<String, DataRecord> getOriginSamples(List<String> sampleIds) throws RemoteException, NotFound, IoError, ServerException {
        // Get the initial/origin samples
        String delimiter = ExemplarConfig.getSampleDelimiter(this.managerContext);
        if (delimiter == null) {
            delimiter = "_";
        }

        HashMultimap<String, DataRecord> orginSamples = HashMultimap.create();

        for (String sampleId : sampleIds) {
            if (sampleId == null || sampleId.isEmpty()) {
                continue;
            }

            // The full original id is kept as the result key; only the part before the first
            // delimiter is used to find the origin sample.
            String origionalId = new String(sampleId);

            // The delimiter is quoted, so a configured "." or "|" splits as plain text. Example:
            // with "_", "S1_2_3" searches for "S1". An id that is
            // only delimiters gives an empty array and is skipped.
            String[] splitId = sampleId.split(Pattern.quote(delimiter));
            if (splitId.length > 0) {
                sampleId = splitId[0];
            } else {
                continue;
            }

            String parentClause = "SAMPLE.SampleId = '" + sampleId.replace("'", "''") + "'";
            // The cast assumes queryDataRecords returns an ArrayList. Any other list type would
            // throw ClassCastException.
            ArrayList<DataRecord> parents = (ArrayList<DataRecord>) dataRecordManager.queryDataRecords("Sample", parentClause, user);

            // Only an exact single match is kept. No match, or more than one, is logged and that
            // id is left out of the result.
            if (parents.size() == 0) {
                logError("Failed to find orgin parent for " + sampleId);
                continue;
            } else if (parents.size() > 1) {
                logError("Too many parents for " + sampleId);
                continue;
            }

            orginSamples.putAll(origionalId, parents);
        }

        return orginSamples;
    }

    /**
     * Get list of sample children for each parent sample. Assumes each parentSampleList[] corresponds to the parentSamples index
     * 
     * @param parents
     *            The list of parent Samples whose child samples we want to fetch.
     * @return A List<List<DataRecord>> Each sub list corresponds to each parent [index].
     * @throws RemoteException
     * @throws ServerException
     */
    public List<List<DataRecord>> getSampleChildren(List<DataRecord> parents) throws RemoteException, ServerException {
        return dataRecordManager.getChildrenOfType(parents, "Sample", user);
    }

    /**
     * Converts an experiment data record type name to a protocol data record type name.
     * 
     * @param experimentName
     *            The name of the experiment data record type.
     * @return The name of the protocol data record type.
     * @throws WorkflowException
     *             If the experiment name does not end in a string expressed by the regular expression: "Exp(eriment)?".
     */
    public String renameExperimentToProtocol(String experimentName) throws WorkflowException {
        // The experiment type must end in "Exp" or "Experiment". The suffix is replaced by
        // "Protocol". Example: "LibraryPrepExperiment" becomes "LibraryPrepProtocol", and "QCExp"
        // becomes "QCProtocol". The greedy prefix means "ExpExp" keeps "Exp" as the prefix. The
        // input is not trimmed, so trailing spaces fail the match.
        Pattern experimentPattern = Pattern.compile("^(.*)(Exp(eriment)?)$");
        Matcher matcher = experimentPattern.matcher(experimentName);
        if (!matcher.matches()) {
            throw new WorkflowException("The experiment data type name must end with either 'Exp' or 'Experiment'.");
        }

        experimentName = matcher.group(1);

        return experimentName + "Protocol";
    }

    /**
     * Gets a map of record ID to record for the input records, skipping null records.
     * 
     * @param records
     *            The records to map.
     * @return A map of record ID to record.
     */
    public static Map<Long, DataRecord> mapRecordsByRecordId(Collection<? extends DataRecord> records) {
        ArgsCheck.isNull(records);

        Map<Long, DataRecord> mappedRecords = new HashMap<Long, DataRecord>();
        for (DataRecord record : records) {
            // Null entries are skipped. A repeated RecordId keeps the last record.
            if (record == null) {
                continue;
            }

            mappedRecords.put(record.getRecordId(), record);
        }

        return mappedRecords;
    }

    public List<DataRecord> queryByExample(String dataTypeNameToQuery) throws RemoteException, NotFound, IoError, ServerException {
        return queryByExample(dataTypeNameToQuery, new HashMap<String, Object>());
    }

    public List<DataRecord> queryByExample(String dataTypeNameToQuery, Map<String, Object> initialFields) throws RemoteException, NotFound, IoError,
            ServerException {
        CustomReport customReport;
        List<DataRecord> query = null;
        Map<String, Object> inputFields = null;
        DataFieldDefinitions dataFieldDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(dataTypeNameToQuery);
        // These patterns accept an optional leading minus, digits, and an optional decimal point
        // with optional digits. Example: "-2.5", "3." and "10" all match number. ".5" does not
        // match, because at least one digit must come first.
        Pattern numberRange = Pattern.compile("^(-?\\d+\\.?\\d*)-(-?\\d+\\.?\\d*)$");
        // A single leading "<" or ">" followed by a number. There is no "<=" or ">=" form;
        // inclusive bounds are only built for ranges.
        Pattern numberComparator = Pattern.compile("^(<|>)(-?\\d+\\.?\\d*)$");
        Pattern number = Pattern.compile("^-?\\d+\\.?\\d*$");
        // The definitions are deep-copied through serialization, so the required, editable and
        // default changes below only touch the dialog copy. The server's definitions stay as they
        // are.
        DataFieldDefinitions copiedDataFieldDefs = SerializationUtils.clone(dataFieldDefs);

        // Create lists and maps to track the data field definitions that we convert to simpler, generic types.
        List<DataFieldDefinition> defsToAdd = new ArrayList<DataFieldDefinition>();
        List<DataFieldDefinition> defsToRemove = new ArrayList<DataFieldDefinition>();
        Map<String, DataFieldDefinition> defsByName = new HashMap<String, DataFieldDefinition>();
        HashSet<String> dateFieldsThatWereConvertedToPickListFields = new HashSet<String>();
        HashSet<String> numericFieldsThatWereConvertedToStringFields = new HashSet<String>();

        // Iterate through the fields in the target data type and convert data fields to generic data fields that the user can enter query values into.
        for (DataFieldDefinition def : copiedDataFieldDefs.getDataFieldDefinitionList()) {
            // The dialog is for entering query values, so no field may block submission and every
            // field must accept input.
            def.required = false; // Set all field definitions to not required
            def.editable = true; // Make all fields editable

            Object defaultValueObj = initialFields.get(def.dataFieldName);
            String defaultValue = null;
            if (defaultValueObj != null) {
                defaultValue = String.valueOf(defaultValueObj);
            }

            switch (def.dataFieldType) {
                case 0:
                    ((BooleanFieldDefinition) def).defaultValue = defaultValue;
                    ((BooleanFieldDefinition) def).dependentDataFields = new DependentDataFields[0];
                    defsByName.put(def.dataFieldName, def);
                    break;
                // Case 1 is turned into a string field so that the user can type ranges and
                // comparators such as ">3" or "1-5", which a numeric editor would not accept. The
                // name is recorded so the numeric handling below applies to it.
                case 1:
                    defsToRemove.add(def);
                    numericFieldsThatWereConvertedToStringFields.add(def.dataFieldName);
                    StringFieldDefinition doubleFieldConvertedToStringField = new StringFieldDefinition();
                    doubleFieldConvertedToStringField.defaultValue = defaultValue;
                    convertDataFieldDefinition(defsToAdd, defsByName, def, doubleFieldConvertedToStringField);
                    break;
                case 2:
                    // If we ever decide to support enums in queries, we'll need to map the default value
                    // from the string value provided to the enum index
                    ((EnumFieldDefinition) def).defaultValue = -1;
                    defsByName.put(def.dataFieldName, def);
                    break;
                case 3:
                    defsToRemove.add(def);
                    numericFieldsThatWereConvertedToStringFields.add(def.dataFieldName);
                    StringFieldDefinition longFieldConvertedToStringField = new StringFieldDefinition();
                    longFieldConvertedToStringField.defaultValue = defaultValue;
                    convertDataFieldDefinition(defsToAdd, defsByName, def, longFieldConvertedToStringField);
                    break;
                case 4:
                    defsToRemove.add(def);
                    numericFieldsThatWereConvertedToStringFields.add(def.dataFieldName);
                    StringFieldDefinition integerFieldConvertedToStringField = new StringFieldDefinition();
                    integerFieldConvertedToStringField.defaultValue = defaultValue;
                    convertDataFieldDefinition(defsToAdd, defsByName, def, integerFieldConvertedToStringField);
                    break;
                case 5:
                    defsToRemove.add(def);
                    numericFieldsThatWereConvertedToStringFields.add(def.dataFieldName);
                    StringFieldDefinition shortFieldConvertedToStringField = new StringFieldDefinition();
                    shortFieldConvertedToStringField.defaultValue = defaultValue;
                    convertDataFieldDefinition(defsToAdd, defsByName, def, shortFieldConvertedToStringField);
                    break;
                case 6:
                    ((StringFieldDefinition) def).defaultValue = defaultValue;
                    ((StringFieldDefinition) def).linkOut = false;
                    ((StringFieldDefinition) def).htmlEditor = false;
                    defsByName.put(def.dataFieldName, def);
                    break;
                // Date fields become an enum of relative-date tokens. The selected index is turned
                // back into one of these strings when the query is built; the order of this array
                // is therefore the order of the indexes.
                case 7:
                    defsToRemove.add(def);
                    dateFieldsThatWereConvertedToPickListFields.add(def.dataFieldName);
                    // Date fields become an old-style enum field of relative date values.
                    EnumFieldDefinition dateFieldConvertedToOldPickList = new EnumFieldDefinition();
                    dateFieldConvertedToOldPickList.defaultValue = -1;
                    dateFieldConvertedToOldPickList.values = new String[] { "@thisweek", "@lastweek", "@thismonth", "@lastmonth", "@monthjanuary",
                            "@monthfebruary", "@monthmarch", "@monthapril", "@monthmay", "@monthjune", "@monthjuly", "@monthaugust", "@monthseptember",
                            "@monthoctober", "@monthnovember", "@monthdecember", "@thisyear", "@lastyear" };
                    convertDataFieldDefinition(defsToAdd, defsByName, def, dateFieldConvertedToOldPickList);
                    break;
                case 8:
                    defsToRemove.add(def);
                    StringFieldDefinition fileFieldConvertedToStringField = new StringFieldDefinition();
                    fileFieldConvertedToStringField.defaultValue = defaultValue;
                    convertDataFieldDefinition(defsToAdd, defsByName, def, fileFieldConvertedToStringField);
                    break;
                // Case 9 fields get no replacement, so they are absent from the dialog and cannot
                // contribute a term.
                case 9:
                    // Remove these fields from the query dialog
                    defsToRemove.add(def);
                    break;
                case 10:
                    ((SelectionFieldDefinition) def).defaultValue = defaultValue;
                    ((SelectionFieldDefinition) def).directEdit = true;
                    ((SelectionFieldDefinition) def).depFieldsMap = new HashMap<String, Object>();
                    defsByName.put(def.dataFieldName, def);
                    break;
                case 12:
                    defsToRemove.add(def);
                    StringFieldDefinition identifierFieldConvertedToStringField = new StringFieldDefinition();
                    identifierFieldConvertedToStringField.defaultValue = defaultValue;
                    convertDataFieldDefinition(defsToAdd, defsByName, def, identifierFieldConvertedToStringField);
                    break;
                // Case 13 is rebuilt as a selection field on the same pick list, with direct edit
                // enabled, so that free text can be typed as well as chosen. The double cast
                // through Object is needed because the declared types are otherwise not
                // convertible.
                case 13:
                    defsToRemove.add(def);
                    SelectionFieldDefinition pickListConvertedToSelectionList = new SelectionFieldDefinition();
                    pickListConvertedToSelectionList.setPickList(((PickListFieldDefinition) (Object) def).pickListName);
                    pickListConvertedToSelectionList.defaultValue = defaultValue;
                    pickListConvertedToSelectionList.directEdit = true;
                    convertDataFieldDefinition(defsToAdd, defsByName, def, pickListConvertedToSelectionList);
                    break;
                default:
                    // Other field types are left unchanged.
                    defsByName.put(def.dataFieldName, def);
                    break;
            }
        }
        // Removal happens before addition. Replacements copy the common properties, presumably
        // including the field name, so removing after adding could also drop the new definitions
        // where equality is by name.
        copiedDataFieldDefs.getDataFieldDefinitionList().removeAll(defsToRemove);
        copiedDataFieldDefs.getDataFieldDefinitionList().addAll(defsToAdd);

        // Ask the user for the query values
        String dataTypePluralDisplayName = dataMgmtServer.getDataTypeManager(user).getPluralDisplayName(dataTypeNameToQuery);
        // A null return, which results from dismissing the dialog, skips the query, and the method
        // returns null, not an empty list.
        inputFields = clientCallback.showFieldEntryDialog("Query " + dataTypePluralDisplayName, null, copiedDataFieldDefs);
        if (inputFields != null) {
            CustomReport filterReport = new CustomReport();
            ReportTerm lastTerm = null;
            // Each non-blank entry is split on commas, and every piece becomes its own term. All
            // terms from all fields are folded into one chain: each new term is combined with the
            // previous composite using operator 5. Blank and null entries add no term. If every
            // entry is blank, lastTerm stays null and the report runs with no terms.
            for (Map.Entry<String, Object> fieldMapEntry : inputFields.entrySet()) {
                if (fieldMapEntry.getValue() == null || "".equals(fieldMapEntry.getValue().toString().trim())) {
                    continue;
                }

                // Each comma separated value is added as its own term
                List<String> values = new ArrayList<String>(Arrays.asList(fieldMapEntry.getValue().toString().split(",")));
                boolean wasNumericField = numericFieldsThatWereConvertedToStringFields.contains(fieldMapEntry.getKey());
                boolean wasDateField = dateFieldsThatWereConvertedToPickListFields.contains(fieldMapEntry.getKey());
                for (String value : values) {
                    String valueToUseForReportTerm = value;
                    valueToUseForReportTerm = valueToUseForReportTerm.trim();
                    // defsByName holds the converted definition under the field name, so the type
                    // checked here is the dialog's type, not the stored one. Fields sent to
                    // defsToRemove without a replacement are not in the map; if they came back
                    // from the dialog, fieldDef would be null.
                    DataFieldDefinition fieldDef = defsByName.get(fieldMapEntry.getKey());
                    // Enum inputs arrive as the selected index in text form. The index is turned
                    // back into its enum string for the term. A piece that does not parse as a
                    // short, or whose index has no string, is skipped with a warning. Converted
                    // date fields are enum fields here too, so their "@lastweek" choice is sent as
                    // "@last7days".
                    if (fieldDef.dataFieldType == 2) {
                        try {
                            valueToUseForReportTerm = ((EnumFieldDefinition) fieldDef).getEnumString(Short.parseShort(valueToUseForReportTerm));

                            if (wasDateField && valueToUseForReportTerm.equals("@lastweek")) {
                                valueToUseForReportTerm = "@last7days";
                            }
                        } catch (Exception e) {
                            // Just ignore this field if it has an unsupported enum value.
                            displayWarning("Specified value for  " + fieldMapEntry.getKey() + " is not currently supported.\n"
                                    + "This field will not be used in the query.");
                            continue;
                        }
                    } else if (fieldDef.dataFieldType == 7) {
                        try {
                            valueToUseForReportTerm = new SimpleDateFormat("MM-dd-yyyy").format(new Date(Long.parseLong(valueToUseForReportTerm)));
                        } catch (Exception e) {
                            // This should never occur
                            displayWarning("Specified value for  " + fieldMapEntry.getKey() + " is not currently supported.\n"
                                    + "This field will not be used in the query.");
                            continue;
                        }
                    }

                    ReportTerm rawTerm = null;
                    // Only fields that were numeric in the original definition reach this branch,
                    // because the dialog showed them as string fields. If a value is neither a
                    // comparator, a range nor a plain number, the piece is skipped with a warning,
                    // and the other pieces and fields still apply.
                    if (wasNumericField) {
                        Matcher comparatorMatcher = numberComparator.matcher(valueToUseForReportTerm);
                        Matcher rangeMatcher = numberRange.matcher(valueToUseForReportTerm);

                        // Determine if this is a range, comparator, or just a normal value and handle accordingly
                        if (comparatorMatcher.matches()) {
                            valueToUseForReportTerm = comparatorMatcher.group(2);
                            // Found numeric comparator like: >3.0
                            if (comparatorMatcher.group(1).equalsIgnoreCase(">")) {
                                rawTerm = filterReport.addTerm(dataTypeNameToQuery, fieldMapEntry.getKey(), 0, valueToUseForReportTerm);
                            } else if (comparatorMatcher.group(1).equalsIgnoreCase("<")) {
                                rawTerm = filterReport.addTerm(dataTypeNameToQuery, fieldMapEntry.getKey(), 1, valueToUseForReportTerm);
                            } else {
                                // This should never happen because of the matcher
                                // Just ignore this field if it has an unsupported comparator.
                                displayWarning("Specified comparator for  " + fieldMapEntry.getKey() + " is not currently supported.\n"
                                        + "This field will not be used in the query.");
                                continue;
                            }
                        } else if (rangeMatcher.matches()) {
                            // Found a range like: 3.0-4.0
                            String num1 = rangeMatcher.group(1);
                            String num2 = rangeMatcher.group(2);

                            // Each inclusive bound is built from an equality term and a strict
                            // term combined with operator 5. The two bounds are then combined with
                            // operator 4. The code gives no other meaning to these codes; keep
                            // them paired as written.
                            ReportTerm equalToNum1 = filterReport.addTerm(dataTypeNameToQuery, fieldMapEntry.getKey(), 2, num1);
                            ReportTerm greaterThanNum1 = filterReport
                                    .addTerm(dataTypeNameToQuery, fieldMapEntry.getKey(), 0, num1);
                            ReportTerm greaterThanOrEqual = filterReport.combineTerms(equalToNum1, 5, greaterThanNum1);

                            ReportTerm equalToNum2 = filterReport.addTerm(dataTypeNameToQuery, fieldMapEntry.getKey(), 2, num2);
                            ReportTerm lessThanNum2 = filterReport.addTerm(dataTypeNameToQuery, fieldMapEntry.getKey(), 1, num2);
                            ReportTerm lessThanOrEqual = filterReport.combineTerms(equalToNum2, 5, lessThanNum2);

                            rawTerm = filterReport.combineTerms(greaterThanOrEqual, 4, lessThanOrEqual);
                        } else {
                            // Check to ensure that this is actually an integer or double to treat it as a normal value
                            if (!number.matcher(valueToUseForReportTerm).matches()) {
                                // Just ignore this field if it has an unsupported numeric value.
                                displayWarning("Value entered for " + fieldMapEntry.getKey() + " is not a valid entry for a numeric field.\n"
                                        + "This field will not be used in the query.");
                                continue;
                            }
                        }
                    }

                    if (rawTerm == null) {
                        // Normal values are handled here first of all
                        rawTerm = filterReport.addTerm(dataTypeNameToQuery, fieldMapEntry.getKey(), 2, valueToUseForReportTerm);
                    }

                    if (lastTerm == null) {
                        lastTerm = rawTerm;
                    } else {
                        ReportTerm compositeTerm = filterReport.combineTerms(rawTerm, 5, lastTerm);
                        lastTerm = compositeTerm;
                    }
                }
            }

            CustomReportManager customReportManager = dataMgmtServer.getCustomReportManager(user);
            // The returned report with all data fields is assigned but not what is run; the run
            // uses filterReport, and its results are the matched records.
            customReport = customReportManager.addAllDataFields(dataTypeNameToQuery, filterReport);
            query = customReportManager.runReport(user, filterReport);
        }

        return query;
    }

    private <T extends DataFieldDefinition> void convertDataFieldDefinition(List<DataFieldDefinition> defsToAdd,
            Map<String, DataFieldDefinition> defsByName, DataFieldDefinition oldDataFieldDefinition, T newDatafieldDefinition) {
        // The replacement takes the common properties, presumably including the field name, from
        // the old definition. defsByName is keyed by that name, so it then points to the
        // replacement, not the removed original.
        newDatafieldDefinition.copyCommonProperties(oldDataFieldDefinition);
        defsToAdd.add(newDatafieldDefinition);
        defsByName.put(newDatafieldDefinition.dataFieldName, newDatafieldDefinition);
    }

    /**
     * Map a list of data records so that they are organized by their data type name
     * 
     * @param records
     *            - Records to be mapped.
     * @return The records keyed by data type name.
     * @throws Exception
     */
    public static Multimap<String, DataRecord> multimapByDataTypeName(Iterable<DataRecord> records) throws Exception {
        Multimap<String, DataRecord> mappedReps = HashMultimap.create();

        for (DataRecord record : records) {
            // Records are grouped by type name. HashMultimap drops a repeated record within one
            // type.
            mappedReps.put(record.getDataTypeName(), record);
        }

        return mappedReps;
    }

}

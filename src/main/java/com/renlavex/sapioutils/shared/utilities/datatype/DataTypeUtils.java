package com.renlavex.sapioutils.shared.utilities.datatype;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.user.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This class contains various methods which may be helpful when working with data types. */

public class DataTypeUtils {

    /**
     * Given the name of a data type, get the names of all of the data types who have the data type
     * as an ancestor.
     */
    public static List<String> getDescendantsOfDataType(
        final String dataTypeName,
        final DataMgmtServer dataMgmtServer,
        final User user
    ) throws Exception {

        if (dataTypeName == null) {
            throw new Exception("Cannot get descendants of null data type");
        }
        if (dataMgmtServer == null || user == null) {
            throw new Exception("Cannot get descendants without data management server and/or user");
        }

        DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
        DataTypeDefinition def = dataTypeManager.getDataTypeDefinition(dataTypeName);
        List<String> descendantList = new ArrayList<>();
        // An unknown name is not an error here; it falls through to the empty result.
        if (def != null) {
            // Called only for a known type, so an unknown name yields an empty list rather than an
            // error. The call fills descendantList in place; the empty list passed before it is a
            // fresh scratch argument.
            dataTypeManager.getDescendantTypeDefList(dataTypeName, new ArrayList<>(), descendantList);
        }
        return descendantList;
    }


    /**
     * Given the name of a data type, return data type info containing a variety of relevant data
     * for the data type.
     */
    public static DataTypeInfo getDataTypeInfo(
        final String dataTypeName,
        final DataMgmtServer dataMgmtServer,
        final User user
    ) throws Exception {

        if (dataTypeName == null) {
            throw new Exception("Cannot get data type info for null data type");
        }
        if (dataMgmtServer == null || user == null) {
            throw new Exception("Cannot get data type info without data management server and/or user");
        }

        DataTypeManager dataTypeManager = dataMgmtServer.getDataTypeManager(user);
        DataFieldDefinitionManager dataFieldDefManager =
            dataMgmtServer.getDataFieldDefManager(user);

        DataTypeInfo dataTypeInfo = null;

        DataTypeDefinition dataTypeDef = dataTypeManager.getDataTypeDefinition(dataTypeName);
        if (dataTypeDef != null) {
            String dataTypeDisplayName = "";
            String dataTypePluralName = "";
            List<String> availableFieldNames = new ArrayList<>();
            Map<String, String> availableFieldDisplayNames = new HashMap<>();
            Map<String, Short> availableFieldTypes = new HashMap<>();
            List<String> hiddenFields = new ArrayList<>();
            List<String> descendantList = new ArrayList<>();

            dataTypeDisplayName = dataTypeDef.getDisplayName();
            dataTypePluralName = dataTypeDef.getPluralDisplayName();

            // Get the descendants of the type.
            descendantList = DataTypeUtils.getDescendantsOfDataType(dataTypeName, dataMgmtServer,
                user);

            DataFieldDefinitions dataFieldDefs =
                dataFieldDefManager.getDataFieldDefinitions(dataTypeName);
            List<DataFieldDefinition> dataFieldDefList =
                dataFieldDefs.getDataFieldDefinitionList();
            for (DataFieldDefinition dataFieldDef : dataFieldDefList) {
                // Fields of type 11 are skipped.
                if (dataFieldDef.dataFieldType != 11) {
                    // A field name is recorded once, and its first definition's display name and
                    // type win over later duplicates. hiddenFields has no such check and can
                    // repeat a name.
                    if (!availableFieldNames.contains(dataFieldDef.dataFieldName)) {
                        availableFieldNames.add(dataFieldDef.dataFieldName);
                    }

                    if (!availableFieldDisplayNames.containsKey(dataFieldDef.dataFieldName)) {
                        availableFieldDisplayNames.put(dataFieldDef.dataFieldName,
                            dataFieldDef.displayName);
                    }

                    if (!availableFieldTypes.containsKey(dataFieldDef.dataFieldName)) {
                        availableFieldTypes.put(dataFieldDef.dataFieldName, dataFieldDef.dataFieldType);
                    }

                    if (!dataFieldDef.visible) {
                        hiddenFields.add(dataFieldDef.dataFieldName);
                    }
                }
            }


            dataTypeInfo = new DataTypeInfo(
                dataTypeDisplayName,
                dataTypePluralName,
                availableFieldNames,
                availableFieldDisplayNames,
                availableFieldTypes,
                hiddenFields,
                descendantList);
        }

        // Null when no definition exists for the name; callers must check before use.
        return dataTypeInfo;
    }


    /**
     * Retrieve multiple data type info records organized as a map where the keys are the data
     * type names.
     * */
    public static Map<String, DataTypeInfo> getDataTypeInfoByDataTypeName(
        final List<String> dataTypeNameList,
        final DataMgmtServer dataMgmtServer,
        final User user
    ) throws Exception {

        // No argument checks here, so a null list throws NullPointerException before any lookup.
        Map<String, DataTypeInfo> dataTypeInfoMap = new HashMap<>();
        List<String> dataTypeInfoNamesRetrieved = new ArrayList<>();
        // Duplicates in the input are fetched once. A null element is passed on, and
        // getDataTypeInfo throws for it. An unknown name maps to a null value, not a missing key.
        for (String dataTypeName : dataTypeNameList) {
            if (!dataTypeInfoNamesRetrieved.contains(dataTypeName)) {
                dataTypeInfoNamesRetrieved.add(dataTypeName);
                dataTypeInfoMap.put(
                    dataTypeName,
                    getDataTypeInfo(
                        dataTypeName,
                        dataMgmtServer,
                        user));
            }
        }
        return dataTypeInfoMap;
    }


    /**
     * Given the name of a data type, return data type info containing a variety of relevant data
     * for the data type, converting the object to a map.
     */
    public static Map<String, Object> getDataTypeInfoAsMap(
        final String dataTypeName,
        final DataMgmtServer dataMgmtServer,
        final User user
    ) throws Exception {

        if (dataTypeName == null) {
            throw new Exception("Cannot get data type info as map for null data type");
        }
        if (dataMgmtServer == null || user == null) {
            throw new Exception("Cannot get data type info as map without data management server "
                + "and/or user");
        }

        DataTypeInfo dataTypeInfo = getDataTypeInfo(dataTypeName, dataMgmtServer, user);
        // Null when the type is unknown, as getDataTypeInfo returns null in that case.
        return dataTypeInfo == null ? null : dataTypeInfo.toMap();
    }


    /**
     * Given a list of data type names, return data type info containing a variety of
     * relevant data for each data type, converting each object to a map and organizing these maps
     * based on the data type names.
     * */
    public static Map<String, Map<String, Object>> getDataTypeInfoAsMapByDataTypeName(
        final List<String> dataTypeNameList,
        final DataMgmtServer dataMgmtServer,
        final User user
    ) throws Exception {

        // Remove PlateWell from the given list if Sample is also present in it.
        if (dataTypeNameList.contains("Sample") && dataTypeNameList.contains("PlateWell")) {
            // Mutates the caller's list, so callers must pass a modifiable list; an immutable one
            // throws UnsupportedOperationException. List.remove(Object) drops only the first
            // "PlateWell", so a second copy still gets an entry.
            dataTypeNameList.remove("PlateWell");
        }

        Map<String, Map<String, Object>> dataTypeInfoAsMapByDataTypeName = new HashMap<>();
        List<String> dataTypeInfoNamesRetrieved = new ArrayList<>();
        // Each distinct name is looked up once. An unknown name maps to a null value, not a
        // missing key.
        for (String dataTypeName : dataTypeNameList) {
            if (!dataTypeInfoNamesRetrieved.contains(dataTypeName)) {
                dataTypeInfoNamesRetrieved.add(dataTypeName);
                dataTypeInfoAsMapByDataTypeName.put(
                    dataTypeName,
                    getDataTypeInfoAsMap(
                        dataTypeName,
                        dataMgmtServer,
                        user));
            }
        }
        return dataTypeInfoAsMapByDataTypeName;
    }
}

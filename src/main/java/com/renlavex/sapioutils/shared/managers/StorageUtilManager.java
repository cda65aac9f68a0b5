package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.enums.Order;
import com.renlavex.sapioutils.shared.exceptions.IllegalCollectionException;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.Location;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class StorageUtilManager extends ManagerBase {

    public StorageUtilManager(ManagerContext managerContext) {
        setManagerContext(managerContext);
    }

    /**
     * Get a list of storables of the input typeName in the input storageUnit. The storables must be direct
     * descendants in the storage tree of the input StorageUnit
     * @param fromStorageUnitName
     * @param dataTypeName
     * @param managerContext
     * @return
     * @throws RemoteException
     * @throws NotFound
     * @throws IoError
     * @throws ServerException
     */
    public static List<DataRecord> getStorableChildrenOfType(String fromStorageUnitName, String dataTypeName, ManagerContext managerContext) throws RemoteException, NotFound, IoError, ServerException {
        // Escape single quotes so the id cannot break out of the string literal.
        String whereClause = dataTypeName.toUpperCase() + ".StorageLocationBarcode = '" + StringUtils.replace(fromStorageUnitName, "'", "''") + "'";
        // The data type name is upper-cased and used as a column prefix without escaping, so it
        // must be a valid type name.
        return managerContext.getDataRecordManager().queryDataRecords(dataTypeName, whereClause, managerContext.getUser());
    }

    /**
     * Get a list of storables of the input type in the input storageUnit. The storables must be direct
     * descendants in the storage tree of the input StorageUnit
     * @param fromStorageUnit
     * @param dataTypeName
     * @param managerContext
     * @return
     * @throws RemoteException
     * @throws NotFound
     * @throws IoError
     * @throws ServerException
     */
    public static List<DataRecord> getStorableChildrenOfType(DataRecord fromStorageUnit, String dataTypeName, ManagerContext managerContext) throws RemoteException, NotFound, IoError, ServerException {
        // A storage unit is located by its StorageUnitId, which storables reference in their
        // StorageLocationBarcode.
        return getStorableChildrenOfType((String) fromStorageUnit.getValue("StorageUnitId",managerContext.getUser()), dataTypeName, managerContext);
    }

    /*
        returns a list of maps of StorageUnit child data fields from a single StorageUnit
        can do this with either data record or Id
     */
    public List<Map<String, Object>> getStorageUnitChildFields(String storageLocationBarcode, String dataTypeName, Long storageUnitRecordId) throws ServerException, RemoteException {
        CustomReport customReport = new CustomReport();
        CustomReportManager customReportManager = dataMgmtServer.getCustomReportManager(user);
        // For StorageUnit the query returns records related to the given record id. For any other
        // type it matches on StorageLocationBarcode, and the record id is ignored.
        if(dataTypeName.equalsIgnoreCase("StorageUnit")){
            customReport.addTerm(dataTypeName,"RecordId",0,"0");
            customReport.setRelatedRecordId(storageUnitRecordId);
            customReport.setQueryRestriction(1);
        }else{
            customReport.addTerm(dataTypeName,"StorageLocationBarcode", 2, storageLocationBarcode);
        }
        customReport = customReportManager.addAllDataFields(dataTypeName, customReport);
        CustomReport resultReport = customReportManager.runCustomReport(user,customReport);
        return CustomReportManagerExtender.getListOfFieldsFromReportResult(resultReport);
    }

    /**
     * Get an iterator of Locations (Coordinates in a plate) associated with the ordering style labeled by the
     * enum Order in the target storage unit that do not presently contain any storable items. All plate locations
     * are returned regardless of remaining volume
     * @param targetStorageUnit
     * @param order
     * @param managerContext
     * @return An iterator over the free locations.
     * Locations are any of the single case letters A -> Z
     * followed by any of the numbers 1 -> n where n is the largest number of columns.
     * Storables are any items which may exist in the immediate StorageUnit contents; plates and tip boxes.
     * @throws RemoteException
     * @throws NotFound
     * @throws IoError
     * @throws ServerException
     */
    public static Iterator<Location> getNextAvailablePositions(DataRecord targetStorageUnit, Order order, ManagerContext managerContext) throws RemoteException, NotFound, IoError, ServerException {
        // Initialize the return.
        List<Location> nextAvailableLocationInOrder = new ArrayList<>();
        // Get the target unit's dimensions.
        Map<String, Object> storageUnitFields = targetStorageUnit.getFields( //
                managerContext.getUser()//
        );
        Long maxRow = (Long) storageUnitFields.get("UnitRows");
        Long maxCol = (Long) storageUnitFields.get("UnitColumns");
        // A unit without both dimensions set has no grid, so an empty iterator is returned rather
        // than guessing a size.
        if(maxRow == null || maxCol == null) return nextAvailableLocationInOrder.iterator();

        // Get the storables within the target. The storables are any items which may exist in the immediate StorageUnit contents; Plates, tip boxes, storage units...
        String storageUnitId = (String) storageUnitFields.get("StorageUnitId");

        DataTypeManager dataTypeManager = managerContext
                .getDataMgmtServer()
                .getDataTypeManager(managerContext.getUser());

        StorageUtilManager storageUnitManager = new StorageUtilManager(managerContext);
        List<String> storableTypeList = storageUnitManager.getStorableItemTypes(dataTypeManager);

        // Child storage units are counted as occupants alongside the configured storable types, so
        // a nested unit's location is treated as filled.
        List<DataRecord> storables = new ArrayList<>(Arrays.asList(targetStorageUnit.getChildrenOfType("StorageUnit", managerContext.getUser())));
        // Add the fields associated with every storable type. PlateWells are not a storable type.
        for(String storableType : storableTypeList){
            storables.addAll(getStorableChildrenOfType(storageUnitId, storableType, managerContext));
        }

        // Get the locations associated with each storable.
        List<DataRecordMapPair> pairs = DataRecordMapPair.toDataRecordMapPairList(storables, managerContext);
        List<Location> filledLocations = Location.getLocations(pairs);

        // Remove duplicates.
        ListUtils.removeDuplicates(filledLocations);
        // Assemble a list of the locations in the appropriate order.
        if (order.equals(Order.ROW)) {
            // Row index 0 maps to letter 'A' via 65 + rowItr, so a unit with UnitRows 3 and
            // UnitColumns 2 yields A1, A2, B1, B2, C1, C2 in row order. Rows beyond 26 run past
            // 'Z' into other characters.
            for (int rowItr = 0; rowItr < maxRow; rowItr++) {
                for (int colItr = 1; colItr <= maxCol; colItr++) {
                    String loc = "" + (char) ( 65 + rowItr) + colItr;
                    // This lookup relies on Location equality; each check is a linear scan of the
                    // filled list.
                    if (!filledLocations.contains(new Location(loc))) {
                          nextAvailableLocationInOrder.add(new Location(loc));
                        }
                    }
            }
        } else if (order.equals(Order.COLUMN)) {
            // Column order walks each column top to bottom, so the same 3 by 2 unit yields A1, B1,
            // C1, A2, B2, C2. Any Order value other than ROW or COLUMN returns an empty iterator.
            for (int colItr = 1; colItr <= maxCol; colItr++) {
                for (int rowItr = 0; rowItr < maxRow; rowItr++) {
                    String loc = "" + (char) ( 65 + rowItr) + colItr;
                    if (!filledLocations.contains(new Location(loc))) {
                        nextAvailableLocationInOrder.add(new Location(loc));
                        }
                    }
            }
        }

        return nextAvailableLocationInOrder.iterator();
    }

    public static List<DataRecord> getStorableChildrenOfStorageUnits(List<String> storageUnitIds, String type, ManagerContext managerContext) throws RemoteException, ServerException {
        if(storageUnitIds.isEmpty())  return new ArrayList<>();
        // Remove duplicates and remove null or empty ids.
        List<String> storageUnitIdsSet = ListUtils.removeDuplicates(storageUnitIds);
        // Null and empty ids are dropped only from the query list; the ordering pass below still
        // walks the original input.
        storageUnitIdsSet.remove(null); storageUnitIdsSet.remove("");

        CustomReport customReport = new CustomReport();
        CustomReportManager customReportManager = managerContext.getDataMgmtServer().getCustomReportManager(managerContext.getUser());
        // The set of ids is wrapped in braces and comma-joined to form the value for term operator
        // 2. An id containing a comma would be split into two values.
        customReport.addTerm(type, "StorageLocationBarcode", 2, "{" + StringUtils.join(storageUnitIdsSet,",") + "}");
        customReport = customReportManager.addAllDataFields(type, customReport);
        return customReportManager.runReport(managerContext.getUser(), customReport);
    }

    public static List<Map<String,Object>> getStorageUnitFields(List<String> storageUnitIds, ManagerContext managerContext) throws RemoteException, ServerException {
        if(storageUnitIds.isEmpty())  return new ArrayList<>();
        // Remove duplicates and remove null or empty ids.
        List<String> storageUnitIdsSet = ListUtils.removeDuplicates(storageUnitIds);
        storageUnitIdsSet.remove(null); storageUnitIdsSet.remove("");

        CustomReport customReport = new CustomReport();
        CustomReportManager customReportManager = managerContext.getDataMgmtServer().getCustomReportManager(managerContext.getUser());
        // This uses the same brace-wrapped, comma-joined id set as the storable query, here
        // matched against StorageUnitId.
        customReport.addTerm("StorageUnit", "StorageUnitId", 2, "{" + StringUtils.join(storageUnitIdsSet,",") + "}");
        customReport = customReportManager.addAllDataFields("StorageUnit", customReport);

        CustomReport resultReport = customReportManager.runCustomReport(managerContext.getUser(),customReport);
        List<Map<String, Object>> fieldMapList = CustomReportManagerExtender.getListOfFieldsFromReportResult(resultReport);
        // Set up a mapping of StorageUnitIds and their field lists for in-order access.
        Map<String, Map<String,Object>> storageUnitIdAndMap = new HashMap<>();
        for(Map<String,Object> fieldMap : fieldMapList)
            storageUnitIdAndMap.put((String) fieldMap.get("StorageUnitId"), fieldMap);

        // Get the results in expected order.
        ArrayList<Map<String,Object>> fieldMapsInOrder = new ArrayList<>();
        // The output is aligned index by index with the caller's original list, including
        // duplicates. A blank id yields an empty map, and an id the report did not return yields
        // null.
        for(Object id : storageUnitIds){
            if(StringUtils.isBlank((String) id)){
                fieldMapsInOrder.add(new HashMap<String, Object>());
            }else
                fieldMapsInOrder.add(storageUnitIdAndMap.get(id));
        }
        return fieldMapsInOrder;
    }

    private List<String> storableItemTypes = null;
    public List<String> getStorableItemTypes(DataTypeManager dataTypeManager) throws RemoteException, ServerException {

        // The result is cached for this manager instance. The early returns for a missing
        // StorageConfiguration type or no access leave the cache unset, so those checks run again
        // on the next call.
        if(storableItemTypes == null){

            DataTypeDefinition dtd = dataTypeManager.getDataTypeDefinition("StorageConfiguration");
            if (dtd == null) {
                return new ArrayList<>();
            }
            if (!user.hasDataTypeAccess("StorageConfiguration", 0)) {
                logError("User does not have access to StorageConfigurations");
                return new ArrayList<>();
            }


            List<Map<String,Object>> storageConfigurationFields = getStorageConfigurationFields();

            storableItemTypes = new ArrayList<>();

            for (Map<String, Object> fields : storageConfigurationFields) {
                String storableType = (String) fields.get("StorableItemDataType");
                // A blank type and a type the user cannot read both land in the else branch, so a
                // blank entry is logged with a null or blank name.
                if (StringUtils.isNotBlank(storableType) && user.hasDataTypeAccess(storableType, 0))
                    storableItemTypes.add(storableType);
                else
                    logError("User does not have read access to " + storableType);
            }
        }


        return storableItemTypes;
    }

    private List<Map<String,Object>> storageConfigurationFields = null;
	public List<Map<String, Object>> getStorageConfigurationFields() throws ServerException,
			RemoteException {
		// The report runs once per manager instance. Later calls reuse the cached list, which the
		// filter below has already pruned in place.
		if (storageConfigurationFields == null) {
			if (!user.hasAccess("StorageConfiguration", 0)) {
				logError("User does not have READ access on Storage Configuration file.");
				return new ArrayList<>();
			}
			CustomReport customReport = new CustomReport();
			customReport.addTerm("StorageConfiguration", "RecordId",
					0, "-1");
			CustomReportManager customReportManager = dataMgmtServer
					.getCustomReportManager(user);
			customReport = customReportManager.addAllDataFields(
					"StorageConfiguration", customReport);
			CustomReport resultReport = customReportManager.runCustomReport(
					user, customReport);
			storageConfigurationFields = CustomReportManagerExtender.getListOfFieldsFromReportResult(resultReport);
		}

        // Remove fields that don't match the input contexts user access.
        for(Iterator<Map<String,Object>> configIter = storageConfigurationFields.iterator(); configIter.hasNext();){
            String configType = (String) configIter.next().get("StorableItemDataType");
            if(StringUtils.isBlank(configType) ||
                    !user.hasAccess(configType, 0)){
                configIter.remove();
            }
        }

		return storageConfigurationFields;
	}

    public static Map<String, Object> getStorageUnitFields(String storageUnitId, ManagerContext managerContext) throws RemoteException, ServerException, IllegalCollectionException {
        CustomReport customReport = new CustomReport();
        CustomReportManager customReportManager = managerContext.getDataMgmtServer().getCustomReportManager(managerContext.getUser());
        customReport.addTerm("StorageUnit", "StorageUnitId", 2, storageUnitId);
        customReport = customReportManager.addAllDataFields("StorageUnit", customReport);

        CustomReport resultReport = customReportManager.runCustomReport(managerContext.getUser(),customReport);
        List<Map<String, Object>> fieldMapList = CustomReportManagerExtender.getListOfFieldsFromReportResult(resultReport);
        // If more than one StorageUnit shares the id, behaviour depends on ListUtils.getOne, which
        // is why IllegalCollectionException is declared.
        return ListUtils.getOne(fieldMapList, false);
    }

    /**
     * Get a list a descendant storables of the input DataRecord that are instances of the input Type.
     * @param storageUnit
     * @param storableType
     * @param managerContext
     * @return
     * @throws RemoteException
     * @throws ServerException
     * @throws NotFound
     * @throws IoError
     */
    public static List<DataRecord> getDescendantStorablesOfType(DataRecord storageUnit, String storableType, ManagerContext managerContext) throws RemoteException, ServerException, NotFound, IoError {
        // PlateWell is rejected up front because it is not a storage-tree storable.
        if(storableType.equals("PlateWell")) throw new IllegalArgumentException("getDescendantStorablesOfType: PlateWell is not a storable.");
        // There may be any number of Intermediate storage units between the storable in question -and its direct parent unit.
        // Therefore we must get every StorageUnit descendant to get the ids of every intermediate unit.
        List<DataRecord> storageUnitDescendants = storageUnit.getDescendantsOfType("StorageUnit", managerContext.getUser());
        List<Object> storageUnitIds = managerContext.getDataRecordManager().getValueList(storageUnitDescendants, "StorageUnitId", managerContext.getUser());
        // Also add the original input into the list.
        String origionalId = (String) storageUnit.getValue("StorageUnitId", managerContext.getUser());
        // The starting unit's own id is added so storables held directly in it are found, not only
        // those in descendant units.
        storageUnitIds.add(origionalId);

        // This matches storables whose StorageLocationBarcode equals any collected StorageUnitId.
        return managerContext.getDataRecordManager().queryDataRecords(storableType, "StorageLocationBarcode", storageUnitIds, managerContext.getUser());
    }
}

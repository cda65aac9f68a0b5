/*
 * Rebuilds the "System Fields" form of a data type's default layout and loads field definitions
 * for sets of data types. The name-based formatSystemFieldsForm fetches the type definition, lets
 * the definition-based overload rearrange it in place, and then stores it. The rearranged form
 * holds the standard fields first in a fixed order, then the other fields in their earlier order,
 * then the parent-link fields sorted by display name, laid out two to a row. getDisabledFieldNames
 * works out from the current values which fields dependent-field attributes switch off.
 * getDataFieldDefsOrdered combines the unordered fetch with the by-name map to return cloned
 * definitions in the caller's order.
 */
package com.renlavex.sapioutils.shared.utilities.datadefinitions;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DependentDataFields;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.datatype.datatypelayout.DataFormComponent;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayout;
import com.renlavex.api.datatype.datatypelayout.DataTypeLayoutComponent;
import com.renlavex.api.datatype.datatypelayout.DataTypeTabDefinition;
import com.renlavex.api.datatype.fielddefinition.FieldDefinitionPosition;
import com.renlavex.api.datatype.fielddefinition.VeloxFieldDefinition;
import com.renlavex.api.datatype.fielddefinition.VeloxParentLinkFieldDefinition;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.servermanager.DataTypeManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.ArgsCheck;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;

public class DataFieldDefsUtils {
    
    /**
     * Sets the fixed leading order of the standard system fields. formatSystemFieldsForm looks up
     * each name in the type's definition map and calls setVisible on the result, so it expects
     * every name here to be a field of the type.
     */
    private static List<String> SYSTEM_FIELDS_ORDER = Arrays.asList(
        "DataRecordName",
        "RecordId",
        "DateCreated",
        "CreatedBy"
    );
    
    /**
     * Throws IllegalStateException for an unknown type name. Unlike the other overload, it also
     * writes the changed definition back through the DataTypeManager.
     */
    public static void formatSystemFieldsForm(String dataTypeName, ManagerContext managerContext)
    throws RemoteException, ServerException {
        DataTypeManager dtMan = managerContext.getDataMgmtServer().getDataTypeManager(managerContext.getUser());
        DataTypeDefinition dataTypeDef = dtMan.getDataTypeDefinition(dataTypeName);
        if (dataTypeDef == null)
            throw new IllegalStateException("Failed to to retrieve DataTypeDefinition for DataTypeName: \"" + dataTypeName + "\"");
        formatSystemFieldsForm(dataTypeDef, managerContext);
        // The overload called above changes only the in-memory definition and layout, so this
        // store is the step that makes the change last.
        dtMan.storeDataTypeDefinition(managerContext.getUser(), dataTypeDef);
    }
    
    public static void formatSystemFieldsForm(DataTypeDefinition dataTypeDef, ManagerContext managerContext)
    throws RemoteException, ServerException {
        ArgsCheck.isNull(dataTypeDef);
        
        DataTypeLayout layout = dataTypeDef.getDefaultDataTypeLayout(managerContext.getUser());
        Map<String, VeloxFieldDefinition<?>> defMap = dataTypeDef.getVeloxFieldDefinitionMap(managerContext.getUser());
        DataTypeLayoutComponent systemFieldsComponent = layout.getDataTypeLayoutComponent("System Fields");
        if (systemFieldsComponent == null) {
            return; // This might not be a "standard" main data type since it is missing system fields
        }
        // The cast expects the component named "System Fields" to be a form. It starts at column 0
        // and spans 4 columns, the full width of the grid below, where each field spans 2.
        DataFormComponent systemFieldsForm = (DataFormComponent) systemFieldsComponent;
        systemFieldsForm.setColumn(0);
        systemFieldsForm.setColumnSpan(4);
        
        List<VeloxFieldDefinition<?>> existingDefs = new ArrayList<VeloxFieldDefinition<?>>();
        // Collects the definitions for the fields now on the form, so the fields that are neither
        // standard nor parent links can keep their place.
        for (FieldDefinitionPosition position : systemFieldsForm.getFieldDefinitionPositionList()) {
            existingDefs.add(defMap.get(position.getDataFieldName()));
        }
        
        // Remove parent-link (field type 11) and standard system field defs
        // and sort so non standard fields are in display order
        List<VeloxFieldDefinition<?>> nonStandardDefs = new ArrayList<VeloxFieldDefinition<?>>();
        for (VeloxFieldDefinition<?> existingDef : existingDefs) {
            if (existingDef.getDataFieldType().getIndex() != 11
                    && !SYSTEM_FIELDS_ORDER.contains(existingDef.getDataFieldName())) {
                nonStandardDefs.add(existingDef);
            }
        }
        // Sorting by each field's current order on the form keeps the existing arrangement of the
        // non-standard fields among themselves.
        Collections.sort(nonStandardDefs, new Comparator<VeloxFieldDefinition<?>>() {
            @Override
            public int compare(VeloxFieldDefinition<?> o1, VeloxFieldDefinition<?> o2) {
                return Integer.compare(systemFieldsForm.getFieldPosition(o1.getDataFieldName()).getOrder(),
                        systemFieldsForm.getFieldPosition(o2.getDataFieldName()).getOrder());
            }
        });
        
        int currentOrder = 0;
        List<FieldDefinitionPosition> systemFieldsPositions = new ArrayList<FieldDefinitionPosition>();
        // formColumn(i%2*2) gives columns 0, 2, 0, 2, so fields fill rows in pairs, and
        // currentOrder runs on across all three groups. For example, the four standard fields get
        // orders 0 to 3 in columns 0, 2, 0, 2, which fills exactly two rows.
        for (int i = 0; i < SYSTEM_FIELDS_ORDER.size(); i++) { // Add standard system fields
            VeloxFieldDefinition<?> def = defMap.get(SYSTEM_FIELDS_ORDER.get(i));
            def.setVisible(true);
            FieldDefinitionPosition defPos = def.fieldPositionBuilder()
                    .formColumn(i%2*2).formColumnSpan(2).order(currentOrder).build();
            systemFieldsPositions.add(defPos);
            currentOrder++;
        }
        // The column index starts again at 0 for this group. Since the four standard fields fill
        // whole rows, the first non-standard field opens a new row.
        for (int i = 0; i < nonStandardDefs.size(); i++) { // Add non standard fields in display order
            VeloxFieldDefinition<?> def = nonStandardDefs.get(i);
            FieldDefinitionPosition defPos = def.fieldPositionBuilder()
                    .formColumn(i%2*2).formColumnSpan(2).order(currentOrder).build();
            systemFieldsPositions.add(defPos);
            currentOrder++;
        }
        // With an odd count, the last non-standard field sits alone in column 0, so widening it to
        // span 4 fills its row and the parent links start on a fresh row. For example, three such
        // fields get columns 0, 2, 0, and the third is widened.
        if (nonStandardDefs.size()%2 == 1) {
            systemFieldsPositions.get(systemFieldsPositions.size()-1).setFormColumnSpan(4);
        }
        
        List<VeloxParentLinkFieldDefinition> parentLinkDefs = getParentLinkDefs(defMap);
        // String.compareTo compares case-sensitively, so upper-case display names sort before
        // lower-case ones.
        Collections.sort(parentLinkDefs, new Comparator<VeloxParentLinkFieldDefinition>() {
            @Override
            public int compare(VeloxParentLinkFieldDefinition o1, VeloxParentLinkFieldDefinition o2) {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
        for (int i = 0; i < parentLinkDefs.size(); i++) { // Add parent-links alphabetically
            VeloxParentLinkFieldDefinition def = parentLinkDefs.get(i);
            def.setVisible(true);
            FieldDefinitionPosition defPos = def.fieldPositionBuilder()
                    .formColumn(i%2*2).formColumnSpan(2).order(currentOrder).build();
            systemFieldsPositions.add(defPos);
            currentOrder++;
        }
        
        // Writes back every definition in the map, including the setVisible(true) changes made
        // above, before the layout is replaced.
        dataTypeDef.setVeloxFieldDefinitionList(new ArrayList<VeloxFieldDefinition<?>>(defMap.values()),
                managerContext.getUser());
        systemFieldsForm.setFieldDefinitionPositionList(systemFieldsPositions);
        ((DataTypeTabDefinition) layout.getDataTypeTabDefinitionList().get(0)).setDataTypeLayoutComponent(systemFieldsForm);
        dataTypeDef.setDataTypeLayout(layout, managerContext.getUser());
    }
    
    /**
     * Picks out the definitions whose field type index is 11, the same parent-link index the
     * filter above leaves out, and casts them to the parent-link class.
     */
    private static List<VeloxParentLinkFieldDefinition> getParentLinkDefs(Map<String, VeloxFieldDefinition<?>> defMap) {
        List<VeloxParentLinkFieldDefinition> retList = new ArrayList<VeloxParentLinkFieldDefinition>();
        for (VeloxFieldDefinition<?> def : defMap.values()) {
            if (def.getDataFieldType().getIndex() == 11) { // parent-link field type
                retList.add((VeloxParentLinkFieldDefinition) def);
            }
        }
        return retList;
    }

    /**
     * Builds the set of field names that should be disabled for the given values. When
     * includeNonEditable is true, non-editable fields are added. A field whose value is null or
     * absent triggers no dependency rules. A field with a value can add names through either or
     * both of two attributes.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getDisabledFieldNames(Collection<DataFieldDefinition> defs,
            Map<String, Object> fieldValues, boolean includeNonEditable) {
        Set<String> disabledFields = new HashSet<String>();
        for (DataFieldDefinition def : defs) {
            if (includeNonEditable && !def.editable) {
                disabledFields.add(def.dataFieldName);
            }
            if (fieldValues.get(def.dataFieldName) == null) {
                continue;
            }
            if (TempFieldDefUtils.DataFieldDefAttributes.DEPENDENT_DATA_FIELDS.isCompatible(def)) {
                DependentDataFields[] dependentFieldsArray = (DependentDataFields[]) TempFieldDefUtils.DataFieldDefAttributes.DEPENDENT_DATA_FIELDS.getValue(def);
                int enumIndex = -1;
                // A Boolean value maps false to 0 and true to 1. An enum value is used as its
                // Integer index. Any other type that carries dependent fields throws
                // UnsupportedOperationException. For example, a boolean set to true with an array
                // of length 2 disables the names held in element 1.
                switch (def.dataFieldType) {
                case 0: // boolean
                    enumIndex = (Boolean) fieldValues.get(def.dataFieldName) ? 1 : 0;
                    break;
                case 2: // enum
                    enumIndex = (Integer) fieldValues.get(def.dataFieldName);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported type: " + def.dataFieldType);
                }
                // Uses an entry only when the index is below the array length and the entry there
                // is not null. Otherwise the field adds nothing.
                if ((dependentFieldsArray != null) && (dependentFieldsArray.length > enumIndex)
                        && (dependentFieldsArray[enumIndex] != null)) {
                    DependentDataFields dependentFields = dependentFieldsArray[enumIndex];
                    disabledFields.addAll(Arrays.asList(dependentFields.dataFieldNameList));
                }
            }
            if (TempFieldDefUtils.DataFieldDefAttributes.DEP_FIELDS_MAP.isCompatible(def)) {
                // The map is keyed by the field's current value itself. A value with no key
                // disables nothing.
                Map<String, List<String>> dependentFieldsMap = (Map) TempFieldDefUtils.DataFieldDefAttributes.DEP_FIELDS_MAP.getValue(def);
                if (dependentFieldsMap != null) {
                    List<String> fieldsToDisable = dependentFieldsMap.get(fieldValues.get(def.dataFieldName));
                    if (fieldsToDisable != null) {
                        disabledFields.addAll(fieldsToDisable);
                    }
                }
            }
        }
        return disabledFields;
    }
    
    /**
     * Returns a new empty list for empty input without asking the server. The HashSet drops
     * duplicate names, so each type is fetched once, and the result does not follow the input
     * order. Each result is deep-copied with SerializationUtils.clone, so callers can change it
     * without touching the manager's objects.
     */
    public static Collection<DataFieldDefinitions> getDataFieldDefsUnordered(Collection<String> dataTypeNames, 
            ManagerContext managerContext) throws RemoteException, ServerException {
        if (dataTypeNames.isEmpty()) {
            return new ArrayList<DataFieldDefinitions>();
        }
        
        User user = managerContext.getUser();
        DataFieldDefinitionManager dfdMan = managerContext.getDataMgmtServer().getDataFieldDefManager(user);
        
        Set<String> uniqueDataTypeNames = new HashSet<String>(dataTypeNames);
        List<DataFieldDefinitions> retDefs = new ArrayList<DataFieldDefinitions>(uniqueDataTypeNames.size());
        for (String dataTypeName : uniqueDataTypeNames) {
            retDefs.add(SerializationUtils.clone(
                    dfdMan.getDataFieldDefinitions(dataTypeName)));
        }
        
        return retDefs;
    }

    /**
     * Walks the caller's collection over the map by type name, so the result follows the input
     * order. A name given twice appears twice, as the same object.
     */
    public static List<DataFieldDefinitions> getDataFieldDefsOrdered(Collection<String> dataTypeNames, 
            ManagerContext managerContext) throws RemoteException, ServerException {
        Map<String, DataFieldDefinitions> mappedDefs = mapDataFieldDefsByName(
                getDataFieldDefsUnordered(dataTypeNames, managerContext));
        List<DataFieldDefinitions> retDefs = new ArrayList<DataFieldDefinitions>();
        for (String dataTypeName : dataTypeNames) {
            retDefs.add(mappedDefs.get(dataTypeName));
        }
        return retDefs;
    }

    /**
     * The key is each definition set's own data type name. If two sets share a name, the later one
     * replaces the earlier.
     */
    public static Map<String, DataFieldDefinitions> mapDataFieldDefsByName(
            Collection<DataFieldDefinitions> defsCollection) throws RemoteException, ServerException {
        Map<String, DataFieldDefinitions> retMap = new HashMap<String, DataFieldDefinitions>();
        for (DataFieldDefinitions defs : defsCollection) {
            retMap.put(defs.getDataTypeName(), defs);
        }
        return retMap;
    }

}

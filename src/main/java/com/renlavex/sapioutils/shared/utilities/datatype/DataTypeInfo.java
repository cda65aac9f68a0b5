package com.renlavex.sapioutils.shared.utilities.datatype;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 
* Served to contain relevant information about a data type (its name, 
* what fields can be referenced from it, etc.)
*
*/
public class DataTypeInfo 
{
    /**
     * Fields hold the references passed in, so a caller that keeps a list or map and later changes
     * it also changes what this object reports.
     */
    private String dataTypeDisplayName;
    private String dataTypePluralName;
    /**
     * Built by DataTypeUtils.getDataTypeInfo, this list has no duplicate names and the same key
     * set as the two maps below.
     */
    private List<String> availableFieldNames;
    private Map<String, String> availableFieldDisplayNames;
    private Map<String, Short> availableFieldTypes;
    /**
     * May hold the same name more than once, since names are added without a duplicate check.
     */
    private List<String> hiddenFields;
    private List<String> descendantList;
    

    
    /** 
    * @param displayName The data type's display name.
    * @param dataTypePluralName The data type's plural display name.
    * @param fieldNames The field names of the data type.
    * @param displayNamesOfFields A map where keys are the internal 
    * names and values are the display names of the data type's 
    * fields.
    * @param fieldTypesOfFields A map where keys are the internal 
    * names and values are the field types of the data type's fields.
    * @param hiddenFieldsList The list of internal names of the 
    * data type fields that are hidden.
    * @param descendantList The names of data type's descendants.
    */
    public DataTypeInfo(
        String displayName,
        String dataTypePluralName,
        List<String> fieldNames,
        Map<String, String> displayNamesOfFields,
        Map<String, Short> fieldTypesOfFields, 
        List<String> hiddenFieldsList, 
        List<String> descendantList) {
        // No null checks: any argument may be null, and toMap then stores null under that key.
        this.dataTypeDisplayName = displayName;
        this.dataTypePluralName = dataTypePluralName;
        this.availableFieldNames = fieldNames;
        this.availableFieldDisplayNames = displayNamesOfFields;
        this.availableFieldTypes = fieldTypesOfFields;
        this.hiddenFields = hiddenFieldsList;
        this.descendantList = descendantList;
    }
    

    
    /**
    * @return The display name of the data type.
    */
    public String getDataTypeDisplayName() {
        return this.dataTypeDisplayName;
    }
    
    
    
    /**
    * @return The plural display name of the data type.
    */
    public String getDataTypePluralName() {
        return this.dataTypePluralName;
    }



    /** 
    * @return The field names of the data type.
    */
    public List<String> getAvailableFieldNames() {
        // Returns the live list; edits through it change this object and any map built by toMap.
        return this.availableFieldNames;
    }


    
    /**
    * @return A map where keys are the internal names and values are 
    * display names of the available fields.
    */
    public Map<String, String> getAvailableFieldDisplayNames() {
        return this.availableFieldDisplayNames;
    }
    
    
    
    /**
    * @return A map where keys are the internal names and values are 
    * the field types of the available fields.
    */
    public Map<String, Short> getAvailableFieldTypes() {
        return this.availableFieldTypes;
    }
    
    
    
    /** 
    * @return The list of internal names of the data type fields that 
    * are hidden.
    */
    public List<String> getHiddenFields() {
        return this.hiddenFields;
    }
    
    
    
    /**
    * @return The name of the given data type's descendants.
    */
    public List<String> getDescendantList() {
        return this.descendantList;
    }

    
    
    /** 
    * Set the data type's display name to the given string.
    * 
    * @param newVal The new value to set the data type's display 
    * name to.
    */
    public void setDataTypeDisplayName(String newVal) {
        this.dataTypeDisplayName = newVal;
    }



    /** 
    * Set the data type's plural display name to the given string.
    * 
    * @param newVal The new value to set the data type's plural 
    * display name to.
    */
    public void setDataTypePluralName(String newVal) {
        this.dataTypePluralName = newVal;
    }



    /** 
    * Set the data type's field names to the given list of strings.
    * @param fieldNameList The new value to set the data type's field 
    * names to.
    */
    public void setAvailableFieldNames(List<String> fieldNameList) {
        this.availableFieldNames = fieldNameList;
    }



    /** 
    * Set the data type's field display names to the given map of 
    * strings.
    * @param newVal The new value to set the data type's field 
    * display names to.
    */
    public void setAvailableFieldDisplayNames(Map<String, String> newVal) {
        this.availableFieldDisplayNames = newVal;
    }



    /** 
    * Set the data type's field types to the given map of fields to 
    * field type integers.
    * @param newVal The new value to set the data type's field types 
    * to.
    */
    public void setAvailableFieldTypes(Map<String, Short> newVal) {
        this.availableFieldTypes = newVal;
    }



    /**
    * Set the data type's hidden fields to the given list of strings.
    * @param newVal The new value to set the data type's hidden 
    * fields list to.
    */
    public void setHiddenFields(List<String> newVal) {
        this.hiddenFields = newVal;
    }



    /**
    * Set the data type's descendant list to the given list of 
    * strings.
    * @param newVal The new value to set the data type's list of 
    * decendants to.
    */
    public void setDescendantList(List<String> newVal) {
        this.descendantList = newVal;
    }



    /**
    * @return A map representation of this object.
    */
    public Map<String, Object> toMap() {
        // Values are put by reference, not copied, so the map shares its lists and maps with this
        // object. A new HashMap is built per call, and the seven key strings are what map
        // consumers look up.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("DataTypeDisplayName", dataTypeDisplayName);
        map.put("DataTypePluralDisplayName", dataTypePluralName);
        map.put("FieldNameList", availableFieldNames);
        map.put("FieldNameToDisplayNameMap", availableFieldDisplayNames);
        map.put("FieldNameToFieldTypeMap", availableFieldTypes);
        map.put("HiddenFields", hiddenFields);
        map.put("DescendantList", descendantList);
        return map;
    }

}

package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datafielddefinition.DateFieldDefinition;
import com.renlavex.api.datafielddefinition.DoubleFieldDefinition;
import com.renlavex.api.datafielddefinition.FileFieldDefinition;
import com.renlavex.api.datafielddefinition.IntegerFieldDefinition;
import com.renlavex.api.datafielddefinition.LongFieldDefinition;
import com.renlavex.api.datafielddefinition.PickListFieldDefinition;
import com.renlavex.api.datafielddefinition.SelectionFieldDefinition;
import com.renlavex.api.datafielddefinition.ShortFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.synergy.SynergyData;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapioutils.shared.exceptions.NoSuchDataFieldException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to assist in procedural generation of forms for Client Callback classes.
 */
public class FormBuilder extends ManagerBase {

    /**
     * True static data -- used for caching purposes.
     */
    private static Map<String, DataFieldDefinitions> cachedDefinitionsFromSynergies = new HashMap<>();

    /**
     * Data field definitions that are being built.
     */
    private DataFieldDefinitions dataFieldDefinitions;

    /**
     * Counter for automatic order assignment.
     */
    private int formCounter;

    //constants used for field type string values.
    public static final String FIELD_SELECTION = "Selection";
    public static final String FIELD_STRING = "String";
    public static final String FIELD_BOOLEAN = "Boolean";
    public static final String FIELD_DOUBLE = "Double";
    public static final String FIELD_LONG = "Long";
    public static final String FIELD_DATE = "Date";
    public static final String FIELD_PICKLIST = "Picklist";
    public static final String FIELD_SHORT = "Short";
    public static final String FIELD_FILE = "File";
    public static final String FIELD_INTEGER = "Integer";

    /**
     * Creates a new instance of the FormBuilder class.
     * @param managerContext Manager context.
     */
    public FormBuilder(ManagerContext managerContext) {
        this(managerContext, null);
    }

    /**
     * Creates a new instance of the FormBuilder class.
     * @param managerContext Manager context.
     * @param dataTypeName Name of the data type to create a FormBuilder for.
     */
    public FormBuilder(ManagerContext managerContext, String dataTypeName) {
        this(managerContext.getExemplarContext(), dataTypeName);
    }

    /**
     * Creates a new instance of the FormBuilder class.
     * @param exemplarContext Exemplar context.
     */
    public FormBuilder(ExemplarContext exemplarContext) {
        this(exemplarContext, null);
    }

    /**
     * Creates a new instance of the FormBuilder class.
     * @param exemplarContext Exemplar context.
     * @param dataTypeName Name of the data type to create a FormBuilder for.
     */
    public FormBuilder(ExemplarContext exemplarContext, String dataTypeName) {
        setExemplarContext(exemplarContext);
        this.dataFieldDefinitions = new DataFieldDefinitions(dataTypeName != null ? dataTypeName : "NewForm");
        this.formCounter = 0;
    }

    /**
     * Fetches a new DataFieldDefinitions object from the data in the SYNERGY file at the location specified.
     * The returned object is a copy -- it should be safe to mutate without worrying about making changes to the original.
     * @param classFromJar - A class from the JAR that we are using to run the synergy code.
     * @param tempDataTypeName - Any string, this will be set as the data type when it fetched the synergy
     * @param synergyLocation - Filesystem path relative to the JAR
     * @return A copy of the DataFieldDefinitions
     * @throws ServerException
     * @throws IOException
     */
    public DataFieldDefinitions fetchDataFieldDefinitionsFromSynergy(Class classFromJar, String tempDataTypeName, String synergyLocation) throws ServerException, IOException {

        // Look for data on the cache.
        if (cachedDefinitionsFromSynergies.containsKey(synergyLocation)) {
            // We found the requested data in the cache.
            return FieldDefinitions.getNonSystemFieldDefinitions(cachedDefinitionsFromSynergies.get(synergyLocation));
        }

        // We didn't find the data in the cache, so we need to generate it.
        // Instantiate the synergy data from a file.
        byte[] synergyBytes = ResourceLoader.getResourceBytes(classFromJar, synergyLocation);
        SynergyData synergyData = dataMgmtServer.getSystemManager(user).createSynergyData(user);
        // Overwrite mode is turned off before reading the file bytes.
        synergyData.setOverwriteMode(false);
        synergyData.read(user, synergyBytes, "temp.ssg", null);

        // Get a reference to the field definitions and data forms.
        List<DataFieldDefinition> definitions = synergyData.getDataFieldDefinitionList();
        List<DataForm> dataFormList = synergyData.getDataFormList();

        // Create a new DataFieldDefinitions object and copy the field definitions into it.
        DataFieldDefinitions defs = new DataFieldDefinitions(tempDataTypeName);
        for (DataFieldDefinition def : definitions) {
            defs.set(def);
        }
        // The form list travels with the definitions so that the forms can be rebuilt from it
        // later.
        defs.setDataFormList(dataFormList); // Set the form list so that we can easily bring over the forms.

        // Cache the results and return a copy.
        cachedDefinitionsFromSynergies.put(synergyLocation, defs);
        return FieldDefinitions.getNonSystemFieldDefinitions(defs);
    }

    /**
     * Returns a new FieldDefinitionValues instance containing data required to add a field to the current field definitions.
     *
     * @deprecated Use the new way. create object new FieldDefinitionValues and call specific setters
     *
     * @param defaultValue   Default value to assigned to the field.
     * @param editable       True if the value is editable, or false if it is not editable.
     * @param required       True if the value is required, or false if it is not required.
     * @param fieldType      Type of the field.
     */
    @Deprecated
    public FieldDefinitionValues getFieldDefinitionValues(Object defaultValue, Boolean editable, Boolean required, String fieldType) {
        return new FieldDefinitionValues(defaultValue, editable, required, fieldType);
    }

    /**
     * Returns a new FieldDefinitionValues instance containing data required to add a field to the current field definitions.
     *
     * @deprecated Use the new way. create object new FieldDefinitionValues and call specific setters
     *
     * @param defaultValue   Default value to assigned to the field.
     * @param editable       True if the value is editable, or false if it is not editable.
     * @param required       True if the value is required, or false if it is not required.
     * @param fieldType      Type of the field.
     * @param formCol        Form column on which to display the field.
     * @param formOrder      Order in which to display the field on the form.
     * @param formColSpan    Number of columns required so that all data can be displayed correctly.
     * @param displayName    Name to use when displaying the field data.
     * @param pickListName   Name of the picklist to use for the field, if applicable.
     */
    @Deprecated
    public FieldDefinitionValues getFieldDefinitionValues(Object defaultValue, Boolean editable, Boolean required, String fieldType, Integer formCol, Integer formOrder, Integer formColSpan, String displayName, String pickListName) {
        return new FieldDefinitionValues(defaultValue, editable, required, fieldType,
                formCol, formOrder, formColSpan,
                displayName, pickListName);
    }

    /**
     * Returns a new FieldDefinitionValues instance containing data required to add a field to the current field definitions.
     *
     * @deprecated Use the new way. create object new FieldDefinitionValues and call specific setters
     *
     *
     * @param defaultValue   Default value to assigned to the field.
     * @param editable       True if the value is editable, or false if it is not editable.
     * @param required       True if the value is required, or false if it is not required.
     * @param visible        True if the value is visible, or false if it is not visible.
     * @param fieldType      Type of the field.
     * @param formCol        Form column on which to display the field.
     * @param formOrder      Order in which to display the field on the form.
     * @param formColSpan    Number of columns required so that all data can be displayed correctly.
     * @param displayName    Name to use when displaying the field data.
     * @param pickListName   Name of the picklist to use for the field, if applicable.
     */
    @Deprecated
    public FieldDefinitionValues getFieldDefinitionValues(Object defaultValue, Boolean editable, Boolean required, Boolean visible, String fieldType, Integer formCol, Integer formOrder, Integer formColSpan, String displayName, String pickListName) {
        return new FieldDefinitionValues(defaultValue, editable, required, visible, fieldType,
                formCol, formOrder, formColSpan,
                displayName, pickListName);
    }

    /**
     * add existing field definitions
     *
     * @param fields - map of field name and field attributes
     * @param fieldNameList - list of fields names
     * @param formDisplayName - name of form
     * @param dataType - name of tableName
     * @throws RemoteException
     * @throws ServerException
     */
    public void addFieldDefinitions(Map<String, FieldDefinitionValues> fields,
            List<String> fieldNameList, String formDisplayName, String dataType)
            throws RemoteException, ServerException {

        // Only fields that exist on the data type are copied; missing ones are logged and skipped,
        // so the generated form can have fewer fields than fieldNameList.
        DataFieldDefinitions tempDefinitions = new DataFieldDefinitions(dataType);
        FieldDefinitions fieldDefinitions = new FieldDefinitions(dataType, exemplarContext);
        for (String fieldName : fieldNameList) {

            if (fieldDefinitions.isFieldExist(fieldName)) {
                DataFieldDefinition dataFieldDefinition =
                        fieldDefinitions.getDefinition(fieldName);
                tempDefinitions.set(dataFieldDefinition);
            } else {
                logInfo("Data type " + dataType + " does not contain field " + fieldName + ". Skipping.");
            }
        }

        // The collected definitions are then merged with the caller's values under one new form
        // named formDisplayName.
        addFieldDefinitions(tempDefinitions, fields, formDisplayName);
    }

    /**
     * Adds the fields in the map (name and field definition values) to the list of fields to be used for form generation.
     *
     * This version of addFieldDefinitions defaults null values to fixed defaults.
     *
     * @param fields         Maps field names to field definition values.
     * @param formDisplayName    Name to use for the form.
     * @throws RemoteException
     * @throws ServerException
     */
    public void addFieldDefinitions(Map<String, FieldDefinitionValues> fields, String formDisplayName) throws RemoteException, ServerException {
        // An empty source map means every null value falls back to the fixed defaults.
        addFieldDefinitions(fields, new HashMap<String, DataFieldDefinition>(), formDisplayName);
    }

    /**
     * Adds the fields in the map (name and field definition values) to the list of fields to be used for form generation.
     *
     * This version of addFieldDefinitions defaults null values based on some original field definitions.
     *
     * @param fields         Maps field names to field definition values.
     * @param sourceFields   Maps field names to the definitions used for defaulting null values.
     * @param formDisplayName    Name to use for the form.
     * @throws RemoteException
     * @throws ServerException
     */
    public void addFieldDefinitions(Map<String, FieldDefinitionValues> fields, Map<String, DataFieldDefinition> sourceFields, String formDisplayName) throws RemoteException, ServerException {
        // Definitions are built in a temporary collection first and then passed through the
        // three-argument overload, which creates the form and applies the per-type values such as
        // default value and pick list.
        DataFieldDefinitions tempDefinitions = new DataFieldDefinitions(this.dataFieldDefinitions.getDataTypeName());

        int fieldOrder = 0; // Used for order if everything is null
        // Fields follow the map's iteration order, so with a HashMap both the counter-assigned
        // orders and the columns depend on hashing unless formOrder is given.
        for (String fieldName : fields.keySet()) {
            FieldDefinitionValues fieldValues = fields.get(fieldName);
            // A null sourceFields map is treated like an empty one: every field is then built from
            // its fieldType with fixed defaults.
            DataFieldDefinition sourceField = sourceFields != null ? sourceFields.get(fieldName) : null;

            Object definition = null;

            if (sourceField == null) {
                // With no source field the definition class comes from fieldType; an unknown or
                // null fieldType leaves definition null and the cast below throws
                // NullPointerException, and a null fieldType also makes the switch itself throw.
                switch(fields.get(fieldName).fieldType) {
                    case FIELD_BOOLEAN: definition = new BooleanFieldDefinition(); break;
                    case FIELD_DOUBLE: definition = new DoubleFieldDefinition(); break;
                    case FIELD_LONG: definition = new LongFieldDefinition(); break;
                    case FIELD_SELECTION: definition = new SelectionFieldDefinition(); break;
                    case FIELD_STRING: definition = new StringFieldDefinition(); break;
                    case FIELD_DATE: definition = new DateFieldDefinition(); break;
                    case FIELD_PICKLIST: definition = new PickListFieldDefinition(); break;
                    case FIELD_SHORT: definition = new ShortFieldDefinition(); break;
                    case FIELD_INTEGER: definition = new IntegerFieldDefinition(); break;
                    case FIELD_FILE: definition = new FileFieldDefinition(); break;
                    default: break;
                }
            } else {
                // The source definition is cloned so its type-specific settings carry over without
                // mutating the caller's map.
                definition = SerializationUtils.clone(sourceField);
            }


            ((DataFieldDefinition)definition).dataFieldName = fieldName;
            ((DataFieldDefinition)definition).displayName   = StringUtils.isNotBlank(fieldValues.displayName)
                                                              ? fieldValues.displayName
                                                              : sourceField != null ? sourceField.displayName : fieldName;
            ((DataFieldDefinition)definition).required      = fieldValues.required != null
                                                              ? fieldValues.required
                                                              : sourceField != null ? sourceField.required : false;
            ((DataFieldDefinition)definition).editable      = fieldValues.editable != null
                                                              ? fieldValues.editable
                                                              : sourceField != null ? sourceField.editable : true;
            ((DataFieldDefinition)definition).formColSpan   = fieldValues.formColSpan != null
                                                              ? fieldValues.formColSpan
                                                              : sourceField != null ? sourceField.formColSpan : 2;
            ((DataFieldDefinition)definition).description   = StringUtils.isNotBlank(fieldValues.description)
                                                              ? fieldValues.description
                                                              : sourceField != null ? sourceField.description : null;
            ((DataFieldDefinition)definition).tag           = fieldValues.tag != null
                                                              ? fieldValues.tag
                                                              : sourceField != null ? sourceField.tag : null;
            ((DataFieldDefinition)definition).visible       = fieldValues.visible != null
                                                              ? fieldValues.visible
                                                              : sourceField != null ? sourceField.visible : true;
            ((DataFieldDefinition)definition).dataTypeName  = StringUtils.isNotBlank(fieldValues.dataTypeName)
                                                              ? fieldValues.dataTypeName
                                                              : sourceField != null ? sourceField.dataTypeName : "";

            // The running counter only advances for fields that take their order from it. Example:
            // three fields with no order and no source get 0, 1, 2; if the middle one had
            // formOrder 9, the others get 0 and 1.
            int currentOrder = fieldOrder;
            if (fieldValues.formOrder != null) {
                currentOrder = fieldValues.formOrder;
            } else if (sourceField != null) {
                currentOrder = sourceField.order;
            } else { // Two conditions -- no field values, no source
                fieldOrder++; // Increment only if nothing else is possible.
            }
            ((DataFieldDefinition)definition).order         = currentOrder;

            // Without an explicit or source column the field alternates by its order: even orders
            // go to column 0, odd to column 2, which with the default span of 2 places two fields
            // per row.
            if (fieldValues.formCol != null) {
                ((DataFieldDefinition)definition).formCol = fieldValues.formCol;
            } else if (sourceField != null) {
                ((DataFieldDefinition)definition).formCol = sourceField.formCol;
            } else {
                ((DataFieldDefinition)definition).formCol = currentOrder % 2 == 0 ? 0 : 2; // If no explicitly set formCol, alternate through formCols 0 and 2.
            }
                ((DataFieldDefinition)definition).formName      = formDisplayName;

            tempDefinitions.set((DataFieldDefinition)definition);
        }

        addFieldDefinitions(tempDefinitions, fields, formDisplayName);
    }

    /**
     * Adds an existing set of DataFieldDefinitions (such as those originating from a synergy file) to the list of fields to be used for form generation.
     *
     * Order, column, and form information is respected.  The field name is forced, and all other data are optional.  Any null values default to the field
     * definition mined from the synergy file.
     *
     * @param fieldDefinitions Contains form name and containing field information
     * @param fields Contains field name and containing field values.
     */
    public void addFieldDefinitions(DataFieldDefinitions fieldDefinitions, Map<String, FieldDefinitionValues> fields) {
        // Forms are sorted by their order so that each form is added to this builder in that
        // sequence; fields whose form name matches no form in the list are never added.
        List<DataForm> formList = fieldDefinitions.getDataFormList(false);
        Collections.sort(formList, new FormComparator());

        Map<String, DataFieldDefinition> fieldNameToDefinitionMap = new HashMap<String, DataFieldDefinition>();
        Map<String, List<String>> formNameToFieldName = new HashMap<String, List<String>>();
        for (DataFieldDefinition field : fieldDefinitions.getDataFieldDefinitionList()) {
            String formDisplayName = field.formName;
            String fieldName = field.dataFieldName;

            // A duplicate field name replaces the earlier definition in this map but is listed
            // twice under its form name.
            fieldNameToDefinitionMap.put(fieldName, field);

            if (!formNameToFieldName.containsKey(formDisplayName)) {
                formNameToFieldName.put(formDisplayName, new ArrayList<String>());
            }

            formNameToFieldName.get(formDisplayName).add(fieldName);
        }

        // Sort by form order
        for (DataForm form : formList) {
            String formDisplayName = form.getName();

            if (formNameToFieldName.containsKey(formDisplayName)) {
                DataFieldDefinitions tempDefinitions = new DataFieldDefinitions(fieldDefinitions.getDataTypeName());

                // Iterating over fields as they are in the original definition
                for (String fieldName : formNameToFieldName.get(formDisplayName)) {
                    tempDefinitions.set(fieldNameToDefinitionMap.get(fieldName));
                }

                // One call per form, so each form in the list becomes a new generated form with
                // its own counter-based name.
                addFieldDefinitions(tempDefinitions, fields, formDisplayName);
            }
        }
    }

    /**
     * Adds the fields in the map (name and field definition values) to the list of fields to be used for form generation.
     * @param fieldDefinitions   DataFieldDefinitions to add to the form
     * @param fields         Maps field names to field definition values.
     * @param formDisplayName    Name to use for the form.
     */
    public void addFieldDefinitions(DataFieldDefinitions fieldDefinitions, Map<String, FieldDefinitionValues> fields, String formDisplayName) {
        // Each call appends one form named "Form_0", "Form_1", ... and uses the counter value both
        // in the name and as the form's order, then advances it, so forms added by one builder
        // keep the sequence of the calls.
        String formName = "Form_" + formCounter;
        this.dataFieldDefinitions.addDataForm(new DataForm(formName, formDisplayName, formCounter++));

        for (DataFieldDefinition existingFieldDef : fieldDefinitions.getDataFieldDefinitionList()) {
            // The field is cloned by serialization so that changes made here never touch the
            // caller's definitions; with no matching entry in fields, the field is copied
            // unchanged except for its form name.
            Object definition = SerializationUtils.clone(existingFieldDef);

            String fieldName = ((DataFieldDefinition)definition).dataFieldName;
            FieldDefinitionValues fieldValues = fields.get(fieldName);

            if (fieldValues == null) {
                ((DataFieldDefinition)definition).formName = formDisplayName;
                this.dataFieldDefinitions.set((DataFieldDefinition)definition);
                continue;
            }

            // Set and transfer values that are always present
            String defaultValue = fieldValues.defaultValue == null ? null : fieldValues.defaultValue.toString();
            // The cast follows fieldValues.fieldType, not the cloned definition's class, so a
            // fieldType that disagrees with the definition throws ClassCastException; an unknown
            // or null fieldType skips the default-value step entirely.
            if (FIELD_BOOLEAN.equals(fieldValues.fieldType)) {
                BooleanFieldDefinition fieldDefinition = (BooleanFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                definition = fieldDefinition;
            } else if (FIELD_DOUBLE.equals(fieldValues.fieldType)) {
                DoubleFieldDefinition fieldDefinition = (DoubleFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                definition = fieldDefinition;
            } else if (FIELD_LONG.equals(fieldValues.fieldType)) {
                LongFieldDefinition fieldDefinition = (LongFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                definition = fieldDefinition;
            } else if (FIELD_SELECTION.equals(fieldValues.fieldType)) {
                SelectionFieldDefinition fieldDefinition = (SelectionFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                // A blank pick list name leaves the selection definition's existing pick list in
                // place, while directEdit is always overwritten and is true unless the caller
                // changed directEntry.
                if (StringUtils.isNotBlank(fieldValues.pickListName)) fieldDefinition.setPickList(fieldValues.pickListName);
                fieldDefinition.directEdit = fieldValues.directEntry;
                definition = fieldDefinition;
            } else if (FIELD_PICKLIST.equals(fieldValues.fieldType)) {
                PickListFieldDefinition fieldDefinition = (PickListFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                // Only a null check here, unlike the selection branch, so an empty pick list name
                // still replaces the existing one.
                if (fieldValues.pickListName != null) fieldDefinition.pickListName = fieldValues.pickListName;
                definition = fieldDefinition;
            } else if (FIELD_STRING.equals(fieldValues.fieldType)) {
                StringFieldDefinition fieldDefinition = (StringFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                if (fieldValues.numOfLines != null) fieldDefinition.numLines = fieldValues.numOfLines;
                definition = fieldDefinition;
            } else if (FIELD_DATE.equals(fieldValues.fieldType)) {
                DateFieldDefinition fieldDefinition = (DateFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                definition = fieldDefinition;
            } else if (FIELD_SHORT.equals(fieldValues.fieldType)) {
                ShortFieldDefinition fieldDefinition = (ShortFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                definition = fieldDefinition;
            } else if (FIELD_INTEGER.equals(fieldValues.fieldType)) {
                IntegerFieldDefinition fieldDefinition = (IntegerFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                definition = fieldDefinition;
            } else if (FIELD_FILE.equals(fieldValues.fieldType)) {
                FileFieldDefinition fieldDefinition = (FileFieldDefinition)definition; fieldDefinition.defaultValue = defaultValue;
                definition = fieldDefinition;
            }

            // Each override is applied only when set, so null leaves the value from the cloned
            // definition; description and tag accept empty strings, while displayName must be
            // non-blank.
            if (fieldValues.editable  != null) ((DataFieldDefinition)definition).editable  = fieldValues.editable;
            if (fieldValues.required  != null) ((DataFieldDefinition)definition).required  = fieldValues.required;
            if (fieldValues.visible   != null) ((DataFieldDefinition)definition).visible   = fieldValues.visible;
            if (fieldValues.description != null) ((DataFieldDefinition)definition).description = fieldValues.description;
            if (fieldValues.tag       != null) ((DataFieldDefinition)definition).tag       = fieldValues.tag;
            if (StringUtils.isNotBlank(fieldValues.displayName)) ((DataFieldDefinition)definition).displayName = fieldValues.displayName;
            if (fieldValues.formColSpan != null) ((DataFieldDefinition)definition).formColSpan = fieldValues.formColSpan;
            if (fieldValues.formOrder != null) ((DataFieldDefinition)definition).order = fieldValues.formOrder;
            if (fieldValues.formCol   != null) ((DataFieldDefinition)definition).formCol = fieldValues.formCol;
            ((DataFieldDefinition)definition).formName = formDisplayName;

            this.dataFieldDefinitions.set((DataFieldDefinition)definition);
        }
    }

    /**
     * Shows a dialog with the record field values for the passed-in record that are editable based on the passed-in boolean.
     * It will show the user all of the non-system fields.
     * @param record that contains the field values to show
     * @param isEditable if true, all fields are editable, if false, all fields are shown but they are disabled.
     * @return a hashmap of the field values entered by the user (non-modified fields are included)
     * @throws RemoteException
     * @throws ServerException
     */
    public Map<String, Object> showFieldEntryDialog(DataRecord record, boolean isEditable) throws RemoteException, ServerException {
        // The title is built from the record's data type name, and no message is shown.
        return showFieldEntryDialog(record, isEditable, "Show " + record.getDataTypeName(), null);
    }

    /**
     * Shows a dialog with the record field values for the passed-in record that are editable based on the passed-in boolean.
     * @param record that contains the field values to show
     * @param isEditable if true, all fields are editable, if false, all fields are shown but they are disabled.
     * @param title the title to show on the dialog box
     * @param message the message to show on the dialog box
     * @return a hashmap of the field values entered by the user (non-modified fields are included)
     * @throws RemoteException
     * @throws ServerException
     */
    public Map<String, Object> showFieldEntryDialog(DataRecord record, boolean isEditable, String title, String message) throws RemoteException, ServerException {
        // The definitions are copied with system fields removed because the client callback
        // mutates the definitions it is given.
        DataFieldDefinitions copiedDefs = copyAndRemoveSystemFields(dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(record.getDataTypeName())) ; // This is needed because the clientCallback mutates the definitions passed into it
        return showFieldEntryDialog(record, copiedDefs, isEditable, title, message);
    }

    /**
     * Shows a dialog with the record field values for the passed-in record that are editable based on the passed-in boolean.
     * @param record       that contains the field values to show
     * @param copiedDefs   of the fields to show on the dialog box, this object will be mutated with default values
     * @param isEditable   if true, all fields are editable, if false, all fields are shown but they are disabled.
     * @param title        the title to show on the dialog box
     * @param message      the message to show on the dialog box
     * @return a hashmap of the field values entered by the user (non-modified fields are included)
     * @throws RemoteException
     * @throws ServerException
     */
    public Map<String, Object> showFieldEntryDialog(DataRecord record, DataFieldDefinitions copiedDefs, boolean isEditable, String title, String message) throws RemoteException, ServerException {
        Map<String, Object> fieldValueMap = record.getFields(user);
        return showFieldEntryDialog(fieldValueMap, copiedDefs, isEditable, title, message, null);
    }

    /**
     * Shows a dialog with the field values passed-in, the editability of the fields is left unchanged
     * @param fields containing the field values and names to show, if a field on the copiedDefs is not in this map, it won't be set (null values are allowed)
     * @param copiedDefs contains definitions to show on the dialog box, this object will be mutated with default values
     * @param title the title to show on the dialog box
     * @param message the message to show on the dialog box
     * @param formsToShow the forms that need to be shown
     * @return a hashmap of the field values entered by the user (non-modified fields are included)
     * @throws RemoteException
     * @throws ServerException
     */
    public Map<String, Object> showFieldEntryDialog(Map<String, Object> fields, DataFieldDefinitions copiedDefs, String title, String message, Collection<String> formsToShow) throws RemoteException, ServerException {
        return showFieldEntryDialog(fields, copiedDefs, null, title, message, formsToShow);
    }

    /**
     * Shows a dialog with the field values passed-in, all fields will be editable or disabled based on the passed in boolean
     * @param fields containing the field values and names to show, if a field on the copiedDefs is not in this map, it won't be set (null values are allowed)
     * @param copiedDefs contains definitions to show on the dialog box, this object will be mutated with default values
     * @param isEditable if not null and true, all fields are editable, if not null and false, all fields are shown but they are disabled, if null no changes to the field definitions are made (other than default values)
     * @param title the title to show on the dialog box
     * @param message the message to show on the dialog box
     * @param formsToShow the forms that need to be shown
     * @return a hashmap of the field values entered by the user (non-modified fields are included)
     * @throws RemoteException
     * @throws ServerException
     */
    public Map<String, Object> showFieldEntryDialog(Map<String, Object> fields, DataFieldDefinitions copiedDefs, Boolean isEditable, String title, String message, Collection<String> formsToShow) throws RemoteException, ServerException {

        List<DataFieldDefinition> defs = copiedDefs.getDataFieldDefinitionList();

        Iterator<DataFieldDefinition> defItr = defs.iterator();
        while(defItr.hasNext()) {
            DataFieldDefinition def = defItr.next();

            // When formsToShow is given, fields with no form name or on an unlisted form are
            // removed from copiedDefs itself; a null formsToShow keeps every field.
            if (formsToShow != null && (def.formName == null || !formsToShow.contains(def.formName))) {
                defItr.remove();
                continue;
            }


            // With a null fields map, filtering still happens but neither default values nor
            // editability are changed for any field.
            if (fields == null) continue;
            Object value = fields.get(def.dataFieldName);

            // Use the passed-in value as the default value of the field, keyed by field type code.
            if (value != null) {
                switch (def.dataFieldType) {
                    case 0: {
                        BooleanFieldDefinition booleanDef = (BooleanFieldDefinition) def;
                        booleanDef.defaultValue = value.toString();
                    } break;
                    case 7: {
                        DateFieldDefinition dateDef = (DateFieldDefinition) def;
                        dateDef.defaultValue = value.toString();
                    } break;
                    case 1: {
                        DoubleFieldDefinition doubleDef = (DoubleFieldDefinition) def;
                        doubleDef.defaultValue = value.toString();
                    } break;
                    case 4: {
                        IntegerFieldDefinition integerDef = (IntegerFieldDefinition) def;
                        integerDef.defaultValue = value.toString();
                    } break;
                    case 3: {
                        LongFieldDefinition longDef = (LongFieldDefinition) def;
                        longDef.defaultValue = value.toString();
                    } break;
                    case 5: {
                        ShortFieldDefinition shortDef = (ShortFieldDefinition) def;
                        shortDef.defaultValue = value.toString();
                    } break;
                    case 6: {
                        StringFieldDefinition stringDef = (StringFieldDefinition) def;
                        stringDef.defaultValue = value.toString();
                    } break;
                    case 10: {
                        SelectionFieldDefinition selectionDef = (SelectionFieldDefinition) def;
                        selectionDef.defaultValue = value.toString();
                    } break;
                    case 13: {
                        PickListFieldDefinition picklistDef = (PickListFieldDefinition) def;
                        picklistDef.defaultValue = value.toString();
                    } break;
                    default:
                        break;
                }
            }

            // A null isEditable leaves each field's own editability; otherwise every remaining
            // field is forced to the given value.
            if (isEditable == null) continue;
            if (isEditable) {
                def.editable = true;
            } else {
                def.editable = false;
            }
        }

        // The callback receives the mutated copiedDefs, so the caller's object reflects the
        // removals and defaults after this returns.
        return clientCallback.showFieldEntryDialog(title, message, copiedDefs);

    }

    /**
     * Shows a dialog with the field values passed-in, all fields will be editable or disabled based on the passed in boolean
     * @param record The data record where we get the defs from.  It will be used as the base and mutated based on the passed-in field map.
     * @param fields containing the field values and names to show, if a field on the copiedDefs is not in this map, it won't be set (null values are allowed)
     * @param isEditable if true, all fields are editable, if false, all fields are shown but they are disabled.
     * @param title the title to show on the dialog box
     * @param message the message to show on the dialog box
     * @param formsToShow the forms that need to be shown
     * @return a hashmap of the field values entered by the user (non-modified fields are included)
     * @throws RemoteException
     * @throws ServerException
     */
    public Map<String, Object> showFieldEntryDialog(DataRecord record, Map<String, Object> fields, boolean isEditable, String title, String message, Collection<String> formsToShow) throws RemoteException, ServerException {
        DataFieldDefinitions theDefs = dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitions(record.getDataTypeName());
        // A copy without system fields is used because the client callback mutates the definitions
        // passed into it.
        DataFieldDefinitions copiedDefs = FieldDefinitions.getNonSystemFieldDefinitions(theDefs) ; // This is needed because the clientCallback mutates the definitions passed into it
        return showFieldEntryDialog(fields, copiedDefs, isEditable, title, message, formsToShow);
    }


    /**
     * Builds a standalone set of definitions for a data type, with the given values as defaults,
     * for the listed forms only. The builder's own definitions are swapped out during the build
     * and restored afterwards, so calls here leave the current form unchanged.
     */
    public DataFieldDefinitions getFieldsWithValues(String dataType, Map<String, Object> fieldValues, List<String> formsToDisplay) throws RemoteException, ServerException{
        DataFieldDefinitions tempDefinitions = this.dataFieldDefinitions;
        this.dataFieldDefinitions = new DataFieldDefinitions(dataType);
        FieldDefinitions fieldDefs = new FieldDefinitions(dataType, exemplarContext);
        Map<String, FieldDefinitionValues> fields = new HashMap<String, FormBuilder.FieldDefinitionValues>();
        Map<String, List<String>> formNameToFields = new HashMap<String, List<String>>();

        // A null value map means every field uses the data type's own default value.
        if (fieldValues == null) fieldValues = new HashMap<String, Object>();

        for (DataFieldDefinition field : fieldDefs.getDefinitions().getDataFieldDefinitionList()) {

            // Only field types listed in FIELD_SHORT_TO_STRING are handled; others are logged and
            // skipped.
            if (FIELD_SHORT_TO_STRING.containsKey(field.dataFieldType)) {

                // An entry present with a null value is kept as null rather than falling back to
                // the data type default.
                Object value = fieldValues.containsKey(field.dataFieldName) ? fieldValues.get(field.dataFieldName) : fieldDefs.getDefaultValue(field.dataFieldName);

                fields.put(field.dataFieldName, getFieldDefinitionValues(value, field.editable, field.required, FIELD_SHORT_TO_STRING.get(field.dataFieldType)));
                // formsToDisplay must not be null; fields on forms not listed get values built but
                // are never added to a form.
                if (formsToDisplay.contains(field.formName)) {

                    if (!formNameToFields.containsKey(field.formName)) formNameToFields.put(field.formName, new ArrayList<String>());

                    formNameToFields.get(field.formName).add(field.dataFieldName);
                }


            } else logInfo("Field type \"" + field.dataFieldType + "\" for field \"" + field.dataFieldName + "\" is not supported by the FormBuilder. Skipping.");
        }


        List<Form> formList = new ArrayList<FormBuilder.Form>();
        for (String formName : formNameToFields.keySet()) {
            // Forms are sorted by their stored order so the generated forms appear in that
            // sequence; Form.compareTo treats a null order as equal to anything.
            Integer formOrder = fieldDefs.getForm(formName).getOrder();
            formList.add(new Form(formOrder, formName));
        }
        Collections.sort(formList);

        for (Form form : formList) {
            addFieldDefinitions(fields, formNameToFields.get(form.getFormName()), form.getFormName(), dataType);
        }

        DataFieldDefinitions builtDefinitions = this.dataFieldDefinitions;
        this.dataFieldDefinitions = tempDefinitions;
        return builtDefinitions;
    }

    /**
     * Returns a copy of definitionsToModify whose defaults come from fieldValues for the fields
     * present there, keeping every form; the builder's own definitions are restored before
     * returning.
     */
    public DataFieldDefinitions getFieldsWithValues(DataFieldDefinitions definitionsToModify, Map<String, Object> fieldValues) throws RemoteException, ServerException{
        DataFieldDefinitions tempDefinitions = this.dataFieldDefinitions;
        this.dataFieldDefinitions = new DataFieldDefinitions(definitionsToModify.getDataTypeName());
        Map<String, FieldDefinitionValues> fields = new HashMap<String, FormBuilder.FieldDefinitionValues>();

        // With no values the input object itself is returned unchanged, not a copy.
        if (fieldValues == null) {
            this.dataFieldDefinitions = tempDefinitions;
            return definitionsToModify;
        }

        for (DataFieldDefinition field : definitionsToModify.getDataFieldDefinitionList()) {
            String dataFieldName = field.dataFieldName;

            // Fields of unsupported types, or with no entry in fieldValues, still appear in the
            // result with their original settings.
            if(FIELD_SHORT_TO_STRING.containsKey(field.dataFieldType) && fieldValues.containsKey(dataFieldName)){

                FieldDefinitionValues values = new FieldDefinitionValues(field.displayName);
                values.setFieldType(FIELD_SHORT_TO_STRING.get(field.dataFieldType));
                values.setDefaultValue(fieldValues.get(dataFieldName));
                fields.put(dataFieldName, values);
            }
        }

        addFieldDefinitions(definitionsToModify, fields);
        DataFieldDefinitions builtDefinitions = this.dataFieldDefinitions;
        this.dataFieldDefinitions = tempDefinitions;
        return builtDefinitions;
    }

    public DataFieldDefinitions getDataFieldDefinitions() {
        return dataFieldDefinitions;
    }

    /**
     * Converts a definition back into values that reproduce it; unsupported type codes throw
     * NoSuchDataFieldException instead of returning a partial object.
     */
    public FieldDefinitionValues getFieldDefinitionValue(DataFieldDefinition dataFieldDefinition) throws NoSuchDataFieldException {

        if (!FIELD_SHORT_TO_STRING.containsKey(dataFieldDefinition.dataFieldType))
            throw new NoSuchDataFieldException("DataFieldDefinition field with type " + dataFieldDefinition.dataFieldType + " is not supported by the FormBuilder utility class.");

        FieldDefinitionValues fieldDefValues =  new FieldDefinitionValues(dataFieldDefinition.displayName);
        fieldDefValues.setDataType(dataFieldDefinition.dataTypeName);
        fieldDefValues.setDefaultValue(FieldDefinitions.getDefaultValue(dataFieldDefinition));
        fieldDefValues.setDescription(dataFieldDefinition.description);
        fieldDefValues.setDisplayName(dataFieldDefinition.displayName);
        fieldDefValues.setEditable(dataFieldDefinition.editable);
        fieldDefValues.setFieldType(FIELD_SHORT_TO_STRING.get(dataFieldDefinition.dataFieldType));
        fieldDefValues.setFormCol(dataFieldDefinition.formCol);
        fieldDefValues.setFormColSpan(dataFieldDefinition.formColSpan);
        fieldDefValues.setFormOrder(dataFieldDefinition.order);
        fieldDefValues.setRequired(dataFieldDefinition.required);
        fieldDefValues.setTag(dataFieldDefinition.tag);
        fieldDefValues.setVisible(dataFieldDefinition.visible);

        // Type specific values: 6 = string, 13 = pick list, 10 = selection.
        switch (dataFieldDefinition.dataFieldType) {
            case 6:
                fieldDefValues.setNumOfLines(((StringFieldDefinition) dataFieldDefinition).numLines);
                break;

            case 13:
                fieldDefValues.setPickListName(((PickListFieldDefinition)dataFieldDefinition).pickListName);
                fieldDefValues.setDirectEntry(((PickListFieldDefinition) dataFieldDefinition).directEdit);
                break;

            case 10:
                fieldDefValues.setPickListName(((SelectionFieldDefinition)dataFieldDefinition).getPickList());
                fieldDefValues.setDirectEntry(((SelectionFieldDefinition) dataFieldDefinition).directEdit);
                break;
            default: break;
        }
        return fieldDefValues;
    }

    /**
     * Unsupported fields are logged and left out, so the map can hold fewer entries than there are
     * definitions.
     */
    public Map<String, FieldDefinitionValues> getFieldDefinitionValueMap(DataFieldDefinitions dataFieldDefinitions) throws ServerException{

        Map<String, FieldDefinitionValues> fieldDefValueMap = new HashMap<String, FormBuilder.FieldDefinitionValues>() ;

        for (DataFieldDefinition dataFieldDefinition : dataFieldDefinitions.getDataFieldDefinitionList()) {
            try {
                fieldDefValueMap.put(dataFieldDefinition.dataFieldName, getFieldDefinitionValue(dataFieldDefinition));
            } catch (NoSuchDataFieldException e) {
                logInfo("Field '" + dataFieldDefinition.dataFieldName + "' has an unsupported field type. This field will be skipped.");
            }
        }

        return fieldDefValueMap;
    }

    /**
     * Class for specifying encapsulating information about a DataFieldDefinition
     */
    public class FieldDefinitionValues {
        public Object defaultValue;
        public Boolean editable;
        public Boolean required;
        public String fieldType;
        public Boolean visible;
        public String description;
        public String tag;
        public Integer formCol;
        public Integer formOrder;
        public Integer formColSpan;
        public Integer numOfLines;
        public String displayName;
        public String pickListName;
        /**
         * Defaults to true, so a selection field becomes directly editable unless the caller sets
         * this to false.
         */
        public Boolean directEntry = true;
        public String dataTypeName;

        public FieldDefinitionValues(String displayName) {
            this.displayName = displayName;
        }

        public FieldDefinitionValues(Object defaultValue, Boolean editable, Boolean required, String fieldType) {
            this.defaultValue = defaultValue;
            this.editable = editable;
            this.required = required;
            this.fieldType = fieldType;
        }

        public FieldDefinitionValues(Object defaultValue, Boolean editable, Boolean required, String fieldType, Integer formCol, Integer formOrder, Integer formColSpan, String displayName, String pickListName) {
            this(defaultValue, editable, required, fieldType);
            this.formCol = formCol;
            this.formOrder = formOrder;
            this.formColSpan = formColSpan;
            this.displayName = displayName;
            this.pickListName = pickListName;
        }

        public FieldDefinitionValues(Object defaultValue, Boolean editable, Boolean required, Boolean visible, String fieldType, Integer formCol, Integer formOrder, Integer formColSpan, String displayName, String pickListName) {
            this(defaultValue, editable, required, fieldType, formCol, formOrder, formColSpan, displayName, pickListName);
            this.visible = visible;
        }

        public void setDefaultValue(Object value) {defaultValue = value;}
        public void setEditable(Boolean editable) {this.editable=editable;}
        public void setRequired(Boolean required) {this.required=required;}
        public void setVisible(Boolean visible) {this.visible=visible;}
        public void setFormCol(Integer formCol) {this.formCol=formCol;}
        public void setFormOrder(Integer formOrder) {this.formOrder=formOrder;}
        public void setFormColSpan(Integer formColSpan) {this.formColSpan=formColSpan;}
        public void setNumOfLines(Integer numOfLines) {this.numOfLines=numOfLines;}
        public void setDisplayName(String displayName) {this.displayName=displayName;}
        public void setPickListName(String pickListName) {this.pickListName=pickListName;}
        public void setDirectEntry(Boolean directEntry) {this.directEntry=directEntry;}
        public void setDescription(String description) {this.description=description;}
        public void setTag(String tag) {this.tag=tag;}
        public void setDataType(String dataTypeName) {this.dataTypeName=dataTypeName;}
        public void setFieldType(String fieldType) {this.fieldType=fieldType;}
        /**
         * Copies the field's current default so a rebuilt definition keeps it.
         */
        public void keepDefaultValue(DataFieldDefinition fieldDef) {setDefaultValue(FieldDefinitions.getDefaultValue(fieldDef));}

    }

    // Maps field type codes to the supported field type names.
    public static final Map<Short, String> FIELD_SHORT_TO_STRING = new HashMap<Short, String>();
    static {
        FIELD_SHORT_TO_STRING.put((short) 0, FIELD_BOOLEAN);
        FIELD_SHORT_TO_STRING.put((short) 7, FIELD_DATE);
        FIELD_SHORT_TO_STRING.put((short) 10, FIELD_SELECTION);
        FIELD_SHORT_TO_STRING.put((short) 6, FIELD_STRING);
        FIELD_SHORT_TO_STRING.put((short) 3, FIELD_LONG);
        FIELD_SHORT_TO_STRING.put((short) 1, FIELD_DOUBLE);
        FIELD_SHORT_TO_STRING.put((short) 13, FIELD_PICKLIST);
        FIELD_SHORT_TO_STRING.put((short) 5, FIELD_SHORT);
        FIELD_SHORT_TO_STRING.put((short) 4, FIELD_INTEGER);
        FIELD_SHORT_TO_STRING.put((short) 8, FIELD_FILE);
    }

    /**
     * Class to define Form properties for sorting purpose only
     *
     */
    private class Form implements Comparable<Form>{

        private Integer formOrder;
        private String formName;


        public Form() {}

        public Form(Integer formOrder, String formName) {

            this.formOrder = formOrder;
            this.formName = formName;
            }

        /**
         * @return the formOrder
         */
        public Integer getFormOrder() {
            return formOrder;
        }

        /**
         * @return the formName
         */
        public String getFormName() {
            return formName;
        }

        /**
         * @param formOrder the formOrder to set
         */
        public void setFormOrder(Integer formOrder) {
            this.formOrder = formOrder;
        }

        /**
         * @param formName the formName to set
         */
        public void setFormName(String formName) {
            this.formName = formName;
        }



        @Override
        public int compareTo(Form o) {

            // A null order compares equal to every form, so such forms keep no defined position
            // after sorting.
            if (formOrder == null || o.formOrder == null) return 0; // form order not set

            return formOrder > o.formOrder ? 1 : (formOrder < o.formOrder ? -1 : 0);
        }

    }

    /**
     * Make a copy of the passed-in DataFieldDefinition that doesn't include system
     * defined fields or those on the 'System Fields' form.
     *
     * @param dataFieldDefinitions The object to clone and from which to remove the system fields.
     */
    public static DataFieldDefinitions copyAndRemoveSystemFields(DataFieldDefinitions dataFieldDefinitions) {
        // The clone is serialized so removing fields never changes the caller's definitions.
        DataFieldDefinitions defsCopy = SerializationUtils.clone(dataFieldDefinitions);

        // A field is removed if it is system-defined or sits on a form named "System Fields",
        // compared without case.
        for (String dataFieldName : defsCopy.getDataFieldNameList()) {
            DataFieldDefinition dataFieldDefinition = defsCopy.get(dataFieldName);

            if (!dataFieldDefinition.isSystemDefined()
                && !("System Fields".equalsIgnoreCase(dataFieldDefinition.formName))) continue;

            defsCopy.remove(dataFieldName);
        }

        return defsCopy;
    }

    private class FormComparator implements Comparator<DataForm>{

        @Override
        public int compare(DataForm o1, DataForm o2) {
            // Forms are ordered ascending by their order value.
            return Integer.valueOf(o1.getOrder()).compareTo(o2.getOrder());
        }
    }

}

package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datafielddefinition.ActionFieldDefinition;
import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.DataForm;
import com.renlavex.api.datafielddefinition.DateFieldDefinition;
import com.renlavex.api.datafielddefinition.DoubleFieldDefinition;
import com.renlavex.api.datafielddefinition.EnumFieldDefinition;
import com.renlavex.api.datafielddefinition.FileFieldDefinition;
import com.renlavex.api.datafielddefinition.IdentifierFieldDefinition;
import com.renlavex.api.datafielddefinition.IntegerFieldDefinition;
import com.renlavex.api.datafielddefinition.LongFieldDefinition;
import com.renlavex.api.datafielddefinition.ParentLinkFieldDefinition;
import com.renlavex.api.datafielddefinition.PickListFieldDefinition;
import com.renlavex.api.datafielddefinition.SelectionFieldDefinition;
import com.renlavex.api.datafielddefinition.ShortFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.ManagerBase;
import com.renlavex.sapioutils.shared.exceptions.NoSuchDataTypeException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.tags.FieldTag;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Provides convenience methods for accessing {@link DataFieldDefinition}s
 * associated with a particular data type. This is done by calling
 * dataFieldDefMgr.getDataFieldDefinitions(dataTypeName) method, where you
 * provide the data type name. The result is privately stored as a
 * {@link DataFieldDefinitions} object. This class provides access to various
 * aspects of the underlying DataFieldDefinitions object.
 */
public class FieldDefinitions extends ManagerBase implements Iterable<DataFieldDefinition>
{

    private Map<String, DataFieldDefinition> fieldsMap;
    private DataFieldDefinitions dataFieldDefinitions;
    private List<DataFieldDefinition> dataFieldDefinitionList;
    private List<String> fieldNameList;
    private String dataType;

    /**
     * Create a {@link FieldDefinitions} object within a {@link ManagerContext},
     * from a parent Manager/Command object. This will provide all the exemplar
     * Server objects
     *
     * @param dataType       Name of the DataType to get fieldDefinitions
     * @param managerContext The parent {@link ManagerContext} object
     * @throws RemoteException
     * @throws ServerException
     */
    public FieldDefinitions(final String dataType, ManagerContext managerContext) throws RemoteException,
            ServerException
    {
        this(dataType, managerContext.getExemplarContext());
    }

    /**
     * Create a {@link FieldDefinitions} object, using services from a
     * {@link ExemplarContext} which contains all the exemplar Server objects
     * This object is typically passed in from a parent Manager/Command object.
     *
     * @param dataType
     * @param exemplarContext
     * @throws RemoteException
     * @throws ServerException
     */
    public FieldDefinitions(final String dataType, ExemplarContext exemplarContext) throws RemoteException,
            ServerException
    {
        setExemplarContext(exemplarContext);
        this.dataType = dataType;
        DataFieldDefinitionManager dataFieldDefinitionManager = dataMgmtServer.getDataFieldDefManager(user);

        try
        {
            dataFieldDefinitions = dataFieldDefinitionManager.getDataFieldDefinitions(dataType);

            dataFieldDefinitionList = dataFieldDefinitions.getDataFieldDefinitionList();
        } catch (Exception e)
        {
            // Any failure of the definitions lookup lands here; the data type list is consulted
            // only to decide whether to log, and the exception itself is then rethrown.
            if (!dataMgmtServer.getDataTypeManager(user).getDataTypeNameList().contains(dataType))
            {
                logError("Data type '" + dataType + "' is not defined in the system.");
            }
            throw e;
        }

        fieldNameList = new ArrayList<>();

        // The loop is reached only when the data type lookup above succeeded; the error logged
        // above is only a message, not a recovery.
        for (DataFieldDefinition dataFieldDefinition : dataFieldDefinitionList)
        {
            fieldNameList.add(dataFieldDefinition.dataFieldName);

            // fieldsMap is created lazily on the first definition, so a data type with no fields
            // leaves it null and the lookup methods below throw NullPointerException.
            if (fieldsMap == null)
            {
                fieldsMap = new HashMap<>();
            }

            // A repeated field name replaces the earlier map entry, while fieldNameList keeps both
            // occurrences.
            fieldsMap.put(dataFieldDefinition.dataFieldName, dataFieldDefinition);
        }

    }

    /**
     * Checks if a field exists (regardless of data type)
     *
     * @param field Name of the field in question
     * @return True if a field exists
     */
    public Boolean isFieldExist(String field)
    {
        return fieldsMap.containsKey(field);
    }

    /**
     * Checks if a field exists and it holds text (a string, selection or pick list field)
     *
     * @param field Name of the field in question
     * @return True if a field is a string, selection or pick list field
     * @throws RemoteException
     * @throws NotFound
     * @throws ServerException
     */
    public Boolean isStringField(String field) throws RemoteException, NotFound, ServerException
    {
        // An unknown field throws NotFound instead of returning false, so callers must check
        // isFieldExist first when absence is expected.
        if (!fieldsMap.containsKey(field))
        {
            throw new NotFound("Data type " + dataMgmtServer.getDataTypeManager(user).
                    getDisplayName(dataType) + " does not contain a \"" + field + "\" field!");
        }

        // selection, pick list and string field types
        Set<Short> stringFields = new HashSet<>(Arrays.asList((short) 10,
                (short) 13,
                (short) 6));

        return stringFields.contains(fieldsMap.get(field).dataFieldType);
    }

    /**
     * Checks if a field exists and it is a Boolean field
     *
     * @param field Name of the field in question
     * @return True if a field is Boolean field
     * @throws RemoteException
     * @throws NotFound
     * @throws ServerException
     */
    public Boolean isBooleanField(String field) throws RemoteException, NotFound, ServerException
    {
        if (!fieldsMap.containsKey(field))
        {
            throw new NotFound("Data type " + dataMgmtServer.getDataTypeManager(user).
                    getDisplayName(dataType) + " does not contain a \"" + field + "\" field!");
        }

        return fieldsMap.get(field).dataFieldType == 0;
    }

    /**
     * Checks if a field exists and it is a Date field
     *
     * @param field Name of the field in question
     * @return True if a field is Date field
     * @throws RemoteException
     * @throws NotFound
     * @throws ServerException
     */
    public Boolean isDateField(String field) throws RemoteException, NotFound, ServerException
    {
        if (!fieldsMap.containsKey(field))
        {
            throw new NotFound("Data type " + dataMgmtServer.getDataTypeManager(user).
                    getDisplayName(dataType) + " does not contain a \"" + field + "\" field!");
        }

        return fieldsMap.get(field).dataFieldType == 7;
    }

    /**
     * Checks if a field exists and it is a Double field
     *
     * @param field Name of the field in question
     * @return True if a field is Double field
     * @throws RemoteException
     * @throws NotFound
     * @throws ServerException
     */
    public Boolean isDoubleField(String field) throws RemoteException, NotFound, ServerException
    {
        if (!fieldsMap.containsKey(field))
        {
            throw new NotFound("Data type " + dataMgmtServer.getDataTypeManager(user).
                    getDisplayName(dataType) + " does not contain a \"" + field + "\" field!");
        }

        return fieldsMap.get(field).dataFieldType == 1;
    }

    /**
     * Checks if a field exists and it is a Long field
     *
     * @param field Name of the field in question
     * @return True if a field is Long field
     * @throws RemoteException
     * @throws NotFound
     * @throws ServerException
     */
    public Boolean isLongField(String field) throws RemoteException, NotFound, ServerException
    {
        if (!fieldsMap.containsKey(field))
        {
            throw new NotFound("Data type " + dataMgmtServer.getDataTypeManager(user).
                    getDisplayName(dataType) + " does not contain a \"" + field + "\" field!");
        }

        return fieldsMap.get(field).dataFieldType == 3;
    }

    /**
     * Checks if a field exists and it is a Short field
     *
     * @param field Name of the field in question
     * @return True if a field is Short field
     * @throws RemoteException
     * @throws NotFound
     * @throws ServerException
     */
    public Boolean isShortField(String field) throws RemoteException, NotFound, ServerException
    {
        if (!fieldsMap.containsKey(field))
        {
            throw new NotFound("Data type " + dataMgmtServer.getDataTypeManager(user).
                    getDisplayName(dataType) + " does not contain a \"" + field + "\" field!");
        }

        return fieldsMap.get(field).dataFieldType == 5;
    }

    /**
     * Get a {@link DataForm} object, given it's name
     *
     * @param formName The name of the DataForm object to get
     * @return The DataForm with the given name
     */
    public DataForm getForm(String formName)
    {
        return dataFieldDefinitions.getDataForm(formName);
    }

    /**
     * Returns a {@link DataFieldDefinition} given its name
     *
     * @param fieldName
     * @return
     */
    public DataFieldDefinition getDefinition(String fieldName)
    {
        return fieldsMap.get(fieldName);
    }

    public DataFieldDefinitions getDefinitions()
    {
        return dataFieldDefinitions;
    }

    /**
     * Get a list of field names for a single data type
     * This does NOT include system defined fields
     *
     * @param dataType       the name of the dataType to retrieve the fields for
     * @param managerContext The ManagerContext that contains the Exemplar Server
     *                       references
     * @return A {@link List<String>} of field names for this data type
     * @throws RemoteException
     * @throws ServerException
     * @throws NoSuchDataTypeException If the supplied dataType does not exist
     */
    public static List<String> getFields(String dataType, ManagerContext managerContext)
            throws RemoteException, ServerException, NoSuchDataTypeException
    {
        DataFieldDefinitionManager defManager = managerContext.getDataMgmtServer()
                                                              .getDataFieldDefManager(managerContext.getUser());

        Set<String> availableDataTypes =
                new HashSet<>(managerContext.getDataMgmtServer()
                                            .getDataTypeManager(managerContext.getUser())
                                            .getDataTypeNameList());

        if (!availableDataTypes.contains(dataType))
        {
            throw new NoSuchDataTypeException("Data Type " + dataType + " does not exist in the system!");
        }

        List<DataFieldDefinition> defList =
                defManager.getDataFieldDefinitions(dataType).getDataFieldDefinitionList();

        List<String> fieldNames = new ArrayList<String>();

        for (DataFieldDefinition def : defList)
        {
            // A field is excluded both when the server marks it system defined and when it sits on
            // a form named "System Fields" in any case, so user-created fields placed on that form
            // are dropped too.
            if (!def.isSystemDefined() && !"System Fields".equalsIgnoreCase(def.formName))
            {
                fieldNames.add(def.dataFieldName);
            }
        }

        return fieldNames;
    }

    /**
     * Get a common list of field names for a list of data types
     * This does NOT include system defined fields
     * This method returns a {@link List<String>}, which is the result of an
     * intersection of all the field name lists from the supplied list of data types
     *
     * @param dataTypes      the list of dataTypes to retrieve the fields for
     * @param managerContext The ManagerContext that contains the Exemplar Server
     *                       references
     * @return A {@link List<String>} of field names common to these data types, or null if no data types are given
     * @throws RemoteException
     * @throws ServerException
     * @throws NoSuchDataTypeException If one of the the supplied dataTypes does not exist
     */
    public static List<String> getFields(List<String> dataTypes, ManagerContext managerContext)
            throws RemoteException, ServerException, NoSuchDataTypeException
    {
        // With an empty dataTypes list the loop never runs and null is returned, not an empty
        // list.
        List<String> fieldNamesToReturn = null;

        for (String dataType : dataTypes)
        {
            if (fieldNamesToReturn == null)
            {
                // The first list becomes the result and later lists are intersected into it with
                // retainAll, so order and duplicates follow the first data type. Example: [A, B,
                // C] then [C, A] gives [A, C].
                fieldNamesToReturn = getFields(dataType, managerContext);
            }
            else
            {
                fieldNamesToReturn.retainAll(getFields(dataType, managerContext));
            }
        }

        return fieldNamesToReturn;
    }

    /**
     * Get the default value for the specified data field name.
     *
     * @param dataFieldName The data field name used to fetch the default value for.
     * @return The default value for the data field name specified. The value returned is
     * the value associated with the field type.  For example, if the field is a
     * boolean field then a Boolean value is returned.  If the field is a string field,
     * a String value is returned. The value is null if the specified data field name does
     * not match any data field name associated to this object.
     * @see FieldDefinitions#getDefaultValue(DataFieldDefinition)
     */
    public Object getDefaultValue(String dataFieldName)
    {
        if (!isFieldExist(dataFieldName))
        {
            return null;
        }

        return getDefaultValue(this.getDefinition(dataFieldName));
    }

    /**
     * Get the default value for the {@link DataFieldDefinition} specified.
     *
     * @param dataFieldDefinition The {@link DataFieldDefinition} used to fetch the default value for.
     * @return The default value for the data field definition specified. The value this
     * method returns is the value associated with the field type.  For example, if the
     * field is a boolean field then a Boolean value is returned.  If the field is a
     * string field, a String value is returned. If the field type does not have a default
     * value, null is returned.
     * @see FieldDefinitions#getDefaultValue(String)
     */
    public static Object getDefaultValue(DataFieldDefinition dataFieldDefinition)
    {
        // The case numbers follow the same dataFieldType codes tested by the isXxxField checks: 0
        // boolean, 1 double, 3 long, 5 short, 6 string, 7 date, 10 selection, 13 pick list; the
        // other codes pair with the definition class cast in each branch. A type code outside 0 to
        // 13 yields null rather than an exception.
        switch (dataFieldDefinition.dataFieldType)
        {
            case 0:
                return ((BooleanFieldDefinition) dataFieldDefinition).defaultValue;
            case 1:
                return ((DoubleFieldDefinition) (Object) dataFieldDefinition).defaultValue;
            case 2:
                return ((EnumFieldDefinition) dataFieldDefinition).defaultValue;
            case 3:
                return ((LongFieldDefinition) (Object) dataFieldDefinition).defaultValue;
            case 4:
                return ((IntegerFieldDefinition) dataFieldDefinition).defaultValue;
            case 5:
                return ((ShortFieldDefinition) (Object) dataFieldDefinition).defaultValue;
            case 6:
                return ((StringFieldDefinition) dataFieldDefinition).defaultValue;
            case 7:
                return ((DateFieldDefinition) (Object) dataFieldDefinition).defaultValue;
            case 8:
                return ((FileFieldDefinition) (Object) dataFieldDefinition).defaultValue;
            case 9:
                return ((ActionFieldDefinition) (Object) dataFieldDefinition).defaultValue;
            case 10:
                return ((SelectionFieldDefinition) dataFieldDefinition).defaultValue;
            case 11:
                return ((ParentLinkFieldDefinition) (Object) dataFieldDefinition).defaultValue;
            case 12:
                return ((IdentifierFieldDefinition) (Object) dataFieldDefinition).defaultValue;
            case 13:
                return ((PickListFieldDefinition) (Object) dataFieldDefinition).defaultValue;
            default:
                return null;
        }
    }

    public List<DataFieldDefinition> getFieldsWithTag(FieldTag... tags)
    {
        List<DataFieldDefinition> fieldsWithTag = new ArrayList<>();

        // Null or empty tags give an empty list, not every field.
        if (null == tags || tags.length == 0)
            return fieldsWithTag;

        // Iteration is over the map values, so the result order is the HashMap order, not the
        // order of the definition list.
        for (DataFieldDefinition field : fieldsMap.values())
        {
            String fieldTag = field.tag;
            if (StringUtils.isBlank(fieldTag))
                continue;

            for (FieldTag tag : tags)
            {
                if (tag.matches(fieldTag))
                {
                    fieldsWithTag.add(field);
                    // The break keeps a field from being added once for each matching tag.
                    break; //Don't process additional tags as we only need the first match
                }
            }
        }
        return fieldsWithTag;
    }

    public DataFieldDefinitions getNonSystemFieldDefinitions()
    {
        return getNonSystemFieldDefinitions(this.dataFieldDefinitions);
    }

    public static DataFieldDefinitions getNonSystemFieldDefinitions(DataFieldDefinitions dataFieldDefinitions)
    {
        // The definitions are deep-copied by serialization so that removing system fields does not
        // change the instance held by this object.
        DataFieldDefinitions defsCopy = SerializationUtils.clone(dataFieldDefinitions);

        // getDataFieldNameList is called once on the copy before removals start; this depends on
        // it returning a list that remove does not alter during iteration.
        for (String dataFieldName : defsCopy.getDataFieldNameList())
        {
            DataFieldDefinition dataFieldDefinition = defsCopy.get(dataFieldName);

            // Uses the same system-field rule as getFields so the two stay consistent.
            if (dataFieldDefinition.isSystemDefined() || "System Fields".equalsIgnoreCase(dataFieldDefinition.formName))
            {
                defsCopy.remove(dataFieldName);
            }
        }

        return defsCopy;
    }

    /**
     * Retrieve a value converted to the appropriate type based on the Field Type specified in this {@link FieldDefinitions}.
     * This includes some defaults converting String to other types such as:<BR>
     * <ul>
     * <li>{@link Boolean} for boolean fields
     * <li>{@link Short} for short fields
     * <li>{@link Integer} for integer fields
     * <li>{@link Long} for long fields
     * <li>{@link Double} for double fields
     * <li>{@link Long} for date fields, if the value is numeric; otherwise the raw value
     * <li>For all other types, the raw value is returned unchanged
     * </ul>
     * Null or blank values are returned as null.
     *
     * @param fieldName      The name of the field whose type should be used to convert the value
     * @param valueToConvert The raw value to be converted
     * @return The value converted to the correct type, or the raw value if no conversion is
     * performed
     * @throws UnsupportedOperationException if the field is not defined or the value cannot be converted
     */
    public Object getConvertedValueForFieldType(final String fieldName, final Object valueToConvert)
    {
        DataFieldDefinition fieldDef = this.getDefinition(fieldName);

        if (fieldDef == null)
        {
            throw new UnsupportedOperationException("Field '" + fieldName + "' is not defined for data type '" + this.dataType + "'.");
        }

        return getConvertedValueForFieldType(fieldDef, valueToConvert);
    }

    /**
     * Retrieve a value converted to the appropriate type based on the Field Type of the given definition.
     * This includes some defaults converting String to other types such as:<BR>
     * <ul>
     * <li>{@link Boolean} for boolean fields
     * <li>{@link Short} for short fields
     * <li>{@link Integer} for integer fields
     * <li>{@link Long} for long fields
     * <li>{@link Double} for double fields
     * <li>{@link Long} for date fields, if the value is numeric; otherwise the raw value
     * <li>For all other types, the raw value is returned unchanged
     * </ul>
     * Null or blank values are returned as null.
     *
     * @param fieldDef       The field definition whose type should be used to convert the value
     * @param valueToConvert The raw value to be converted
     * @return The value converted to the correct type, or the raw value if no conversion is
     * performed
     * @throws UnsupportedOperationException if the value cannot be converted for any reason
     */
    public static Object getConvertedValueForFieldType(final DataFieldDefinition fieldDef, final Object valueToConvert)
            throws UnsupportedOperationException
    {
        // The value is turned into text with toString before parsing, so a Number or Boolean
        // argument is handled the same way as its string form.
        if (null == valueToConvert)
            return null;

        String value = valueToConvert.toString();

        if (StringUtils.isBlank(value))
            return null;

        // Trimming happens only after the blank check, so "  " returns null while " 12 " parses as
        // 12 in the numeric branches.
        value = value.trim();

        String fieldName = fieldDef.dataFieldName;

        // Codes 2, 6 and 8 to 13 fall to the default branch and return the original object
        // untouched, not the trimmed string, so a padded string value keeps its whitespace for
        // those types.
        switch (fieldDef.dataFieldType)
        {
            case 0:
                // The value was already checked for blankness, so here only "true" or "false" in
                // any letter case pass; "yes" or "1" throws.
                if (!"true".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value) && value != null)
                {
                    throw new UnsupportedOperationException(
                            "A value for field \"" + fieldName + "\" must be either \"true\" or \"false\" or \"null\"");
                }
                return Boolean.parseBoolean(value);

            case 1:
                try
                {
                    return Double.parseDouble(value);
                } catch (NumberFormatException e)
                {
                    throw new UnsupportedOperationException(
                            "A value for field \"" + fieldName + "\" must be in a decimal format.");
                }

            case 3:
                try
                {
                    return Long.parseLong(value);
                } catch (NumberFormatException e)
                {
                    throw new UnsupportedOperationException(
                            "A value for field \"" + fieldName + "\" must be in a numeric format.");
                }

            case 4:
                try
                {
                    return Integer.parseInt(value);
                } catch (NumberFormatException e)
                {
                    throw new UnsupportedOperationException(
                            "A value for field \"" + fieldName + "\" must be in a numeric format.");
                }

            case 5:
                try
                {
                    // Short.parseShort rejects values outside -32768 to 32767, so "40000" throws
                    // UnsupportedOperationException here instead of wrapping.
                    return Short.parseShort(value);
                } catch (NumberFormatException e)
                {
                    throw new UnsupportedOperationException(
                            "A value for field \"" + fieldName + "\" must be in a numeric format.");
                }

            // A date value that parses as a whole number becomes a Long, for example
            // "1700000000000" becomes 1700000000000L; any other text is returned as the original
            // object, not the trimmed string, and no exception is raised.
            case 7:
                try
                {
                    return Long.parseLong(value);
                } catch (NumberFormatException e)
                {
                    return valueToConvert;
                }

            default:
                return valueToConvert;
        }
    }

    @Override
    public Iterator<DataFieldDefinition> iterator()
    {
        // Iterates the live definition list rather than fieldNameList, so duplicates and order
        // match the server's list.
        return this.getDefinitions().getDataFieldDefinitionList().iterator();
    }
}

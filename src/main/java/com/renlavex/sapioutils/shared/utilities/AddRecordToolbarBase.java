/*
 * Creates a new data record of a named type, lets the user fill in its fields through a dialog,
 * attaches it under a parent record and commits the change. The one-argument addRecord picks the
 * parent from the plugin's current record context and passes it to the two-argument form, which
 * does the creation. When the new type has extension child types, the user first picks which ones
 * to add, and only the chosen extensions' fields are offered in the form. Cancelling either dialog
 * throws CancelException before the record is linked to its parent or committed.
 */
package com.renlavex.sapioutils.shared.utilities;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datarecord.AlreadyExists;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.InvalidValue;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.datatype.DataTypeDefinition;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapio.commons.collection.iterable.IterableUtil;
import com.renlavex.sapio.commons.comparator.AlphaIntegerStringComparator;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.DirectoryManager;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class AddRecordToolbarBase extends DefaultGenericPlugin  {
    public DataRecord addRecord(String newRecordDataTypeName) throws RemoteException, ServerException,
            CancelException, IoError, NotFound, AlreadyExists, InvalidValue {
        DataRecord recordToBeParent;
        DirectoryManager dirMan = new DirectoryManager(managerContext);

        // The test is on the plugin's dataTypeName, not on the new type. So under a Directory
        // record, even an Instrument goes into the root folder named by that directory. If no such
        // folder exists, the Projects root folder is used instead.
        if ("Directory".equals(dataTypeName)) {
            String directoryName = dataRecord.getStringVal("DirectoryName", user);
            recordToBeParent = dirMan.getRootLevelFolder(directoryName);
            if (recordToBeParent == null)
                recordToBeParent = dirMan.getRootLevelFolder("Projects");
            if (recordToBeParent == null) {
                displayWarning("Cannot locate root folder of " + directoryName);
                throw new CancelException("Cannot locate root folder of " + directoryName);
            }
        } else if ("Instrument".equals(newRecordDataTypeName)) {
            recordToBeParent = dirMan.getRootLevelFolder("Instruments");
            if (recordToBeParent == null) {
                displayWarning("Cannot locate root folder of Instruments");
                throw new CancelException("Cannot locate root folder of Instruments");
            }
        } else {
            // In any other case the current record becomes the parent.
            recordToBeParent = dataRecord;
        }

        return addRecord(newRecordDataTypeName, recordToBeParent);
    }

    public DataRecord addRecord(String newRecordDataTypeName, DataRecord recordToBeParent)
            throws RemoteException, IoError, NotFound, AlreadyExists, InvalidValue, ServerException, CancelException {
        // Create new Data Record
        DataRecord recordToBeCreated = dataRecordManager.addDataRecord(newRecordDataTypeName, user);

        List<DataTypeDefinition> extensionTypes = dataMgmtServer.getDataTypeManager(user)
                .getDataTypeDefinition(newRecordDataTypeName).getExtensionChildTypes(user);
        DataFieldDefinitions copiedDefs;
        if (!IterableUtil.isBlank(extensionTypes)) {
            copiedDefs = FieldDefinitions.getNonSystemFieldDefinitions(
                    dataMgmtServer.getDataFieldDefManager(user).getDataFieldDefinitionsWithExtensionFields(
                            newRecordDataTypeName, user));
            Map<String, String> userChoiceToDataTypeName = new HashMap<>(extensionTypes.size());
            String typeName;
            for (DataTypeDefinition extensionType : extensionTypes) {
                typeName = extensionType.getDataTypeName();
                // Each choice label is the display name with the type name in parentheses, as in
                // Label (TypeName), so two types that share a display name still get distinct
                // labels. The map turns each picked label back into its type name.
                userChoiceToDataTypeName.put(extensionType.getDisplayName(user) + " (" + typeName + ")", typeName);
            }
            List<String> extensionNames =
                    clientCallback.showListDialog("Select Instrument extensions to Add",
                            userChoiceToDataTypeName.keySet().stream().sorted(AlphaIntegerStringComparator.ALPHA_INTEGER)
                                    .collect(Collectors.toList()), true, user);
            // A null result means the dialog was dismissed, which aborts before any extension
            // child is added.
            if (extensionNames == null)
                throw new CancelException();
            extensionNames = extensionNames.stream().map(userChoiceToDataTypeName::get).collect(Collectors.toList());
            for (String extensionName : extensionNames) {
                recordToBeCreated.addChild(extensionName, user);
            }
            // Extension fields are named type.field. Any field whose type prefix was not selected
            // is dropped, so a field X.Serial stays only when X was chosen.
            for (DataFieldDefinition def : copiedDefs.getDataFieldDefinitionList()) {
                String name = def.dataFieldName;
                if (name.contains(".") && !extensionNames.contains(name.split("\\.")[0]))
                    copiedDefs.remove(name);
            }
        } else {
            copiedDefs = FieldDefinitions.getNonSystemFieldDefinitions(dataMgmtServer.getDataFieldDefManager(user)
                    .getDataFieldDefinitions(newRecordDataTypeName));
        }

        FormBuilder formBuilder = new FormBuilder(managerContext);
        Map<String, Object> fieldMap = formBuilder.showFieldEntryDialog(recordToBeCreated,
                copiedDefs, true, "Show " + newRecordDataTypeName, null);
        if (fieldMap == null) {
            throw new CancelException(newRecordDataTypeName + " addition has been cancelled");
        } else {
            // Iterates over a copy of the keys so entries can be removed from fieldMap during the
            // loop. Null or whitespace-only values are dropped so they are not written to the
            // record.
            for (String key : new HashSet<>(fieldMap.keySet())) {
                if (StringUtils.isBlank(Objects.toString(fieldMap.get(key), null)))
                    fieldMap.remove(key);
            }
            recordToBeCreated.setFields(fieldMap, user);
        }

        // Add the new record just created to its parent record
        recordToBeParent.addChildIfNotExists(recordToBeCreated, user);

        // The save is committed with the client callback's RMI handle when a callback exists, and
        // with null otherwise.
        dataRecordManager.storeAndCommit("Added new " + newRecordDataTypeName + " record.",
                clientCallback == null ? null : clientCallback.getClientCallbackRMI(), user);

        return recordToBeCreated;
    }
}

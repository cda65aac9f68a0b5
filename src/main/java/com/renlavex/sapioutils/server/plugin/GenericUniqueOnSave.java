/*
 * Blocks a save when the saved records would break uniqueness on configured fields. A subclass
 * registers data type names and field names through the add methods before run is invoked. run
 * then keeps the records from the inherited dataRecordList whose type is registered and which have
 * a registered field changed. It passes that subset, with both lists, to
 * DataRecordUtilManager.confirmUniqueness. A true answer gives a passing PluginResult; a false one
 * gives a failing result carrying a fixed message in the inherited resultList.
 */
package com.renlavex.sapioutils.server.plugin;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.DataRecordUtilManager;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class GenericUniqueOnSave extends DefaultGenericPlugin {

    protected DataRecordUtilManager drum;
    /**
     * Records selected by check are appended here, and this class never removes them.
     */
    protected ArrayList<DataRecord> recs = new ArrayList<DataRecord>();
    protected ArrayList<String> fieldsToCheck = new ArrayList<String>();
    protected ArrayList<String> dataTypesToCheck = new ArrayList<String>();


    @Override
    protected PluginResult run() throws Exception {
        if (runUniquenessCheck()) {
            return new PluginResult(true);
        } else {
            resultList.add("Non unique Sample or PlateWell name.");
            return new PluginResult(false, resultList);
        }
    }

    protected boolean runUniquenessCheck() throws Exception {
        // An empty save passes at once, before the manager is fetched.
        if (dataRecordList.isEmpty()) {
            return true;
        } else {
            if (drum == null) {
                drum = getManager(DataRecordUtilManager.class);
            }
            for (DataRecord rec : dataRecordList) {
                if (check(rec, dataTypesToCheck, fieldsToCheck)) {
                    recs.add(rec);
                }
            }
            if (drum.confirmUniqueness(recs, dataTypesToCheck, fieldsToCheck)) {
                return true;
            }
            return false;
        }
    }


    protected void addFieldsToConfirm(final List<String> fields){
        fieldsToCheck.addAll(fields);
    }


    protected void addFieldToConfirm(final String field){
        fieldsToCheck.add(field);
    }


    protected void addDataTypesToConfirm(final List<String> dataTypeNames){
        dataTypesToCheck.addAll(dataTypeNames);
    }

    protected void addDataTypeToConfirm(final String dataTypeName) {
        dataTypesToCheck.add(dataTypeName);
    }


    /**
     * True when the record's type equals any registered name and at least one registered field
     * reports a change. With types [Sample] and fields [SampleId, Alias], a Sample record with
     * only Alias changed is selected, while a Plate record is not. A null record, or a null
     * inherited dataTypeName, yields false.
     */
    private boolean check(final DataRecord rec,
                                         final ArrayList<String> dataTypeNames,
                                         final List<String> fields)
                                throws RemoteException, ServerException {
        if (this.dataTypeName == null || rec == null) {
            return false;
        }

        for (String dataTypeName : dataTypeNames) {
            if (dataTypeName.equals(rec.getDataTypeName())) {
                for (String field : fields) {
                    if (rec.isChanged(field)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean check(final DataRecord rec,
                                        final String dataTypeName,
                                        final List<String> fields)
            throws RemoteException, ServerException {
        if (dataTypeName == null || rec == null) {
            return false;
        }

        if (rec.getDataTypeName().equals(dataTypeName)) {
            for (String field : fields) {
                if (rec.isChanged(field)) {
                    return true;
                }
            }
        }
        return false;
    }
}

package com.renlavex.sapioutils.shared.utilities.datadefinitions;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 
 * The idea is for the user to extend this class and implement the abstract
 * methods and then call the default display() method, which is autonomous. If
 * alternative pre-form view operations need to be performed then the display
 * method and the performPreFormViewOperations() method can be overriden.
 * 
 * 
 * 
 */
@Deprecated
public abstract class DataEntryTable extends ManagerBase {

    public final String name;

    public DataEntryTable(ManagerContext managerContext, String name) {
        this.name = name;
        setManagerContext(managerContext);
    }

    @Deprecated
    public enum ReturnStatus {
        SUBMITTED, CANCELLED, ERROR
    }

    protected DataFieldDefinitions currentDataFieldDefinitions = null;

    protected List<Map<String, Object>> currentRows = null;

    private int totalDisplayIterationCount = 0;

    private int displayIterationCount = 0;

    // =========================================================================
    // Abstract methods for concrete implementations
    // =========================================================================

    protected abstract boolean cancelled();

    protected abstract boolean submitted(List<Map<String, Object>> rows);

    public abstract String getTitle();

    public abstract String getMessage();

    public abstract List<DataFieldDefinition> getInitialColumns();

    public abstract List<Map<String, Object>> getInitialRows();

    // =========================================================================
    // Data members accessors
    // =========================================================================

    public DataFieldDefinitions getCurrentDataFieldDefinitions() {
        return currentDataFieldDefinitions;
    }

    public DataFieldDefinition getCurrentDataFieldDefinition(String dataFieldName) {
        return currentDataFieldDefinitions.get(dataFieldName);
    }

    public DataFieldDefinition getCurrentDataFieldDefinition(short dataFieldIndex) {
        return currentDataFieldDefinitions.get(dataFieldIndex);
    }

    public List<Map<String, Object>> getCurrentRows() {
        return currentRows;
    }

    public int getTotalDisplayIterationCount() {
        return totalDisplayIterationCount;
    }

    public int getDisplayIterationCount() {
        return displayIterationCount;
    }

    // =========================================================================
    // display operation methods
    // =========================================================================

    /**
     * Displays the table to the user, and handles all clicks, looping until the
     * user clicks cancel or submit. If update is called during the
     * submitted/cancelled phase, then the next in the interaction cycle is shown
     * accordingly to the user. e.g. submitted() is called, curentRows set to
     * result set, form is shown again.
     * 
     * @param overwrite if true then current data field definitions and rows will
     *                  be re-set to their initial values
     * 
     * @return The ReturnStatus
     * @throws ServerException
     * @throws RemoteException
     */
    public ReturnStatus display(boolean overwrite) throws ServerException, RemoteException {
        ReturnStatus returnStatus = ReturnStatus.ERROR;
        boolean displayTable = true;
        // Definitions and rows are rebuilt only when asked or not yet built, so a second call
        // without overwrite resumes with the rows left by the last pass.
        if (overwrite || (currentDataFieldDefinitions == null)) {
            currentDataFieldDefinitions = TempFieldDefUtils
                    .buildDataFieldDefinitions("TempDataType_" + name, getInitialColumns());
        }
        if (overwrite || (currentRows == null)) {
            currentRows = getInitialRows();
        }
        // Resets the per-call count while totalDisplayIterationCount keeps growing across calls on
        // the same instance.
        this.displayIterationCount = 0;
        // The loop ends only when cancelled() or submitted() returns true, or when currentRows
        // becomes null or empty; with no initial rows nothing is shown and ERROR is returned.
        while (displayTable && (currentRows != null) && !currentRows.isEmpty()) {
            this.totalDisplayIterationCount++;
            this.displayIterationCount++;
            List<Map<String, Object>> returnedRows = null;
            // More than one row uses the table dialog; exactly one row uses the field form, and
            // only that path runs performPreFormViewOperations() first.
            if (currentRows.size() > 1) {
                returnedRows = clientCallback.showTableEntryDialog(getTitle(), getMessage(),
                        currentDataFieldDefinitions, currentRows);
            } else {
                performPreFormViewOperations();
                Map<String, Object> fieldMap = clientCallback.showFieldEntryDialog(getTitle(),
                        getMessage(), currentDataFieldDefinitions);// get the
                                                                   // data
                if (fieldMap != null) {
                    returnedRows = new ArrayList<Map<String, Object>>();
                    returnedRows.add(fieldMap);
                }
            }
            // A null result from either dialog counts as a cancel; cancelled() decides whether to
            // stop or show the form again.
            if (returnedRows == null) {
                boolean exit = this.cancelled();
                if (exit) {
                    displayTable = false;
                    returnStatus = ReturnStatus.CANCELLED;
                }
            } else {
                boolean exit = this.submitted(returnedRows);
                // The returned rows replace currentRows even when submitted() asks to continue, so
                // the next pass shows what the user entered rather than the initial rows.
                currentRows = returnedRows;
                if (exit) {
                    displayTable = false;
                    returnStatus = ReturnStatus.SUBMITTED;
                }
            }
        }
        return returnStatus;
    }

    /**
     * Does nothing. Should be overriden.
     */
    public void performPreFormViewOperations() {
    }

    // =========================================================================
    // utilities
    // =========================================================================

    /**
     *
     * @param errors         Collection of error strings to format.
     * @param prefix         A string "header" placed before the errors.
     * @param listStyle      HTML style for the list object.
     * @param elementStyle   HTML style for the element objects.
     * @param addElementTags true to add element tags - false add raw strings. If
     *                       false element style is only used for the
     *                       concatenation line.
     * @param concatCount    Maximum number of errors to display. If more than this
     *                       number of errors, the remainder will be concatenated.
     * @return Returns a single string.
     */
    public static String getErrorsFormattedAsHTML(Collection<String> errors, String prefix, String listStyle, String elementStyle,
            boolean addElementTags, int concatCount) {
        // Null or empty input yields an empty string, so callers can append the result without a
        // check.
        if ((errors == null) || (errors.size() == 0))
            return "";

        StringBuilder errorList = new StringBuilder(prefix);
        errorList.append("<ul style=\"");
        errorList.append(listStyle);
        errorList.append("\">");

        int errorCount = 0;
        for (String error : errors) {
            // The second test lets the last error print in place of a one-line summary; with 8
            // errors and a limit of 7, all 8 are listed, while with 9 errors, 7 are listed
            // followed by "2 Errors Concatenated".
            if ((errorCount < concatCount) || ((errors.size() - errorCount) <= 1)) {
                if (addElementTags) {
                    errorList.append("<li style=\"");
                    errorList.append(elementStyle);
                    errorList.append("\">");
                    errorList.append(error);
                    errorList.append("</li>");
                } else {
                    errorList.append(error);
                }
                errorCount++;
            } else {
                errorList.append("<li style=\"");
                errorList.append(elementStyle);
                errorList.append("\">");
                // Counts only the errors not yet written, since errorCount is the number already
                // appended.
                errorList.append(Integer.toString(errors.size() - errorCount));
                errorList.append(" Errors Concatenated</li>");
                break;
            }
        }
        errorList.append("</ul>");
        return errorList.toString();
    }

    /**
     * Call from submitted() to get a collection of strings and return HTML that can
     * be added to the message to format the errors.
     * 
     * @param errors Collection of error strings to format.
     * @return Returns a single string.
     */
    public static String getErrorsFormattedAsHTML(Collection<String> errors) {
        // Defaults to red bullet items with at most 7 shown before the remainder is summarised.
        return getErrorsFormattedAsHTML(errors, "<br/><h2>Errors:</h2>", "list-style-type: disc; padding-left: 20px", "color: red", true, 7);
    }

}

/*
 * Builds and shows the field-entry dialog for reviewing a single test execution, then writes the
 * entered values back onto that execution. The constructor copies the VeloxTestExecution field
 * definitions without system fields and runs a report for candidate test cases. It then adds a
 * required "SelectedTestCaseName" choice list and, when the execution already names a parent test
 * case, a read-only description field. display() seeds defaults from the execution's current
 * fields and shows the dialog. It turns choice indices back into names, stores a changed tester
 * name as a user preference, and resolves the parent test case by name if none is set.
 */
package com.renlavex.sapioutils.server.plugin.testing.review;

import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.EnumFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.CustomReportManager;
import com.renlavex.api.servermanager.DataFieldDefinitionManager;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.util.ServerException;
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.CustomReportManagerExtender;
import com.renlavex.sapioutils.shared.managers.ManagerBase;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.FormBuilder;
import com.renlavex.sapioutils.shared.utilities.ListUtils;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for the overall display of the TestExecution form
 */
public class TestExecutionForm extends ManagerBase {
    private TestExecution testExecution;
    
    /**
     * Editable copy of the VeloxTestExecution definitions plus the extra test case fields; this is
     * what the dialog shows and what enum normalization reads back.
     */
    private DataFieldDefinitions constructedDefs;
    private CustomReportManager customReportManager;
    private DataFieldDefinitionManager dfdMan;
    
    /**
     * Rows of RecordId, TestName and Description loaded in the constructor; getTestCase scans this
     * list, so it must be filled before that lookup runs.
     */
    private List<Map<String, Object>> testCases = null;
    
    /**
     * Constructor for the object which represents the overall display of the form for a test execution
     * @param man The manager context in which to operate
     * @param exec The test execution to display for
     * @throws RemoteException Velox error
     * @throws ServerException Velox error
     */
    public TestExecutionForm(ManagerContext man, TestExecution exec) throws RemoteException, ServerException {
        setManagerContext(man);
        
        customReportManager = dataMgmtServer.getCustomReportManager(user);
        dfdMan = dataMgmtServer.getDataFieldDefManager(user);
        
        testExecution = exec;
        
        // Working on a copy lets fields be added with set() without changing the definitions held
        // by the manager.
        constructedDefs = FormBuilder.copyAndRemoveSystemFields(dfdMan.getDataFieldDefinitions("VeloxTestExecution"));
        testCases = getApplicableTestCases(exec);
        
        // Construct the form definitions to show the test case attributes
        EnumFieldDefinition testCaseNameField = new EnumFieldDefinition();
        TempFieldDefUtils.setDefFields(testCaseNameField, "SelectedTestCaseName", "Test Case", true, true);
        TempFieldDefUtils.setDefFormFields(testCaseNameField, "Test Case Reference", 2, 2, 100);
        testCaseNameField.required = true;
        // Index 0 is a blank entry, so a test case name's index in this list is also its value in
        // the enum.
        List<String> testCaseValues = new ArrayList<String>();
        testCaseValues.add("");
        for (Object testCaseName : ListUtils.getValueList(testCases, "TestName")) {
            testCaseValues.add((String)testCaseName);
        }
        // Removes every null name but keeps the leading blank. For example, names ["A", null, "B"]
        // become ["", "A", "B"], where "B" has index 2.
        testCaseValues.removeAll(Arrays.asList((String)null));
        testCaseNameField.values = testCaseValues.toArray(new String[testCaseValues.size()]);

        // Test execution already has a test case
        if (exec.getParentTestCaseRecordId() != null) {
            Map<String, Object> testCaseFields = getTestCase(exec.getParentTestCaseRecordId());
            
            testCaseNameField.editable = false;
            // Takes the name from a separate RecordId report rather than from testCases and uses
            // its position in the choice list as the selected index.
            testCaseNameField.defaultValue = (short) testCaseValues.indexOf(getTestCaseName(exec.getParentTestCaseRecordId()));
            
            // The description comes from the preloaded rows, so it is shown only when the parent
            // test case was among the report results; otherwise the user gets an error and the
            // dialog still opens.
            if (testCaseFields != null) {
                StringFieldDefinition testCaseDescriptionDef = TempFieldDefUtils.setDefFields(new StringFieldDefinition(),
                    "_TestCaseDescription", "Test Case Description", true, false);
                TempFieldDefUtils.setDefFormFields(testCaseDescriptionDef, "Test Case Reference", 0, 4, 105);
    	        testCaseDescriptionDef.defaultValue = (String)testCaseFields.get("Description");
    	        testCaseDescriptionDef.numLines = 7;
    	        
    	        constructedDefs.set(testCaseDescriptionDef);
            }
            else {
                clientCallback.displayError("Test Case doesn't exist for recordId: \""+exec.getParentTestCaseRecordId()+"\"");
            }
        }
        
        // Added after the description field, whether or not the execution had a parent test case.
        constructedDefs.set(testCaseNameField);
    }
    
    /**
     * Linear scan by RecordId over the preloaded rows; returns the first match, or null when none
     * match.
     */
    private Map<String, Object> getTestCase(Long testCaseRecordId) {
        for (Map<String, Object> testCaseFields : testCases) {
            if (testCaseRecordId.equals(testCaseFields.get("RecordId"))) {
                return testCaseFields;
            }
        }
        return null;
    }
    
    /**
     * Prefers the TrackedItemId filter, so every test case with that tracked item becomes a
     * choice. Only when it is blank does the query narrow to the single parent RecordId. When both
     * are missing, an empty list is returned and no report runs.
     */
    private List<Map<String, Object>> getApplicableTestCases(TestExecution testExecution) throws RemoteException, ServerException {
        String trackedItemId = (String)testExecution.get("TrackedItemId");
        Long parentTestCaseRecordId = testExecution.getParentTestCaseRecordId();
        
        if (StringUtils.isBlank(trackedItemId) && parentTestCaseRecordId == null) {
            return new ArrayList<Map<String, Object>>();
        }
        
        CustomReport testCasesReport = new CustomReport();
        if (!StringUtils.isBlank(trackedItemId)) {
            testCasesReport.addTerm("VeloxTestCase", "TrackedItemId", 2, trackedItemId);
        }
        else if (parentTestCaseRecordId != null) {
            testCasesReport.addTerm("VeloxTestCase", "RecordId", 2, parentTestCaseRecordId.toString());
        }
        else {
            testCasesReport.addTerm("VeloxTestCase", "TrackedItemId", 2, "");
        }
        
        testCasesReport.addColumns("VeloxTestCase", new String[] { "RecordId", "TestName", "Description" });
        return CustomReportManagerExtender.getListOfFieldsFromReportResult(
            customReportManager.runCustomReport(user, testCasesReport));
    }
    
    /**
     * Runs at display time, after the constructor. An execution value stored under the same field
     * name as a definition therefore replaces any default set there, and is converted with
     * toString().
     */
    private void setDefaultValues() {
        Map<String, Object> fields = testExecution.getFields();
        
        for (DataFieldDefinition def : constructedDefs.getDataFieldDefinitionList()) {
            Object defaultValue = fields.get(def.dataFieldName);
            if (defaultValue != null) {
                TempFieldDefUtils.DataFieldDefAttributes.DEFAULT_VALUE.setValue(def, defaultValue.toString());
            }
        }
    }
    
    /**
     * Returns a new map, so the dialog's result map is left as it was. A null input, meaning the
     * dialog was cancelled, passes through as null.
     */
    private Map<String, Object> normalizeEnumFields(DataFieldDefinitions def, Map<String, Object> fields) {
        if (fields == null) return null;
        
        Map<String, Object> normalizedFields = new HashMap<String, Object>(fields);
        
        // Replace the selected enum indices with their display values
        for (DataFieldDefinition dataFieldDef : def.getDataFieldDefinitionList()) {
            // For a definition with type code 2 and a non-null value, the Short index is replaced
            // by values[index]. For example, values ["", "Login", "Logout"] with entry 2 becomes
            // "Logout".
            if (dataFieldDef.dataFieldType == 2 && normalizedFields.get(dataFieldDef.dataFieldName) != null) {
                normalizedFields.put(dataFieldDef.dataFieldName, 
                    ((EnumFieldDefinition)dataFieldDef).values[(Short)fields.get(dataFieldDef.dataFieldName)]);
            }
        }
        
        return normalizedFields;
    }
    
    /**
     * Returns the TestName from the first row, or null when no VeloxTestCase has that RecordId.
     */
    private String getTestCaseName(long testCaseRecordId) throws RemoteException, ServerException {
        CustomReport testCaseReport = new CustomReport();
        testCaseReport.addColumn("VeloxTestCase", "TestName");
        testCaseReport.addTerm("VeloxTestCase", "RecordId", 2, Long.toString(testCaseRecordId));
        CustomReport execTestCaseReport = customReportManager.runCustomReport(user, testCaseReport);
        if (execTestCaseReport.getRowCount() > 0) {
            return (String)execTestCaseReport.getRow(0)[0];
        }
        
        return null;
    }
    
    /**
     * Reverse lookup by TestName; if several test cases share a name, the first returned row wins,
     * and null means no match.
     */
    private Long getTestCaseRecordId(String testCaseName) throws RemoteException, ServerException {
        CustomReport testCaseReport = new CustomReport();
        testCaseReport.addColumn("VeloxTestCase", "RecordId");
        testCaseReport.addTerm("VeloxTestCase", "TestName", 2, testCaseName);
        CustomReport execTestCaseReport = customReportManager.runCustomReport(user, testCaseReport);
        if (execTestCaseReport.getRowCount() > 0) {
            return (Long)execTestCaseReport.getRow(0)[0];
        }
        
        return null;
    }
    
    /**
     * Displays the form to prompt the user to set the other fields on this object
     * @throws ServerException Velox error
     * @throws CancelException Thrown if the user clicks cancel in the form display
     * @throws RemoteException Velox error
     */
    public void display() throws ServerException, CancelException, RemoteException {
        // Defaults must be applied before the dialog is shown, since the dialog reads them from
        // constructedDefs.
        setDefaultValues();
        Map<String, Object> enteredFields = normalizeEnumFields(constructedDefs, clientCallback.showFieldEntryDialog("Edit Test Execution Fields", 
            "Cancelling this Test Execution review will result in the field changes for this Test Execution not being stored",
            constructedDefs));
        // A null result means the user cancelled; the CancelException lets the caller drop this
        // execution.
        if (enteredFields == null)
        	throw new CancelException();
        
        // Objects.equals handles either value being null, so the preference is written only on a
        // real change, including a change to or from empty.
        if (!Objects.equals(testExecution.get("TestedBy"), enteredFields.get("TestedBy"))) {
        	SystemManager systemManager = dataMgmtServer.getSystemManager(user);
        	
        	// A missing preference map is replaced with an empty one, so the put below always has
        	// a map to write into.
        	Map<String, String> curUserPrefs = systemManager.getPreferences(0, user.getUsername());
        	if (curUserPrefs == null) {
        		curUserPrefs = new HashMap<String, String>();
        	}
        	curUserPrefs.put("TestedByFullName", (String)enteredFields.get("TestedBy"));
        	systemManager.setPreferences(0, user.getUsername(), curUserPrefs);
        }
        
        testExecution.setFields(enteredFields);
        // Runs after setFields so the chosen name is stored first. The RecordId lookup happens
        // only for executions that did not start with a parent test case.
        if (testExecution.getParentTestCaseRecordId() == null) {
            testExecution.setParentTestCaseRecordId(getTestCaseRecordId((String)enteredFields.get("SelectedTestCaseName")));
        }
        
        testExecution.markDisplayShown();
    }
}

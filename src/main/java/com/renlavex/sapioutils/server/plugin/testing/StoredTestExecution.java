/*
 * Tracks the field values of one test execution in two maps, the stored base values and the
 * pending changes. Reads prefer the pending value, and set drops any change that equals the stored
 * value. A test log kept in a StringBuilder is exposed as the virtual field TestLog. The gather
 * methods fill fields from the active workflow and task, the server, the Java runtime, the host,
 * the loaded plugins and the running plugin, and logTestError also marks the execution failed.
 * After changes are persisted, markChangedFieldsStored folds them into the base values, and an
 * attached DataRecord drives equality, hashing and part of the stored-state check.
 */
package com.renlavex.sapioutils.server.plugin.testing;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.plugin.PluginAttribute;
import com.renlavex.api.plugin.PluginContainer;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.servermanager.ServerVersionInfo;
import com.renlavex.api.system.SystemManager;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.sapioutils.server.plugin.DefaultGenericPlugin;
import com.renlavex.sapioutils.shared.enums.PluginInvocationPoint;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.utilities.RecMapPair;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;

import java.io.File;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * StoredTestExecution keeps the fields of a test execution, separating
 * the stored values from the changed ones, and optionally holds
 * the {@link DataRecord} it is stored on.
 * @see DataRecord
 */
public class StoredTestExecution implements TestExecution {


    /**
     * Null until setDataRecord is called; once set, equality and hashCode follow this record.
     */
    private DataRecord dataRecord = null;
    //Stores the original values of the ELN execution
    private Map<String, Object> fields = new HashMap<String, Object>();
    //Stores the changes that should be stored in the database
    private Map<String, Object> changedFields = new HashMap<String, Object>();
    /**
     * Backing text for the virtual TestLog field; each log method appends one entry, and setting
     * TestLog replaces the whole text.
     */
    private StringBuilder testLog = new StringBuilder();
    private Long parentTestCaseRecordId = null;
    private boolean errorLogged = false;
    private boolean displayShown = false;
    /**
     * Lets isDisplayable stay true after markDisplayShown.
     */
    private boolean redisplayAllowed = false;

    /**
     * TrackedItemId lands in changedFields, because the empty base map never holds an equal value.
     */
    public StoredTestExecution(String trackedItemId){
        set("TrackedItemId",trackedItemId);
    }

    /**
     * setFields clears the TrackedItemId change made by this() and re-applies the pair's map
     * through set. With an empty base map, every non-null value, TrackedItemId included, therefore
     * becomes a pending change. Null values are dropped, and a TestLog entry replaces the log. The
     * base map stays empty until markChangedFieldsStored.
     */
    public StoredTestExecution(RecMapPair executionRecordPair, Long parentTestCaseRecordId){
        this((String)executionRecordPair.get("TrackedItemId"));
        this.parentTestCaseRecordId = parentTestCaseRecordId;
        this.setFields(executionRecordPair.getFields());
        this.setDataRecord(executionRecordPair.getDataRecord());
    }

    /**
     * Helper method that wraps {@link RecMapPair} objects in {@link StoredTestExecution}.
     * The elements of testExecutionRecPairs and parentTestCaseRecordIds must
     * match ie. the element at index i of testExecutionRecPairs
     * is contained directly in the parent test case record
     * at index i of parentTestCaseRecordIds.
     *
     * @return the wrapped {@link RecMapPair} objects as
     * {@link StoredTestExecution}. An equal number as passed in {@code testExecutionRecPairs}.
     */
    public static List<StoredTestExecution> create(List<? extends RecMapPair> testExecutionRecPairs, List<Long> parentTestCaseRecordIds) {
        List<StoredTestExecution> retExecutions = new ArrayList<StoredTestExecution>();

        // Pairs the two lists by index; parentTestCaseRecordIds must be at least as long as
        // testExecutionRecPairs, or List.get throws.
        for (int i = 0; i < testExecutionRecPairs.size(); i++) {
            retExecutions.add(new StoredTestExecution(testExecutionRecPairs.get(i), parentTestCaseRecordIds.get(i)));
        }

        return retExecutions;
    }

    public void gatherAllInfo(DefaultGenericPlugin plugin) throws Throwable {
        // Runs workflow, environment, then plugin gathering; an exception in one skips the later
        // ones but keeps values already set.
        gatherWorkflowAndTaskInfo(plugin.getManagerContext());
        gatherEnvironmentInfo(plugin.getManagerContext());
        gatherPluginInfo(plugin);
    }

    public void gatherWorkflowAndTaskInfo(ManagerContext managerContext) throws RemoteException, ServerException {
        ActiveWorkflow activeWorkflow = managerContext.getActiveWorkflow();
        // Without an active workflow nothing is set, not even the task values.
        if (activeWorkflow == null)
            return;

        // Options are stored as one 'key ::: value' line per entry, so {A=1, B=2} becomes 'A :::
        // 1' and 'B ::: 2' joined by a newline, in the map's iteration order.
        Workflow workflow = activeWorkflow.getWorkflow();

        //Setting workflow information
        set("WorkflowName", workflow.getWorkflowName());
        set("ActiveWorkflowName", activeWorkflow.getActiveWorkflowName());
        set("ActiveWorkflowId", activeWorkflow.getActiveWorkflowId());
        set("WorkflowOptions",
                StringUtils.join(encodeMapEntriesAsList(workflow.getWorkflowOptions(), " ::: "), '\n'));

        ActiveTask activeTask = managerContext.getActiveTask();
        if (activeTask == null)
            return;

        // getTaskTypeAsString throws for a type outside 0 to 3, which leaves TaskOptions and
        // ActiveTaskId unset.
        Task task = activeTask.getTask();

        //Setting task information
        set("TaskName", task.getTaskName());
        set("ActiveTaskName", activeTask.getFullName());
        set("TaskType", getTaskTypeAsString(task.getType()));
        set("TaskOptions",
                StringUtils.join(encodeMapEntriesAsList(task.getTaskOptions(), " ::: "), '\n'));
        set("ActiveTaskId", activeTask.getActiveTaskId());
    }

    public void gatherEnvironmentInfo(ManagerContext managerContext) throws RemoteException, ServerException {
        DataMgmtServer dataMgmtServer = managerContext.getDataMgmtServer();
        // Server release and build come from here. Below, the runtime's feature and update numbers
        // are narrowed to short (17.0.9 gives 17 and 9), and a failed hostname lookup stores a
        // fixed text instead of aborting.
        ServerVersionInfo serverVersionInfo = dataMgmtServer.getServerVersionInfo();

        set("LimsVersion", serverVersionInfo.getReleaseLabel());
        set("LimsBuildNumber", serverVersionInfo.getBuildNumber());

        //Setting java version: the feature release (e.g. 17) and its update number (e.g. 21)
        Runtime.Version javaVersion = Runtime.version();
        set("SystemJavaMajorVersion", (short) javaVersion.feature());
        set("SystemJavaMinorVersion", (short) javaVersion.update());

        //Setting operating system info
        set("SystemOS", System.getProperty("os.name"));

        //Set system hostname
        try {
            set("SystemHostname", InetAddress.getLocalHost().getHostName());
        } catch (Throwable t) {
            set("SystemHostname", "Unable to determine");
        }

        //Getting plugin information
        ServerPluginManager pluginManager = dataMgmtServer.getServerPluginManager(managerContext.getUser());
        // Each container adds 'name version built by: user on: date', read from its manifest map
        // by PluginAttribute ordinal; a missing attribute prints as null.
        List<PluginContainer> pluginContainers = pluginManager.getPluginContainerList();
        StringBuilder loadedPluginsInfoSB = new StringBuilder();
        for (PluginContainer pluginContainer : pluginContainers) {
            //Add new lines to separate plugin information
            if (loadedPluginsInfoSB.length() > 0) {
                // The separator goes before every entry but the first, leaving one blank line
                // between entries.
                loadedPluginsInfoSB.append("\n\n");
            }

            //<pluginName> <buildNumber> built by: <buildUser> on: <buildDate>
            String loadedPluginInfo =
                    pluginContainer.getName() + " "
                            + pluginContainer.getManifestAttributeMap().get(PluginAttribute.BUILD_VERSION.ordinal())
                            + " built by: "
                            + pluginContainer.getManifestAttributeMap().get(PluginAttribute.BUILT_BY.ordinal())
                            + " on: "
                            + pluginContainer.getManifestAttributeMap().get(PluginAttribute.BUILD_DATE.ordinal());

            loadedPluginsInfoSB.append(loadedPluginInfo);
        }

        set("LoadedPluginsInfo", loadedPluginsInfoSB.toString());
    }

    /**
     * PluginJarName keeps only the last element of the jar path, and invocation point names are
     * listed one per line.
     */
    public void gatherPluginInfo(DefaultGenericPlugin plugin) throws Throwable {
        set("PluginFullName", plugin.getClass().getName());
        set("PluginOrder", plugin.getOrder());

        set("PluginJarName", new File(ResourceLoader.getJarPath(plugin.getClass())).getName());
        set("PluginInvocationPoints",
                StringUtils.join(PluginInvocationPoint.getInvocationPointNames(
                        PluginInvocationPoint.getInvocationPoints(plugin)), '\n'));

        // Get manager context's user to be able to get preferences for them
        ManagerContext pluginContext = plugin.getManagerContext();
        User pluginUser = pluginContext.getUser();
        DataMgmtServer pluginDataMgmtServer = pluginContext.getDataMgmtServer();
        SystemManager pluginSysMan = pluginDataMgmtServer.getSystemManager(pluginUser);

        // TestedBy prefers the user's TestedByFullName preference; a null preference map or a
        // blank value falls back to the user's full name.
        Map<String, String> userPrefs = pluginSysMan.getPreferences(0, pluginUser.getUsername());
        String userFullName = userPrefs == null ? null : userPrefs.get("TestedByFullName");

        // Access context user if the TestedByFullName preference is not set
        if (StringUtils.isBlank(userFullName))
            userFullName = pluginUser.getFullName();

        set("TestedBy", userFullName);
    }

    @Override
    public void logTestMessage(String message) {
        // A null message adds nothing, not even a newline.
        if (message != null) {
            testLog.append(message);
            testLog.append('\n');
        }
    }

    @Override
    public void logTestWarning(String message) {
        // The marker is written even for a null message, so a warning always adds one line.
        testLog.append("<WARNING>");

        if (message != null) {
            testLog.append(message);
        }

        testLog.append('\n');
    }

    @Override
    public void logTestError(String message) {
        logTestError(message, null);
    }

    @Override
    public void logTestError(Throwable cause) {
        logTestError(null, cause);
    }

    @Override
    public void logTestError(String message, Throwable cause) {
        // Any error, with or without text, marks the execution failed through set, so
        // ExecutionStatus becomes a pending change.
        errorLogged = true;
        set("ExecutionStatus", "Completed - Failed");

        // With message 'x' and a cause, the log gains '<ERROR>x', a line break, the stack trace
        // and another break; with neither, '<ERROR>' stands on its own line.
        testLog.append("<ERROR>");

        if (message != null) {
            testLog.append(message);
            testLog.append('\n');
        }

        if (cause != null) {
            testLog.append(ExceptionUtils.getStackTrace(cause));
            testLog.append('\n');
        }

        if (message == null && cause == null) {
            testLog.append('\n');
        }
    }

    private static String getTaskTypeAsString(int taskType) {
        // Only codes 0 to 3 map to names; any other value throws UnsupportedOperationException.
        switch (taskType) {
            case 0:
                return "Information Task";
            case 1:
                return "Action Task";
            case 2:
                return "Data Collection Task";
            case 3:
                return "Input Selection Task";
            default:
                throw new UnsupportedOperationException("Task type of value \"" + taskType + "\" is not supported");
        }
    }

    /**
     * Keys and values are joined by string concatenation, so null entries print as null.
     */
    private static Collection<String> encodeMapEntriesAsList(Map<?, ?> map, String separator) {
        List<String> mapEntries = new ArrayList<String>(map.size());

        for (Map.Entry<?, ?> entry : map.entrySet()) {
            mapEntries.add(entry.getKey() + separator + entry.getValue());
        }

        return mapEntries;
    }

    @Override
    public void setDataRecord(DataRecord dataRecord) {
        this.dataRecord = dataRecord;
    }

    @Override
    public boolean isStoredOnDataRecord() {
        //DataRecord is null before it's stored,
        // thus use it to wrap the DataRecord logic
        if (getDataRecord() != null) {
            return true;
        }

        // Without an attached record, a positive RecordId also counts as stored; the value must be
        // a Long or the cast throws.
        Long recordId = (Long) get("RecordId");
        return recordId != null && recordId > 0;
    }

    @Override
    public Long getParentTestCaseRecordId() {
        return parentTestCaseRecordId;
    }

    /**
     * Set the parent test case record id.
     * This should be used if the DataRecord wasn't
     * constructed with {@link #StoredTestExecution(RecMapPair, Long)}
     *
     * @param parentTestCaseRecordId Record id of the
     *                               test case DataRecord
     *                               that contains this test execution.
     */
    @Override
    public void setParentTestCaseRecordId(Long parentTestCaseRecordId) {
        this.parentTestCaseRecordId = parentTestCaseRecordId;
    }

    @Override
    public boolean isUnderTestCase() {
        // Null, zero and negative ids all mean there is no parent.
        return parentTestCaseRecordId != null && parentTestCaseRecordId > 0;
    }

    @Override
    public boolean wasErrorLogged() {
        return errorLogged;
    }

    public void setErrorLogged(boolean errorLogged) {
        this.errorLogged = errorLogged;
    }


    // /////////////
    // MAP METHODS
    // /////////////


    @Override
    public Object get(String key) {
        //Deal with the "TestLog" virtual field
        if ("TestLog".equals(key)) {
            return getTestLog();
        }

        // This uses containsKey rather than a null check, so a change that set a key to null hides
        // the stored value.
        if (changedFields.containsKey(key)) {
            return changedFields.get(key);
        } else {
            return fields.get(key);
        }
    }

    @Override
    public Map<String, Object> getFields() {
        // Builds a fresh merged copy in which pending changes override base values and TestLog is
        // added, so edits to the copy do not reach this object.
        Map<String, Object> retFields = new HashMap<String, Object>(fields);
        retFields.putAll(changedFields);
        retFields.put("TestLog", getTestLog());
        return retFields;
    }

    /**
     * Setting a value back to its stored one cancels the change. With base Status=A, set(Status,
     * B) records B; a later set(Status, A) removes that change, and get returns A again.
     */
    @Override
    public void set(String key, Object value) {
        // TestLog never enters either map; the log text is replaced instead.
        if ("TestLog".equals(key)) {
            setTestLog((String) value);
        } else if (ObjectUtils.equals(fields.get(key), value)) {
            //The value is the same as one in base record,
            // so don't update it again
            changedFields.remove(key);
        } else {
            //Only override the values that are actually changing, instead of copying original over
            changedFields.put(key, value);
        }
    }

    @Override
    public void setFields(Map<String, Object> newFields) {
        // Only pending changes are cleared; base values are kept, and so is the log unless
        // newFields contains TestLog.
        changedFields.clear();
        putFields(newFields);
    }

    @Override
    public void putFields(Map<String, Object> newFields) {
        for (Map.Entry<String, Object> field : newFields.entrySet()) {
            set(field.getKey(), field.getValue());
        }
    }

    @Override
    public void markChangedFieldsStored(){
        // getChangedFields includes TestLog, so the base map gains a TestLog copy; get and
        // getFields still answer TestLog from the live log.
        fields.putAll(getChangedFields());
        changedFields.clear();
    }

    public String getTestLog() {
        return testLog == null ? null : testLog.toString();
    }

    private void setTestLog(String testLogString) {
        if (testLogString == null) {
            testLog = new StringBuilder();
        } else {
            testLog = new StringBuilder(testLogString);
        }
    }

    @Override
    public boolean isDisplayable() {
        // True until markDisplayShown, and afterwards only while redisplay is allowed.
        return redisplayAllowed || !displayShown;
    }

    @Override
    public void markDisplayShown() {
        displayShown = true;
    }

    // /////////////////
    // DELEGATE METHODS
    // /////////////////

    @Override
    public DataRecord getDataRecord() {
        return dataRecord;
    }

    @Override
    public boolean equals(Object object) {
        // Any RecMapPair goes to the typed overload; other objects compare by identity through
        // Object.equals.
        if (object instanceof RecMapPair) {
            return equals((RecMapPair) object);
        }

        return super.equals(object);
    }

    @Override
    public boolean equals(RecMapPair pair) {
        // Two executions are equal only when they are the same instance or both wrap equal
        // DataRecords; without an attached record, only identity matches.
        if (pair == null) {
            return false;
        } else if (this == pair) {
            return true;
        } else if (dataRecord != null) {
            return dataRecord.equals(pair.getDataRecord());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int code = super.hashCode();

        // The hash follows the attached record to stay consistent with equals. Attaching a record
        // later changes the hash, so it must not be attached while the object sits in a hash-based
        // collection.
        if (dataRecord != null) {
            code = dataRecord.hashCode();
        }

        return code;
    }

    @Override
    public Map<String, Object> getChangedFields() {
        // Returns a copy that always carries TestLog, so it is never empty even when no field has
        // changed.
        Map<String, Object> retChangedLogs = new HashMap<String, Object>(changedFields);
        retChangedLogs.put("TestLog", getTestLog());
        return retChangedLogs;
    }

    @Override
    public boolean isStorable() {
        // An execution already stored is always storable; an unstored one is storable unless its
        // ReviewStatus is exactly Reject.
        return isStoredOnDataRecord() || !("Reject".equals(get("ReviewStatus")));
    }

    public boolean isRedisplayAllowed() {
        return redisplayAllowed;
    }

    public void setRedisplayAllowed(boolean redisplayedAllowed) {
        this.redisplayAllowed = redisplayedAllowed;
    }
}

/*
 * Provides a ManagerContext for code running outside the server, built from a logged-in User and
 * DataMgmtServer. The record manager is fetched once in the constructor, and logging goes to
 * standard output. The other context values start null and are only stored and returned by their
 * setters and getters. Manager singletons and the exemplar context are created on first request
 * and reused. The test-recording, notebook and experiment-entry calls are stubs that keep nothing.
 */
package com.renlavex.sapioutils.client.standalone;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.standalone.ExemplarStandaloneContextRoot;
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.server.plugin.testing.TestExecutionStub;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManager;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManagerImpl;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;

public class VeloxStandaloneManagerContext implements ManagerContext {

    private User user;
    /**
     * This field and the others down to dataTypeName start null and change only through their
     * setters.
     */
    private ActiveTask activeTask;
    private ActiveWorkflow activeWorkflow;
    private ClientCallbackOperations clientCallback;
    private CustomReport customReport;
    private String dataFieldName;
    private DataRecord dataRecord;
    private List<DataRecord> dataRecordList;
    private String dataTypeName;
    private DataRecordManager dataRecordManager;
    private DataMgmtServer dataMgmtServer;
    private PluginLogger pluginLogger;
    /**
     * Both this field and exemplarContext are built lazily on first use and kept for the life of
     * the context.
     */
    private ContextSingletonManager singletonManager;
    private ExemplarContext exemplarContext;

    public VeloxStandaloneManagerContext(User user, DataMgmtServer dataMgmtServer)
            throws RemoteException, ServerException {
        this.user = user;
        this.dataMgmtServer = dataMgmtServer;
        // Fetched once for this user. A later setUser does not refresh it, so when switching
        // users, setDataRecordManager must be called too.
        dataRecordManager = dataMgmtServer.getDataRecordManager(user);
        // A shared logger that prints every level to System.out.
        pluginLogger = StandardPluginLogger.getSystemOutPluginLogger();
    }

    @Override
    public ActiveTask getActiveTask() {
        return activeTask;
    }

    @Override
    public void setActiveTask(ActiveTask activeTask) {
        this.activeTask = activeTask;
    }

    @Override
    public ActiveWorkflow getActiveWorkflow() {
        return activeWorkflow;
    }

    @Override
    public void setActiveWorkflow(ActiveWorkflow activeWorkflow) {
        this.activeWorkflow = activeWorkflow;
    }

    @Override
    public ClientCallbackOperations getClientCallback() {
        return clientCallback;
    }

    @Override
    public void setClientCallback(ClientCallbackOperations clientCallback) {
        this.clientCallback = clientCallback;
    }

    @Override
    public CustomReport getCustomReport() {
        return customReport;
    }

    @Override
    public void setCustomReport(CustomReport customReport) {
        this.customReport = customReport;
    }

    @Override
    public String getDataFieldName() {
        return dataFieldName;
    }

    @Override
    public void setDataFieldName(String dataFieldName) {
        this.dataFieldName = dataFieldName;
    }

    @Override
    public DataRecord getDataRecord() {
        return dataRecord;
    }

    @Override
    public void setDataRecord(DataRecord dataRecord) {
        this.dataRecord = dataRecord;
    }

    @Override
    public List<DataRecord> getDataRecordList() {
        return dataRecordList;
    }

    @Override
    public void setDataRecordList(List<DataRecord> dataRecordList) {
        this.dataRecordList = dataRecordList;
    }

    @Override
    public String getDataTypeName() {
        return dataTypeName;
    }

    @Override
    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    @Override
    public DataRecordManager getDataRecordManager() {
        return dataRecordManager;
    }

    @Override
    public void setDataRecordManager(DataRecordManager dataRecordManager) {
        this.dataRecordManager = dataRecordManager;
    }

    @Override
    public DataMgmtServer getDataMgmtServer() {
        return dataMgmtServer;
    }

    @Override
    public void setDataMgmtServer(DataMgmtServer dataMgmtServer) {
        this.dataMgmtServer = dataMgmtServer;
    }

    @Override
    public PluginLogger getPluginLogger() {
        return pluginLogger;
    }

    @Override
    public void setPluginLogger(PluginLogger pluginLogger) {
        this.pluginLogger = pluginLogger;
    }

    @Override
    public User getUser() {
        return user;
    }

    /**
     * Changes only the stored user; the record manager and any exemplar context already built keep
     * the old user.
     */
    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public TestExecution createTestRecordForTestCase(Long devTrackRecordId) {
        // Each test-record method returns the stub from TestExecutionStub.getInstance, whatever
        // ids, names or description are passed, and records nothing.
        return TestExecutionStub.getInstance();
    }

    @Override
    public TestExecution createTestRecordForTestCase(String trackedItemId, String testCaseName) {
        return TestExecutionStub.getInstance();
    }

    @Override
    public TestExecution createTestRecordForTestCase(String trackedItemId, String testCaseName, String description) {
        return TestExecutionStub.getInstance();
    }

    @Override
    public TestExecution createTestRecord(String trackedItemId) {
        // Delegates with a null description, so both overloads take the same path.
        return createTestRecord(trackedItemId, null);
    }

    @Override
    public TestExecution createTestRecord(String trackedItemId, String description) {
        return TestExecutionStub.getInstance();
    }

    /**
     * Executions are discarded, so getTestExecutions stays empty.
     */
    @Override
    public void addTestExecution(TestExecution step) {
    }

    @Override
    public List<TestExecution> getTestExecutions() {
        // Collections.emptyList is immutable, so callers cannot add to the returned list.
        return Collections.emptyList();
    }

    @Override
    public ContextSingletonManager getSingletonManager() {
        // Created on the first call and given this context; later calls reuse it, so getManager
        // always asks one manager.
        if (singletonManager == null) {
            singletonManager = new ContextSingletonManagerImpl(this);
        }
        return singletonManager;
    }

    @Override
    public <T> T getManager(Class<T> clazz) {
        return getSingletonManager().getInstance(clazz);
    }

    @Override
    public ExemplarContext getExemplarContext() {
        if (exemplarContext == null) {
            // Uses the server and user held at the first call; changing either afterwards does not
            // rebuild it.
            exemplarContext = new ExemplarStandaloneContextRoot(dataMgmtServer, user);
        }
        return exemplarContext;
    }

    @Override
    public NotebookExperiment getNotebookExperiment() {
        // Always null, because the setter below discards its argument.
        return null;
    }

    @Override
    public void setNotebookExperiment(NotebookExperiment activeNotebookExperiment) {
    }

    @Override
    public ExperimentEntry getExperimentEntry() {
        // Always null, because the setter below discards its argument.
        return null;
    }

    @Override
    public void setExperimentEntry(ExperimentEntry activeNotebookEntry) {
    }
}

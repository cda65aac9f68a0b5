/*
 * Holds the context objects that the Velox API calls need when code runs outside the plugin
 * server. The constructor supplies the current record, server, record manager and user, and every
 * other context value stays null until its setter is called. A single record is kept as a
 * one-element list, and getDataRecord reads back its first element. The test-execution methods
 * hand out a shared stub and record nothing. The singleton manager and the exemplar context are
 * built on first request and then reused.
 */
package com.renlavex.sapioutils.shared.managers;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.standalone.ExemplarStandaloneContextRoot;
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.server.plugin.testing.TestExecutionStub;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManager;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This object is intended to provide access to the Velox API layer, when used
 * outside of the Velox plugin server environment (i.e. standalone),
 * but in an environment where it is configured to operate directly with the Velox server.
 *
 */
public class StandaloneManagerContext implements ManagerContext{

	/**
	 * Holds the current record or records and is shared by getDataRecord, setDataRecord and
	 * setDataRecordList; null means no record is set.
	 */
	private List<DataRecord> dataRecordList = null;
	private DataMgmtServer limsServer = null;
	private DataRecordManager dataRecMgr = null;
	private User limsUser = null;
	/**
	 * Built on the first getSingletonManager call and kept for the life of this context.
	 */
	private ContextSingletonManager singletonManager;
	/**
	 * Built in getExemplarContext from limsServer and limsUser as they stand at that first call.
	 */
	private ExemplarContext exemplarContext;

	//Only known fields in current context are set.
	private ActiveTask activeTask;
	private ActiveWorkflow activeWorkflow;
	private ClientCallbackOperations clientCallback;
	private CustomReport customReport;
	private String dataFieldName;
	private String dataTypeName;
	private PluginLogger pluginLogger;
	private NotebookExperiment notebookExperiment;
	private ExperimentEntry experimentEntry;


    /**
     * A null currentRecord leaves the list null. Otherwise Arrays.asList gives a fixed-size list,
     * and wrapping it in an ArrayList lets callers add to the list that getDataRecordList returns.
     */
    public StandaloneManagerContext(DataRecord currentRecord, DataMgmtServer veloxServer, DataRecordManager dataRecordMgr, User veloxUser){
    	if(currentRecord != null)
    		dataRecordList = new ArrayList<>(Arrays.asList(currentRecord));
        limsServer = veloxServer;
        dataRecMgr = dataRecordMgr;
        limsUser = veloxUser;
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
		// Returns the first element, or null for a null or empty list; for a list [r1, r2] this
		// gives r1.
		if(dataRecordList != null && !dataRecordList.isEmpty())
			return dataRecordList.iterator().next();
		else
			return null;
	}

	@Override
	public void setDataRecord(DataRecord dataRecord) {
		// Replaces the whole list rather than adding to it. A null argument sets the list to null,
		// not to an empty list, so getDataRecordList then returns null.
		if(dataRecord != null)
			dataRecordList = new ArrayList<>(Arrays.asList(dataRecord));
		else
			dataRecordList = null;
	}

	@Override
	public List<DataRecord> getDataRecordList() {
		return dataRecordList;
	}

	@Override
	public void setDataRecordList(List<DataRecord> dataRecordList) {
		// The caller's list is kept as the same object, so later changes the caller makes to it
		// show up in getDataRecord and getDataRecordList.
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
	public DataRecordManager getDataRecordManager(){
		return dataRecMgr;
	}


	@Override
	public void setDataRecordManager(DataRecordManager dataRecordManager) {
		dataRecMgr = dataRecordManager;
	}


	@Override
	public DataMgmtServer getDataMgmtServer() {
		return limsServer;
	}


	@Override
	public void setDataMgmtServer(DataMgmtServer dataMgmtServer) {
		limsServer = dataMgmtServer;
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
		return limsUser;
	}


	@Override
	public void setUser(User user) {
		limsUser = user;
	}


	@Override
	public TestExecution createTestRecordForTestCase(String trackedItemId, String testCaseName) {
		// Every overload returns the same stub instance, and getTestExecutions stays empty
		// afterwards.
		return TestExecutionStub.getInstance();
	}


	@Override
	public TestExecution createTestRecordForTestCase(String trackedItemId, String testCaseName, String description) {
		return TestExecutionStub.getInstance();
	}


	@Override
	public TestExecution createTestRecordForTestCase(Long devTrackRecordId) {
		return TestExecutionStub.getInstance();
	}


	@Override
	public TestExecution createTestRecord(String trackedItemId) {
		// Delegates with a null description, so it gets the same stub result as the two-argument
		// form.
		return createTestRecord(trackedItemId, null);
	}


	@Override
	public TestExecution createTestRecord(String trackedItemId, String description) {
		return TestExecutionStub.getInstance();
	}


	@Override
	public void addTestExecution(TestExecution testExecution) {

	}


	@Override
	public List<TestExecution> getTestExecutions() {
		// Always empty, because addTestExecution keeps nothing.
		return Collections.emptyList();
	}


	@Override
	public ContextSingletonManager getSingletonManager() {
		// Passes this context into the singleton manager, so it works against the server, user and
		// records held here.
		if (singletonManager == null)
			singletonManager = new ContextSingletonManagerImpl(this);
		return singletonManager;
	}

	@Override
	public <T> T getManager(Class<T>  clazz) {
		// Every manager lookup goes through the lazily created singleton manager from
		// getSingletonManager.
		return getSingletonManager().getInstance(clazz);
	}


	@Override
	public ExemplarContext getExemplarContext() {
		// Once built, the exemplar context is not rebuilt, so a later setDataMgmtServer or setUser
		// call does not change the server or user it was given.
		if (this.exemplarContext == null)
			this.exemplarContext = new ExemplarStandaloneContextRoot(limsServer, limsUser);

		return this.exemplarContext;
	}


	@Override
	public NotebookExperiment getNotebookExperiment() {
		return notebookExperiment;
	}


	@Override
	public void setNotebookExperiment(NotebookExperiment notebookExperiment) {
		this.notebookExperiment = notebookExperiment;
	}


	@Override
	public ExperimentEntry getExperimentEntry() {
		return experimentEntry;
	}


	@Override
	public void setExperimentEntry(ExperimentEntry experimentEntry) {
		this.experimentEntry = experimentEntry;
	}
}

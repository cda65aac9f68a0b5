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
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManager;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Used for handling commonly used objects and methods.
 */
public abstract class ManagerBase {
	// Not final as they are set in setManagerContext()
	protected NotebookExperiment notebookExperiment;
	protected ExperimentEntry experimentEntry;
	protected ActiveTask activeTask;
	protected ActiveWorkflow activeWorkflow;
	protected ClientCallbackOperations clientCallback;
	protected CustomReport customReport;
	protected String dataFieldName;
	protected DataRecord dataRecord;
	protected List<DataRecord> dataRecordList;
	protected String dataTypeName;
	protected DataRecordManager dataRecordManager;
	protected DataMgmtServer dataMgmtServer;
	protected ManagerContext managerContext;
	protected PluginLogger pluginLogger;
	protected User user;

	protected String username;

	/**
	 * Copies every context value into fields once; later changes in the context are not seen by
	 * this manager.
	 */
	protected void setManagerContext(ManagerContext managerContext) {
		this.managerContext = managerContext;
		this.user = managerContext.getUser();
		this.activeTask = managerContext.getActiveTask();
		this.activeWorkflow = managerContext.getActiveWorkflow();
		this.dataMgmtServer = managerContext.getDataMgmtServer();
		this.dataRecordList = managerContext.getDataRecordList();
		this.dataTypeName = managerContext.getDataTypeName();
		this.dataFieldName = managerContext.getDataFieldName();
		this.clientCallback = managerContext.getClientCallback();
		this.dataRecordManager = managerContext.getDataRecordManager();
		this.dataRecord = managerContext.getDataRecord();
		this.customReport = managerContext.getCustomReport();
		this.pluginLogger = managerContext.getPluginLogger();

		// If the username lookup fails remotely, username remains null and setup continues.
		try {
			this.username = this.user.getUsername();
		} catch (RemoteException e) {
			// username stays unset if it cannot be retrieved
		}
		// Set after the username lookup, so these are assigned even when that lookup fails.
		this.experimentEntry = managerContext.getExperimentEntry();
		this.notebookExperiment = managerContext.getNotebookExperiment();
	}
	
	public ManagerContext getManagerContext() {
		return this.managerContext;
	}

	/**
	 * Remote failures during rollback are only logged; ServerException still propagates.
	 */
	protected void rollback() throws ServerException {
		try {
			dataRecordManager.rollbackChanges(user);
		} catch (RemoteException e) {
			pluginLogger.logError(e);
		}
	}

	// Display Error methods
	protected void displayError(String error) throws ServerException, RemoteException {
		// Always logged; shown to the user only when a client callback exists, for example not in
		// background runs without one.
		logError(error);
		if (clientCallback != null) {
			clientCallback.displayError(error);
		}
	}

	/**
	 * Displays the throwable's message to the client if clientCallback is defined,
	 * falling back to {@link Throwable#toString()} when there is no message.
	 */
	protected void displayError(Throwable e) throws ServerException, RemoteException {
		logError(e);
		if (clientCallback != null) {
			String message = e.getMessage();
			if (message != null) {
				clientCallback.displayError(message);
			} else {
				clientCallback.displayError(e.toString());
			}
		}
	}

	protected void displayError(String error, Throwable e) throws ServerException, RemoteException {
		logError(error, e);
		if (clientCallback != null) {
			clientCallback.displayError(error);
		}
	}

	// Display Other Methods
	protected void displayWarning(String warning) throws ServerException, RemoteException {
		logInfo(warning);
		if (clientCallback != null) {
			clientCallback.displayWarning(warning);
		}
	}

	protected void displayInfo(String message) throws ServerException, RemoteException {
		logInfo(message);
		if (clientCallback != null) {
			clientCallback.displayInfo(message);
		}
	}

	// Log Methods
	protected void logError(String error) throws ServerException {
		pluginLogger.logError(error);
	}

	protected void logError(Throwable e) throws ServerException {
		pluginLogger.logError(e);
	}

	protected void logError(String error, Throwable e) throws ServerException {
		pluginLogger.logError(e, error);
	}

	protected void logInfo(String message) throws ServerException {
		pluginLogger.logInfo(message);
	}

	// ---------------------------------------------------------------------------------------------
	/**
	 * Creates a test execution for the provided DevTrackRecord.
	 * 
	 * @param devTrackRecordId the DevTrackRecord record ID.
	 * 
	 * @return The test case.
	 */
	protected TestExecution createTestRecordForTestCase(Long devTrackRecordId) {
		return this.getManagerContext().createTestRecordForTestCase(devTrackRecordId);
	}

	/**
	 * Creates a test execution for the provided tracked test item ID with a
	 * matching test case name.
	 * 
	 * @param trackedItemId The Tracked Test ID.
	 * @param testCaseName  The name of the test case that matches the test ID.
	 * 
	 * @return The test case.
	 */
	protected TestExecution createTestRecordForTestCase(String trackedItemId, String testCaseName) {
		return this.getManagerContext().createTestRecordForTestCase(trackedItemId, testCaseName);
	}

	/**
	 * Creates a test execution for the provided tracked test item ID with a
	 * matching test case name.
	 * 
	 * @param trackedItemId The Tracked Test ID.
	 * @param testCaseName  The name of the test case that matches the test ID.
	 * @param description   Additional detail for the test case
	 * 
	 * @return The test case
	 */
	protected TestExecution createTestRecordForTestCase(String trackedItemId, String testCaseName,
			String description) {
		return this.getManagerContext().createTestRecordForTestCase(trackedItemId, testCaseName, description);
	}

	/**
	 * Creates a test execution for the provided tracked item ID.
	 * 
	 * @param trackedItemId The tracked item ID.
	 * @return The test case.
	 */
	protected TestExecution createTestRecord(String trackedItemId) {
		return this.getManagerContext().createTestRecord(trackedItemId);
	}

	/**
	 * Creates a test execution for the provided tracked item ID.
	 * 
	 * @param trackedItemId The tracked item ID.
	 * @param description   Additional detail for the test case
	 * @return The test case.
	 */
	protected TestExecution createTestRecord(String trackedItemId, String description) {
		return this.getManagerContext().createTestRecord(trackedItemId, description);
	}

	/**
	 * Add a test execution record to the plugin context.
	 * 
	 * @param testExecution The test execution.
	 */
	protected void addTestExecution(TestExecution testExecution) {
		this.getManagerContext().addTestExecution(testExecution);
	}

	/**
	 * Returns the collection of test executions in the plugin context.
	 * 
	 * @return The collection of test executions in the plugin context
	 */
	protected List<TestExecution> getTestExecutions() {
		return this.getManagerContext().getTestExecutions();
	}
	
	// ---------------------------------------------------------------------------------------------
	
	protected ContextSingletonManager getSingletonManager() {
		return this.getManagerContext().getSingletonManager();
	}
	
	// ---------------------------------------------------------------------------------------------

	private static Boolean isDebugMode = null;

	protected static boolean isDebugMode() {
		if (isDebugMode != null) {
			return isDebugMode;
		}

		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		for (String arg : arguments) {
			// Any JVM argument containing "debug", in any position, turns debug mode on.
			if (arg.contains("debug")) {
				isDebugMode = true;
				return true;
			}
		}

		isDebugMode = false;
		return false;
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	protected <T> T getManager(Class<T> clazz) {
		return this.managerContext.getSingletonManager().getInstance(clazz);
	}
	
	// --------------------------------------------------------------------------------------------------------------
	
	protected ExemplarContext getExemplarContext() {
		return managerContext.getExemplarContext();
	}
}

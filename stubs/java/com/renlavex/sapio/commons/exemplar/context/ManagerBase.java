/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.sapio.commons.exemplar.context;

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
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContext;

import java.rmi.RemoteException;
import java.util.List;

import org.slf4j.Logger;

/**
 * The host's base of managers that work in an ExemplarContext. {@link #setExemplarContext}
 * copies the context's values into the protected fields once (the plug-in run's values come from
 * {@link ExemplarPluginContext}; they stay null outside a plug-in).
 */
public abstract class ManagerBase {

	protected ExemplarContext exemplarContext;
	protected DataMgmtServer dataMgmtServer;
	protected User user;
	protected String username;
	protected DataRecordManager dataRecordManager;
	protected ClientCallbackOperations clientCallback;
	protected PluginLogger pluginLogger;
	protected Logger logger;
	protected ActiveWorkflow activeWorkflow;
	protected ActiveTask activeTask;
	protected List<DataRecord> dataRecordList;
	protected DataRecord dataRecord;
	protected String dataTypeName;
	protected String dataFieldName;
	protected CustomReport customReport;
	protected NotebookExperiment notebookExperiment;
	protected ExperimentEntry experimentEntry;

	protected ManagerBase() {
	}

	protected ManagerBase(ExemplarContext exemplarContext) {
		setExemplarContext(exemplarContext);
	}

	/** Takes the context and copies its values into the fields. */
	protected void setExemplarContext(ExemplarContext exemplarContext) {
		if (exemplarContext == null) {
			throw new IllegalArgumentException("exemplarContext is null");
		}
		this.exemplarContext = exemplarContext;
		this.dataMgmtServer = exemplarContext.getDataMgmtServer();
		this.user = exemplarContext.getUser();
		this.dataRecordManager = exemplarContext.getDataRecordManager();
		this.clientCallback = exemplarContext.getClientCallback();
		this.pluginLogger = exemplarContext.getPluginLogger();
		this.logger = exemplarContext.getLogger();
		ExemplarPluginContext run = exemplarContext.wrap(ExemplarPluginContext.class);
		this.activeWorkflow = run.getActiveWorkflow();
		this.activeTask = run.getActiveTask();
		this.dataRecordList = run.getDataRecordList();
		this.dataRecord = run.getDataRecord();
		this.dataTypeName = run.getDataTypeName();
		this.dataFieldName = run.getDataFieldName();
		this.customReport = run.getCustomReport();
		this.notebookExperiment = run.getNotebookExperiment();
		this.experimentEntry = run.getExperimentEntry();
		try {
			this.username = user == null ? null : user.getUsername();
		} catch (Exception e) {
			this.username = null;
		}
	}

	protected ExemplarContext getExemplarContext() {
		return exemplarContext;
	}

	/** The context's one instance of the class (see {@link ExemplarContext#getInstance}). */
	protected <T> T getInstance(Class<T> type) {
		return exemplarContext.getInstance(type);
	}

	// Display methods: shown when there is a client callback, always logged

	protected void displayError(String message) throws ServerException, RemoteException {
		logError(message);
		if (clientCallback != null) {
			clientCallback.displayError(message);
		}
	}

	protected void displayError(Throwable t) throws ServerException, RemoteException {
		logError(t);
		if (clientCallback != null) {
			clientCallback.displayError(t.getMessage() != null ? t.getMessage() : t.toString());
		}
	}

	protected void displayError(String message, Throwable t) throws ServerException, RemoteException {
		logError(message, t);
		if (clientCallback != null) {
			clientCallback.displayError(message);
		}
	}

	protected void displayWarning(String message) throws ServerException, RemoteException {
		logInfo(message);
		if (clientCallback != null) {
			clientCallback.displayWarning(message);
		}
	}

	protected void displayInfo(String message) throws ServerException, RemoteException {
		logInfo(message);
		if (clientCallback != null) {
			clientCallback.displayInfo(message);
		}
	}

	// Log methods

	protected void logError(String message) {
		pluginLogger.logError(message);
	}

	protected void logError(Throwable t) {
		pluginLogger.logError(t);
	}

	protected void logError(String message, Throwable t) {
		pluginLogger.logError(message, t);
	}

	protected void logError(Throwable t, String message) {
		pluginLogger.logError(t, message);
	}

	protected void logInfo(String message) {
		pluginLogger.logInfo(message);
	}
}

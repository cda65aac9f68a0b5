/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.api.plugin;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a {@link ServerPluginContext}. The server and the user are required; the record manager
 * defaults to the server's one for the user, the plug-in logger to a new {@link HostPluginLogger},
 * the data type name to the type of the first record; the rest defaults to null (no records: an
 * empty list).
 */
public class ServerPluginContextBuilder {

	private DataMgmtServer dataMgmtServer;
	private User user;
	private DataRecordManager dataRecordManager;
	private ClientCallbackRMI clientCallbackRMI;
	private ClientCallbackOperations clientCallback;
	private PluginLogger pluginLogger;
	private ActiveWorkflow activeWorkflow;
	private ActiveTask activeTask;
	private List<DataRecord> dataRecordList;
	private String dataTypeName;
	private String dataFieldName;
	private CustomReport customReport;
	private NotebookExperiment notebookExperiment;
	private ExperimentEntry experimentEntry;

	public ServerPluginContextBuilder() {
	}

	public ServerPluginContextBuilder dataMgmtServer(DataMgmtServer dataMgmtServer) {
		this.dataMgmtServer = dataMgmtServer;
		return this;
	}

	public ServerPluginContextBuilder user(User user) {
		this.user = user;
		return this;
	}

	public ServerPluginContextBuilder dataRecordManager(DataRecordManager dataRecordManager) {
		this.dataRecordManager = dataRecordManager;
		return this;
	}

	/** The client end of the callback; the context's callback then talks to it. */
	public ServerPluginContextBuilder clientCallbackRMI(ClientCallbackRMI clientCallbackRMI) {
		this.clientCallbackRMI = clientCallbackRMI;
		this.clientCallback = null;
		return this;
	}

	public ServerPluginContextBuilder clientCallback(ClientCallbackOperations clientCallback) {
		this.clientCallback = clientCallback;
		this.clientCallbackRMI = clientCallback == null ? null : clientCallback.getClientCallbackRMI();
		return this;
	}

	public ServerPluginContextBuilder pluginLogger(PluginLogger pluginLogger) {
		this.pluginLogger = pluginLogger;
		return this;
	}

	public ServerPluginContextBuilder activeWorkflow(ActiveWorkflow activeWorkflow) {
		this.activeWorkflow = activeWorkflow;
		return this;
	}

	public ServerPluginContextBuilder activeTask(ActiveTask activeTask) {
		this.activeTask = activeTask;
		return this;
	}

	/** The records the plug-in runs on; the context keeps this list. */
	public ServerPluginContextBuilder dataRecordList(List<DataRecord> dataRecordList) {
		this.dataRecordList = dataRecordList;
		return this;
	}

	public ServerPluginContextBuilder dataRecords(DataRecord... dataRecords) {
		this.dataRecordList = new ArrayList<>(Arrays.asList(dataRecords));
		return this;
	}

	public ServerPluginContextBuilder dataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
		return this;
	}

	public ServerPluginContextBuilder dataFieldName(String dataFieldName) {
		this.dataFieldName = dataFieldName;
		return this;
	}

	public ServerPluginContextBuilder customReport(CustomReport customReport) {
		this.customReport = customReport;
		return this;
	}

	public ServerPluginContextBuilder notebookExperiment(NotebookExperiment notebookExperiment) {
		this.notebookExperiment = notebookExperiment;
		return this;
	}

	public ServerPluginContextBuilder experimentEntry(ExperimentEntry experimentEntry) {
		this.experimentEntry = experimentEntry;
		return this;
	}

	public DataMgmtServer getDataMgmtServer() {
		return dataMgmtServer;
	}

	public User getUser() {
		return user;
	}

	/**
	 * The context.
	 *
	 * @throws IllegalStateException if the server or the user is not set
	 */
	public ServerPluginContext build() {
		if (dataMgmtServer == null) {
			throw new IllegalStateException("ServerPluginContextBuilder: no DataMgmtServer set");
		}
		if (user == null) {
			throw new IllegalStateException("ServerPluginContextBuilder: no User set");
		}
		DataRecordManager drm = dataRecordManager;
		if (drm == null) {
			try {
				drm = dataMgmtServer.getDataRecordManager(user);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException("No DataRecordManager for the user: " + e.getMessage(), e);
			}
		}
		ClientCallbackOperations callback = clientCallback;
		if (callback == null && clientCallbackRMI != null) {
			callback = new ClientCallbackOperations(clientCallbackRMI);
		}
		List<DataRecord> records = dataRecordList != null ? dataRecordList : new ArrayList<>();
		String typeName = dataTypeName;
		if (typeName == null && !records.isEmpty() && records.get(0) != null) {
			try {
				typeName = records.get(0).getDataTypeName();
			} catch (Exception e) {
				typeName = null;
			}
		}
		return new BuiltServerPluginContext(dataMgmtServer, user, drm, callback,
				pluginLogger != null ? pluginLogger : new HostPluginLogger(), activeWorkflow, activeTask, records,
				typeName, dataFieldName, customReport, notebookExperiment, experimentEntry);
	}

	/** The context made by {@link ServerPluginContextBuilder#build()}. */
	private static final class BuiltServerPluginContext implements ServerPluginContext {
		private final DataMgmtServer dataMgmtServer;
		private final User user;
		private final DataRecordManager dataRecordManager;
		private final ClientCallbackOperations clientCallback;
		private final PluginLogger pluginLogger;
		private final ActiveWorkflow activeWorkflow;
		private final ActiveTask activeTask;
		private final List<DataRecord> dataRecordList;
		private final String dataTypeName;
		private final String dataFieldName;
		private final CustomReport customReport;
		private final NotebookExperiment notebookExperiment;
		private final ExperimentEntry experimentEntry;

		BuiltServerPluginContext(DataMgmtServer dataMgmtServer, User user, DataRecordManager dataRecordManager,
				ClientCallbackOperations clientCallback, PluginLogger pluginLogger, ActiveWorkflow activeWorkflow,
				ActiveTask activeTask, List<DataRecord> dataRecordList, String dataTypeName, String dataFieldName,
				CustomReport customReport, NotebookExperiment notebookExperiment, ExperimentEntry experimentEntry) {
			this.dataMgmtServer = dataMgmtServer;
			this.user = user;
			this.dataRecordManager = dataRecordManager;
			this.clientCallback = clientCallback;
			this.pluginLogger = pluginLogger;
			this.activeWorkflow = activeWorkflow;
			this.activeTask = activeTask;
			this.dataRecordList = dataRecordList;
			this.dataTypeName = dataTypeName;
			this.dataFieldName = dataFieldName;
			this.customReport = customReport;
			this.notebookExperiment = notebookExperiment;
			this.experimentEntry = experimentEntry;
		}

		@Override
		public User getUser() {
			return user;
		}

		@Override
		public DataMgmtServer getDataMgmtServer() {
			return dataMgmtServer;
		}

		@Override
		public DataRecordManager getDataRecordManager() {
			return dataRecordManager;
		}

		@Override
		public ClientCallbackOperations getClientCallback() {
			return clientCallback;
		}

		@Override
		public ClientCallbackRMI getClientCallbackRMI() {
			return clientCallback == null ? null : clientCallback.getClientCallbackRMI();
		}

		@Override
		public PluginLogger getPluginLogger() {
			return pluginLogger;
		}

		@Override
		public ActiveWorkflow getActiveWorkflow() {
			return activeWorkflow;
		}

		@Override
		public ActiveTask getActiveTask() {
			return activeTask;
		}

		@Override
		public List<DataRecord> getDataRecordList() {
			return dataRecordList;
		}

		@Override
		public String getDataTypeName() {
			return dataTypeName;
		}

		@Override
		public String getDataFieldName() {
			return dataFieldName;
		}

		@Override
		public CustomReport getCustomReport() {
			return customReport;
		}

		@Override
		public NotebookExperiment getNotebookExperiment() {
			return notebookExperiment;
		}

		@Override
		public ExperimentEntry getExperimentEntry() {
			return experimentEntry;
		}

		@Override
		public String toString() {
			return "ServerPluginContext[user=" + user + ", dataTypeName=" + dataTypeName + ", records="
					+ dataRecordList.size() + "]";
		}
	}
}

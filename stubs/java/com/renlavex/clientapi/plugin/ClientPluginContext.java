/*
 * Stand-in for the host server's API, written from this project's callers (see README).
 */
package com.renlavex.clientapi.plugin;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.clientapi.card.CardPanel;
import com.renlavex.clientapi.datamgmtclient.ClientManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What the old desktop client handed a client plug-in.
 */
public class ClientPluginContext {

	private final User user;
	private final ActiveTask activeTask;
	private final ActiveWorkflow activeWorkflow;
	private final List<DataRecord> dataRecordList;
	private final DataMgmtServer dataMgmtServer;
	private final CardPanel cardPanel;
	private final ClientCallbackOperations clientCallback;
	private final ClientManager clientManager;
	private CustomReport customReport;

	public ClientPluginContext(User user, ActiveTask activeTask, ActiveWorkflow activeWorkflow,
			List<DataRecord> dataRecordList, DataMgmtServer dataMgmtServer, CardPanel cardPanel,
			ClientCallbackOperations clientCallback, ClientManager clientManager) {
		this.user = user;
		this.activeTask = activeTask;
		this.activeWorkflow = activeWorkflow;
		this.dataRecordList = dataRecordList != null ? dataRecordList : new ArrayList<>();
		this.dataMgmtServer = dataMgmtServer;
		this.cardPanel = cardPanel;
		this.clientCallback = clientCallback;
		this.clientManager = clientManager;
	}

	public User getUser() {
		return user;
	}

	public ActiveTask getActiveTask() {
		return activeTask;
	}

	public ActiveWorkflow getActiveWorkflow() {
		return activeWorkflow;
	}

	public List<DataRecord> getDataRecordList() {
		return dataRecordList;
	}

	public DataMgmtServer getDataMgmtServer() {
		return dataMgmtServer;
	}

	public CardPanel getCardPanel() {
		return cardPanel;
	}

	public ClientCallbackOperations getClientCallback() {
		return clientCallback;
	}

	public ClientManager getClientManager() {
		return clientManager;
	}

	public CustomReport getCustomReport() {
		return customReport;
	}

	public void setCustomReport(CustomReport customReport) {
		this.customReport = customReport;
	}
}

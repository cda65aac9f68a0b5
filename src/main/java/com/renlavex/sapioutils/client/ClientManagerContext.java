/*
 * Wraps a client plugin's context so client-side code can use the shared ManagerContext interface.
 * The constructor copies the plugin context's user, workflow, task, records, server, callback,
 * report, card panel and client manager, and asks the server for a DataRecordManager bound to that
 * user. Both asClientPluginContext methods rebuild a plugin context from the current values. The
 * singleton manager and exemplar context are created on first request and then reused, while the
 * test-execution and notebook members return stubs, null or empty results.
 */
package com.renlavex.sapioutils.client;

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
import com.renlavex.clientapi.card.CardPanel;
import com.renlavex.clientapi.datamgmtclient.ClientManager;
import com.renlavex.clientapi.plugin.ClientPluginContext;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.standalone.ExemplarStandaloneContextRoot;
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.server.plugin.testing.TestExecutionStub;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManager;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManagerImpl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Deprecated
public class ClientManagerContext implements ManagerContext
{
	@Deprecated private ClientManager clientManager;
	@Deprecated private CardPanel cardPanel;
	
	private User user;
	private ActiveWorkflow activeWorkflow;
	private ActiveTask activeTask;
	private List<DataRecord> dataRecordList;
	private DataMgmtServer dataMgmtServer;
	private DataRecordManager dataRecordManager;
	private ClientCallbackOperations clientCallback;
	private String dataTypeName;
	private String dataFieldName;
	private CustomReport customReport;
	private PluginLogger pluginLogger;
	private ContextSingletonManager singletonManager;
	private ExemplarContext exemplarContext;

	/**
	 * Builds a fresh ClientPluginContext from the given context's getters: user, active task,
	 * workflow, record list, server, card panel, callback and client manager. The custom report,
	 * logger, data type name and field name are not passed, so values set only through those
	 * setters do not reach the returned object.
	 */
	public static ClientPluginContext asClientPluginContext(final ClientManagerContext clientManagerContext)
	{
		return new ClientPluginContext(clientManagerContext.getUser(), clientManagerContext.getActiveTask(),
				clientManagerContext.getActiveWorkflow(), clientManagerContext.getDataRecordList(),
				clientManagerContext.getDataMgmtServer(), clientManagerContext.getCardPanel(),
				clientManagerContext.getClientCallback(), clientManagerContext.getClientManager());
	}

	/**
	 * Fills only the members the plugin context supplies; data type name, field name and plugin
	 * logger stay null until their setters run.
	 */
	public ClientManagerContext(final ClientPluginContext clientPluginContext) throws RemoteException, ServerException
	{
		this.user = clientPluginContext.getUser();
		this.activeWorkflow = clientPluginContext.getActiveWorkflow();
		this.activeTask = clientPluginContext.getActiveTask();
		this.dataRecordList = clientPluginContext.getDataRecordList();
		this.dataMgmtServer = clientPluginContext.getDataMgmtServer();
		// The record manager is fetched once here for the plugin context's user, so a later
		// setUser or setDataMgmtServer does not replace it; setDataRecordManager has to be called
		// for that.
		this.dataRecordManager = clientPluginContext.getDataMgmtServer().getDataRecordManager(clientPluginContext.getUser());
		this.clientCallback = clientPluginContext.getClientCallback();
		this.customReport = clientPluginContext.getCustomReport();
		this.cardPanel = clientPluginContext.getCardPanel();
		this.clientManager = clientPluginContext.getClientManager();
	}

	public ClientPluginContext asClientPluginContext()
	{
		return asClientPluginContext(this);
	}
	
	@SuppressWarnings("deprecation")
	@Deprecated
	public ClientManager getClientManager()
	{
		return clientManager;
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public void setClientManager(ClientManager clientManager)
	{
		this.clientManager = clientManager;
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public CardPanel getCardPanel()
	{
		return cardPanel;
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public void setCardPanel(CardPanel cardPanel)
	{
		this.cardPanel = cardPanel;
	}

	@Override
	public User getUser()
	{
		return this.user;
	}

	@Override
	public void setUser(User user)
	{
		this.user = user;
	}

	@Override
	public ActiveWorkflow getActiveWorkflow()
	{
		return activeWorkflow;
	}

	@Override
	public void setActiveWorkflow(ActiveWorkflow activeWorkflow)
	{
		this.activeWorkflow = activeWorkflow;
	}

	@Override
	public ActiveTask getActiveTask()
	{
		return activeTask;
	}

	@Override
	public void setActiveTask(ActiveTask activeTask)
	{
		this.activeTask = activeTask;
	}

	@Override
	public DataRecord getDataRecord()
	{
		// Returns the first record, or null when the list is null or empty; a list of three
		// records yields the one at index 0.
		if (dataRecordList != null && !dataRecordList.isEmpty())
		{
			return dataRecordList.get(0);
		}
		return null;
	}

	@Override
	public void setDataRecord(DataRecord dataRecord)
	{
		// Wraps the single record in a new mutable list that replaces any earlier list. A null
		// argument gives a one-element list holding null rather than an empty list, so
		// getDataRecord then also returns null.
		this.dataRecordList = new ArrayList<DataRecord>(Arrays.asList(dataRecord));
	}

	@Override
	public List<DataRecord> getDataRecordList()
	{
		return this.dataRecordList;
	}

	@Override
	public void setDataRecordList(List<DataRecord> dataRecordList)
	{
		// Stores the caller's list itself, so later changes the caller makes to it show through
		// getDataRecordList and getDataRecord.
		this.dataRecordList = dataRecordList;
	}

	@Override
	public DataMgmtServer getDataMgmtServer()
	{
		return dataMgmtServer;
	}

	@Override
	public void setDataMgmtServer(DataMgmtServer dataMgmtServer)
	{
		this.dataMgmtServer = dataMgmtServer;
	}

	@Override
	public DataRecordManager getDataRecordManager()
	{
		return this.dataRecordManager;
	}

	@Override
	public void setDataRecordManager(DataRecordManager dataRecordManager)
	{
		this.dataRecordManager = dataRecordManager;
	}

	@Override
	public ClientCallbackOperations getClientCallback()
	{
		return clientCallback;
	}

	@Override
	public void setClientCallback(ClientCallbackOperations clientCallback)
	{
		this.clientCallback = clientCallback;
	}

	@Override
	public String getDataTypeName()
	{
		return dataTypeName;
	}

	@Override
	public void setDataTypeName(String dataTypeName)
	{
		this.dataTypeName = dataTypeName;
	}

	@Override
	public String getDataFieldName()
	{
		return dataFieldName;
	}

	@Override
	public void setDataFieldName(String datafieldName)
	{
		this.dataFieldName = datafieldName;
	}

	@Override
	public CustomReport getCustomReport()
	{
		return customReport;
	}

	@Override
	public void setCustomReport(CustomReport customReport)
	{
		this.customReport = customReport;
	}

	@Override
	public PluginLogger getPluginLogger()
	{
		return pluginLogger;
	}

	@Override
	public void setPluginLogger(PluginLogger pluginLogger)
	{
		this.pluginLogger = pluginLogger;
	}

	@Override
	public TestExecution createTestRecordForTestCase(Long testCaseId)
	{
		// No test tracking happens in this context: each create method hands back
		// TestExecutionStub.getInstance() whatever the arguments.
		return TestExecutionStub.getInstance();
	}

	@Override
	public TestExecution createTestRecordForTestCase(String testCaseId, String testCaseName)
	{
		return TestExecutionStub.getInstance();
	}

	@Override
	public TestExecution createTestRecordForTestCase(String testCaseId, String testCaseName, String testSuite)
	{
		return TestExecutionStub.getInstance();
	}

	@Override
	public TestExecution createTestRecord(String testSuite)
	{
		// Delegates with a null test case prefix, which ends at the same stub.
		return createTestRecord(testSuite, null);
	}

	@Override
	public TestExecution createTestRecord(String testSuite, String testCasePrefix)
	{
		return TestExecutionStub.getInstance();
	}

	@Override
	public void addTestExecution(TestExecution testExecution)
	{
		// no-op
	}

	@Override
	public List<TestExecution> getTestExecutions()
	{
		// Always empty, since addTestExecution keeps nothing.
		return Collections.emptyList();
	}

	@Override
	public ContextSingletonManager getSingletonManager()
	{
		// Created on the first call with this context as its owner, then reused by later calls.
		if(this.singletonManager == null)
			this.singletonManager = new ContextSingletonManagerImpl(this);
		return this.singletonManager;
	}

	@Override
	public <T> T getManager(Class<T> managerClass)
	{
		// Each manager class is resolved through the lazily created singleton manager, so every
		// call goes through that one ContextSingletonManagerImpl.
		return getSingletonManager().getInstance(managerClass);
	}

	@Override
	public ExemplarContext getExemplarContext()
	{
		// Built on the first call from the server and user held at that moment; later setUser or
		// setDataMgmtServer calls do not rebuild it.
		if(this.exemplarContext == null)
			this.exemplarContext = new ExemplarStandaloneContextRoot(dataMgmtServer, user);
		
		return this.exemplarContext;
	}

	@Override
	public NotebookExperiment getNotebookExperiment()
	{
		// Client contexts carry no notebook experiment or entry: both getters return null and both
		// setters discard their argument.
		return null;
	}

	@Override
	public void setNotebookExperiment(NotebookExperiment notebookExperiment)
	{
	}

	@Override
	public ExperimentEntry getExperimentEntry()
	{
		return null;
	}

	@Override
	public void setExperimentEntry(ExperimentEntry experimentEntry)
	{
	}
}

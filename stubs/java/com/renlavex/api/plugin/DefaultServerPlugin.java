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
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;


/**
 * The host's plug-in base class. The host makes an instance and calls
 * {@link #runPlugin(ServerPluginContext)}; {@link #setServerPluginContext} copies the context's
 * values into the protected fields. A plug-in says where it is invoked with the
 * {@code setXxx(boolean)} flag setters (or by overriding {@code isXxx()}; all false by default)
 * and its run order with {@link #setOrder(int)} (or by overriding {@link #getOrder()}).
 */
public class DefaultServerPlugin {

	/** The order of a plug-in that does not choose one (the middle of 0..100). */
	public static final int DEFAULT_ORDER = 50;

	protected ServerPluginContext serverPluginContext;
	protected User user;
	protected DataMgmtServer dataMgmtServer;
	protected DataRecordManager dataRecordManager;
	protected ClientCallbackOperations clientCallback;
	protected PluginLogger pluginLogger;
	protected ActiveWorkflow activeWorkflow;
	protected ActiveTask activeTask;
	protected List<DataRecord> dataRecordList = new ArrayList<>();
	/** The first record of the list, or null. */
	protected DataRecord dataRecord;
	protected String dataTypeName;
	protected String dataFieldName;
	protected CustomReport customReport;
	protected NotebookExperiment notebookExperiment;
	protected ExperimentEntry experimentEntry;
	protected Object userObject;

	private Icon icon;
	private int order = DEFAULT_ORDER;
	private boolean actionDataField;
	private boolean actionMenu;
	private boolean onDelete;
	private boolean onLock;
	private boolean onSave;
	private boolean selectionDataField;
	private boolean taskEntry;
	private boolean taskSubmit;
	private boolean taskFormToolbar;
	private boolean taskTableToolbar;
	private boolean workflowOnlyAction;
	private boolean workflowStatusChange;

	public DefaultServerPlugin() {
	}

	/** Takes the context and copies its values into the fields. */
	public void setServerPluginContext(ServerPluginContext serverPluginContext) {
		this.serverPluginContext = serverPluginContext;
		if (serverPluginContext == null) {
			return;
		}
		this.user = serverPluginContext.getUser();
		this.dataMgmtServer = serverPluginContext.getDataMgmtServer();
		this.dataRecordManager = serverPluginContext.getDataRecordManager();
		this.clientCallback = serverPluginContext.getClientCallback();
		this.pluginLogger = serverPluginContext.getPluginLogger();
		this.activeWorkflow = serverPluginContext.getActiveWorkflow();
		this.activeTask = serverPluginContext.getActiveTask();
		List<DataRecord> records = serverPluginContext.getDataRecordList();
		this.dataRecordList = records != null ? records : new ArrayList<>();
		this.dataRecord = dataRecordList.isEmpty() ? null : dataRecordList.get(0);
		this.dataTypeName = serverPluginContext.getDataTypeName();
		this.dataFieldName = serverPluginContext.getDataFieldName();
		this.customReport = serverPluginContext.getCustomReport();
		this.notebookExperiment = serverPluginContext.getNotebookExperiment();
		this.experimentEntry = serverPluginContext.getExperimentEntry();
	}

	public ServerPluginContext getServerPluginContext() {
		return serverPluginContext;
	}

	/** The object the caller runs the plug-in with (see the commons PluginManager.runPlugin). */
	public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}

	public Object getUserObject() {
		return userObject;
	}

	/**
	 * Runs the plug-in in the context. This base takes the context and passes; plug-ins override
	 * it.
	 */
	public PluginResult runPlugin(ServerPluginContext serverPluginContext) throws ServerException, RemoteException {
		setServerPluginContext(serverPluginContext);
		return new PluginResult(true);
	}

	// ------------------------------------------------------------------------------------------
	// Where the plug-in is invoked: set by the plug-in (in its constructor) or overridden

	public boolean isActionDataField() {
		return actionDataField;
	}

	protected void setActionDataField(boolean actionDataField) {
		this.actionDataField = actionDataField;
	}

	public boolean isActionMenu() {
		return actionMenu;
	}

	protected void setActionMenu(boolean actionMenu) {
		this.actionMenu = actionMenu;
	}

	public boolean isOnDelete() {
		return onDelete;
	}

	protected void setOnDelete(boolean onDelete) {
		this.onDelete = onDelete;
	}

	public boolean isOnLock() {
		return onLock;
	}

	protected void setOnLock(boolean onLock) {
		this.onLock = onLock;
	}

	public boolean isOnSave() {
		return onSave;
	}

	protected void setOnSave(boolean onSave) {
		this.onSave = onSave;
	}

	public boolean isSelectionDataField() {
		return selectionDataField;
	}

	protected void setSelectionDataField(boolean selectionDataField) {
		this.selectionDataField = selectionDataField;
	}

	public boolean isTaskEntry() {
		return taskEntry;
	}

	protected void setTaskEntry(boolean taskEntry) {
		this.taskEntry = taskEntry;
	}

	public boolean isTaskSubmit() {
		return taskSubmit;
	}

	protected void setTaskSubmit(boolean taskSubmit) {
		this.taskSubmit = taskSubmit;
	}

	public boolean isTaskFormToolbar() {
		return taskFormToolbar;
	}

	protected void setTaskFormToolbar(boolean taskFormToolbar) {
		this.taskFormToolbar = taskFormToolbar;
	}

	public boolean isTaskTableToolbar() {
		return taskTableToolbar;
	}

	protected void setTaskTableToolbar(boolean taskTableToolbar) {
		this.taskTableToolbar = taskTableToolbar;
	}

	public boolean isWorkflowOnlyAction() {
		return workflowOnlyAction;
	}

	protected void setWorkflowOnlyAction(boolean workflowOnlyAction) {
		this.workflowOnlyAction = workflowOnlyAction;
	}

	public boolean isWorkflowStatusChange() {
		return workflowStatusChange;
	}

	protected void setWorkflowStatusChange(boolean workflowStatusChange) {
		this.workflowStatusChange = workflowStatusChange;
	}

	/** Whether the plug-in shows on the form toolbar of records of the data type. */
	public boolean onFormToolbar(String dataTypeName) {
		return false;
	}

	/** Whether the plug-in shows on the form toolbar of the record. */
	public boolean onFormToolbar(DataRecord dataRecord) {
		return false;
	}

	/** Whether the plug-in shows on the table toolbar of records of the data type. */
	public boolean onTableToolbar(String dataTypeName) {
		return false;
	}

	/** The run order among plug-ins invoked at the same point (lower runs first). */
	public int getOrder() {
		return order;
	}

	protected void setOrder(int order) {
		this.order = order;
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public Icon getIcon() {
		return icon;
	}

	// ------------------------------------------------------------------------------------------
	// Logging to the plug-in logger (to SLF4J under this class before a context is set)

	private PluginLogger logger() {
		PluginLogger logger = pluginLogger;
		if (logger == null) {
			logger = new HostPluginLogger(getClass());
			pluginLogger = logger;
		}
		return logger;
	}

	protected void logError(String message) {
		logger().logError(message);
	}

	protected void logError(Throwable t) {
		logger().logError(t);
	}

	protected void logError(String message, Throwable t) {
		logger().logError(message, t);
	}

	protected void logError(Throwable t, String message) {
		logger().logError(t, message);
	}

	protected void logInfo(String message) {
		logger().logInfo(message);
	}

	protected void logInfo(String message, Throwable t) {
		logger().logInfo(message, t);
	}
}

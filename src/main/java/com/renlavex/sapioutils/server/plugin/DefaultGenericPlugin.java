/*
 * Runs server plugins in a fixed order. setServerPluginContext wraps the platform context in a
 * logging proxy and builds the manager and exemplar contexts from it. runPlugin then calls
 * shouldRun, run, test-execution storage, CSP change storage and run-info logging. On failure it
 * reports the error through the client callback or resultList, logs it on every test execution,
 * still tries to store them, and lets handleError roll back data record changes outside certain
 * invocation points. Thread-local logger and client callback handles pushed during a run are
 * popped in runPlugin's finally. Helper methods check the active task, tags and popups.
 */
package com.renlavex.sapioutils.server.plugin;

import com.renlavex.api.datafielddefinition.BooleanFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinition;
import com.renlavex.api.datafielddefinition.DataFieldDefinitions;
import com.renlavex.api.datafielddefinition.IntegerFieldDefinition;
import com.renlavex.api.datafielddefinition.StringFieldDefinition;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.exception.recoverability.serverexception.UserRecoverableServerException;
import com.renlavex.api.exception.recoverability.serverexception.UserRequestedCancelServerException;
import com.renlavex.api.plugin.DefaultServerPlugin;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.util.PopupType;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContextRoot;
import com.renlavex.sapio.commons.exemplar.context.plugin.PluginProperties;
import com.renlavex.sapio.commons.exemplar.csp.plugin.procedural.CspProtocolImpl;
import com.renlavex.sapio.commons.exemplar.exception.ExemplarCancelException;
import com.renlavex.sapio.commons.exemplar.plugin.logging.CommonsPluginLogging;
import com.renlavex.sapio.commons.exemplar.plugin.logging.PluginLoggerForwarder;
import com.renlavex.sapio.commons.exemplar.plugin.logging.ServerPluginContextLoggingHandler;
import com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.clientcallback.ClientCallbackHandle;
import com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.clientcallback.ThreadLocalClientCallback;
import com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.pluginlogger.PluginLoggerHandle;
import com.renlavex.sapio.commons.exemplar.plugin.logging.context.appender.pluginlogger.ThreadLocalPluginLogger;
import com.renlavex.sapioutils.server.ServerManagerContext;
import com.renlavex.sapioutils.server.plugin.testing.StoredTestExecution;
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.server.plugin.testing.review.TestExecutionReviewer;
import com.renlavex.sapioutils.server.plugin.testing.review.TestExecutionReviewerImpl;
import com.renlavex.sapioutils.shared.enums.PluginInvocationPoint;
import com.renlavex.sapioutils.shared.exceptions.CancelException;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManager;
import com.renlavex.sapioutils.shared.utilities.DataRecordMapPair;
import com.renlavex.sapioutils.shared.utilities.ExemplarConfig;
import com.renlavex.sapioutils.shared.utilities.ResourceLoader;
import com.renlavex.sapioutils.shared.utilities.datadefinitions.TempFieldDefUtils;
import com.renlavex.sapioutils.tags.AbstractTag;
import com.renlavex.sapioutils.tags.AbstractTagComponent;
import com.renlavex.sapioutils.tags.NotebookExperimentEntryKey;
import com.renlavex.sapioutils.tags.TagValue;
import com.renlavex.sapioutils.tags.TaskKey;
import com.renlavex.sapioutils.tags.support.TagManager;
import com.renlavex.sapioutils.tags.support.TagUtilities;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class DefaultGenericPlugin extends DefaultServerPlugin {

	private static final Logger logger = CommonsPluginLogging.getSLF4JLogger(DefaultGenericPlugin.class);
	/**
	 * Null until isDebugMode first runs, then holds the cached result for every instance of every
	 * subclass.
	 */
	private static Boolean isDebugMode = null;
	/**
	 * Collects messages when no client callback is present. It is returned inside the PluginResult
	 * when shouldRun is false, when run keeps the default, and on every failure path.
	 */
	protected List<Object> resultList = null;
	/**
	 * Stays null until setServerPluginContext completes without error; runPlugin uses null as the
	 * signal to run setup again.
	 */
	protected ManagerContext managerContext = null;
	protected boolean pluginDebug = true;
	protected String mainDataType = null;
	protected String sampleDelimiter = null;
	protected ExemplarContext exemplarContext;
	protected boolean isElnExecution = false;

	/**
	 * Non-null while this plugin's platform logger is pushed on the thread-local logger stack; it
	 * is needed to pop that exact entry later.
	 */
	private PluginLoggerHandle pluginLoggerHandle;
	/**
	 * Set only by forwardLogToClientCallback and cleared when runPlugin's finally pops it.
	 */
	private ClientCallbackHandle clientCallbackHandle;
	/**
	 * The context exactly as the platform passed it, before any proxy wrapping; the logging
	 * handler forwards calls to it.
	 */
	private ServerPluginContext originalContext;


	public DefaultGenericPlugin() {
		resultList = new ArrayList<Object>();
	}

	@Override
	public void setUserObject(Object userObject) {
		super.setUserObject(userObject);
		// Before a context is set, exemplarContext is null and only the superclass keeps the
		// object. setServerPluginContext copies userObject in later, so either call order leaves
		// the exemplar context with the value.
		if (exemplarContext != null) {
			exemplarContext.set(PluginProperties.userObject(), userObject);
		}
	}

	@Override
	public void setServerPluginContext(ServerPluginContext serverPluginContext) {
		this.originalContext = serverPluginContext;
		try {
			// Only a context whose logger is not already a PluginLoggerForwarder is wrapped; one
			// that already has a forwarder goes to the superclass unchanged.
			if (!(serverPluginContext.getPluginLogger() instanceof PluginLoggerForwarder)) {
				originalContext.getPluginLogger().setOwner(this.getClass());
				// A handle left by an earlier call is popped first, so each instance keeps at most
				// one pushed logger. If that pop throws, the handle stays set and the check below
				// skips the new push.
				if (pluginLoggerHandle != null) {
					try {
						ThreadLocalPluginLogger.popPluginLogger(pluginLoggerHandle);
						pluginLoggerHandle = null;
					} catch (Throwable t) {
						logger.error("Failed to remove ThreadLocalPluginLogger on thread", t);
					}
				}
				if (pluginLoggerHandle == null) {
					pluginLoggerHandle = ThreadLocalPluginLogger.pushPluginLogger(serverPluginContext.getPluginLogger());
				}
				PluginLogger forwarder = new PluginLoggerForwarder(logger);
				// The superclass receives a dynamic proxy of ServerPluginContext. Every call on it
				// goes through ServerPluginContextLoggingHandler, which holds the original context
				// and a forwarder over this class's SLF4J logger.
				super.setServerPluginContext((ServerPluginContext) Proxy.newProxyInstance(
						this.getClass().getClassLoader(),
						new Class[]{ServerPluginContext.class},
						new ServerPluginContextLoggingHandler(originalContext, forwarder)));
			} else {
				super.setServerPluginContext(serverPluginContext);
			}
			// Runs only after the superclass holds a context, because the manager context is built
			// from this plugin instance.
			managerContext = ServerManagerContext.from(ExemplarPluginContextRoot.of(this));
			exemplarContext = managerContext.getExemplarContext();
			exemplarContext.set(PluginProperties.userObject(), this.userObject);
		} catch (Throwable t) {
			logger.error("Failed to set ServerPluginContext", t);
			serverPluginContext.getPluginLogger().logError("Failed to set ServerPluginContext", t);
		}
	}

	/**
	 * Entry point that takes the context directly; it is equivalent to setting the context and
	 * then calling runPlugin().
	 */
	public PluginResult runPlugin(ServerPluginContext serverPluginContext) throws ServerException, RemoteException {
		setServerPluginContext(serverPluginContext);
		return runPlugin();
	}

	public PluginResult runPlugin() throws ServerException, RemoteException {
		// Set just before the normal-path storage. If that storage throws, the cancel and general
		// catch blocks see true and do not prompt for or store the executions a second time.
		boolean testExecutionsStoreAttempted = false;
		try {
			if (managerContext == null) {
				// Retries setup with the context the superclass currently holds.
				setServerPluginContext(this.serverPluginContext);
			}
			if (!shouldRun()) {
				// A false shouldRun still counts as success: resultList is returned, and no test
				// storage, CSP storage or run-info logging happens.
				return new PluginResult(resultList);
			}

			// Read from configuration on every run, before run(), so subclasses can rely on both
			// fields inside run.
			this.mainDataType = ExemplarConfig.getMainDataType(managerContext);
			this.sampleDelimiter = ExemplarConfig.getSampleDelimiter(managerContext);

			// The measured time spans run() and the storage steps that follow it, and is passed to
			// the run-info log in milliseconds.
			Long startTime = System.currentTimeMillis();
			PluginResult runResults = run();
			// Test executions and CSP changes are stored only after run() returns normally; the
			// failure paths below store test executions (the cancel and general ones only if this
			// store was not reached) but never CSP changes.
			testExecutionsStoreAttempted = true;
			storeTestExecutionRecords();
			storeCspChanges();
			Long endTime = System.currentTimeMillis();
			Long runTime = endTime - startTime;
			// The run-info step catches its own Exceptions, so a problem there does not turn a
			// finished run into a failure.
			logPluginInfoForDocumentation(runTime);
			return runResults;
		} catch (CancelException | ExemplarCancelException | UserRequestedCancelServerException e) {
			logError(e);
			for (TestExecution testExecution : this.managerContext.getTestExecutions()) {
				testExecution.logTestError(e);
			}
			try {
				if (!testExecutionsStoreAttempted) {
					storeTestExecutionRecords();
				}
			} catch (Throwable testingEx) {
				displayError(testingEx);
			}
			handleError();
			return new PluginResult(false, resultList);
		} catch (UserRecoverableServerException e) {
			throw e;
		} catch (UndeclaredThrowableException e) {
			// Reports the wrapped cause instead of the wrapper. A cause with a blank message shows
			// its toString, so a message-less IllegalStateException appears as
			// "java.lang.IllegalStateException".
			Throwable undeclaredThrowable = e.getCause();
			if (undeclaredThrowable != null) {
				String innerMessage = undeclaredThrowable.getMessage();
				if (StringUtils.isBlank(innerMessage)) {
					innerMessage = undeclaredThrowable.toString();
				}
				displayError(innerMessage, e);
			} else {
				displayError(e);
			}
			for (TestExecution testExecution : this.managerContext.getTestExecutions()) {
				testExecution.logTestError(e);
			}
			try {
				// This branch calls storeTestExecutionRecords without consulting
				// testExecutionsStoreAttempted.
				storeTestExecutionRecords();
			} catch (Throwable testingEx) {
				displayError(testingEx);
			}
			handleError();
			return new PluginResult(false, resultList);
		} catch (Throwable t) {
			// Any other Throwable, including Errors, is shown through displayError(Throwable) and
			// ends in a failed PluginResult instead of propagating.
			displayError(t);
			for (TestExecution testExecution : this.managerContext.getTestExecutions()) {
				testExecution.logTestError(t);
			}
			// A failure while storing is displayed but not rethrown, so the failed result from
			// this branch is still returned.
			try {
				if (!testExecutionsStoreAttempted) {
					storeTestExecutionRecords();
				}
			} catch (Throwable testingEx) {
				displayError(testingEx);
			}
			handleError();
			return new PluginResult(false, resultList);
		} finally {
			// Runs on every exit, including the rethrow above, so the pushes made during setup and
			// by forwardLogToClientCallback last only for this run. If a pop throws, it is logged
			// and that handle stays set.
			if (pluginLoggerHandle != null) {
				try {
					ThreadLocalPluginLogger.popPluginLogger(pluginLoggerHandle);
					pluginLoggerHandle = null;
				} catch (Throwable t) {
					pluginLogger.logError("Failed to remove ThreadLocalPluginLogger on thread", t);
				}
			}
			if (clientCallbackHandle != null) {
				try {
					ThreadLocalClientCallback.popClientCallback(clientCallbackHandle);
					clientCallbackHandle = null;
				} catch (Throwable t) {
					pluginLogger.logError("Failed to remove ThreadLocalClientCallback on thread", t);
				}
			}
		}
	}

	protected void forwardLogToClientCallback() {
		// Subclasses call this inside run to push the client callback onto the thread-local stack.
		// It does nothing without a callback or when a push is already outstanding, and
		// runPlugin's finally undoes it.
		if (clientCallback != null && clientCallbackHandle == null) {
			try {
				clientCallbackHandle = ThreadLocalClientCallback.pushClientCallback(clientCallback);
			} catch (Throwable t) {
				pluginLogger.logError("Failed to set ThreadLocalClientCallback on thread", t);
			}
		}
	}

	/**
	 * override run() method in your plugin.
	 *
	 * @throws Throwable
	 */
	protected PluginResult run() throws Throwable {
		// The default does no work and reports success with whatever messages resultList holds.
		return new PluginResult(resultList);
	}

	/**
	 * evaluate if plugin should run in current context.
	 *
	 * @return boolean
	 * @throws Throwable
	 */
	protected boolean shouldRun() throws Throwable {
		// The default always allows the run; subclasses return false to skip run() and every
		// storage step.
		return true;
	}

	/**
	 * Handle error gracefully.
	 *
	 * @importantnote Rolls back the DataRecordManager and keeps going
	 */
	protected void handleError() throws ServerException {
		// Rollback is skipped at task entry and submit, on save, delete and lock, for selection
		// data fields and for task form and table toolbars. At every other invocation point,
		// pending data record manager changes are discarded.
		if (!isTaskEntry() && !isTaskSubmit() && !isOnSave() && !isOnDelete() && !isOnLock() && !isSelectionDataField()
				&& !isTaskFormToolbar() && !isTaskTableToolbar()) {
			rollback();
		}
	}

	protected void rollback() throws ServerException {
		try {
			// A RemoteException from the rollback is logged and swallowed; a ServerException
			// propagates to the caller.
			dataRecordManager.rollbackChanges(user);
		} catch (RemoteException e) {
			logError(e);
		}
	}

	protected void displayError(String error) throws ServerException, RemoteException {
		// Always logged. The user sees the text through the client callback when one exists;
		// otherwise it is appended to resultList and returned with the PluginResult.
		logError(error);
		if (clientCallback != null) {
			clientCallback.displayError(error);
		} else {
			resultList.add(error);
		}
	}

	protected void displayError(Throwable e) throws ServerException, RemoteException {
		logError(e);
		if (clientCallback != null) {
			// A blank message falls back to toString so the popup is never empty. The resultList
			// path appends getMessage as is, which may be null.
			String message = e.getMessage();
			if (StringUtils.isNotBlank(message)) {
				clientCallback.displayError(message);
			} else {
				clientCallback.displayError(e.toString());
			}
		} else {
			resultList.add(e.getMessage());
		}
	}

	protected void displayError(String error, Throwable e) throws ServerException, RemoteException {
		// The log receives both the exception and the text, while the user sees only the text.
		logError(e, error);
		if (clientCallback != null) {
			clientCallback.displayError(error);
		} else {
			resultList.add(error);
		}
	}

	protected void displayWarning(String warning) throws ServerException, RemoteException {
		// Warnings go to the log at info level; only the client display distinguishes them.
		logInfo(warning);
		if (clientCallback != null) {
			clientCallback.displayWarning(warning);
		} else {
			resultList.add(warning);
		}
	}

	protected void displayInfo(String message) throws ServerException, RemoteException {
		logInfo(message);
		if (clientCallback != null) {
			clientCallback.displayInfo(message);
		} else {
			resultList.add(message);
		}
	}

	/**
	 * run() should call this at its own checkpoints, since only the client callback's abort flag
	 * is consulted. The CancelException it throws is handled by runPlugin's cancellation branch.
	 */
	protected void checkAborted() throws CancelException, ServerException, RemoteException {
		if (clientCallback != null && clientCallback.isAborted()) {
			logError("User cancelled");
			clientCallback.updateStatus("Cancelled", 0.0);
			throw new CancelException();
		}
	}

	protected boolean isCorrectTask(ActiveWorkflow anActiveWorkflow, ActiveTask anActiveTask, String workflowName, String taskName)
			throws  RemoteException, ServerException {
		// Both names are compared case-insensitively, so "Sample Receipt" matches "sample
		// receipt". Any null workflow, task or name gives false.
		boolean correctTask = anActiveTask != null && taskName != null && taskName.equalsIgnoreCase(anActiveTask.getTask().getTaskName());
		boolean correctWorkflow = anActiveWorkflow != null && workflowName != null
				&& workflowName.equalsIgnoreCase(anActiveWorkflow.getWorkflow().getWorkflowName());
		return correctWorkflow && correctTask;
	}

	protected boolean isCorrectTask(String workflowName, String taskName) throws  RemoteException, ServerException {
		// Checks against the workflow and task active for this invocation.
		return isCorrectTask(activeWorkflow, activeTask, workflowName, taskName);
	}

	protected boolean hasTag(Class<? extends AbstractTag> tagClass)
			throws RemoteException, InstantiationException, IllegalAccessException, ServerException {
		// The tag instance comes from TagManager, and its keys are checked with no value
		// constraint.
		return hasTag(TagManager.getTagInstance(tagClass));
	}

	protected boolean hasTag(AbstractTag tag) throws RemoteException, ServerException {
		// Notebook entry keys come first, then task option keys; finding any one of them makes the
		// tag present.
		List<AbstractTagComponent> keys = new ArrayList<>(tag.getNotebookExperimentEntryKey());
		keys.addAll(tag.getTaskOptions());
		return hasTag(keys);
	}

	protected boolean hasTag(AbstractTagComponent... keys) throws RemoteException, ServerException {
		// With no values given, a key being found is enough.
		return hasTag(Arrays.asList(keys), (Collection<TagValue>) null);
	}

	protected boolean hasTag(Collection<AbstractTagComponent> keys) throws RemoteException, ServerException {
		return hasTag(keys, (Collection<TagValue>) null);
	}

	protected boolean hasTag(AbstractTagComponent key, TagValue value) throws RemoteException, ServerException {
		return hasTag(Arrays.asList(key), Arrays.asList(value));
	}

	protected boolean hasTag(Collection<AbstractTagComponent> keys, Collection<TagValue> values)
			throws RemoteException, ServerException {
		// Options come from the active task if there is one, otherwise from the notebook
		// experiment entry. When neither exists or the options are empty, the result is false.
		Map<String, String> options = null;
		if (activeTask != null) {
			options = activeTask.getTask().getTaskOptions();
		} else if (notebookExperiment != null && experimentEntry != null) {
			options = notebookExperiment.getEntryOptions(experimentEntry, user);
		}
		if (options == null || options.isEmpty()) {
			return false;
		}

		for (AbstractTagComponent key: keys) {
			String optionKey = null;
			// Only notebook entry keys and task keys are resolved; keys of other types, or keys
			// that resolve to a blank option name, are skipped.
			if (key instanceof NotebookExperimentEntryKey) {
				optionKey = TagUtilities.getExperimentEntryOptionKey((NotebookExperimentEntryKey) key, options);
			} else if (key instanceof TaskKey) {
				optionKey = TagUtilities.getTaskOptionKey((TaskKey) key, options);
			}
			if (StringUtils.isBlank(optionKey)) {
				continue;
			}
			// When no values are given, the first resolved key returns true. For keys [A, B] where
			// only B resolves, the result is true from B.
			if (values == null || values.isEmpty()) {
				return true;
			}
			for (TagValue value : values) {
				// Otherwise true as soon as any value matches the resolved option's value; a key
				// with no matching value falls through to the next key.
				if (value.matches(options.get(optionKey))) {
					return true;
				}
			}
		}

		return false;
	}

	protected void setIcon(String imagePath) {
		// The image is resolved relative to this plugin's class. When it is not found, the current
		// icon is left unchanged.
		Icon icon = ResourceLoader.getIcon(this.getClass(), imagePath);
		if (icon != null) {
			setIcon(icon);
		}
	}

	/**
	 * Checks if the JVM was launched with the debug flag
	 * @return true if any JVM input argument contains "debug"
	 */
	protected static boolean isDebugMode() {
		// The result is cached after the first check
		if (isDebugMode != null) {
			return isDebugMode;
		}
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = runtimeMxBean.getInputArguments();
		for (String arg : arguments) {
			// This is a case-sensitive substring test: "-Xdebug" or "-Ddebug=true" counts, while
			// "-agentlib:jdwp=transport=dt_socket" does not.
			if (arg.contains("debug")) {
				isDebugMode = true;
				return true;
			}
		}
		isDebugMode = false;
		return false;
	}

	/*
	 * Logs information about this plugin run and, if the workflow requests it, stores it as a task option for documentation
	 */

	private void logPluginInfoForDocumentation(Long runTime) throws RemoteException, ServerException {


		//ignore the following actions
		if( isOnSave() || isOnDelete() || isOnLock() || (activeWorkflow == null) || (activeTask == null) || isWorkflowStatusChange()) {
			// Saves, deletes, locks, workflow status changes and runs outside an active workflow
			// task produce no log line and no stored option.
			return;
		}


		try {
			String canonicalClassName = this.getClass().getCanonicalName();
			String jarLocation = ResourceLoader.getJarPath(this.getClass());
			String activeWorkflowName = activeWorkflow.getActiveWorkflowName();
			String activeTaskName = activeTask.getTaskName();

			// Existing task options starting with this prefix raise the iteration to one past the
			// highest number after their last underscore. With keys VELOX_DOC_com.x.Foo_1 and
			// VELOX_DOC_com.x.Foo_3, iteration becomes 4. A suffix that is not a number throws
			// NumberFormatException and ends up in the catch below.
			String taskOptionKey = "VELOX_DOC_" + canonicalClassName;
			int iteration = 1;
			Map<String, String> taskOptions = activeTask.getTask().getTaskOptions();
			for (String key : taskOptions.keySet()) {
			    if(key.startsWith(taskOptionKey)){
			        String[] splitString = key.split("_");
			        String priorIterationString = splitString[splitString.length - 1];

			        int priorIteration = Integer.parseInt(priorIterationString);
			        if(priorIteration >= iteration) {
			            iteration = priorIteration + 1;
                    }
                }
            }

			//for the log message
			StringBuilder logbuilder = new StringBuilder("PluginRunId: ");
			logbuilder.append("(" + activeWorkflowName + "::" + activeTaskName + ")");

			taskOptionKey = taskOptionKey+"_"+iteration;



			// The stored value is comma-joined: class, jar path, workflow, task, invocation point,
			// data type, order and run time in ms, for example
			// "com.x.Foo,/lib/x.jar,WF,Task,TaskEntry,Sample,5,120".
			StringBuilder sb = new StringBuilder(canonicalClassName);

			sb.append("," + jarLocation);
			sb.append("," + activeWorkflowName + "," + activeTaskName);

			//append the invocation point to the task option value and the log message
			if (isTaskEntry()) {
				sb.append(",TaskEntry");
				logbuilder.append("::TaskEntry");
			} else if (isTaskSubmit()) {
				sb.append(",TaskSubmit");
				logbuilder.append("::TaskSubmit");
			} else if (isActionMenu()) {
				sb.append(",ActionMenuButton");
				logbuilder.append("  ActionMenuButton");
			} else if (isTaskFormToolbar()) {
				sb.append(",TaskFormToolbar");
				logbuilder.append("  TaskFormToolbar");
			} else if (isTaskTableToolbar()) {
				sb.append(",TaskTableButton");
				logbuilder.append("  TaskTableButton");
			} else if (isActionDataField()) {
				sb.append(",DataFieldButton");
				logbuilder.append("  DataFieldButton");
			}else{
			    //if we are not one of these, do not log anything
				return;
			}

			sb.append("," + this.dataTypeName);
			sb.append("," + getOrder());
			logbuilder.append("::"+this.dataTypeName);
			logbuilder.append("  "+getOrder());

			sb.append("," + runTime);
			logbuilder.append("\t "+runTime);

			// Logged at info level even when the option below is not stored.
			logInfo(logbuilder.toString());

			//store only if the workflow description contains the docs marker
			if (activeWorkflow.getWorkflow().getLongDesc().contains("<!-- CREATE WORKFLOW DOCS -->")) {
				// The option is written only when the workflow's long description contains the
				// docs marker.
				activeTask.getTask().setTaskOption(taskOptionKey, sb.toString());
			}
		} catch (Exception e) {
			// Any Exception here, including a failed number parse, is logged and dropped, so
			// documentation never fails the plugin.
			logError("Failed to run logPluginInfoForDocumentation.", e);
		}
	}

	public ManagerContext getManagerContext() {
		return managerContext;
	}

	protected TestExecution createTestRecordForTestCase(Long devTrackRecordId) {
		// Creation is delegated to the manager context; storeTestExecutionRecords later reads its
		// getTestExecutions list.
		return getManagerContext().createTestRecordForTestCase(devTrackRecordId);
	}

	protected TestExecution createTestRecordForTestCase(String trackedItemId, String testCaseName) {
		return getManagerContext().createTestRecordForTestCase(trackedItemId, testCaseName);
	}

	protected TestExecution createTestRecordForTestCase(String trackedItemId, String testCaseName, String description) {
		return getManagerContext().createTestRecordForTestCase(trackedItemId, testCaseName, description);
	}

	protected TestExecution createTestRecord(String trackedItemId) {
		return getManagerContext().createTestRecord(trackedItemId);
	}

	protected TestExecution createTestRecord(String trackedItemId, String description) {
		return getManagerContext().createTestRecord(trackedItemId, description);
	}

	protected void storeTestExecutionRecords() throws Throwable {
		List<TestExecution> testExecutions = this.managerContext.getTestExecutions();
		// Nothing is prompted or stored when there are no executions.
		if (testExecutions == null || testExecutions.isEmpty()) {
			return;
		}

		for (TestExecution testExecution : testExecutions) {
			// Stored executions copy details of this plugin before the prompt shows them.
			if (testExecution != null && testExecution instanceof StoredTestExecution) {
				((StoredTestExecution) testExecution).gatherPluginInfo(this);
			}
		}
		// The name is used for a by-name load in the restricted loader, so the reviewer class
		// itself is not shared with this loader.
		String testExecutionReviewerClass = TestExecutionReviewerImpl.class.getName();

		URLClassLoader testClassLoader = null;
		try {
			TestExecutionReviewer testExecutionReviewer = null;
			// The reviewer is loaded in a separate loader over the same URLs, sharing only the
			// four listed types with this loader, so objects of those types can pass between the
			// two; the loader is closed in the finally block.
			if (this.getClass().getClassLoader() instanceof URLClassLoader) {
				URL[] urls = ((URLClassLoader) this.getClass().getClassLoader()).getURLs();
				testClassLoader = new RestrictedClassLoader(urls, TestExecution.class, TestExecutionReviewer.class, ManagerContext.class, ContextSingletonManager.class);
				Constructor<?> testExecutionConstructor = testClassLoader.loadClass(testExecutionReviewerClass)
						.getConstructor(ManagerContext.class, boolean.class);
				// The cast works because TestExecutionReviewer is one of the shared types. The
				// second argument is whether a client callback exists.
				testExecutionReviewer = (TestExecutionReviewer) testExecutionConstructor.newInstance(managerContext, clientCallback != null);
			} else {
				// When this plugin's loader is not a URLClassLoader, the reviewer is built
				// directly in the current loader.
				testExecutionReviewer = new TestExecutionReviewerImpl(managerContext, clientCallback != null);
			}

			List<TestExecution> testExecutionsToStore = new ArrayList<>();
			List<TestExecution> testExecutionsToReview = new ArrayList<>();

			// Determine which executions to store and review
			showTestExecutionPrompt(testExecutions, testExecutionsToStore, testExecutionsToReview);

			// Review selected test execution(s)
			testExecutionReviewer.showFormForEach(testExecutionsToReview, false);

			// Store selected test execution(s)
			if (!testExecutionsToStore.isEmpty()) {
				// The test connection is opened only when something is to be stored, and the
				// finally closes it even when storing throws.
				try {
					testExecutionReviewer.openTestConn();
					testExecutionReviewer.storeExecutions(testExecutionsToStore);
				} finally {
					testExecutionReviewer.closeTestConn();
				}
			}

		} finally {
			if (testClassLoader != null) {
				testClassLoader.close();
			}
		}
	}

	private void showTestExecutionPrompt(List<TestExecution> testExecutions, List<TestExecution> out_testExecutionsToStore, List<TestExecution> out_testExecutionsToReview) throws Throwable {
		// Without a client callback, or when any of this plugin's invocation points lacks callback
		// support, every execution is stored and none is reviewed, with no prompt.
		if (this.clientCallback == null || !PluginInvocationPoint.clientCallbackSupportedOnAll(PluginInvocationPoint.getInvocationPoints(this))) {
			out_testExecutionsToStore.addAll(testExecutions);
			return;
		}

		// Show registered test executions to user before storing them. User may select certain executions to store only and/or select other executions to review
		List<Map<String, Object>> shownFieldsList = new ArrayList<>();
		// Distinct parent test case ids are collected so all VeloxTestCase records can be fetched
		// in one query, keyed by RecordId.
		Set<Long> testCaseRecordIds = new HashSet<>();
		for (TestExecution testExecution : testExecutions) {
			if (testExecution.getParentTestCaseRecordId() != null) {
				testCaseRecordIds.add(testExecution.getParentTestCaseRecordId());
			}
		}

		List<DataRecord> unorderedTestCaseRecords = this.dataRecordManager.queryDataRecords("VeloxTestCase", "RecordId", new ArrayList<>(testCaseRecordIds), user);
		Map<Long, DataRecordMapPair> testCasesByRecordId = DataRecordMapPair.toMapFieldAndPair("RecordId", unorderedTestCaseRecords,
				this.managerContext);
		// Each row carries its list position i in _TestExecutionIndex, so a selected row maps back
		// to the same entry of testExecutions.
		for (int i = 0; i < testExecutions.size(); i++) {
			TestExecution testExecution = testExecutions.get(i);
			Long parentTestCaseRecordId = testExecution.getParentTestCaseRecordId();
			DataRecordMapPair parentTestCase = parentTestCaseRecordId == null ? null : testCasesByRecordId.get(parentTestCaseRecordId);
			Map<String, Object> shownFields = new HashMap<>();

			shownFields.put("TrackedItemId", testExecution.get("TrackedItemId"));
			shownFields.put("Description", testExecution.get("_DevDescription"));
			shownFields.put("CallingMethod", testExecution.get("_CallingMethod"));
			// Parent test case columns are filled only when the execution names a parent and that
			// record was found.
			if (parentTestCase != null) {
				shownFields.put("ParentTestCaseName", parentTestCase.get("TestName"));
				shownFields.put("TestCaseDescription", parentTestCase.get("Description"));
			}
			shownFields.put("PluginFullName", testExecution.get("PluginFullName"));
			shownFields.put("_TestExecutionIndex", i);

			shownFieldsList.add(shownFields);
		}

		BooleanFieldDefinition storeField = TempFieldDefUtils.setDefFields(new BooleanFieldDefinition(), "Store", "Store",
				"If true this execution will be stored on a DataRecord", true, true);
		storeField.required = true;
		storeField.defaultValue = "FALSE";
		// Review is registered as a dependent field of Store.
		TempFieldDefUtils.addDependentFields(storeField, Arrays.asList("Review"), null);

		BooleanFieldDefinition reviewField = TempFieldDefUtils.setDefFields(new BooleanFieldDefinition(), "Review", "Review",
				"If true a prompt will be shown to review this test execution now", true, true);
		reviewField.defaultValue = "FALSE";
		reviewField.required = true;

		StringFieldDefinition trackedItemIdField = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), "TrackedItemId",
				"Tracked Item Id", true, false);
		StringFieldDefinition descriptionField = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), "Description",
				"Description" + StringUtils.repeat(' ', 32), true, false);
		StringFieldDefinition callingMethodField = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), "CallingMethod",
				"Calling Method" + StringUtils.repeat(' ', 20), true, false);
		StringFieldDefinition parentTestCaseNameField = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), "ParentTestCaseName",
				"Parent Test Case Name", true, false);
		StringFieldDefinition parentTestCaseDescriptionField = TempFieldDefUtils.setDefFields(new StringFieldDefinition(),
				"TestCaseDescription", "Test Case Description", true, false);
		StringFieldDefinition pluginNameField = TempFieldDefUtils.setDefFields(new StringFieldDefinition(), "PluginFullName", "Plugin Name",
				true, false);
		IntegerFieldDefinition testExecutionIndexField = TempFieldDefUtils.setDefFields(new IntegerFieldDefinition(), "_TestExecutionIndex",
				"Execution Internal Index", false, false);

		DataFieldDefinitions shownDefs = TempFieldDefUtils.buildDataFieldDefinitions("__TEMP__TEST_EXECUTION_STORAGE",
				Arrays.asList(storeField, reviewField, trackedItemIdField, descriptionField, callingMethodField, parentTestCaseNameField,
						parentTestCaseDescriptionField, pluginNameField, testExecutionIndexField));

		List<Map<String, Object>> enteredFieldsList = this.clientCallback.showTableEntryDialog("Embedded Testing",
				"Select test executions which you wish to store and/or review. <br/>" + "If no executions are stored, then none of the executions "
						+ "presented are stored and the plugin finishes running. If no executions are selected to be reviewed at this point "
						+ "in time no further prompts will be shown related to testing. Every test execution selected to be stored will have a "
						+ "VeloxTestExecution record created for it." + "For every test execution selected to be reviewed a form will be shown to "
						+ "show more details about that execution <br/>" + "<b>Pressing cancel will cancel execution of the current plugin.</b>",
				shownDefs, shownFieldsList);
		// A null return from the dialog means the user pressed cancel. The CancelException reaches
		// runPlugin's cancellation branch, which skips a second prompt when storage was already
		// attempted.
		if (enteredFieldsList == null) {
			throw new CancelException();
		}

		for (Map<String, Object> enteredFields : enteredFieldsList) {
			// Review counts only on rows also marked Store, so a row with only Review checked is
			// neither stored nor reviewed. The index cast expects the dialog to return an Integer.
			if (Boolean.TRUE.equals(enteredFields.get("Store"))) {
				int testExecutionIndex = (int) enteredFields.get("_TestExecutionIndex");
				out_testExecutionsToStore.add(testExecutions.get(testExecutionIndex));
				if (Boolean.TRUE.equals(enteredFields.get("Review"))) {
					out_testExecutionsToReview.add(testExecutions.get(testExecutionIndex));
				}
			}
		}
	}

	protected <T> T getManager(Class<T> clazz) {
		// Gives the instance of the class held by this manager context's singleton manager.
		return managerContext.getSingletonManager().getInstance(clazz);
	}

	protected ExemplarContext getExemplarContext() {
		// Reads through managerContext, which after setup yields the same object as the
		// exemplarContext field.
		return this.managerContext.getExemplarContext();
	}

	private void storeCspChanges() throws Throwable {
		try {
			// The CSP protocol is looked up as a context property; a null or empty Optional means
			// nothing is stored.
			Optional<CspProtocolImpl> cspProtocol = this.exemplarContext.getContextProperty(CspProtocolImpl.CSP_PROTOCOL.getKey());
			if (cspProtocol != null && cspProtocol.isPresent()) {
				cspProtocol.get().storeChanges();
			}
		} catch (Throwable t) { // Failures while storing CSP changes are passed to the caller
			throw t;
		}
	}

	protected void displaySuccessPopup(String title, String message) throws RemoteException, ServerException {
		// Unlike displayInfo, the popup helpers add nothing to resultList when there is no client
		// callback; the message is only logged.
		logInfo(title + ": " + message);
		if (clientCallback != null) {
			clientCallback.displayPopup(title, message, PopupType.Success);
		}
	}

	protected void displayInfoPopup(String title, String message) throws RemoteException, ServerException {
		logInfo(title + ": " + message);
		if (clientCallback != null) {
			clientCallback.displayPopup(title, message, PopupType.Info);
		}
	}

	protected void displayWarningPopup(String title, String message) throws RemoteException, ServerException {
		logInfo(title + ": " + message);
		if (clientCallback != null) {
			clientCallback.displayPopup(title, message, PopupType.Warning);
		}
	}

	protected void displayErrorPopup(String title, String message) throws RemoteException, ServerException {
		// Error popups are logged at error level, while the other popup helpers log at info level.
		logError(title + ": " + message);
		if (clientCallback != null) {
			clientCallback.displayPopup(title, message, PopupType.Error);
		}
	}
}

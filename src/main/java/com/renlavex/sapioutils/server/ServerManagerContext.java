/*
 * Adapts an ExemplarContext to the ManagerContext interface and records test executions against
 * matching VeloxTestCase records. Most getters and setters pass straight through to a wrapped
 * ExemplarPluginContext view. The setters for user, data server, record manager and client
 * callback write to that view's root context instead. from() stores one instance in the exemplar
 * context's ServerManagerContextContainer and reuses it on later calls. The logger, singleton
 * manager, assignment cache and test execution list are held locally, and the first three are
 * built on first use. Test records are created by building a where clause, querying VeloxTestCase,
 * and returning either a registered StoredTestExecution or the shared stub.
 */
package com.renlavex.sapioutils.server;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.datarecord.IoError;
import com.renlavex.api.datarecord.NotFound;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.plugin.PluginLogger;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.plugin.ServerPluginContextBuilder;
import com.renlavex.api.plugin.ServerPluginManager;
import com.renlavex.api.report.CustomReport;
import com.renlavex.api.report.ReportTerm;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackOperations;
import com.renlavex.api.util.ServerException;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContext;
import com.renlavex.sapio.commons.exemplar.context.plugin.ExemplarPluginContextRoot;
import com.renlavex.sapio.commons.exemplar.plugin.logging.PluginLoggerForwarder;
import com.renlavex.sapioutils.server.plugin.testing.StoredTestExecution;
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.server.plugin.testing.TestExecutionStub;
import com.renlavex.sapioutils.server.plugin.testing.VeloxTestingUtils;
import com.renlavex.sapioutils.shared.managers.ManagerContext;
import com.renlavex.sapioutils.shared.managers.ServerManagerContextContainer;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManager;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManagerImpl;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Only the logger, test executions, assignment cache and singleton manager live here; every other
 * piece of state is read from or written to the exemplar context, so it is shared with anything
 * else holding that context.
 */
public class ServerManagerContext implements ManagerContext {

    /**
     * Stays null until setPluginLogger is called or getPluginLogger builds a default.
     */
    private PluginLogger pluginLogger;

    /**
     * Holds each StoredTestExecution created here plus anything passed to addTestExecution, in the
     * order added.
     */
    private List<TestExecution> testExecutions = new ArrayList<TestExecution>();

    /**
     * Null means the value has not been fetched yet; once filled it is kept for the rest of this
     * object's life.
     */
    private String userTestAssignmentCache = null;

    /**
     * Built lazily by getSingletonManager with this context as its owner.
     */
    private ContextSingletonManager singletonManager;

    private final ExemplarPluginContext exemplarPluginContext;

    /**
     * Copies user, workflow, task, records, type and field names, callback RMI, notebook
     * experiment and entry into a builder. It passes the builder to the ServerPluginManager from
     * this context's singleton manager and wraps the result with ServerPluginContext.proxy.
     */
    public static ServerPluginContext asServerPluginContext(final ServerManagerContext ctx) throws Exception {
        final ServerPluginContextBuilder builder = ServerPluginContext.builder();
        builder.user(ctx.getUser())
                .activeWorkflow(ctx.getActiveWorkflow())
                .activeTask(ctx.getActiveTask())
                .dataRecordList(ctx.getDataRecordList())
                .dataTypeName(ctx.getDataTypeName())
                .dataFieldName(ctx.getDataFieldName())
                .clientCallbackRMI(ctx.getClientCallback() != null ? ctx.getClientCallback().getClientCallbackRMI() : null)
                .notebookExperiment(ctx.getNotebookExperiment())
                .experimentEntry(ctx.getExperimentEntry());
        return ServerPluginContext.proxy(ctx.getManager(ServerPluginManager.class).buildServerPluginContext(builder));
    }

    /**
     * Private so instances come only from from(), which registers each new one in the container.
     */
    private ServerManagerContext(ExemplarContext exCtx) {
        this.exemplarPluginContext = exCtx.wrap(ExemplarPluginContext.class);
    }

    /**
     * Returns whatever the container already holds, if anything. Otherwise it creates one, stores
     * it, and returns it, so a second call with the same exemplar context yields the same object.
     */
    public static ManagerContext from(ExemplarContext exCtx) {
        ManagerContext ctx = exCtx.wrap(ServerManagerContextContainer.class).getManagerContext();
        if (ctx == null) {
            ServerManagerContext sCtx = new ServerManagerContext(exCtx);
            ctx = sCtx;
            exCtx.wrap(ServerManagerContextContainer.class).setServerManagerContext(sCtx);
        }
        return ctx;
    }

    public ServerPluginContext asServerPluginContext() throws Exception {
        return asServerPluginContext(this);
    }

    @Override
    public User getUser() {
        return getExemplarPluginContext().getUser();
    }

    @Override
    public void setUser(User user) {
        // Goes to the root context, like the server, record manager and callback setters, while
        // the getter reads through the wrapped view.
        getExemplarPluginContextRoot().setUser(user);
    }

    @Override
    public ActiveWorkflow getActiveWorkflow() {
        return getExemplarPluginContext().getActiveWorkflow();
    }

    @Override
    public void setActiveWorkflow(ActiveWorkflow activeWorkflow) {
        getExemplarPluginContext().setActiveWorkflow(activeWorkflow);
    }

    @Override
    public ActiveTask getActiveTask() {
        return getExemplarPluginContext().getActiveTask();
    }

    @Override
    public void setActiveTask(ActiveTask activeTask) {
        getExemplarPluginContext().setActiveTask(activeTask);
    }

    @Override
    public DataRecord getDataRecord() {
        return getExemplarPluginContext().getDataRecord();
    }

    @Override
    public void setDataRecord(DataRecord dataRecord) {
        // Replaces the whole list with a new mutable one-element list; passing null stores a list
        // holding a single null rather than clearing it.
        getExemplarPluginContext().setDataRecordList(new ArrayList<>(Arrays.asList(dataRecord)));
    }

    @Override
    public List<DataRecord> getDataRecordList() {
        return getExemplarPluginContext().getDataRecordList();
    }

    @Override
    public void setDataRecordList(List<DataRecord> dataRecordList) {
        getExemplarPluginContext().setDataRecordList(dataRecordList);
    }

    @Override
    public DataMgmtServer getDataMgmtServer() {
        return getExemplarPluginContext().getDataMgmtServer();
    }

    @Override
    public void setDataMgmtServer(DataMgmtServer dataMgmtServer) {
        getExemplarPluginContextRoot().setDataMgmtServer(dataMgmtServer);
    }

    @Override
    public DataRecordManager getDataRecordManager() {
        return getExemplarPluginContext().getDataRecordManager();
    }

    @Override
    public void setDataRecordManager(DataRecordManager dataRecordManager) {
        getExemplarPluginContextRoot().setDataRecordManager(dataRecordManager);
    }

    @Override
    public ClientCallbackOperations getClientCallback() {
        return getExemplarPluginContext().getClientCallback();
    }

    @Override
    public void setClientCallback(ClientCallbackOperations clientCallback) {
        getExemplarPluginContextRoot().setClientCallback(clientCallback);
    }

    @Override
    public String getDataTypeName() {
        return getExemplarPluginContext().getDataTypeName();
    }

    @Override
    public void setDataTypeName(String dataTypeName) {
        getExemplarPluginContext().setDataTypeName(dataTypeName);
    }

    @Override
    public String getDataFieldName() {
        return getExemplarPluginContext().getDataFieldName();
    }

    @Override
    public void setDataFieldName(String dataFieldName) {
        getExemplarPluginContext().setDataFieldName(dataFieldName);
    }

    @Override
    public CustomReport getCustomReport() {
        return getExemplarPluginContext().getCustomReport();
    }

    @Override
    public void setCustomReport(CustomReport customReport) {
        getExemplarPluginContext().setCustomReport(customReport);
    }

    @Override
    public void setPluginLogger(PluginLogger logger) {
        this.pluginLogger = logger;
    }

    @Override
    public PluginLogger getPluginLogger() {
        // Wraps the exemplar context's logger on first use. A logger given to setPluginLogger
        // wins, and setting null brings the default back on the next call.
        if (pluginLogger == null) {
            pluginLogger = new PluginLoggerForwarder(getExemplarContext().getLogger());
        }
        return pluginLogger;
    }

    @Override
    public TestExecution createTestRecordForTestCase(final Long devTrackRecordId) {
        // The stack is captured here so frame 0 is this overload; getCallerName starts at index 1
        // to skip it.
        return createTestRecord(null, null, devTrackRecordId, null, getCallerName(new Throwable().getStackTrace()));
    }

    @Override
    public TestExecution createTestRecordForTestCase(final String trackedItemId, final String testCaseName) {
        return createTestRecord(trackedItemId, testCaseName, null, null, getCallerName(new Throwable().getStackTrace()));
    }

    @Override
    public TestExecution createTestRecordForTestCase(final String trackedItemId, final String testCaseName, final String description) {
        return createTestRecord(trackedItemId, testCaseName, null, description, getCallerName(new Throwable().getStackTrace()));
    }

    @Override
    public TestExecution createTestRecord(final String trackedItemId) {
        return createTestRecord(trackedItemId, null, null, null, getCallerName(new Throwable().getStackTrace()));
    }

    @Override
    public TestExecution createTestRecord(final String trackedItemId, final String description) {
        return createTestRecord(trackedItemId, null, null, description, getCallerName(new Throwable().getStackTrace()));
    }

    private String getCallerName(StackTraceElement[] stackTraceElements) {
        for (int stackDepth = 1; stackDepth < stackTraceElements.length; stackDepth++) {
            StackTraceElement stackTraceElement = stackTraceElements[stackDepth];
            // Walks up the stack and skips every frame whose class is under com.renlavex.sapioutils,
            // so the first frame outside this library becomes the reported caller, even when a
            // public overload forwarded through several of its own methods.
            if (!stackTraceElement.getClassName().startsWith("com.renlavex.sapioutils")) {
                String[] classNameWithPackage = StringUtils.split(stackTraceElement.getClassName(), '.');
                return classNameWithPackage[classNameWithPackage.length - 1] + "." +
                        stackTraceElement.getMethodName() + " at line: " +
                        stackTraceElement.getLineNumber();
            }
        }
        // Reached when every frame is inside com.renlavex.sapioutils, and the null is then stored as
        // the _CallingMethod value.
        return null;
    }

    /**
     * The caller name is computed by the public overload, so this method never walks the stack
     * itself. A null description is stored as is in _DevDescription.
     */
    private TestExecution createTestRecord(String trackedItemId, String testCaseName, final Long devTrackRecordId, final String description, final String callerName) {
        try {
            // The record manager and user are read before the testing check, so they are fetched
            // even when only the stub is returned.
            final DataRecordManager dataRecordManager = getDataRecordManager();
            final User user = getUser();
            if (!VeloxTestingUtils.isTestingEnabled(this)) {
                //If testing is disabled
                return TestExecutionStub.getInstance();
            }
            String whereClause = null;
            // A dev-track id takes precedence. trackedItemId and testCaseName are then ignored for
            // filtering, and the Enabled check is added in this branch.
            if (devTrackRecordId != null) {
                whereClause = "VELOXTESTCASE.DevTrackRecordId = '" + devTrackRecordId + "' AND VELOXTESTCASE.Enabled = 1";
            } else if (trackedItemId == null) {
                // Neither identifier was given. This exception is not in the catch list, so it
                // reaches the caller unwrapped.
                throw new UnsupportedOperationException("No TrackedItemid or DevTrackRecordId provided to create test case");
            } else if (trackedItemId.isEmpty()) {
                // An empty trackedItemId matches cases whose TrackedItemId is either empty or
                // null.
                whereClause = "(VELOXTESTCASE.TrackedItemId = '" + ReportTerm.escapeValue(trackedItemId) + "' OR VELOXTESTCASE.TrackedItemId IS NULL)";
            } else {
                whereClause = "VELOXTESTCASE.TrackedItemId = '" + ReportTerm.escapeValue(trackedItemId) + "'";
            }
            // The dev-track branch already has its Enabled filter. The test name filter applies
            // only when looking up by trackedItemId.
            if (devTrackRecordId == null) {
                whereClause += " AND VELOXTESTCASE.Enabled = 1";
                if (testCaseName != null) {
                    whereClause += " AND VELOXTESTCASE.TestName='" + ReportTerm.escapeValue(testCaseName) + "'";
                }
            }
            // Keeps unrestricted cases, plus restricted ones whose AssignedTo contains the user's
            // assignment value anywhere. The LIKE '%value%' form makes this a substring match.
            whereClause += " AND (VELOXTESTCASE.RestrictToAssigned = 0 OR (VELOXTESTCASE.RestrictToAssigned = 1 AND VELOXTESTCASE.AssignedTo LIKE '%" + ReportTerm.escapeValue(getUserTestCaseAssignmentValue()) + "%'))";
            final List<DataRecord> enabledTestCases = dataRecordManager.queryDataRecords("VeloxTestCase", whereClause, user);
            // With one match, the execution takes that case's TrackedItemId. For example,
            // dev-track id 17 matching a single case with TrackedItemId "T-5" creates the
            // execution for "T-5" instead of null.
            if (enabledTestCases.size() == 1) {
                trackedItemId = enabledTestCases.get(0).getStringVal("TrackedItemId", user);
            }
            // Several matches keep the caller's trackedItemId and get no parent link; zero matches
            // fall through to the stub.
            if (enabledTestCases.size() > 0) {
                final StoredTestExecution testExecution = new StoredTestExecution(trackedItemId);
                testExecution.set("_DevDescription", description);
                testExecution.set("_CallingMethod", callerName);
                // Environment and workflow details are gathered only after the description and
                // caller fields are set, using this context's current user, workflow and task.
                testExecution.gatherEnvironmentInfo(this);
                testExecution.gatherWorkflowAndTaskInfo(this);
                // The parent link is set only when a specific case was asked for by name or
                // dev-track id and exactly one record matched.
                if ((testCaseName != null || devTrackRecordId != null) && enabledTestCases.size() == 1) {
                    testExecution.setParentTestCaseRecordId(enabledTestCases.get(0).getRecordId());
                }
                // Registering it makes it visible through getTestExecutions; stubs are never added
                // to the list.
                addTestExecution(testExecution);
                return testExecution;
            } else {
                return TestExecutionStub.getInstance();
            }
        } catch (final RemoteException | ServerException | NotFound | IoError e) {
            throw new IllegalStateException("Failed to create test execution", e);
        }
    }

    private String getUserTestCaseAssignmentValue() throws RemoteException {
        // Fetched once from the user present at first call and reused for every later query.
        if (userTestAssignmentCache == null) {
            userTestAssignmentCache = VeloxTestingUtils.getUserAssignmentValue(getUser());
        }
        return userTestAssignmentCache;
    }

    @Override
    public void addTestExecution(TestExecution testExecution) {
        testExecutions.add(testExecution);
    }

    @Override
    public List<TestExecution> getTestExecutions() {
        // Returns a copy, so callers cannot add to or remove from the stored list, though the
        // execution objects themselves are shared.
        return new ArrayList<>(testExecutions);
    }

    @Override
    public ContextSingletonManager getSingletonManager() {
        // Created on first request and reused; getManager and asServerPluginContext both go
        // through it.
        if (singletonManager == null) {
            singletonManager = new ContextSingletonManagerImpl(this);
        }
        return singletonManager;
    }

    @Override
    public <T> T getManager(Class<T> clazz) {
        // Delegates every lookup to the singleton manager, creating that manager first if needed.
        return getSingletonManager().getInstance(clazz);
    }

    @Override
    public ExemplarContext getExemplarContext() {
        // Hands back the wrapped plugin context view itself, typed as ExemplarContext.
        return getExemplarPluginContext();
    }

    @Override
    public NotebookExperiment getNotebookExperiment() {
        return getExemplarPluginContext().getNotebookExperiment();
    }

    @Override
    public void setNotebookExperiment(NotebookExperiment notebookExperiment) {
        getExemplarPluginContext().setNotebookExperiment(notebookExperiment);
    }

    @Override
    public ExperimentEntry getExperimentEntry() {
        return getExemplarPluginContext().getExperimentEntry();
    }

    @Override
    public void setExperimentEntry(ExperimentEntry experimentEntry) {
        getExemplarPluginContext().setExperimentEntry(experimentEntry);
    }

    private ExemplarPluginContextRoot getExemplarPluginContextRoot() {
        // The cast requires the root to be an ExemplarPluginContextRoot; any other root type
        // throws ClassCastException from the setters that use it.
        return (ExemplarPluginContextRoot) getExemplarPluginContext().getRoot();
    }

    private ExemplarPluginContext getExemplarPluginContext() {
        return this.exemplarPluginContext;
    }
}

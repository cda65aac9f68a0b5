/*
 * Describes the shared state a manager works from: the current notebook experiment and entry,
 * workflow task, client callback, report, record or record list with its type and field names,
 * record manager, server, logger and user, each exposed as a getter and setter pair. It also
 * creates and collects test executions and hands out the singleton manager, other managers by
 * class, and the exemplar context, so a manager given one context can reach all of these.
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
import com.renlavex.sapioutils.server.plugin.testing.TestExecution;
import com.renlavex.sapioutils.shared.managers.singleton.ContextSingletonManager;

import java.util.List;

public interface ManagerContext {

    NotebookExperiment getNotebookExperiment();

    void setNotebookExperiment(NotebookExperiment notebookExperiment);

    ExperimentEntry getExperimentEntry();

    void setExperimentEntry(ExperimentEntry experimentEntry);

    ActiveTask getActiveTask();

    void setActiveTask(ActiveTask activeTask);

    ActiveWorkflow getActiveWorkflow();

    void setActiveWorkflow(ActiveWorkflow workflow);

    ClientCallbackOperations getClientCallback();

    void setClientCallback(ClientCallbackOperations clientCallback);

    CustomReport getCustomReport();

    void setCustomReport(CustomReport customReport);

    String getDataFieldName();

    void setDataFieldName(String dataFieldName);

    DataRecord getDataRecord();

    void setDataRecord(DataRecord dataRecord);

    /**
     * Carries several records at once, alongside the single record held by getDataRecord; the
     * interface does not tie the two together.
     */
    List<DataRecord> getDataRecordList();

    void setDataRecordList(List<DataRecord> dataRecordList);

    String getDataTypeName();

    void setDataTypeName(String dataTypeName);

    DataRecordManager getDataRecordManager();

    void setDataRecordManager(DataRecordManager dataRecordManager);

    DataMgmtServer getDataMgmtServer();

    void setDataMgmtServer(DataMgmtServer dataMgmtServer);

    PluginLogger getPluginLogger();

    void setPluginLogger(PluginLogger pluginLogger);

    User getUser();

    void setUser(final User user);
    
    /**
     * Overloads differ only in how the target is named: by test case name and data type,
     * optionally with a field name.
     */
    TestExecution createTestRecordForTestCase(final String testCaseName, final String dataTypeName);
    
    TestExecution createTestRecordForTestCase(final String testCaseName, final String dataTypeName, final String dataFieldName);

    /**
     * Identifies the test case by its record id instead of by a name and data type.
     */
    TestExecution createTestRecordForTestCase(final Long testCaseRecordId);

    TestExecution createTestRecord(final String dataTypeName);

    TestExecution createTestRecord(final String dataTypeName, final String dataFieldName);

    void addTestExecution(final TestExecution testExecution);

    List<TestExecution> getTestExecutions();

    ContextSingletonManager getSingletonManager();

    <T> T getManager(final Class<T> managerClass);

    ExemplarContext getExemplarContext();
}

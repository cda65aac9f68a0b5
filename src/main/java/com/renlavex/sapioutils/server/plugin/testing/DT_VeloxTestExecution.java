/*
 * Holds string constants for the VeloxTestExecution data type name and its field names, grouped as
 * result and environment fields and audit log fields. Each value is the literal key, so editing a
 * value changes the key wherever the constant is used. Renaming only a constant leaves the key as
 * it is but needs matching edits wherever that constant is referenced.
 */
package com.renlavex.sapioutils.server.plugin.testing;

public interface DT_VeloxTestExecution {
  public static final String DATA_TYPE = "VeloxTestExecution";

  // Fields
  public static final String TRACKED_ITEM_ID = "TrackedItemId";
  public static final String TEST_DATE = "TestDate";
  public static final String TESTED_BY = "TestedBy";
  public static final String EXECUTION_STATUS = "ExecutionStatus";
  public static final String REVIEW_STATUS = "ReviewStatus";
  /**
   * TrackedItemId and TestName use the same strings as in DT_VeloxTestCase, so both data types
   * carry fields with these names.
   */
  public static final String TEST_NAME = "TestName";
  public static final String EXPECTED_RESULTS = "ExpectedResults";
  public static final String ACTUAL_RESULT = "ActualResult";
  public static final String TESTING_COMMENTS = "TestingComments";
  public static final String LIMS_VERSION = "LimsVersion";
  public static final String LIMS_BUILD_NUMBER = "LimsBuildNumber";
  public static final String SYSTEM_JAVA_MAJOR_VERSION = "SystemJavaMajorVersion";
  public static final String SYSTEM_JAVA_MINOR_VERSION = "SystemJavaMinorVersion";
  public static final String SYSTEM_OS = "SystemOS";
  public static final String SYSTEM_HOSTNAME = "SystemHostname";
  public static final String LOADED_PLUGINS_INFO = "LoadedPluginsInfo";
  public static final String PLUGIN_JAR_NAME = "PluginJarName";
  public static final String PLUGIN_ORDER = "PluginOrder";
  public static final String PLUGIN_FULL_NAME = "PluginFullName";
  public static final String PLUGIN_INVOCATION_POINTS = "PluginInvocationPoints";
  public static final String TEST_LOG = "TestLog";
  public static final String WORKFLOW_NAME = "WorkflowName";
  public static final String ACTIVE_WORKFLOW_NAME = "ActiveWorkflowName";
  public static final String WORKFLOW_OPTIONS = "WorkflowOptions";
  public static final String TASK_NAME = "TaskName";
  public static final String ACTIVE_TASK_NAME = "ActiveTaskName";
  public static final String TASK_TYPE = "TaskType";
  public static final String TASK_OPTIONS = "TaskOptions";
  /**
   * Workflow and task fields come in pairs of a name and an active name, and only the active ones
   * get matching id fields here.
   */
  public static final String ACTIVE_WORKFLOW_ID = "ActiveWorkflowId";
  public static final String ACTIVE_TASK_ID = "ActiveTaskId";
  
  // Audit log fields
  public static final String DATA_RECORD_NAME = "DataRecordName";
  public static final String RECORD_ID = "RecordId";
  public static final String DATE_CREATED = "DateCreated";
  public static final String CREATED_BY = "CreatedBy";
  /**
   * FailedToExport appears only on this type; the other audit log names match those in
   * DT_VeloxTestCase.
   */
  public static final String FAILED_TO_EXPORT = "FailedToExport";
  public static final String DEV_TRACK_RECORD_ID = "DevTrackRecordId";
}
